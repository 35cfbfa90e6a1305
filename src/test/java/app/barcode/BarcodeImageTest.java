/*
 * Checks BarcodeImage.encodeBitmap under Robolectric by sampling pixels against
 * BarcodeImage.BLACK. It covers null results for empty or malformed input, the cropping of white
 * margins, EAN digits drawn below the bars, drawing onto a caller's Canvas, and completion of an
 * EAN-8 check digit.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeImageTest {
    /**
     * An exact colour match, so anti-aliased grey pixels count as light.
     */
    private static boolean dark(Bitmap bitmap, int x, int y) {
        return bitmap.getPixel(x, y) == BarcodeImage.BLACK;
    }

    /**
     * True when any row from fromY up to, but not including, toY in column x is dark.
     */
    private static boolean darkInRows(Bitmap bitmap, int x, int fromY, int toY) {
        for (int y = fromY; y < toY; y++) {
            if (dark(bitmap, x, y)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void returnsNullForEmptyContentOrEan13OfWrongLength() throws Exception {
        assertNull(BarcodeImage.encodeBitmap("", BarcodeFormat.QR_CODE, 100, 100, 16, false, null));
        // A 12-digit EAN-13 is rejected rather than completed with a check digit, unlike the
        // 7-digit EAN-8 case below.
        assertNull(BarcodeImage.encodeBitmap("690123456789", BarcodeFormat.EAN_13, 200, 80, 16, true, null));
    }

    @Test
    public void cropsQrCodesOnBothAxesAndBarcodesAcross() throws Exception {
        Bitmap qr = BarcodeImage.encodeBitmap("https://example.com", BarcodeFormat.QR_CODE, 200, 200, 16, false, null);
        int size = qr.getWidth();
        // The QR code stays square after cropping and comes out smaller than the requested 200
        // pixels.
        assertTrue(size < 200 && size == qr.getHeight());
        // The three finder patterns touch the cropped corners.
        assertTrue(dark(qr, 0, 0) && dark(qr, size - 1, 0) && dark(qr, 0, size - 1));

        Bitmap bars = BarcodeImage.encodeBitmap("LABEL-128", BarcodeFormat.CODE_128, 300, 100, 16, true, null);
        // The bars are cropped across so that they touch both side edges, but they keep the full
        // requested height of 100, so row 99 is still dark.
        assertTrue(bars.getWidth() < 300 && dark(bars, 0, 0) && dark(bars, bars.getWidth() - 1, 99));
        assertEquals(100, bars.getHeight());
    }

    @Test
    public void drawsDigitsUnderEanBarsOnlyWhenAsked() throws Exception {
        int fontSize = 20;
        for (Object[] code : new Object[][]{{"6901234567892", BarcodeFormat.EAN_13}, {"96385074", BarcodeFormat.EAN_8}}) {
            Bitmap plain = BarcodeImage.encodeBitmap((String) code[0], (BarcodeFormat) code[1], 300, 100, fontSize, false, null);
            Bitmap labelled = BarcodeImage.encodeBitmap((String) code[0], (BarcodeFormat) code[1], 300, 100, fontSize, true, null);
            int height = labelled.getHeight();
            int guardColumns = 0;
            int barColumns = 0;
            int digitColumns = 0;
            for (int x = 0; x < labelled.getWidth(); x++) {
                // With fontSize 20 the bottom 20 rows hold the digits; row height - 17 lies inside
                // that band, where only the longer guard bars reach, while row height - 21 is just
                // above it and crosses every bar.
                guardColumns += dark(labelled, x, height - 17) ? 1 : 0;
                barColumns += dark(labelled, x, height - fontSize - 1) ? 1 : 0;
                // A column counts as a digit column when any of its last 16 rows is dark.
                digitColumns += darkInRows(labelled, x, height - fontSize + 4, height) ? 1 : 0;
            }
            // The guard bars run longer than the digits' bars, and the digits fill the space below.
            assertTrue(code[0] + " bars", guardColumns > 0 && guardColumns * 3 < barColumns);
            // The digits must darken more than a quarter of the columns.
            assertTrue(code[0] + " digits", digitColumns > labelled.getWidth() / 4);
            // Without digits the bars run down to the bottom row, so the first column is dark
            // there.
            assertTrue(code[0] + " plain", dark(plain, 0, plain.getHeight() - 1));
            // A caller's canvas receives the whole barcode, bars and digits.
            Bitmap onCanvas = Bitmap.createBitmap(labelled.getWidth(), height, Bitmap.Config.ARGB_8888);
            // The return value is ignored here; only the pixels drawn on the given canvas are
            // compared with the returned bitmap.
            BarcodeImage.encodeBitmap((String) code[0], (BarcodeFormat) code[1], 300, 100, fontSize, true, new Canvas(onCanvas));
            assertTrue(code[0] + " canvas", onCanvas.sameAs(labelled));
        }
        // Seven EAN-8 digits are completed with the check digit, which is drawn too.
        assertTrue(BarcodeImage.encodeBitmap("9638507", BarcodeFormat.EAN_8, 300, 100, fontSize, true, null)
                .sameAs(BarcodeImage.encodeBitmap("96385074", BarcodeFormat.EAN_8, 300, 100, fontSize, true, null)));
    }
}
