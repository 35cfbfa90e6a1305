/*
 * Turns text into an Android Bitmap of a barcode or QR code using the ZXing MultiFormatWriter,
 * then post-processes the resulting BitMatrix. encodeBitmap checks the input and encodes with
 * UTF-8 and high error-correction hints. EAN-8 and EAN-13 requests that want readable digits go to
 * the two drawing methods, and every other request goes to cropQrCode. cropQrCode turns modules
 * into opaque black on a transparent background and trims the margin around the dark modules. The
 * EAN drawers find the guard and digit areas by counting colour transitions along row 0, shorten
 * the bars where digits sit, and draw the digits underneath on the caller's canvas or on a new
 * one.
 */
package app.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * 条形码/二维码图片生成类
 */
public final class BarcodeImage {
    /**
     * ARGB colours with full alpha; the transparent background used elsewhere keeps white RGB but
     * has zero alpha.
     */
    public static final int WHITE = 0xFFFFFFFF;
    public static final int BLACK = 0xFF000000;

    /**
     * 生成条形码/二维码
     * @param contents 生成的条形码/二维码显示内容
     * @param width 生成的条形码/二维码宽
     * @param height 生成的条形码/二维码高
     * @param format 生成的类型 {@link BarcodeFormat}
     * @param fontSize 条形码底部文字大小
     * @param needsContents 是否显示内容
     * @param canvas 条码显示画布，为null时自动生成
     * @return 生成的图片，内容为空或EAN13内容长度不为13时返回null
     * @throws Exception writer encode exception
     */
    public static Bitmap encodeBitmap(String contents, BarcodeFormat format, Integer width, Integer height
            , float fontSize, boolean needsContents, Canvas canvas) throws Exception {
        // Empty or null contents give no image, and no encoding is attempted.
        if(TextUtils.isEmpty(contents)) {
            return null;
        }

        // EAN-13 text must hold all thirteen digits, check digit included, because drawEan13Text
        // reads indices 0 to 12; any other length returns null here before the writer is called.
        if (format == BarcodeFormat.EAN_13 && (contents == null || contents.length() != 13)) {
            return null;
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        // Width and height are unboxed here, so null Integer arguments throw a
        // NullPointerException; exceptions from the writer propagate to the caller.
        BitMatrix matrix = writer.encode(contents, format, width, height, createEncodeHints());
        // Only EAN-8 and EAN-13 with needsContents use canvas and fontSize; every other
        // combination, EAN without text included, is cropped and ignores both.
        if (format == BarcodeFormat.EAN_8 && needsContents) {
            return drawEan8Text(matrix, contents, fontSize, canvas);
        } else if (format == BarcodeFormat.EAN_13 && needsContents) {
            return drawEan13Text(matrix, contents, fontSize, canvas);
        } else {
            return cropQrCode(matrix, format);
        }
    }

    /**
     * Crop the image to the black modules: on both axes for QR codes, horizontally for other formats
     * @param matrix bitmatrix
     * @param format barcode format
     * @return cropped image
     */
    private static Bitmap cropQrCode(BitMatrix matrix, BarcodeFormat format) {
        // Left and top start at -1 to mean "not yet seen", and right and bottom start at 0 so
        // Math.max can raise them; left and top record the column and row of the first black
        // module met in row-major order.
        int merginleft = -1;
        int merginRight = 0;
        int merginTop = -1;
        int merginBottom = 0;
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] matrixArray = new int[width*height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                if (matrix.get(x,y))
                {
                    matrixArray[offset+x] = BLACK;
                    if(merginleft == -1)merginleft = x;
                    if(merginTop == -1)merginTop = y;
                    merginRight = Math.max(merginRight, x);
                    merginBottom = Math.max(merginBottom, y);
                }
                else
                {
                    // 透明白色
                    matrixArray[offset+x] = 0x00FFFFFF;
                }
            }
        }

        // Clamping keeps the crop origin at column and row 1 or more, and keeps the far edges at
        // most one past the matrix size.
        merginleft = Math.max(merginleft, 1);
        merginRight = Math.min(merginRight, width+1);
        merginTop = Math.max(merginTop, 1);
        merginBottom = Math.min(merginBottom, height+1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(matrixArray, 0, width, 0, 0, width, height);
        Bitmap image;
        // QR codes are cut on both axes: dark modules spanning columns and rows 20 to 179 of a
        // 200x200 matrix give a 160x160 image starting at (20,20). Other formats keep the full
        // height and are trimmed only at left and right.
        if (format == BarcodeFormat.QR_CODE) {
            int cropWidth = merginRight + 1 - merginleft;
            int cropHeight = merginBottom + 1 - merginTop;
            image = Bitmap.createBitmap(bitmap, merginleft, merginTop, cropWidth, cropHeight);
        } else {
            int cropWidth = merginRight + 1 - merginleft;
            image = Bitmap.createBitmap(bitmap, merginleft, 0, cropWidth, height);
        }
        // The full-size intermediate bitmap is released after the crop has been taken from it;
        // only the crop is returned.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return image;
    }

    /**
     * A new hint table on each call sets UTF-8 for the text and level H, the highest QR
     * error-correction level, so more of a QR symbol can be damaged and still be read.
     */
    private static Hashtable<EncodeHintType, Object> createEncodeHints() {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        return hints;
    }

    private static Bitmap drawEan13Text(BitMatrix matrix, String contents, float fontSize, Canvas canvas) {
        /***************BEGIN_EAN13条形码边界线算法***************/
        int whiteToBlackCount = 0, blackToWhiteCount = 0, leftSEndIndex = 0, leftRStartIndex = 0, splitLeftEndIndex = 0, splitRightRStartIndex = 0, splitRightREndIndex = 0;
        // Only row 0 is scanned, and each column is compared with its right neighbour, so a
        // transition at i lies between columns i and i+1. Each index below is reassigned on every
        // column while its counter holds one value, so it ends at the last column before that
        // counter moves on, and it stays 0 if the count is never reached.
        for (int i = 0; i < matrix.getWidth(); i++) {
            int nextIndex = i+1;
            if (nextIndex < matrix.getWidth()) {
                // WHITE 转换为BLACK,从白色到黑色边界
                if(!matrix.get(i, 0) && matrix.get(nextIndex, 0)){
                    whiteToBlackCount+=1;
                }
                // BLACK 转换为WHITE,从黑色到白色边界
                if(matrix.get(i, 0) && !matrix.get(nextIndex, 0)){
                    blackToWhiteCount+=1;
                }
                // 第一段数字左边界
                if(whiteToBlackCount == 1){
                    // If the first guard bar starts at column q and the module width is m, the
                    // second white-to-black step falls at q+2m-1, so this value ends at q+2m-2.
                    leftSEndIndex = i;
                }
                // 第一段数字右边界
                if(blackToWhiteCount == 1){
                    // The count becomes 2 at the end of the second guard bar, column q+3m-1. The
                    // last i here is therefore q+3m-2, and the stored value is q+3m, the first
                    // column after the start guard.
                    leftRStartIndex = i + 2;
                }
                // 左边集合的右边界
                if(whiteToBlackCount == 14) {
                    splitLeftEndIndex = i;
                }
                // 中间分隔符的右边界
                if(blackToWhiteCount == 15) {
                    splitRightRStartIndex = i + 2;
                }
                // 第二段数字右边界
                if(whiteToBlackCount == 28) {
                    splitRightREndIndex = i;
                }
            }
        }
        /***************END****************/

        /***************BEGIN_EAN13字符宽度和高度设置***************/
        float dw = (splitLeftEndIndex-leftRStartIndex)/6.0f;
        // dw is one digit's share of the left digit area. With m = 2 that area spans q+6 to q+90,
        // so dw = 84 / 6 = 14. dh is what remains after six such widths, which is 0 apart from
        // float rounding.
        float dh = 0.0f;
        // 调整线条间距
        dh = ((splitLeftEndIndex-leftRStartIndex) - dw*6)/6.0f;
        // 第一段数字的起点坐标
        float sPoint1 = leftSEndIndex - dh - fontSize;
        // sPoint1 places the leading digit fontSize to the left of leftSEndIndex. If it is
        // negative, for example leftSEndIndex 20, dh 0 and fontSize 30 give -10, the working
        // bitmap is widened by 10 pixels so the digit fits at x = 0.
        float width = 0.0f;
        float height = 0.0f;
        if(sPoint1 < 0){
            width = Math.abs(sPoint1)+matrix.getWidth();
            height = matrix.getHeight();
        }else{
            width = matrix.getWidth();
            height = matrix.getHeight();
        }

        int iwidth = (int)width;
        int iheight = (int)height;
        Bitmap bitmap = Bitmap.createBitmap(iwidth, iheight, Bitmap.Config.ARGB_8888);
        int[] matrixArray = new int[iwidth*iheight];
        // 透明白色
        Arrays.fill(matrixArray, 0x00FFFFFF);
        bitmap.setPixels(matrixArray, 0, iwidth, 0, 0, iwidth, iheight);

        Canvas canvasTemp = canvas;
        // As for EAN-8, a caller-supplied canvas receives both bars and text, and the returned
        // bitmap then stays transparent.
        if (canvasTemp == null) {
            canvasTemp = new Canvas(bitmap);
        }
        // One paint is used for the bars, the text and the final rescale; FILL with fake bold
        // thickens the digits.
        Paint mTextPaint = new Paint();
        mTextPaint.reset();
        mTextPaint.setColor(BLACK);
        // 文字是否显示为粗体，true为粗体，false为非粗体
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setStrokeWidth(1);
        mTextPaint.setStyle(Paint.Style.FILL);
        /***************END***************/

        Rect lineRect = new Rect();
        // 画条形码竖线
        for (int i = 0; i < matrix.getWidth(); i ++) {
            // Every black column of row 0 becomes a one-pixel-wide rectangle drawn from the top;
            // the bars are taken from row 0 only.
            if (matrix.get(i, 0)) {
                // 计算竖线的高度
                float toHeight = (height - 16);
                // 数字区域内的竖线缩短，为底部文字留出空间
                if((i >= leftRStartIndex && i <= splitLeftEndIndex) || (i >= splitRightRStartIndex && i <= splitRightREndIndex)) {
                    // Guard bars reach height - 16, while digit-area bars stop at height -
                    // fontSize; with height 100 and fontSize 20 that is 84 against 80. When
                    // fontSize is exactly 16 the two would match, so digit bars drop 4 more, to
                    // 80, and the guards stay longer.
                    float temp = height - fontSize;
                    if(temp == toHeight) {
                        toHeight = temp - 4;
                    } else {
                        toHeight = temp;
                    }
                }

                // In a widened bitmap every bar moves right by the truncated |sPoint1|; k to end
                // always covers exactly one column.
                int k = i;
                int end = i + 1;
                if (sPoint1 < 0) {
                    // 竖线向右偏移处理
                    k = (int)(i+Math.abs(sPoint1));
                    end = (int)(i+Math.abs(sPoint1)+1);
                }
                for (; k < end; k++) {
                    lineRect.set(k, 0, k + 1, (int)toHeight);
                    canvasTemp.drawRect(lineRect, mTextPaint);
                }
            }
        }

        mTextPaint.setTextSize(fontSize);
        // 第一个数字
        if (sPoint1 < 0) {
            // The leading digit sits at sPoint1, or at the left edge when the bitmap was widened;
            // every digit uses the baseline height - 1.
            canvasTemp.drawText(contents.substring(0,1), 0, height-1, mTextPaint);
        } else {
            canvasTemp.drawText(contents.substring(0,1), sPoint1, height-1, mTextPaint);
        }

        // 第二段数字
        for (int i = 0; i < 6; i ++) {
            // Digits 1 to 6 fill the left area, and digit i starts at leftRStartIndex + i*dw +
            // (i+1)*dh; with dw 14, the fourth digit (i = 3) starts 42 pixels in. A '1' is narrow,
            // so it moves right by 0.15*dw, here 2.1 pixels, to look centred.
            int i1 = i+1;
            String cont = contents.substring(i+1, i+2);
            if (cont.equals("1")) {
                if (sPoint1 < 0) {
                    float tempX = leftRStartIndex+Math.abs(sPoint1)+i*dw+i1*dh+dw*0.15f;
                    canvasTemp.drawText(cont, tempX, height-1, mTextPaint);
                } else {
                    float tempX = leftRStartIndex+i*dw+i1*dh+dw*0.15f;
                    canvasTemp.drawText(cont, tempX, height-1, mTextPaint);
                }
            } else {
                if (sPoint1 < 0) {
                    float tempX1 = leftRStartIndex+Math.abs(sPoint1)+i*dw+i1*dh;
                    canvasTemp.drawText(cont, tempX1, height-1, mTextPaint);
                } else {
                    float tempX1 = leftRStartIndex+i*dw+i1*dh;
                    canvasTemp.drawText(cont, tempX1, height-1, mTextPaint);
                }
            }
        }

        // 第三段数字
        for (int i = 0; i < 6; i ++) {
            // Digits 7 to 12 use the same spacing from splitRightRStartIndex; in widened output
            // every x also gains |sPoint1|.
            String cont = contents.substring(i+7, i+8);
            if (cont.equals("1")) {
                if (sPoint1 < 0) {
                    float tempX2 = splitRightRStartIndex+Math.abs(sPoint1)+i*dw+(i+1)*dh+dw*0.15f;
                    canvasTemp.drawText(cont, tempX2, height-1, mTextPaint);
                } else {
                    float tempX2 = splitRightRStartIndex+i*dw+(i+1)*dh+dw*0.15f;
                    canvasTemp.drawText(cont, tempX2, height-1, mTextPaint);
                }
            } else {
                if (sPoint1 < 0) {
                    float tempX3 = splitRightRStartIndex+Math.abs(sPoint1)+i*dw+(i+1)*dh;
                    canvasTemp.drawText(cont, tempX3, height-1, mTextPaint);
                } else {
                    float tempX3 = splitRightRStartIndex+i*dw+(i+1)*dh;
                    canvasTemp.drawText(cont, tempX3, height-1, mTextPaint);
                }
            }
        }

        canvasTemp.save();
        canvasTemp.restore();

        // A widened image is scaled back to the matrix size, which squeezes the extra columns
        // horizontally; the widened bitmap is then released and the rescaled one returned.
        if (sPoint1 < 0) {
            // 生成原始尺寸的图像，校正条纹右移的问题
            int[] pixelsArray = new int[matrix.getWidth()*matrix.getHeight()];
            Arrays.fill(pixelsArray, 0x00FFFFFF);
            Bitmap tempBitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            tempBitmap.setPixels(pixelsArray, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());

            Canvas tempCanvas = new Canvas(tempBitmap);
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dst = new Rect(0, 0, matrix.getWidth(), matrix.getHeight());
            tempCanvas.drawBitmap(bitmap, src, dst, mTextPaint);

            tempCanvas.save();
            tempCanvas.restore();

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return tempBitmap;
        } else {
            return bitmap;
        }
    }

    private static Bitmap drawEan8Text(BitMatrix matrix, String contents, float fontSize, Canvas canvas) {
        /***************BEGIN_EAN8条形码边界线算法***************/
        int whiteToBlackCount = 0, blackToWhiteCount = 0, leftRStartIndex = 0, splitLeftEndIndex = 0, splitRightRStartIndex = 0, splitRightREndIndex = 0;
        // This is the same transition scan as in drawEan13Text, but with EAN-8 counts. Two guard
        // bars plus eight bars for the four left digits make 10, step 11 ends the first
        // middle-guard bar, and step 20 starts the last right-digit bar. No digit sits outside the
        // guards, so no left edge is tracked.
        for (int i = 0; i < matrix.getWidth(); i++) {
            int nextIndex = i+1;
            if (nextIndex < matrix.getWidth()) {
                // WHITE 转换为BLACK,从白色到黑色边界
                if(!matrix.get(i, 0) && matrix.get(nextIndex, 0)){
                    whiteToBlackCount+=1;
                }
                // BLACK 转换为WHITE,从黑色到白色边界
                if(matrix.get(i, 0) && !matrix.get(nextIndex, 0)){
                    blackToWhiteCount+=1;
                }
                // 第一段数字的数字右边界
                if(blackToWhiteCount == 1){
                    leftRStartIndex = i + 2;
                }
                // 左边集合的右边界
                if(whiteToBlackCount == 10) {
                    splitLeftEndIndex = i;
                }
                // 中间分隔符的右边界
                if(blackToWhiteCount == 11) {
                    splitRightRStartIndex = i + 2;
                }
                // 第二段数字右边界
                if(whiteToBlackCount == 20) {
                    splitRightREndIndex = i;
                }
            }
        }
        /***************END****************/

        /***************BEGIN_EAN8字符宽度和高度设置***************/
        float dw = (splitLeftEndIndex-leftRStartIndex)/4.0f;
        // dw splits the left area among four digits: with m = 2, leftRStartIndex is q+6 and
        // splitLeftEndIndex is q+62, so dw = 56 / 4 = 14.
        float dh = 0.0f;
        // 调整线条间距
        dh = ((splitLeftEndIndex-leftRStartIndex) - dw*4)/4.0f;
        // 第一段数字的起点坐标
        float sPoint1 = leftRStartIndex;
        // The first digit starts at leftRStartIndex, inside the guards, so this bitmap keeps the
        // matrix size and is never widened or rescaled.
        float width = matrix.getWidth();
        float height = matrix.getHeight();

        int iwidth = (int)width;
        int iheight = (int)height;
        Bitmap bitmap = Bitmap.createBitmap(iwidth, iheight, Bitmap.Config.ARGB_8888);
        int[] matrixArray = new int[iwidth*iheight];
        // 透明白色
        Arrays.fill(matrixArray, 0x00FFFFFF);
        bitmap.setPixels(matrixArray, 0, iwidth, 0, 0, iwidth, iheight);

        Canvas canvasTemp = canvas;
        if (canvasTemp == null) {
            canvasTemp = new Canvas(bitmap);
        }

        //绘制文字
        Paint mTextPaint = new Paint();
        mTextPaint.reset();
        mTextPaint.setColor(BLACK);
        // 设置文字的抗锯齿效果
        mTextPaint.setAntiAlias(false);
        // 文字是否显示为粗体，true为粗体，false为非粗体
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setStrokeWidth(1);
        mTextPaint.setStyle(Paint.Style.FILL);
        /***************END***************/

        Rect lineRect = new Rect();
        // 画条形码竖线
        for (int i = 0; i < matrix.getWidth(); i ++) {
            if (matrix.get(i, 0)) {
                // 计算竖线的高度
                float toHeight = (height - 16);
                // 数字区域内的竖线缩短，为底部文字留出空间
                if((i >= leftRStartIndex && i <= splitLeftEndIndex) || (i >= splitRightRStartIndex && i <= splitRightREndIndex)) {
                    // The bar-height rule is the same as for EAN-13: digit bars stop fontSize
                    // above the bottom, and 4 pixels lower still when that equals the guard
                    // height.
                    float temp = height - fontSize;
                    if(temp == toHeight) {
                        toHeight = temp - 4;
                    } else {
                        toHeight = temp;
                    }
                }

                // Bars are drawn through the canvas. A caller-supplied canvas therefore receives
                // both bars and text, and the returned bitmap then stays transparent.
                lineRect.set(i, 0, i + 1, (int)toHeight);
                canvasTemp.drawRect(lineRect, mTextPaint);
            }
        }

        mTextPaint.setTextSize(fontSize);

        // The writer completes seven digits with their check digit, which is drawn as well.
        if (contents.length() == 7) {
            // Weights alternate 3, 1, 3, ... starting at the first digit. For 7351353 the sum is
            // 63, giving (10 - 3) % 10 = 7, so the text becomes 73513537; a sum ending in 0 gives
            // check digit 0, not 10.
            int sum = 0;
            for (int i = 0; i < 7; i++) {
                sum += (contents.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
            }
            contents += (10 - sum % 10) % 10;
        }

        // 第一段数字
        for (int i = 0; i < 4; i ++) {
            // Digits 0 to 3 go left of the middle guard and digits 4 to 7 right of it, each at its
            // area's start + i*dw + (i+1)*dh, with a '1' moved right by 0.15*dw.
            int i1 = i+1;
            String cont = contents.substring(i, i+1);
            if (cont.equals("1")) {
                    float tempX = sPoint1+i*dw+i1*dh+dw*0.15f;
                    canvasTemp.drawText(cont, tempX, height-1, mTextPaint);
            } else {
                    float tempX1 = sPoint1+i*dw+i1*dh;
                    canvasTemp.drawText(cont, tempX1, height-1, mTextPaint);
            }
        }

        // 第二段数字
        for (int i = 0; i < 4; i ++) {
            String cont = contents.substring(i+4, i+5);
            if (cont.equals("1")) {
                    float tempX2 = splitRightRStartIndex+i*dw+(i+1)*dh+dw*0.15f;
                    canvasTemp.drawText(cont, tempX2, height-1, mTextPaint);
            } else {
                    float tempX3 = splitRightRStartIndex+i*dw+(i+1)*dh;
                    canvasTemp.drawText(cont, tempX3, height-1, mTextPaint);
            }
        }

        canvasTemp.save();
        canvasTemp.restore();

        return bitmap;
    }
}
