/*
 * Stand-in for the Gprinter SDK (the printer maker's SDK, served by no registry): the printer
 * connection settings, with only the members this app calls.
 */
package com.gprinter.bean;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;

public class PrinterDevices {
    private Context context;
    private ConnMethod connMethod;
    private UsbDevice usbDevice;
    private Command command;
    private CallbackListener callbackListener;

    public Context getContext() {
        return context;
    }

    public ConnMethod getConnMethod() {
        return connMethod;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public Command getCommand() {
        return command;
    }

    public CallbackListener getCallbackListener() {
        return callbackListener;
    }

    @Override
    public String toString() {
        return "PrinterDevices{connMethod=" + connMethod + ", usbDevice=" + usbDevice.getDeviceName()
                + ", command=" + command + "}";
    }

    public static class Build {
        private final PrinterDevices devices = new PrinterDevices();

        public Build setContext(Context context) {
            devices.context = context;
            return this;
        }

        public Build setConnMethod(ConnMethod connMethod) {
            devices.connMethod = connMethod;
            return this;
        }

        public Build setUsbDevice(UsbDevice usbDevice) {
            devices.usbDevice = usbDevice;
            return this;
        }

        public Build setCommand(Command command) {
            devices.command = command;
            return this;
        }

        public Build setCallbackListener(CallbackListener callbackListener) {
            devices.callbackListener = callbackListener;
            return this;
        }

        public PrinterDevices build() {
            return devices;
        }
    }
}
