/*
 * Exposes two JavaScript-callable methods to a uni-app page. printMedical turns its JSON options
 * into a MedicalModel and prints a TSC label over USB, either at once when already connected or
 * after an asynchronous connect that ends in onSuccess or onFailure. print checks the printer
 * state, sends the label bytes built by getLabel, and reports a Chinese status text through the
 * stored callback. The fields medicalModel, myCallback, context and connected are shared between
 * the JS call and the connection callbacks, so the latest request is what a pending connection
 * prints. hasPAD reports whether any serial port device is found.
 */
package com.ralledor.wuye_staff_app.module;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.gprinter.bean.PrinterDevices;
import com.gprinter.command.LabelCommand;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.SerialPortFinder;
import com.ralledor.wuye_staff_app.gain.Printer;
import com.ralledor.wuye_staff_app.model.MedicalModel;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class GainschaModule extends UniModule implements CallbackListener {
    /**
     * Holds the latest printMedical request; print and getLabel both read it, so a later call
     * replaces what a pending connection will print.
     */
    private MedicalModel medicalModel;
    /**
     * Set true only in onSuccess and false in onFailure or onDisconnect; it decides whether
     * printMedical prints directly or connects first.
     */
    private boolean connected = false;
    private Context context ;
    /**
     * Every result of print and onFailure is reported through this latest JS callback.
     */
    private UniJSCallback myCallback;
    /**
     * Fetched lazily, but the connection, state query and write below go through static Printer
     * methods.
     */
    Printer printer = null;

    /**
     * Runs on the UI thread, as its annotation asks, and stores the callback and context before
     * any print path needs them.
     */
    @UniJSMethod(uiThread = true)
    public void printMedical( JSONObject options,UniJSCallback callback){
        Log.e("devlog", "参数：" + options);
        myCallback = callback;
        context = mUniSDKInstance.getContext();
        Gson gson = new Gson();
        // Gson matches JSON keys to MedicalModel fields by name.
        medicalModel = gson.fromJson(options.toString(), MedicalModel.class);
        if(printer==null){
            printer = Printer.getInstance();
        }
        if(connected){
            print();
        }else {
            // Only devices accepted by checkUsbDevicePidVid are listed; the first is used, and
            // with none the callback gets the USB failure text without any connect attempt.
            List<UsbDevice>deviceList = getUsbDeviceList();
            if(deviceList.size() > 0){
                UsbDevice usbDevice = deviceList.get(0);
                PrinterDevices printerDevices = new PrinterDevices.Build()
                        .setContext(context)
                        .setConnMethod(ConnMethod.USB)//连接方式
                        .setUsbDevice(usbDevice)
                        .setCommand(Command.TSC)//设备指令
                        .setCallbackListener(this)//设置连接状态回调监听
                        .build();
                // Returns before the outcome is known; onSuccess then prints, onFailure reports
                // the USB failure.
                Printer.connect(printerDevices);
            }else {
                myCallback.invoke("USB连接失败");
            }

        }

    }

    private void print() {
        // Null when the connection callback fires before any printMedical call has set a request.
        if(medicalModel==null){
            return;
        }
        try {
            if(Printer.getPortManager()==null){
                myCallback.invoke("USB连接失败");
                return;
            }
            // Waits up to 2000 ms for the status; any non-zero state is reported as an abnormal
            // printer and nothing is sent.
            int state = Printer.getPrinterState(Printer.getPortManager().getCommand(), 2 * 1000);
            if (state != 0) {
                myCallback.invoke("打印机状态异常");
                return;
            }
            //true:发送成功，false:发送失败
            boolean result = Printer.getPortManager().writeDataImmediately(getLabel(context, 2));//返回是否发送成功
            if(result){
                myCallback.invoke("打印成功");
            }else {
                myCallback.invoke("打印失败");
            }
            LogUtils.e("send result", result);
        } catch (IOException e) {
            e.printStackTrace();
            myCallback.invoke("打印失败");
        } catch (Exception e) {
            e.printStackTrace();
            myCallback.invoke("打印失败");
        } finally {
            // The port stays open after a normal print, so the next printMedical call, with
            // connected still true, reuses it.
            if (Printer.getPortManager() == null) {
                Printer.close();
            }
        }
    }



    @Override
    public void onConnecting() {
        Log.e("devlog", "onConnecting" );
    }

    @Override
    public void onCheckCommand() {
        Log.e("devlog", "onCheckCommand" );
    }

    @Override
    public void onSuccess(PrinterDevices printerDevices) {
        Log.e("devlog", "onSuccess:"+printerDevices.toString() );
        // Printing starts from here after a successful connect, using the request stored by
        // printMedical.
        connected = true;
        print();
    }

    @Override
    public void onReceive(byte[] bytes) {
        Log.e("devlog", "onReceive:"+bytes );
    }

    @Override
    public void onFailure() {
        Log.e("devlog", "onFailure" );
        connected = false;
        myCallback.invoke("USB连接失败");
    }

    @Override
    public void onDisconnect() {
        Log.e("devlog", "onDisconnect" );
        // Only clears the flag and sends no callback; the next printMedical call reconnects.
        connected = false;
    }


    private List<UsbDevice> getUsbDeviceList() {
        List<UsbDevice> deviceList = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        Collection<UsbDevice> usbDeviceList = devices.values();
        for (UsbDevice device : usbDeviceList) {
            if (checkUsbDevicePidVid(device)) {
                deviceList.add(device);
            }
        }

        return deviceList;
    }

    /**
     * Accepts only the listed vendor and product id pairs; any other attached USB device is
     * skipped.
     */
    private boolean checkUsbDevicePidVid(UsbDevice dev) {
        int pid = dev.getProductId();
        int vid = dev.getVendorId();
        boolean rel = false;
        if ((vid == 34918 && pid == 256) || (vid == 1137 && pid == 85)
                || (vid == 6790 && pid == 30084)
                || (vid == 26728 && pid == 256) || (vid == 26728 && pid == 512)
                || (vid == 26728 && pid == 256) || (vid == 26728 && pid == 768)
                || (vid == 26728 && pid == 1024) || (vid == 26728 && pid == 1280)
                || (vid == 26728 && pid == 1536)) {
            rel = true;
        }
        return rel;
    }

    /**
     * Text lines sit at x 30 with y stepping by 40 (10, 50, 90, 130, 170), and the code goes below
     * them at y 220.
     */
    private Vector<Byte> getLabel(Context context, int number) {
        LabelCommand tsc = new LabelCommand();
        tsc.addUserCommand("\r\n");
        tsc.addSize(50, 60); // 设置标签尺寸，按照实际尺寸设置
        tsc.addGap(number); // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
        tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);// 设置打印方向
        tsc.addReference(0, 0);// 设置原点坐标
        tsc.addDensity(LabelCommand.DENSITY.DNESITY4); // 设置打印浓度
        tsc.addTear(LabelCommand.RESPONSE_MODE.ON);// 撕纸模式开启
        tsc.addCls();// 清除打印缓冲区
        // 绘制简体中文
        tsc.addText(30, 10, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                medicalModel.getDepartmentName());
        tsc.addText(30, 50, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                medicalModel.getTime());
        tsc.addText(30, 90, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                medicalModel.getType());
        tsc.addText(30, 130, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                medicalModel.getWeight());
        tsc.addText(30, 170, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                medicalModel.getPersonName());
        // A codeType of 0 draws a QR code with error level L and cell size 5; any other value
        // draws a Code 128 barcode 80 dots high.
        if(medicalModel.getCodeType()==0){
            //绘制二维码
                tsc.addQRCode(30, 220, LabelCommand.EEC.LEVEL_L, 5, LabelCommand.ROTATION.ROTATION_0, medicalModel.getCode());

        }else {
            //绘制条形码
                tsc.add1DBarcode(30,220, LabelCommand.BARCODETYPE.CODE128, 80, LabelCommand.READABEL.EANBEL, LabelCommand.ROTATION.ROTATION_0, medicalModel.getCode());

        }
        tsc.addPrint(1, 1); // 打印标签
        tsc.addSound(2, 100); // 打印标签后 蜂鸣器响
        tsc.addCashdrwer(LabelCommand.FOOT.F5, 255, 255);
        // The commands come out as bytes in the order they were added, starting with the leading
        // line break.
        Vector<Byte> datas = tsc.getCommand(); // 生成指令数据
        return datas;
    }

    /**
     * Runs off the UI thread; a null or empty device array gives false, one or more devices give
     * true.
     */
    @UniJSMethod(uiThread = false)
    public Boolean hasPAD() {
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        String[] allDevices = serialPortFinder.getAllDevices();
        if(allDevices==null|| allDevices.length<=0){
            return false;
        }else {
            return true;
        }
    }

}
