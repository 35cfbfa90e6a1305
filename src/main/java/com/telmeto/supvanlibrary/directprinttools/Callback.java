package com.telmeto.supvanlibrary.directprinttools;

/**
 * callback 回调
 */

public interface Callback {
    /**
     * 打印文本回调
     * @param success 是否成功
     */
    void doPrintTextsResult(boolean success);

    /**
     * 打印图片回调
     * @param success 是否成功
     */
    void doPrintImagesResult(boolean success);

    /**
     * 打开打印机回调
     * @param success 是否成功
     */
    void openPrinterResult(boolean success);

    /**
     * 关闭打印机回调
     * @param success 是否成功
     */
    void closePrinterResult(boolean success);

    /**
     * 获取状态回调
     * @param status 状态码
     */
    void getStatusResult(int status);
}
