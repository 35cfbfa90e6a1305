/*
 * Runs one print session under Robolectric against the BluetoothLabelPrinter device model. A
 * BluetoothManager opens the device, prints a page of draw objects and then a bitmap, queries the
 * status and closes, while PrintingCallback logs each result it reports. After the manager closes,
 * a separate Transport and BluetoothPrintJob connect to the same device to read its name. The main
 * looper is idled after open and after close so that work queued there runs before the next step.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.telmeto.supvanlibrary.PrintingControlInfo.DrawObject;
import com.telmeto.supvanlibrary.PrintingControlInfo.PrintPage;
import com.telmeto.supvanlibrary.PrintingControlInfo.PrintParameter;
import com.telmeto.supvanlibrary.directprinttools.BluetoothManager;
import com.telmeto.supvanlibrary.directprinttools.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.barcode.BluetoothPrintJob;
import app.barcode.Transport;
import standin.BluetoothLabelPrinter;

/**
 * An app using the Bluetooth label library with the stand-in printer: prints a page (text from
 * -Dtext=..., a CODE_128 barcode and a QR code) and one bitmap, reads the status and the printer's
 * name, then closes. Each Callback result is printed, and the stand-in's PNGs show the labels.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The printer writes each label it receives as a PNG under target/labels, and getLastPng
        // returns the one just written.
        BluetoothLabelPrinter printer = new BluetoothLabelPrinter("DC:0D:30:12:34:56", "T50 stand-in", new File("target/labels"));
        // switchOn returns the BluetoothDevice that both the manager and the later Transport
        // connect to.
        BluetoothDevice device = printer.switchOn(app);

        BluetoothManager manager = new BluetoothManager(app);
        // The callback is set before openPrinter so that the open result has a receiver.
        manager.setCallback(new PrintingCallback());
        manager.openPrinter(device);
        idle();

        // The -Dtext system property replaces the first object's text; the default mixes Latin and
        // Chinese characters.
        String text = System.getProperty("text", "Label printer 标签");
        // The format strings match zxing BarcodeFormat names, which PageView draws as codes; the
        // first object has no format, so it is drawn as text.
        List<DrawObject> objects = Arrays.asList(
                new DrawObject(false, 2, 1, 44, 5, text, null, 1, 3, false, null, null),
                new DrawObject(false, 2, 8, 26, 10, "6923450657713", null, 0, 2, false, "CODE_128", null),
                new DrawObject(false, 31, 8, 14, 14, "https://example.com/label", null, 0, 2, false, "QR_CODE", null));
        PrintPage page = new PrintPage(48, 30, 1, objects);
        manager.doPrintParameter(parameter(1, page));
        System.out.println("page PNG: " + printer.getLastPng().getAbsolutePath());

        // 384 by 240 pixels is 48 by 30 page units at PageView's 8 dots per unit, so the bitmap
        // covers the whole page.
        Bitmap image = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setStrokeWidth(8);
        paint.setStyle(Paint.Style.STROKE);
        // A stroked rectangle 20 pixels in from each edge gives the image visible content.
        canvas.drawRect(20, 20, 364, 220, paint);
        // The page given with the image carries no draw objects, so the bitmap is its only
        // content.
        manager.doPrintImage(new ArrayList<>(List.of(image)), parameter(1, new PrintPage(48, 30, 1, List.of())));
        System.out.println("image PNG: " + printer.getLastPng().getAbsolutePath());

        System.out.println("getStatus " + manager.getStatus());
        manager.closePrinter();
        // Idling lets anything closePrinter queued on the main looper run before the device is
        // connected again directly.
        idle();

        // Transport opens its own RFCOMM socket to the same device, and BluetoothPrintJob sends
        // its name query over that link.
        Transport link = new Transport();
        link.connect(device);
        BluetoothPrintJob job = new BluetoothPrintJob();
        job.setLink(link);
        System.out.println("readDeviceName " + job.readDeviceName());
        // Transport.close clears its streams, so any later read or write on this link returns
        // false.
        link.close();
        manager.onDestroy();
    }

    /**
     * Builds a one-page PrintParameter with the fixed 48 by 30 size used for both prints; only the
     * copy count and the page vary.
     */
    private static PrintParameter parameter(int copies, PrintPage page) {
        return new PrintParameter(48, 30, copies, 0, 4, 0, 0, 1, 3, true, 0, List.of(page));
    }

    /**
     * Robolectric's paused main looper runs queued messages only when it is idled, so this is
     * where posted work executes in the test.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs each result the manager reports; no method changes state, so the printed lines are the
     * only record of success.
     */
    private static class PrintingCallback implements Callback {
        @Override
        public void doPrintTextsResult(boolean success) {
            System.out.println("doPrintTextsResult " + success);
        }

        @Override
        public void doPrintImagesResult(boolean success) {
            System.out.println("doPrintImagesResult " + success);
        }

        @Override
        public void openPrinterResult(boolean success) {
            System.out.println("openPrinterResult " + success);
        }

        @Override
        public void closePrinterResult(boolean success) {
            System.out.println("closePrinterResult " + success);
        }

        @Override
        public void getStatusResult(int status) {
            System.out.println("getStatusResult " + status);
        }
    }
}
