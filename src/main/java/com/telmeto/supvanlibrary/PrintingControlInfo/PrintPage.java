/*
 * Describes one label page: its width and height, how many times it repeats, and the list of
 * DrawObject elements placed on it. BluetoothManager turns the width and height into a bitmap at
 * eight pixels per unit.
 */
package com.telmeto.supvanlibrary.PrintingControlInfo;

import java.util.List;

/**
 * 打印一页标签的参数设置
 */
public class PrintPage {
    private int width = 48;//标签宽度
    private int height = 30;//标签长度
    private int repeat = 1;//重复打印次数

    /**
     * The list is stored as given, not copied, so later changes to the caller's list show up here.
     */
    private List<DrawObject> drawObjects;

    public PrintPage(int width, int height, int repeat, List<DrawObject> drawObjects) {
        this.width = width;
        this.height = height;
        this.repeat = repeat;
        this.drawObjects = drawObjects;
    }

    public List<DrawObject> getDrawObjects() {
        return drawObjects;
    }

    public int getHeight() {
        return height;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getWidth() {
        return width;
    }

    public void setDrawObjects(List<DrawObject> drawObjects) {
        this.drawObjects = drawObjects;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
