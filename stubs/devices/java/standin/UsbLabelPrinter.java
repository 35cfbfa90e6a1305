/*
 * Stand-in for a USB TSC label printer (a device), for tests and examples under Robolectric. It
 * attaches through Robolectric's UsbManager, answers the TSC status query (ESC ! ?) with its status
 * byte (0 unless told otherwise) and keeps the command text it was sent. It also plays the system's
 * part of broadcasting the detachment when it is unplugged.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsbLabelPrinter {
    private static final byte[] STATUS_QUERY = {0x1b, '!', '?'};
    private static final Map<String, UsbLabelPrinter> ATTACHED = new ConcurrentHashMap<>();
    private final UsbDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int status;
    private int queryMatched;

    /** A printer with the vendor/product id 26728/512, one of those the module lists. */
    public UsbLabelPrinter() {
        this("/dev/bus/usb/001/002", 26728, 512);
    }

    public UsbLabelPrinter(String deviceName, int vendorId, int productId) {
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "label printer", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        device = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, "stand-in", "USB label printer",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public void plugIn(Context context) {
        ATTACHED.put(device.getDeviceName(), this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    public void unplug(Context context) {
        ATTACHED.remove(device.getDeviceName());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    /** The command text received so far (GB18030), without the status queries. */
    public synchronized String getReceivedText() {
        return new String(received.toByteArray(), Charset.forName("GB18030"));
    }

    static UsbLabelPrinter attachedAs(UsbDevice device) {
        return device == null ? null : ATTACHED.get(device.getDeviceName());
    }

    /** Takes the bytes the host sent; a complete status query is answered on the connection. */
    synchronized void receive(byte[] data, int offset, int length, UsbDeviceConnection connection) {
        for (int i = offset; i < offset + length; i++) {
            if (data[i] == STATUS_QUERY[queryMatched]) {
                if (++queryMatched == STATUS_QUERY.length) {
                    queryMatched = 0;
                    shadowOf(connection).writeIncomingData(new byte[]{(byte) status});
                }
                continue;
            }
            received.write(STATUS_QUERY, 0, queryMatched);
            queryMatched = data[i] == STATUS_QUERY[0] ? 1 : 0;
            if (queryMatched == 0) {
                received.write(data[i]);
            }
        }
    }
}
