/*
 * Stand-in for a Bluetooth (SPP) label printer (a device), for tests and examples under
 * Robolectric: it sits at the other end of the RFCOMM socket and plays the system's part too by
 * broadcasting the ACL link events. Every frame (7E 5A, length less 4 in bytes 2-3) is answered
 * with its command echoed in byte 7. It reports idle until the start command (19) and printing from
 * then until the job's last page is printed; it takes the compressed blocks (92, blocks, 16 with
 * the length and the speed), inflates them, prints their raster lines and writes each job's lines
 * as a PNG (label-<n>.png).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

public class BluetoothLabelPrinter {
    /** Status conditions, as the status reply carries them in bytes 10 and 11. */
    public static final int HEAD_OVERHEAT = 1 << 2;
    public static final int COVER_OPEN = 1 << 3;
    public static final int MATERIAL_MISSING = 1 << 4;
    public static final int LOW_MATERIAL = 1 << 5;
    public static final int NO_MATERIAL = 1 << 6;
    public static final int UNRECOGNIZED = 1 << 7;
    public static final int MATERIAL_EMPTY = 1 << 8;
    public static final int LOW_BATTERY = 1 << 9;
    /** The loaded material: 48.0 mm wide, 30.000 mm long. */
    public static final int WIDTH_TENTHS_MM = 480;
    public static final int HEIGHT_MICRONS = 30000;
    private static final int PACKET_SIZE = 4096;
    private static final Map<String, BluetoothLabelPrinter> IN_RANGE = new ConcurrentHashMap<>();

    private final String address;
    private final String name;
    private final File outputDir;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
    private final List<byte[]> printedLines = new ArrayList<>();
    private final List<Integer> speeds = new ArrayList<>();
    private Context context;
    private BluetoothDevice device;
    private OutputStream toHost;
    private int conditions;
    private boolean printing;
    private int pagesDone;
    private int jobs;
    private File lastPng;

    public BluetoothLabelPrinter(String address, String name, File outputDir) {
        this.address = address;
        this.name = name;
        this.outputDir = outputDir;
    }

    /** Puts the printer in range of the phone; returns it as the phone sees it. */
    public BluetoothDevice switchOn(Context context) {
        this.context = context;
        IN_RANGE.put(address, this);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    public synchronized void setConditions(int conditions) {
        this.conditions = conditions;
    }

    public synchronized int getPagesDone() {
        return pagesDone;
    }

    /** The speed each compressed block of the current job was printed at. */
    public synchronized List<Integer> getSpeeds() {
        return new ArrayList<>(speeds);
    }

    /** The PNG of the last job printed, or null before the first. */
    public synchronized File getLastPng() {
        return lastPng;
    }

    static BluetoothLabelPrinter inRange(String address) {
        return IN_RANGE.get(address);
    }

    synchronized void linkUp(OutputStream toHost) {
        this.toHost = toHost;
        incoming.reset();
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    synchronized void linkDown() {
        toHost = null;
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Takes what the host wrote and handles every complete frame in it. */
    synchronized void receive(byte[] data, int offset, int length) throws IOException {
        incoming.write(data, offset, length);
        byte[] bytes = incoming.toByteArray();
        int start = 0;
        while (bytes.length - start >= 4) {
            if (bytes[start] != 0x7E || bytes[start + 1] != 0x5A) {
                start++;
                continue;
            }
            int end = start + word(bytes, start + 2) + 4;
            if (end > bytes.length) {
                break;
            }
            handle(Arrays.copyOfRange(bytes, start, end));
            start = end;
        }
        incoming.reset();
        incoming.write(bytes, start, bytes.length - start);
    }

    private void handle(byte[] frame) throws IOException {
        int command = frame[7] & 0xff;
        byte[] payload = new byte[2];
        if (frame[5] == 0x02) {
            // A data block: its 500 bytes follow the block header at byte 12.
            blocks.write(frame, 12, frame.length - 12);
        } else if (command == 0x11) {
            payload = status();
        } else if (command == 0x16) {
            byte[] text = name.getBytes(StandardCharsets.US_ASCII);
            payload = new byte[12 + text.length];
            System.arraycopy(text, 0, payload, 12, text.length);
        } else if (command == 19) {
            printing = true;
            pagesDone = 0;
            printedLines.clear();
            speeds.clear();
        } else if (command == 20) {
            printing = false;
        } else if (command == 92) {
            blocks.reset();
        } else if (command == 16) {
            speeds.add(word(frame, 14));
            print(Arrays.copyOf(blocks.toByteArray(), word(frame, 12)));
        }
        reply(command, payload);
    }

    private byte[] status() {
        byte[] payload = new byte[16];
        payload[0] = (byte) ((printing ? 1 : 0) | (conditions & 0xFC));
        payload[1] = (byte) (conditions >> 8);
        payload[2] = (byte) pagesDone;
        payload[3] = (byte) (pagesDone >> 8);
        // The last four bytes of the address, low byte first.
        String[] parts = address.split(":");
        for (int i = 0; i < 4; i++) {
            payload[4 + i] = (byte) Integer.parseInt(parts[parts.length - 1 - i], 16);
        }
        payload[12] = (byte) WIDTH_TENTHS_MM;
        payload[13] = (byte) (WIDTH_TENTHS_MM >> 8);
        payload[14] = (byte) HEIGHT_MICRONS;
        payload[15] = (byte) (HEIGHT_MICRONS >> 8);
        return payload;
    }

    private void reply(int command, byte[] payload) throws IOException {
        byte[] frame = new byte[10 + payload.length];
        frame[0] = 0x7E;
        frame[1] = 0x5A;
        frame[2] = (byte) (frame.length - 4);
        frame[3] = (byte) ((frame.length - 4) >> 8);
        frame[4] = 0x10;
        frame[5] = 0x01;
        frame[6] = (byte) 0xAA;
        frame[7] = (byte) command;
        System.arraycopy(payload, 0, frame, 10, payload.length);
        int sum = 0;
        for (int i = 10; i < frame.length; i++) {
            sum += frame[i] & 0xff;
        }
        frame[8] = (byte) sum;
        frame[9] = (byte) (sum >> 8);
        if (toHost != null) {
            toHost.write(frame);
            toHost.flush();
        }
    }

    /**
     * Prints packets of 4096 bytes: header flags in byte 2 (first, last, last page), the line count
     * in bytes 4-5, bytes per line in byte 6, blank lines before and after the page in bytes 8-11,
     * the lines from byte 14.
     */
    private void print(byte[] compressed) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[PACKET_SIZE];
        try {
            while (!inflater.finished() && !inflater.needsInput()) {
                out.write(chunk, 0, inflater.inflate(chunk));
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        byte[] data = out.toByteArray();
        for (int p = 0; p + PACKET_SIZE <= data.length; p += PACKET_SIZE) {
            int flags = data[p + 2];
            int lineBytes = data[p + 6] & 0xff;
            if ((flags & 1) != 0) {
                blankLines(word(data, p + 8), lineBytes);
            }
            for (int i = 0; i < word(data, p + 4); i++) {
                int from = p + 14 + i * lineBytes;
                printedLines.add(Arrays.copyOfRange(data, from, from + lineBytes));
            }
            if ((flags & 2) != 0) {
                blankLines(word(data, p + 10), lineBytes);
                pagesDone++;
            }
            if ((flags & 4) != 0) {
                printing = false;
                writePng(lineBytes * 8);
            }
        }
    }

    private void blankLines(int count, int lineBytes) {
        for (int i = 0; i < count; i++) {
            printedLines.add(new byte[lineBytes]);
        }
    }

    /** Each line is one row of the label; its first dot is at the label's right edge. */
    private void writePng(int width) throws IOException {
        BufferedImage image = new BufferedImage(width, Math.max(1, printedLines.size()), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < printedLines.size(); y++) {
            byte[] line = printedLines.get(y);
            for (int dot = 0; dot < width; dot++) {
                boolean dark = (line[dot / 8] & (0x80 >> (dot % 8))) != 0;
                image.setRGB(width - 1 - dot, y, dark ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        outputDir.mkdirs();
        lastPng = new File(outputDir, "label-" + ++jobs + ".png");
        ImageIO.write(image, "png", lastPng);
    }

    private static int word(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }
}
