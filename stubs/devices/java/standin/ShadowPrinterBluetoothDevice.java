/*
 * Part of the Bluetooth label printer stand-in: a Robolectric shadow whose RFCOMM sockets lead to
 * the stand-in printer switched on at the device's address.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowPrinterBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothLabelPrinter printer = BluetoothLabelPrinter.inRange(realDevice.getAddress());
        // An absent printer fails here, unlike Android, which fails at connect().
        if (printer == null) {
            throw new IOException("no printer at " + realDevice.getAddress());
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowPrinterBluetoothSocket) Shadow.extract(socket)).printer = printer;
        return socket;
    }
}
