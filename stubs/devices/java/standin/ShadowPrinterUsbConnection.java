/*
 * Part of the USB label printer stand-in: a Robolectric shadow that hands what the host writes on
 * a connection to the stand-in printer attached as that connection's device.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowPrinterUsbConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        UsbLabelPrinter printer = UsbLabelPrinter.attachedAs(device);
        if (printer == null) {
            return -1;
        }
        printer.receive(buffer, offset, length, realConnection);
        return length;
    }
}
