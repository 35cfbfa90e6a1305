/*
 * Renders a PrintPage onto a Canvas by scaling each DrawObject's box from page units by 8 dots, so
 * a 48 by 30 page covers 384 by 240 pixels. onDraw draws the objects in list order, so later
 * objects paint over earlier ones. Codes are drawn through BarcodeImage.encodeBitmap, and text
 * through a TextPaint, either on one line or wrapped with a StaticLayout.
 */
package label.print.sdk.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.telmeto.supvanlibrary.PrintingControlInfo.DrawObject;
import com.telmeto.supvanlibrary.PrintingControlInfo.PrintPage;

import app.barcode.BarcodeImage;

/**
 * 一页标签的视图：按页面单位（每单位 8 像素）绘制页面上的 DrawObject。
 */
public class PageView extends View {
    /**
     * Dots per page unit; it also scales the font size, so a fontSize of 3 gives 24-pixel text.
     */
    private static final int DOTS_PER_UNIT = 8;
    private final PrintPage printPage;

    public PageView(Context context, PrintPage printPage) {
        super(context);
        this.printPage = printPage;
    }

    /**
     * An object with a bitmap draws the bitmap; one whose format names a zxing BarcodeFormat draws
     * that code; any other draws its content as text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (DrawObject object : printPage.getDrawObjects()) {
            // The box runs from (x, y) to (x + width, y + height) in units: an object at 2, 1
            // sized 44 by 5 covers pixels 16, 8 to 368, 48.
            Rect box = new Rect(object.getX() * DOTS_PER_UNIT, object.getY() * DOTS_PER_UNIT,
                    (object.getX() + object.getWidth()) * DOTS_PER_UNIT, (object.getY() + object.getHeight()) * DOTS_PER_UNIT);
            BarcodeFormat format = barcodeFormat(object.getFormat());
            // A bitmap takes precedence over a format, and it is stretched to fill the box
            // whatever its aspect ratio.
            if (object.getBitmap() != null) {
                canvas.drawBitmap(object.getBitmap(), null, box, null);
            } else if (format != null) {
                drawCode(canvas, object, format, box);
            } else {
                drawText(canvas, object, box);
            }
        }
    }

    private static BarcodeFormat barcodeFormat(String name) {
        // Null or an unknown name gives null, so the object falls back to text instead of failing.
        if (name == null) {
            return null;
        }
        try {
            return BarcodeFormat.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void drawCode(Canvas canvas, DrawObject object, BarcodeFormat format, Rect box) {
        try {
            // The code is encoded at the box's pixel size, with the font size scaled like text for
            // any digits under it; with no canvas passed, encodeBitmap returns a new bitmap.
            Bitmap code = BarcodeImage.encodeBitmap(object.getContent(), format, box.width(), box.height(),
                    object.getFontSize() * DOTS_PER_UNIT, true, null);
            // encodeBitmap returns null for content it cannot encode, such as empty text, and then
            // nothing is drawn.
            if (code != null) {
                canvas.drawBitmap(code, null, box, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawText(Canvas canvas, DrawObject object, Rect box) {
        if (object.getContent() == null) {
            return;
        }
        TextPaint paint = new TextPaint();
        paint.setTextSize(object.getFontSize() * DOTS_PER_UNIT);
        paint.setTypeface(Typeface.create(object.getFontName(), object.getFontStyle()));
        paint.setColor(Color.BLACK);
        // Inverted text: the box is filled black with the same paint, then the paint turns white
        // for the glyphs.
        if (object.isAntiColor()) {
            canvas.drawRect(box, paint);
            paint.setColor(Color.WHITE);
        }
        canvas.save();
        // Clipping to the box keeps long or wrapped text inside the object's area; restore removes
        // both the clip and the translation.
        canvas.clipRect(box);
        if (object.isAutoReturn()) {
            // Wraps at the box width; lines below the box height are cut off by the clip.
            StaticLayout layout = StaticLayout.Builder.obtain(object.getContent(), 0, object.getContent().length(),
                    paint, box.width()).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            canvas.translate(box.left, box.top);
            layout.draw(canvas);
        } else {
            // The ascent is negative, so subtracting it puts the baseline one ascent below the box
            // top, and the tallest glyphs start at the top edge.
            canvas.drawText(object.getContent(), box.left, box.top - paint.getFontMetrics().ascent, paint);
        }
        canvas.restore();
    }
}
