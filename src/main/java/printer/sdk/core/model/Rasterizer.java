/*
 * load converts a bitmap into 1-bit lines, and getLine then serves them by index. Each line is one
 * column of the bitmap, so the bitmap must already be turned so that lines run along x. load also
 * records how many fully blank columns lie at each end.
 */
package printer.sdk.core.model;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 把旋转后的页面转成 1 位点阵行：位图的每一列是一行，从上到下每点一位，高位在前。
 */
public class Rasterizer {
    private byte[][] lines = new byte[0][];
    private int leadingBlank;
    private int trailingBlank;

    /**
     * A dot is dark when its grey level is below the threshold.
     */
    public void load(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each column gets (height + 7) / 8 bytes: a 240-pixel-high bitmap gives 30 bytes per
        // line, and unused low bits of the last byte stay 0.
        lines = new byte[width][(height + 7) / 8];
        boolean[] blank = new boolean[width];
        for (int x = 0; x < width; x++) {
            blank[x] = true;
            for (int y = 0; y < height; y++) {
                int pixel = pixels[y * width + x];
                // Integer weighted grey of 0.299 R + 0.587 G + 0.114 B; alpha is ignored, so a
                // fully transparent pixel with all channels 0 counts as black.
                int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (grey < threshold) {
                    // Pixel y sets bit 7 - y % 8 of byte y / 8: y = 10 sets 0x20 in byte 1.
                    lines[x][y / 8] |= (byte) (0x80 >> (y % 8));
                    blank[x] = false;
                }
            }
        }
        leadingBlank = 0;
        while (leadingBlank < width && blank[leadingBlank]) {
            leadingBlank++;
        }
        trailingBlank = 0;
        // The bound width - leadingBlank keeps an all-blank bitmap from being counted twice:
        // leadingBlank equals width and trailingBlank stays 0.
        while (trailingBlank < width - leadingBlank && blank[width - 1 - trailingBlank]) {
            trailingBlank++;
        }
    }

    /**
     * The line at the index, or null past the last line.
     */
    public byte[] getLine(int index) {
        return index >= 0 && index < lines.length ? lines[index] : null;
    }

    public int getLeadingBlank() {
        return leadingBlank;
    }

    public int getTrailingBlank() {
        return trailingBlank;
    }
}
