/*
 * Stand-in for the Gprinter SDK (served by no registry): the USB port of a printer, talking to it
 * through Android's UsbManager and UsbDeviceConnection.
 */
package com.gprinter.io;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.Command;
import com.gprinter.utils.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

public class UsbPort {
    private static final int WRITE_TIMEOUT_MS = 2000;
    private static final int CHUNK = 16384;
    private final PrinterDevices devices;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbRequest inRequest;

    public UsbPort(PrinterDevices devices) {
        this.devices = devices;
    }

    /**
     * Opens the device and claims the first interface with a bulk endpoint each way; false when
     * the device cannot be opened or has no such interface.
     */
    public boolean openPort() {
        UsbManager usbManager = (UsbManager) devices.getContext().getSystemService(Context.USB_SERVICE);
        UsbDevice device = devices.getUsbDevice();
        try {
            connection = usbManager.openDevice(device);
        } catch (SecurityException e) {
            LogUtils.e("UsbPort", e);
        }
        if (connection == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount() && inRequest == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null && connection.claimInterface(candidate, true)) {
                usbInterface = candidate;
                outEndpoint = out;
                inRequest = new UsbRequest();
                inRequest.initialize(connection, in);
            }
        }
        if (inRequest == null) {
            closePort();
            return false;
        }
        return true;
    }

    public Command getCommand() {
        return devices.getCommand();
    }

    /**
     * Sends all the bytes at once; true when every byte was taken by the device.
     */
    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {
        if (connection == null) {
            throw new IOException("port closed");
        }
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        int sent = 0;
        while (sent < bytes.length) {
            int n = connection.bulkTransfer(outEndpoint, bytes, sent, Math.min(CHUNK, bytes.length - sent), WRITE_TIMEOUT_MS);
            if (n < 0) {
                return false;
            }
            sent += n;
        }
        return true;
    }

    /**
     * Reads what the printer sends into the buffer; returns the byte count, 0 on a timeout.
     */
    public int readData(byte[] buffer, long timeoutMs) throws IOException {
        if (connection == null) {
            throw new IOException("port closed");
        }
        ByteBuffer target = ByteBuffer.wrap(buffer);
        if (!inRequest.queue(target)) {
            throw new IOException("read not queued");
        }
        try {
            connection.requestWait(timeoutMs);
        } catch (TimeoutException e) {
            inRequest.cancel();
            return 0;
        }
        return target.position();
    }

    public void closePort() {
        if (inRequest != null) {
            inRequest.close();
            inRequest = null;
        }
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
            connection = null;
        }
    }
}
