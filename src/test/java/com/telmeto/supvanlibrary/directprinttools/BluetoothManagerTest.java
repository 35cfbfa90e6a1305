/*
 * Tests BluetoothManager against a BluetoothLabelPrinter that answers its framed commands over the
 * RFCOMM socket, inflates the compressed raster blocks and writes each finished job as a PNG. The
 * assertions can therefore read back the dots that reached the label. Every callback result goes
 * into results as a "kind value" string, in order, and link events only arrive after idle runs the
 * main looper. Printing covers a rendered page checked dot for dot, the order of copies and
 * rotation, block speeds, the priority of status codes and bitmap mirroring.
 */
package com.telmeto.supvanlibrary.directprinttools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.telmeto.supvanlibrary.PrintingControlInfo.DrawObject;
import com.telmeto.supvanlibrary.PrintingControlInfo.PrintPage;
import com.telmeto.supvanlibrary.PrintingControlInfo.PrintParameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import label.print.sdk.device.PageView;
import standin.BluetoothLabelPrinter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    /**
     * Each test gets its own output directory, so label-1.png and the files after it from one test
     * can't be read by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private BluetoothLabelPrinter printer;
    private BluetoothDevice device;
    private BluetoothManager manager;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        printer = new BluetoothLabelPrinter("DC:0D:30:12:34:56", "T50", folder.getRoot());
        // switchOn puts the printer in range and names the device before the manager is created
        // and looks for it.
        device = printer.switchOn(app);
        manager = new BluetoothManager(app);
        manager.setCallback(new Callback() {
            public void doPrintTextsResult(boolean success) {
                results.add("text " + success);
            }

            public void doPrintImagesResult(boolean success) {
                results.add("images " + success);
            }

            public void openPrinterResult(boolean success) {
                results.add("open " + success);
            }

            public void closePrinterResult(boolean success) {
                results.add("close " + success);
            }

            public void getStatusResult(int status) {
                results.add("status " + status);
            }
        });
    }

    @After
    public void tearDown() {
        // A socket left open is closed by its finalizer, whose link event could reach a later test.
        manager.closePrinter();
    }

    private static void idle() {
        // Runs queued main-looper work, such as the ACL broadcasts from linkUp and linkDown, so
        // their callback results are in place before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PrintParameter parameter(int copies, int rotate, boolean oneByOne, PrintPage... pages) {
        // Only copies, rotate, the one-by-one flag and the pages vary here; 48 and 30 match every
        // PrintPage below and the material the printer reports, 480 tenths of a mm by 30000
        // microns.
        return new PrintParameter(48, 30, copies, rotate, 4, 0, 0, 1, 3, oneByOne, 0, Arrays.asList(pages));
    }

    private BufferedImage printed() throws Exception {
        return ImageIO.read(printer.getLastPng());
    }

    private static boolean dark(BufferedImage image, int x, int y) {
        // The alpha is masked off, so only pure black counts as a printed dot; the PNG is binary,
        // so every pixel is either black or white.
        return (image.getRGB(x, y) & 0xFFFFFF) == 0;
    }

    @Test
    public void linkEventsReachTheCallbackUntilDestroyed() {
        // A device whose name the phone does not know opens all the same.
        shadowOf(device).setName(null);
        manager.openPrinter(device);
        idle();
        manager.closePrinter();
        idle();
        // After onDestroy, the broadcast below adds no result, which the final list checks.
        manager.onDestroy();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
        assertEquals(List.of("open true", "close true"), results);
    }

    @Test
    public void printsTheDrawnPageDotForDot() throws Exception {
        Bitmap mark = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.BLACK);
        // At 8 dots per mm, the 48 by 30 mm page is 384 by 240 dots, so a box at 2 mm starts at
        // dot 16.
        PrintPage page = new PrintPage(48, 30, 1, Arrays.asList(
                new DrawObject(true, 2, 2, 20, 6, "ABC 标签", null, 1, 4, false, null, null),
                new DrawObject(false, 2, 10, 20, 12, "LABEL-128", null, 0, 2, false, "CODE_128", null),
                new DrawObject(false, 30, 10, 12, 12, "https://example.com", null, 0, 2, false, "QR_CODE", null),
                new DrawObject(false, 24, 0, 22, 9, "WRAP WRAP WRAP WRAP", null, 0, 3, true, null, null),
                new DrawObject(false, 24, 23, 4, 4, null, null, 0, 0, false, null, mark)));
        // The expected image comes from the same page view the print path renders, so the loop
        // below compares every dot.
        Bitmap expected = BluetoothManager.getParameterBitmapByView(new PageView(app, page), page);
        manager.openPrinter(device);
        manager.doPrintParameter(parameter(1, 0, true, page));
        assertEquals(List.of("images true"), results);

        BufferedImage image = printed();
        assertEquals(384, image.getWidth());
        assertEquals(240, image.getHeight());
        int darkDots = 0;
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 384; x++) {
                int pixel = expected.getPixel(x, y);
                // Dots with a weighted grey below 190 should print: pure red gives 255 × 299 /
                // 1000 = 76, which counts as dark, while a mid grey of 190 does not.
                int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // writePng puts each line's first dot at the right edge, so a match at the same x
                // shows that every row is sent starting from its right end.
                assertEquals("dot " + x + "," + y, grey < 190, dark(image, x, y));
                darkDots += grey < 190 ? 1 : 0;
            }
        }
        // The white-on-black text box, the QR code's corner, the wrapped text's second line and the
        // bitmap are all drawn.
        boolean secondLine = false;
        for (int y = 30; y < 60; y++) {
            // x 192 to 367 is the wrap box's 24 mm to 46 mm, and y 30 to 59 lies inside its 9 mm,
            // or 72-dot, height.
            for (int x = 192; x < 368; x++) {
                secondLine |= dark(image, x, y);
            }
        }
        // (17,17) is inside the first box. (240,80) is the QR code's top-left corner at 30 mm, 10
        // mm. (240,200) is below the QR code's 96 dots and to the right of the bitmap. (200,200)
        // falls in the bitmap's 192-223 by 184-215 square.
        assertEquals(true, dark(image, 17, 17) && dark(image, 240, 80) && !dark(image, 240, 200) && dark(image, 200, 200));
        assertEquals(true, secondLine && darkDots > 5000);
    }

    @Test
    public void printsImagesInCopyOrderAndRotation() throws Exception {
        Bitmap top = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        top.eraseColor(Color.WHITE);
        new Canvas(top).drawRect(0, 1, 384, 41, new Paint());
        Bitmap blank = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        blank.setPixel(0, 120, Color.BLACK);
        PrintPage pageA = new PrintPage(48, 30, 1, List.of());
        PrintPage pageB = new PrintPage(48, 30, 1, List.of());
        manager.openPrinter(device);

        // One by one: every copy prints the whole set, A B A B.
        manager.doPrintImage(new ArrayList<>(List.of(top, blank)), parameter(2, 0, true, pageA, pageB));
        BufferedImage image = printed();
        assertEquals(4, printer.getPagesDone());
        assertEquals(4 * 240, image.getHeight());
        // y 10, 250, 490 and 730 are row 10 of pages one to four; top's band covers rows 1 to 40
        // of each top page.
        assertEquals(List.of(true, false, true, false), Arrays.asList(dark(image, 100, 10), dark(image, 100, 250),
                dark(image, 100, 490), dark(image, 100, 730)));

        // Otherwise each page's copies print together, A A B B; rotate 2 turns the pages by 180 degrees.
        manager.doPrintImage(new ArrayList<>(List.of(top, blank)), parameter(2, 2, false, pageA, pageB));
        image = printed();
        assertEquals(List.of(false, true, false, true, false, false), Arrays.asList(dark(image, 100, 10),
                dark(image, 100, 230), dark(image, 100, 250), dark(image, 100, 470), dark(image, 100, 490), dark(image, 100, 730)));
        assertEquals(List.of("images true", "images true"), results);
    }

    @Test
    public void noBlockPrintsFasterThanADenseBlockBeforeIt() {
        Bitmap dense = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        dense.eraseColor(Color.WHITE);
        // A fixed seed makes the random left third (128 of 384 columns) the same on every run.
        Random random = new Random(7);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 128; x++) {
                dense.setPixel(x, y, random.nextBoolean() ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap sparse = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        sparse.eraseColor(Color.WHITE);
        sparse.setPixel(0, 0, Color.BLACK);
        sparse.setPixel(0, 239, Color.BLACK);
        manager.openPrinter(device);
        manager.doPrintImage(new ArrayList<>(List.of(dense, sparse)),
                parameter(1, 0, true, new PrintPage(48, 30, 1, List.of()), new PrintPage(48, 30, 12, List.of())));
        assertEquals(List.of("images true"), results);
        // One speed is recorded for each compressed block, read from bytes 14 and 15 of that
        // block's print command.
        List<Integer> speeds = printer.getSpeeds();
        assertTrue(speeds.toString(), speeds.size() > 4 && speeds.get(0) < 60);
        for (int i = 1; i < speeds.size(); i++) {
            // Each block's speed is at most that of the block before it, so the sparse page never
            // runs faster than the dense block ahead of it.
            assertTrue(speeds.toString(), speeds.get(i) <= speeds.get(i - 1));
        }
    }

    @Test
    public void statusCodesFollowThePriorityOrder() {
        // No idle follows, so the ACL_CONNECTED broadcast never reaches the callback, and results
        // gets no "open" entry in this test.
        manager.openPrinter(device);
        // When two conditions are set, the higher-priority code wins: HEAD_OVERHEAT with
        // COVER_OPEN gives 1, and COVER_OPEN with LOW_BATTERY gives 2.
        int[][] cases = {
                {0, 0},
                {BluetoothLabelPrinter.HEAD_OVERHEAT | BluetoothLabelPrinter.COVER_OPEN, 1},
                {BluetoothLabelPrinter.COVER_OPEN | BluetoothLabelPrinter.LOW_BATTERY, 2},
                {BluetoothLabelPrinter.MATERIAL_MISSING | BluetoothLabelPrinter.LOW_MATERIAL, 3},
                {BluetoothLabelPrinter.LOW_MATERIAL | BluetoothLabelPrinter.NO_MATERIAL, 4},
                {BluetoothLabelPrinter.NO_MATERIAL | BluetoothLabelPrinter.UNRECOGNIZED, 5},
                {BluetoothLabelPrinter.UNRECOGNIZED | BluetoothLabelPrinter.MATERIAL_EMPTY, 6},
                {BluetoothLabelPrinter.MATERIAL_EMPTY | BluetoothLabelPrinter.LOW_BATTERY, 7},
                {BluetoothLabelPrinter.LOW_BATTERY, 8}};
        for (int[] c : cases) {
            // The printer sends bits 2 to 7 in status byte 0 and bits 8 and 9 in byte 1.
            printer.setConditions(c[0]);
            assertEquals(c[1], manager.getStatus());
            // Each getStatus also reports through the callback; removing that entry leaves results
            // empty for the print check below.
            assertEquals("status " + c[1], results.remove(results.size() - 1));
        }
        // An open cover stops a print before it starts; low battery does not.
        printer.setConditions(BluetoothLabelPrinter.COVER_OPEN);
        manager.doPrintImage(new ArrayList<>(List.of(Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888))),
                parameter(1, 0, true, new PrintPage(48, 30, 1, List.of())));
        manager.closePrinter();
        // Once the printer is closed, getStatus returns 6 rather than the 2 that the open cover
        // gives.
        assertEquals(6, manager.getStatus());
        assertEquals(List.of("images false", "status 6"), results);
    }

    @Test
    public void traverseBitmapMirrorsAndFlips() {
        Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, Color.BLACK);
        // The first flag mirrors left to right, moving (0,0) to (3,0); the second flips top to
        // bottom, moving it to (0,1); both together move it to (3,1).
        assertEquals(Color.BLACK, BluetoothManager.traverseBitmap(source, true, false).getPixel(3, 0));
        assertEquals(Color.BLACK, BluetoothManager.traverseBitmap(source, false, true).getPixel(0, 1));
        assertEquals(Color.BLACK, BluetoothManager.traverseBitmap(source, true, true).getPixel(3, 1));
        assertEquals(Color.BLACK, BluetoothManager.traverseBitmap(source, false, false).getPixel(0, 0));
    }
}
