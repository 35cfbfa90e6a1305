/*
 * Part of the Bluetooth label printer stand-in: a Robolectric shadow of the RFCOMM socket. What the
 * host writes goes straight to the stand-in printer, which answers into the socket's input; connect
 * and close bring the printer's link up and down.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;

@Implements(BluetoothSocket.class)
public class ShadowPrinterBluetoothSocket extends ShadowBluetoothSocket {
    BluetoothLabelPrinter printer;
    private boolean linked;

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                printer.receive(b, off, len);
            }

            @Override
            public void flush() {
            }

            // Closing this stream leaves the socket open; on Android it closes the socket.
            @Override
            public void close() {
            }
        });
        linked = true;
        printer.linkUp(getInputStreamFeeder());
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (linked) {
            linked = false;
            printer.linkDown();
        }
    }
}
