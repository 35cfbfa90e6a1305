/*
 * Carries the job settings shared by all pages, together with the list of PrintPage objects. The
 * settings are material size, copies, rotation, density, layout counts, paper type, gap, the
 * one-by-one flag and tail length. Before sending, BluetoothManager writes paper type, material
 * width and height, gap and tail length into single bytes of a command buffer. It then hands this
 * object, with the page bitmaps, to the print job.
 */
package com.telmeto.supvanlibrary.PrintingControlInfo;

import java.util.List;

/**
 * 设置打印公共参数
 */
public class PrintParameter {
    /**
     * Material width and height reach the printer as one byte each, so only values 0 to 255 arrive
     * intact; 300 would arrive as 44.
     */
    private int materialWidth;
    private int materialHeight;
    // 打印份数
    private int copies = 1;
    // 旋转角度
    private int rotate = 0;
    // 打印浓度
    private int density = 3;
    // 水平排列个数
    private int horizontalNum = 0;
    // 垂直排列个数
    private int verticalNum = 0;
    // 纸张类型
    private int paperType = 1;
    // 间隙大小
    private int gap = 3;
    // 是否逐张打印
    private boolean oneByOne = true;
    // 打印结束后的走纸长度
    private int tailLength = 0;

    /**
     * The page list is kept by reference, not copied, so a caller that changes it afterwards
     * changes what gets printed.
     */
    public PrintParameter(int materialWidth, int materialHeight, int copies, int rotate, int density, int horizontalNum, int verticalNum,
                          int paperType, int gap, boolean oneByOne, int tailLength, List<PrintPage> printPages) {
        this.materialWidth = materialWidth;
        this.materialHeight = materialHeight;
        this.copies = copies;
        this.rotate = rotate;
        this.density = density;
        this.horizontalNum = horizontalNum;
        this.verticalNum = verticalNum;
        this.paperType = paperType;
        this.gap = gap;
        this.oneByOne = oneByOne;
        this.tailLength = tailLength;
        this.printPages = printPages;
    }

    /**
     * Each entry becomes one bitmap, in list order, when BluetoothManager.doPrintParameter renders
     * the job.
     */
    private List<PrintPage> printPages;

    public int getCopies() {
        return copies;
    }

    public int getDensity() {
        return density;
    }

    public int getGap() {
        return gap;
    }

    public int getHorizontalNum() {
        return horizontalNum;
    }

    public int getMaterialHeight() {
        return materialHeight;
    }

    public int getMaterialWidth() {
        return materialWidth;
    }

    public int getPaperType() {
        return paperType;
    }

    public List<PrintPage> getPrintPages() {
        return printPages;
    }

    public int getRotate() {
        return rotate;
    }

    public int getTailLength() {
        return tailLength;
    }

    public int getVerticalNum() {
        return verticalNum;
    }

    public boolean isOneByOne() {
        return oneByOne;
    }

    /**
     * Setters apply no range checks, so out-of-range values pass through to the printer unchanged.
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setHorizontalNum(int horizontalNum) {
        this.horizontalNum = horizontalNum;
    }

    public void setMaterialHeight(int materialHeight) {
        this.materialHeight = materialHeight;
    }

    public void setMaterialWidth(int materialWidth) {
        this.materialWidth = materialWidth;
    }

    public void setOneByOne(boolean oneByOne) {
        this.oneByOne = oneByOne;
    }

    public void setPaperType(int paperType) {
        this.paperType = paperType;
    }

    public void setPrintPages(List<PrintPage> printPages) {
        this.printPages = printPages;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public void setTailLength(int tailLength) {
        this.tailLength = tailLength;
    }

    public void setVerticalNum(int verticalNum) {
        this.verticalNum = verticalNum;
    }
}
