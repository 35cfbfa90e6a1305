/*
 * Drives a Bluetooth label printer through a transport link, a print job bound to it, a broadcast
 * receiver for Bluetooth events and a Callback for results. Callers construct it, call
 * setCallback, then openPrinter, then print or query status, then closePrinter and finally
 * onDestroy. Both print paths patch bytes of a shared static command buffer from the
 * PrintParameter and send it. Page bitmaps are printed only if that send succeeds, and the outcome
 * goes to the callback.
 */
package com.telmeto.supvanlibrary.directprinttools;

import label.print.sdk.command.PrinterConstants;
import label.print.sdk.device.PageView;
import app.barcode.PrinterCommander;
import app.barcode.Transport;
import app.barcode.BluetoothPrintJob;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.telmeto.supvanlibrary.PrintingControlInfo.PrintPage;
import com.telmeto.supvanlibrary.PrintingControlInfo.PrintParameter;

import java.util.ArrayList;
import java.util.List;

public class BluetoothManager {
    private BluetoothBroadcast mReceiver;
    private Transport mBluetoothUtils = null;
    private Context mContext;
    /**
     * Created by openPrinter and null until then, so printing and getStatus need openPrinter
     * first.
     */
    private PrinterCommander baseParameterPrint;
    /**
     * Set by setCallback; the print and status methods report through it, so it must be set before
     * they are called.
     */
    private Callback mCallback;

    // 页面尺寸按每单位 8 像素换算成位图尺寸
    public static Bitmap getParameterBitmapByView(PageView pageView, PrintPage printPage){
        // A 40 by 30 page yields a 320 by 240 ARGB bitmap.
        Bitmap bitmap = Bitmap.createBitmap(printPage.getWidth() * 8, printPage.getHeight() * 8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled white first so areas the view leaves undrawn come out white rather than
        // transparent.
        canvas.drawColor(Color.WHITE);
        pageView.draw(canvas);
        return bitmap;
    }
    private ArrayList<Bitmap> getParameterBitmaps(PrintParameter printParameter){
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        // One bitmap per page, in list order; an empty page list yields an empty result.
        for (int i = 0; i < printParameter.getPrintPages().size(); i++) {
            PrintPage page = printParameter.getPrintPages().get(i);
            PageView pageView = new PageView(mContext, page);
            bitmaps.add(getParameterBitmapByView(pageView, page));
        }
        return bitmaps;
    }

    private void init() {
        // Creates the transport only once; the constructor calls this, so the transport is
        // non-null afterwards.
        if (mBluetoothUtils == null) {
            mBluetoothUtils = new Transport();
        }
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");// 开始查找
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.FOUND");// 找到设备
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");// 结束查找
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");// 状态改变
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // Registers the receiver that setCallback just built, for discovery, connection, bonding
        // and adapter state actions.
        mContext.registerReceiver(this.mReceiver, filter);
    }

    public static Bitmap traverseBitmap(Bitmap bitmap, boolean mirrorX, boolean mirrorY) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // A negative scale flips an axis. With both flags set, both axes flip, which equals a 180
        // degree turn; with neither set, the matrix stays identity.
        if (mirrorX && !mirrorY) {
            matrix.postScale(-1.0f, 1.0f);
        } else if (mirrorY && !mirrorX) {
            matrix.postScale(1.0f, -1.0f);
        } else if (mirrorX && mirrorY) {
            matrix.postScale(-1.0f, -1.0f);
        }
        // Output keeps the source width and height, since a flip does not change the size;
        // filtering is enabled.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    public boolean closePrinter() {
        mBluetoothUtils.close();

        return true;
    }

    public boolean doPrintImage(List<Bitmap> bitmaps, PrintParameter printParameter) {
        // Writes into a static buffer shared by every instance and by doPrintParameter; each cast
        // keeps only the low 8 bits of its value.
        PrinterConstants.commandBuffer[26] = (byte) printParameter.getPaperType();
        PrinterConstants.commandBuffer[27] =(byte) printParameter.getMaterialWidth();
        PrinterConstants.commandBuffer[28] = (byte)printParameter.getMaterialHeight();
        PrinterConstants.commandBuffer[30] = (byte) printParameter.getGap();
        PrinterConstants.commandBuffer[31] = (byte) printParameter.getTailLength();


        // The settings are sent before any page data, and this cast relies on openPrinter having
        // stored a BluetoothPrintJob.
        boolean isSuccess = ((BluetoothPrintJob) baseParameterPrint).sendData(PrinterConstants.commandBuffer);
        if (isSuccess){
            isSuccess = baseParameterPrint.printPages(bitmaps, printParameter, false);
        }
        // The real outcome goes to the callback; the returned value is true in every case.
        mCallback.doPrintImagesResult(isSuccess);
        return true;
    }

    public boolean doPrintParameter(PrintParameter printParameter) {
        PrinterConstants.commandBuffer[26] = (byte) printParameter.getPaperType();
        PrinterConstants.commandBuffer[27] =(byte) printParameter.getMaterialWidth();
        PrinterConstants.commandBuffer[28] = (byte)printParameter.getMaterialHeight();
        PrinterConstants.commandBuffer[30] = (byte) printParameter.getGap();
        PrinterConstants.commandBuffer[31] = (byte) printParameter.getTailLength();

        boolean isSuccess = ((BluetoothPrintJob) baseParameterPrint).sendData(PrinterConstants.commandBuffer);
        if (isSuccess){
            // Unlike doPrintImage, this renders pages from the PrintParameter's own page list and
            // passes true as the last argument of printPages.
            ArrayList<Bitmap> bitmaps = getParameterBitmaps(printParameter);
            isSuccess = baseParameterPrint.printPages(bitmaps, printParameter, true);
        }
        mCallback.doPrintImagesResult(isSuccess);
        return true;
    }

    public int getStatus() {
        // The code is both passed to the callback and returned to the caller.
        int status = baseParameterPrint.getStatusCode();
        mCallback.getStatusResult(status);
        return status;
    }

    public void onDestroy() {
        // Removes the receiver registered by setCallback; call it once when the owner is finished
        // with this manager.
        mContext.unregisterReceiver(this.mReceiver);
    }

    public  boolean openPrinter(BluetoothDevice device) {
        // Connects the transport, then binds a new print job to it, replacing any earlier job.
        mBluetoothUtils.connect(device);
        baseParameterPrint = new BluetoothPrintJob();
        baseParameterPrint.setLink(mBluetoothUtils);
        return true;
    }

    public BluetoothManager(Context mContext) {
        this.mContext = mContext;
        // Only sets up the transport; no receiver is registered until setCallback is called.
        init();
    }

    /**
     * Calling this again unregisters the old receiver before registering a new one, so onDestroy
     * removes the only one.
     */
    public void setCallback(Callback mCallback) {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        this.mCallback = mCallback;
        mReceiver = new BluetoothBroadcast(mCallback);
        initReceiver();
    }
}
