/*
 * Holds one RFCOMM connection to a printer and exchanges length-prefixed frames over it. connect
 * must succeed before write, writeBytes or read do anything; each returns false while the streams
 * are null, which is the state after close or a failed connect. read searches for the 7E 5A start
 * bytes, takes the frame length from the next two bytes and polls available() against one 3-second
 * deadline, so a whole reply must arrive within that time. close can be called repeatedly, and
 * connect also runs it first.
 */
package app.barcode;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙 SPP 连接：按帧读写打印机数据。帧以 7E 5A 开头，第 2、3 字节是帧长减 4。
 */
public class Transport {
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * One deadline covers a whole frame, head and body together, not each separate read.
     */
    private static final long READ_TIMEOUT_MS = 3000;
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    public boolean connect(BluetoothDevice device) {
        // Any earlier connection is dropped first, so one Transport never holds two sockets.
        close();
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            input = socket.getInputStream();
            output = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the half-made socket is closed and the streams are cleared, so writes and
            // reads return false.
            close();
            return false;
        }
    }

    public boolean write(byte[] data) {
        return writeBytes(data, 0, data.length);
    }

    public boolean writeBytes(byte[] data, int offset, int length) {
        if (output == null) {
            return false;
        }
        try {
            output.write(data, offset, length);
            output.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads one reply frame into the buffer, as much of it as fits; false on a timeout or a broken
     * link.
     */
    public boolean read(byte[] buffer) {
        if (input == null) {
            return false;
        }
        long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
        byte[] head = new byte[4];
        try {
            if (!readFully(head, 0, 2, deadline)) {
                return false;
            }
            // Bytes before a frame start are skipped.
            while (head[0] != 0x7E || head[1] != 0x5A) {
                // Slides the two-byte window along by one byte: with input 00 7E 5A, head becomes
                // 7E, then 5A is read into slot 1 and the start matches.
                head[0] = head[1];
                if (!readFully(head, 1, 1, deadline)) {
                    return false;
                }
            }
            if (!readFully(head, 2, 2, deadline)) {
                return false;
            }
            // The length bytes are little-endian and exclude the 4 head bytes: a head of 7E 5A 0C
            // 00 gives a frame of 12 + 4 = 16 bytes.
            byte[] frame = new byte[((head[2] & 0xff) | (head[3] & 0xff) << 8) + 4];
            System.arraycopy(head, 0, frame, 0, 4);
            if (!readFully(frame, 4, frame.length - 4, deadline)) {
                return false;
            }
            // A buffer shorter than the frame gets only the first bytes; the rest of the frame has
            // still been consumed, so the stream stays aligned on the next frame.
            System.arraycopy(frame, 0, buffer, 0, Math.min(frame.length, buffer.length));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean readFully(byte[] buffer, int offset, int length, long deadline) throws IOException {
        while (length > 0) {
            // Reads only what available() reports, so input.read does not block past the deadline;
            // when nothing is waiting it sleeps 2 ms and checks the time again.
            int available = input.available();
            if (available > 0) {
                int n = input.read(buffer, offset, Math.min(length, available));
                // End of stream ends the read as a failure.
                if (n < 0) {
                    return false;
                }
                offset += n;
                length -= n;
            } else if (System.currentTimeMillis() > deadline) {
                return false;
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait as a failed read.
                    return false;
                }
            }
        }
        return true;
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The fields are cleared even when socket.close throws, so the object ends in the
        // disconnected state.
        socket = null;
        input = null;
        output = null;
    }
}
