/*
 * Holds the settings for one element drawn on a label: position and size, text with font name,
 * style and size, a format string, a bitmap and two flags. The single constructor sets every
 * field, and the getters and setters read or replace fields one at a time with no validation.
 * PrintPage keeps a list of these for each page.
 */
package com.telmeto.supvanlibrary.PrintingControlInfo;

import android.graphics.Bitmap;

public class DrawObject {
    private Bitmap bitmap;
    private String content;
    private String fontName;
    private int fontSize;
    private int fontStyle;
    private int height;
    private String format;
    private boolean antiColor = false;
    private boolean autoReturn;
    private int positionX = 2;
    private int positionY = 2;
    private int width;

    /**
     * Arguments x and y are stored in positionX and positionY, which getX, getY, setX and setY
     * expose. The parameter order (flag, place, size, text, font, bitmap) differs from the field
     * order, so match arguments by position.
     */
    public DrawObject(boolean antiColor, int x, int y, int width, int height, String content,
                      String fontName, int fontStyle, int fontSize, boolean autoReturn, String format,
                      Bitmap bitmap) {
        this.antiColor = antiColor;
        this.positionX = x;
        this.positionY = y;
        this.width = width;
        this.height = height;
        this.content = content;
        this.fontName = fontName;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
        this.autoReturn = autoReturn;
        this.format = format;
        this.bitmap = bitmap;
    }

    /**
     * Returns the stored reference itself, so changes made to the returned bitmap also show up in
     * this object.
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public String getContent() {
        return this.content;
    }

    public String getFontName() {
        return this.fontName;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public int getFontStyle() {
        return this.fontStyle;
    }

    public String getFormat() {
        return this.format;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getX() {
        return this.positionX;
    }

    public int getY() {
        return this.positionY;
    }

    public boolean isAntiColor() {
        return this.antiColor;
    }

    public boolean isAutoReturn() {
        return this.autoReturn;
    }

    public void setAntiColor(boolean antiColor) {
        this.antiColor = antiColor;
    }

    public void setAutoReturn(boolean autoReturn) {
        this.autoReturn = autoReturn;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * Sizes and positions accept any int, including zero or negative values, because no setter
     * checks them.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setX(int x) {
        this.positionX = x;
    }

    public void setY(int y) {
        this.positionY = y;
    }
}
