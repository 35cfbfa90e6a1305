package com.ralledor.wuye_staff_app.gain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.io.UsbPort;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;

import java.io.IOException;
import java.util.Vector;

/**
 * 打印机连接：打开 PrinterDevices 描述的端口，并把连接结果交给它的 CallbackListener。
 */
public class Printer {
    /**
     * The instance has no state; the connection lives in the static fields below, one port at a
     * time.
     */
    private static Printer printer;
    private static UsbPort portManager;
    private static Context receiverContext;
    private static BroadcastReceiver detachReceiver;

    public static Printer getInstance() {
        if (printer == null) {
            printer = new Printer();
        }
        return printer;
    }

    /**
     * Any open port is closed first. The listener hears onConnecting, then onFailure when the
     * port does not open, or onCheckCommand and onSuccess when it does; onDisconnect follows
     * when the device is detached.
     */
    public static void connect(final PrinterDevices devices) {
        // Closing first also unregisters the detach receiver of an earlier connection.
        close();
        final CallbackListener listener = devices.getCallbackListener();
        listener.onConnecting();
        UsbPort port = new UsbPort(devices);
        // On failure nothing is kept, and portManager stays null from the close above.
        if (!port.openPort()) {
            listener.onFailure();
            return;
        }
        portManager = port;
        // The command set is given by the devices, so checking it needs no query.
        listener.onCheckCommand();
        // The application context is both the register context and the unregister context,
        // whatever context the devices carry.
        receiverContext = devices.getContext().getApplicationContext();
        detachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the detach of the connected device counts; matching is by device name, and
                // other USB devices are ignored.
                if (device != null && device.getDeviceName().equals(devices.getUsbDevice().getDeviceName())) {
                    // The port is closed before onDisconnect, so the listener already sees no
                    // port.
                    close();
                    listener.onDisconnect();
                }
            }
        };
        // The receiver is registered before onSuccess, so a detach right after success is still
        // heard.
        receiverContext.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        listener.onSuccess(devices);
    }

    public static UsbPort getPortManager() {
        return portManager;
    }

    /**
     * Sends the command set's status query and returns the status byte the printer answers,
     * 0 when it is ready.
     */
    public static int getPrinterState(Command command, long timeoutMs) throws IOException {
        // The field is read once, so the rest of the call uses one port even if close clears it
        // meanwhile.
        UsbPort port = portManager;
        if (port == null) {
            throw new IOException("printer not connected");
        }
        Vector<Byte> query = new Vector<>();
        for (byte b : command.getStatusQuery()) {
            query.add(b);
        }
        if (!port.writeDataImmediately(query)) {
            throw new IOException("status query not sent");
        }
        // Only the first byte of the answer is read; no bytes within timeoutMs is an error.
        byte[] reply = new byte[1];
        if (port.readData(reply, timeoutMs) <= 0) {
            throw new IOException("no status reply");
        }
        return reply[0] & 0xff;
    }

    /**
     * Can be called when nothing is connected. Each field is cleared once it is released.
     */
    public static void close() {
        if (detachReceiver != null) {
            receiverContext.unregisterReceiver(detachReceiver);
            detachReceiver = null;
        }
        if (portManager != null) {
            portManager.closePort();
            portManager = null;
        }
    }
}
