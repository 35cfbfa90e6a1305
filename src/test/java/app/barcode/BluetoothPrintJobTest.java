/*
 * Runs BluetoothPrintJob over a real Transport connected to the BluetoothLabelPrinter model. One
 * test runs the name, status and reset exchanges and checks what happens after the link closes.
 * The other cancels a running print from a second thread, then checks that the print reports
 * failure and that no thread is left running code from BluetoothPrintJob's nested classes.
 */
package app.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.telmeto.supvanlibrary.PrintingControlInfo.PrintPage;
import com.telmeto.supvanlibrary.PrintingControlInfo.PrintParameter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import standin.BluetoothLabelPrinter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void queriesNameAddressAndSizeAndResets() {
        // Each test builds its own printer, writing into a fresh temporary folder.
        BluetoothLabelPrinter printer = new BluetoothLabelPrinter("DC:0D:30:12:34:56", "T50 Plus", folder.getRoot());
        Transport link = new Transport();
        assertTrue(link.connect(printer.switchOn(RuntimeEnvironment.getApplication())));
        BluetoothPrintJob job = new BluetoothPrintJob();
        job.setLink(link);

        assertEquals("T50 Plus", job.readDeviceName());
        // readStatus takes the command whose reply it should accept; the status reply also fills
        // address and height on job.printer.
        assertTrue(job.readStatus(job.cmdQueryStatus));
        assertArrayEquals(new byte[]{0x56, 0x34, 0x12, 0x30}, job.printer.address);
        assertEquals(30.0f, job.printer.height, 0.001f);
        job.sendReset();
        // After the reset, byte 7 of the last received frame equals cmdReset.
        assertEquals(job.cmdReset, job.receiveBuffer[7]);

        // Only the status reply is accepted by readStatus, and nothing is read once the link is closed.
        assertFalse(job.readStatus(job.cmdQueryName));
        link.close();
        // close has cleared the streams, so reads fail and readDeviceName yields an empty string.
        assertEquals("", job.readDeviceName());
    }

    @Test
    public void cancellingAJobWhilePrintingEndsItsCompression() throws Exception {
        BluetoothLabelPrinter printer = new BluetoothLabelPrinter("DC:0D:30:12:34:56", "T50 Plus", folder.getRoot());
        Transport link = new Transport();
        assertTrue(link.connect(printer.switchOn(RuntimeEnvironment.getApplication())));
        BluetoothPrintJob job = new BluetoothPrintJob();
        job.setLink(link);
        // Dense pages are sent more slowly than they are packed, so packets are still queued when
        // the job is cancelled after its first page.
        Bitmap page = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same random pattern on every run; it covers only the left 128 of
        // the 384 columns, and the rest stay white.
        Random random = new Random(7);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 384; x++) {
                page.setPixel(x, y, x < 128 && random.nextBoolean() ? Color.BLACK : Color.WHITE);
            }
        }
        // Polls every millisecond until the printer has finished one page, then cancels the job
        // with finish.
        Thread cancel = new Thread(() -> {
            while (printer.getPagesDone() == 0) {
                LockSupport.parkNanos(1_000_000);
            }
            job.finish();
        });
        // A daemon thread, so a poll that never ends cannot keep the JVM alive.
        cancel.setDaemon(true);
        cancel.start();
        // printPages must return false once finish has cancelled it mid-job.
        assertFalse(job.printPages(new ArrayList<>(List.of(page)), new PrintParameter(48, 30, 1, 0, 4, 0, 0, 1, 3, true, 0,
                List.of(new PrintPage(48, 30, 50, List.of()))), true));
        // Half a second lets the job's threads wind down before their stacks are checked.
        Thread.sleep(500);
        // Any thread still running code from a nested or anonymous class of BluetoothPrintJob
        // fails the test.
        assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(BluetoothPrintJob.class.getName() + "$")));
        link.close();
    }
}
