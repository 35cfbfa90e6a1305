/*
 * Drives GainschaModule's printMedical and hasPAD against a UsbLabelPrinter that the tests plug in
 * and unplug. printMedical reports each outcome as one string through its callback, and results
 * collects those strings in order. The tests check the exact label text the printer receives, the
 * message for each failure, and connection reuse, counted from "onConnecting" lines under the
 * devlog tag. tearDown calls the static Printer.close after every test, because connectAttempts
 * counts from a fresh start. hasPAD is compared with a serial-port scan of /proc/tty/drivers made
 * by the test itself.
 */
package com.ralledor.wuye_staff_app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.ralledor.wuye_staff_app.gain.Printer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.UniAppHost;
import standin.UsbLabelPrinter;

@RunWith(RobolectricTestRunner.class)
public class GainschaModuleTest {
    /**
     * codeType is filled in by print through %d: 0 gives a QR code, and any other value gives a
     * Code 128 barcode; weight is a JSON number and is printed as "2.5".
     */
    private static final String LABEL = "{\"departmentName\":\"内科\",\"time\":\"2026-12-13 10:30\",\"type\":\"感染性\","
            + "\"weight\":2.5,\"personName\":\"张三\",\"code\":\"YF001\",\"codeType\":%d}";
    private Application app;
    private GainschaModule module;
    /**
     * Each print adds one entry, so a test that prints several times can check the whole sequence
     * of outcomes.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The module is obtained by its name through UniAppHost; the cast fails setUp if that name
        // yields another type.
        module = (GainschaModule) UniAppHost.createModule(app, "GainschaModule");
    }

    @After
    public void tearDown() {
        Printer.close();
    }

    private void print(int codeType) {
        module.printMedical(JSON.parseObject(String.format(LABEL, codeType)), results::add);
    }

    private static long connectAttempts() {
        // Each connect the module starts logs "onConnecting" once, so a count of 1 after two
        // prints shows that the second print reused the open link.
        return ShadowLog.getLogsForTag("devlog").stream().filter(item -> item.msg.equals("onConnecting")).count();
    }

    @Test
    public void printsQrLabelOnListedUsbPrinter() {
        UsbLabelPrinter printer = new UsbLabelPrinter();
        printer.plugIn(app);
        print(0);
        assertEquals(List.of("打印成功"), results);
        // The five fields each get a TEXT line at x 30, with y stepping by 40 from 10 to 170; the
        // code follows at y 220, and the job ends with PRINT 1,1, SOUND and CASHDRAWER.
        assertEquals("\r\nSIZE 50 mm,60 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nREFERENCE 0,0\r\nDENSITY 4\r\n"
                + "SET TEAR ON\r\nCLS\r\n"
                + "TEXT 30,10,\"TSS24.BF2\",0,1,1,\"内科\"\r\n"
                + "TEXT 30,50,\"TSS24.BF2\",0,1,1,\"2026-12-13 10:30\"\r\n"
                + "TEXT 30,90,\"TSS24.BF2\",0,1,1,\"感染性\"\r\n"
                + "TEXT 30,130,\"TSS24.BF2\",0,1,1,\"2.5\"\r\n"
                + "TEXT 30,170,\"TSS24.BF2\",0,1,1,\"张三\"\r\n"
                + "QRCODE 30,220,L,5,A,0,\"YF001\"\r\n"
                + "PRINT 1,1\r\nSOUND 2,100\r\nCASHDRAWER 1,255,255\r\n", printer.getReceivedText());
    }

    @Test
    public void printsCode128BarcodeWhenCodeTypeIsNotZero() {
        // This device has a different path and ids, and the module still accepts it, so more than
        // one device is listed.
        UsbLabelPrinter printer = new UsbLabelPrinter("/dev/bus/usb/001/003", 1137, 85);
        printer.plugIn(app);
        print(1);
        assertEquals(List.of("打印成功"), results);
        // A non-zero codeType puts a BARCODE "128" line where the QRCODE line would go, at the
        // same position, 30,220.
        assertTrue(printer.getReceivedText().contains("\r\nBARCODE 30,220,\"128\",80,1,0,2,2,\"YF001\"\r\nPRINT 1,1\r\n"));
        assertFalse(printer.getReceivedText().contains("QRCODE"));
    }

    @Test
    public void reportsUsbFailureWithoutListedPrinter() {
        // The first print has no device attached at all, and the second has only an unlisted one;
        // both report "USB连接失败", and nothing reaches the unlisted device.
        print(0);
        UsbLabelPrinter unlisted = new UsbLabelPrinter("/dev/bus/usb/001/004", 26728, 255);
        unlisted.plugIn(app);
        print(0);
        assertEquals(List.of("USB连接失败", "USB连接失败"), results);
        assertEquals("", unlisted.getReceivedText());
    }

    @Test
    public void reportsPrinterStateAndSendsNoLabelWhenStatusIsNotZero() {
        UsbLabelPrinter printer = new UsbLabelPrinter();
        // Any non-zero status, here 0x04, makes printMedical report "打印机状态异常" without sending the
        // label.
        printer.setStatus(0x04);
        printer.plugIn(app);
        print(0);
        assertEquals(List.of("打印机状态异常"), results);
        assertEquals("", printer.getReceivedText());
    }

    @Test
    public void printsAtOnceWhileConnectedAndReconnectsAfterDetach() {
        UsbLabelPrinter printer = new UsbLabelPrinter();
        printer.plugIn(app);
        print(0);
        print(1);
        assertEquals(1, connectAttempts());

        // Printing fails on the vanished device until the system's detach broadcast arrives.
        printer.unplug(app);
        // The detach broadcast is still queued on the main looper, so this print fails with
        // "打印失败"; idle then delivers it, and the module logs onDisconnect.
        print(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("devlog").stream().anyMatch(item -> item.msg.equals("onDisconnect")));
        printer.plugIn(app);
        print(0);
        // After the reattach, one new connect is needed, which makes the total two.
        assertEquals(2, connectAttempts());
        assertEquals(List.of("打印成功", "打印成功", "打印失败", "打印成功"), results);
        // Splitting on "PRINT 1,1" gives one piece more than the number of times it occurs, so 3
        // means exactly the three successful prints reached the device.
        assertEquals(3, printer.getReceivedText().split("PRINT 1,1").length - 1);
    }

    @Test
    public void hasPadWhenTheKernelListsSerialPorts() throws Exception {
        File drivers = new File("/proc/tty/drivers");
        boolean serialPorts = false;
        // If the file can't be read, the loop sees no lines, and hasPAD is expected to be false.
        for (String line : drivers.canRead() ? Files.readAllLines(drivers.toPath()) : List.<String>of()) {
            // Each line lists the driver name, the device node prefix, the major number, the minor
            // range and the type, e.g. "serial /dev/ttyS 4 64-111 serial"; a last field of
            // "serial" marks a serial driver.
            String[] fields = line.trim().split("\\s+");
            if (fields[fields.length - 1].equals("serial")) {
                File root = new File(fields[1]);
                // Lists the entries in the node's directory whose names start with the prefix,
                // e.g. ttyS0 and ttyS1 for /dev/ttyS; list returns null if the directory can't be
                // read.
                String[] nodes = root.getParentFile().list((dir, name) -> name.startsWith(root.getName()));
                serialPorts |= nodes != null && nodes.length > 0;
            }
        }
        // The script calls it synchronously and gets the answer back.
        assertEquals(serialPorts, UniAppHost.call(module, "hasPAD"));
    }
}
