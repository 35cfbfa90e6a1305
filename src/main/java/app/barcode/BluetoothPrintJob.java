/*
 * Turns a list of label bitmaps into fixed-size line packets and streams them to a Bluetooth label
 * printer. printPages resets the job state and starts packing on a single-thread executor
 * (packPages, then packBitmap, then rasterize). It then checks that the printer is idle and starts
 * a second thread. That thread compresses queued packets in batches into compressedData and
 * records a speed for each block. The calling thread polls printer status and sends each
 * compressed block through sendCompressed whenever the printer reports ready as 0. The three
 * threads share the packet queues, the volatile counters and flags, and the inherited finished
 * flag, which aborts every stage.
 */
package app.barcode;

import printer.sdk.core.codec.DataCodec;
import printer.sdk.core.model.PacketHeader;
import printer.sdk.core.model.PrintProgress;
import printer.sdk.core.model.Rasterizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.telmeto.supvanlibrary.PrintingControlInfo.PrintPage;
import com.telmeto.supvanlibrary.PrintingControlInfo.PrintParameter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Relies on the command, status, count, finished and setLabel members it inherits, since none of
 * them is declared here.
 */
public class BluetoothPrintJob extends PrinterCommander {
    private int materialHeight;
    private int paperType;
    private int retryLimit = 3;
    /**
     * Passed unchanged to the rasterizer as its black/white cut-off.
     */
    private int threshold = 190;
    /**
     * One reusable 4096-byte packet buffer, allocated on the first packPages call; each finished
     * packet is copied out before it is queued.
     */
    private byte[] packet = null;
    private final int bitsPerByte = 8;
    /**
     * Counts bitmaps packed in the current job; once it reaches totalPages, packets are flagged as
     * last page and routed to lastPackets.
     */
    private int packedCount = 0;
    private int lastCount = 0;
    private int totalPages = 0;
    private boolean invert = false;
    private int mode = -1;
    private final int maxPacketSize = 4096;
    private int horizontalOffset = 0;
    private int verticalOffset = 0;
    private int materialWidth = 12;
    private int density = 4;
    private int lineBytes = 0;
    /**
     * Bytes per raster line, set equal to materialWidth by rasterize and written into packet byte
     * 6.
     */
    private int lineLength = 12;
    private int startLine = 0;
    private int linesPerPacket = 400;
    private String protocolVersion = "2.0";
    /**
     * Running minimum of the speeds chosen per compressed block; printPages resets it to 60 for
     * each job, and it never rises during a job.
     */
    private int speed = 60;
    private boolean fixedSpeed = false;
    private int defaultSpeed = 60;
    /**
     * Upper bound on how many packets one compression attempt joins.
     */
    private int batchSize = 4;
    /**
     * Written by the packing thread and read by the compression thread, which keeps working until
     * compressedPackets reaches this value.
     */
    private volatile int totalPackets = 0;
    private volatile int compressedPackets = 0;
    private final PrintProgress progress = new PrintProgress();
    private final Rasterizer rasterizer = new Rasterizer();
    private final Vector<byte[]> pendingPackets = new Vector<>();
    /**
     * Holds the final page's packets in a multi-page job; the compression thread takes them only
     * after pendingPackets is empty and packing is done.
     */
    private final Vector<byte[]> lastPackets = new Vector<>();
    /**
     * compressedData and speeds are parallel lists: entry i of speeds is the speed for block i,
     * and both heads are removed together.
     */
    private final List<byte[]> compressedData = new Vector<>();
    private volatile boolean packingDone = false;
    private final List<Integer> speeds = new Vector<>();
    /**
     * A single thread, so packing jobs run strictly one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by printPages on every exit path after the compression thread starts, so that thread
     * stops.
     */
    private volatile boolean printDone = false;

    public BluetoothPrintJob() {
    }

    // Sends compressed data in 500-byte blocks, then starts printing it at the given speed.
    private int sendCompressed(byte[] data, int speed) {
        // Ceiling division: 1201 bytes need 3 blocks, the last one carrying 201 bytes.
        int blockCount = (data.length + 500 - 1) / 500;
        if (!this.sendQuery(this.cmdDataBlocks, 512, blockCount, this.receiveBuffer)) {
            return 2;
        }
        // Block layout: byte 0 marker, byte 1 type, bytes 2-3 checksum, byte 4 index, byte 5
        // count, then 500 payload bytes, 506 in all.
        byte[] block = new byte[506];
        byte[] response = new byte[8];
        block[0] = -86;

        for (int index = 0; index < blockCount; ++index) {
            block[1] = -69;
            block[2] = 0;
            block[3] = 0;
            block[4] = (byte) index;
            block[5] = (byte) blockCount;

            try {
                // Full blocks copy 500 bytes; the final block copies only the rest, and when the
                // data length is an exact multiple of 500 the else branch still copies 500.
                if ((index + 1) * 500 < data.length) {
                    for (int i = 0; i < 500; ++i) {
                        block[i + 6] = data[500 * index + i];
                    }
                } else {
                    int start = index * 500;
                    int rest = data.length - start;
                    for (int i = 0; i < rest; ++i) {
                        block[i + 6] = data[start + i];
                    }
                }

                // Unsigned sum of bytes 4 to 505, stored little-endian in bytes 2-3, so index,
                // count and payload are all covered.
                int sum = 0;
                for (int i = 4; i < 506; ++i) {
                    sum += block[i] & 255;
                }

                block[2] = (byte) sum;
                block[3] = (byte) (sum >> 8);
                // An exception in one block is only printed, and the loop goes on to the next
                // block.
                transferBlocks(block, response, true, 1, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The print command carries the total compressed length and the block's speed.
        if (!this.sendCommandWithParam(this.cmdPrintData, data.length, speed)) {
            return 2;
        }
        // A countdown restarted at density: every send seen while ready is 1 decrements it, so
        // completed rises once per density such sends.
        if (this.progress.countdown == 0) {
            this.progress.countdown = this.density;
        }

        if (this.printer.materialState.ready == 1) {
            this.progress.started = true;
            if (--this.progress.countdown == 0) {
                ++this.progress.completed;
            }
        }

        // 1 means success; the caller treats any other value as failure.
        return 1;
    }

    public static Bitmap rotate(int degrees, Bitmap bitmap) {
        // Multiples of 360, including 0, return the same bitmap instance; any other angle returns
        // a new filtered, rotated bitmap.
        if (degrees % 360 == 0) {
            return bitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }

    private void packBitmap(Bitmap bitmap) {
        // Once the job is finished, no further pages are packed.
        if (this.finished) {
            return;
        }
        this.rasterize(bitmap, this.threshold);
        ++this.packedCount;
        int leading = this.rasterizer.getLeadingBlank();
        int trailing = this.rasterizer.getTrailingBlank();
        // With materialWidth 48: (384 + 7) / 8 = 48 bytes per line, and 4074 / 48 = 84 lines per
        // block. A page of height 30 has 240 lines, so it counts as 3 packets, multiplied by
        // totalPages.
        int linesPerBlock = 4074 / ((this.materialWidth * this.bitsPerByte + 7) / this.bitsPerByte);
        int totalLines = this.materialHeight * 8;
        this.totalPackets = (totalLines + linesPerBlock - 1) / linesPerBlock * this.totalPages;
        this.progress.line = 0;
        this.progress.remainingLines = totalLines;
        int blank = leading + trailing;
        // The remaining count leaves out the leading and trailing blank lines, so a page that is
        // blank in full adds no packets.
        if ((this.progress.remainingLines = totalLines - blank) <= 0) {
            return;
        }

        while (this.progress.line < this.materialHeight * 8 && !this.finished) {
            this.progress.column = 0;
            int lineLength = this.lineLength;
            PacketHeader header = new PacketHeader();
            int line = this.progress.line;
            // Only the page's first packet, where the relative line is 0, is flagged first.
            if (line == 0) {
                header.first = 1;
            }

            header.subCount = 0;
            header.density = this.density;
            header.type = 1;
            header.invert = this.invert ? 1 : 0;
            header.mode = this.mode;
            // With width 48, 4082 / 48 = 85 lines, and 85 × 48 + 14 = 4094 bytes fit in the
            // 4096-byte buffer.
            int maxLines = 4082 / this.materialWidth;
            this.linesPerPacket = maxLines;
            int remaining = this.progress.remainingLines;

            // Full packet: its line count goes little-endian into bytes 4-5. Lines are read from
            // the absolute position line + leading and placed at offset 14 + i × lineLength.
            // Leading is then subtracted to return to relative numbering.
            if (remaining > maxLines) {
                this.progress.remainingLines = remaining - maxLines;
                this.packet[4] = (byte) maxLines;
                this.packet[5] = (byte) (maxLines >> 8);
                try {
                    this.progress.line = line + leading;
                    for (int i = 0; i < this.linesPerPacket; ++i) {
                        byte[] lineData = this.rasterizer.getLine(this.progress.line);
                        // On a null line the read position stays put while the slot index i still
                        // advances.
                        if (lineData != null) {
                            System.arraycopy(lineData, 0, this.packet, lineLength * i + 14, lineData.length);
                            ++this.progress.line;
                        }
                    }
                    this.progress.line -= leading;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The page's final packet is marked last, and also lastPage when this bitmap
                // completes the job.
                header.last = 1;
                if (this.packedCount >= this.totalPages) {
                    header.lastPage = 1;
                }

                this.packet[4] = (byte) remaining;
                this.packet[5] = (byte) (remaining >> 8);
                try {
                    this.progress.line = line + leading;
                    for (int i = 0; i < this.progress.remainingLines; ++i) {
                        if (i < this.materialHeight * 8 - trailing) {
                            byte[] lineData = this.rasterizer.getLine(this.progress.line);
                            if (lineData != null) {
                                System.arraycopy(lineData, 0, this.packet, lineLength * i + 14, lineData.length);
                            }
                            ++this.progress.line;
                        }
                    }
                    this.progress.line += trailing;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The first two bytes of the header's six-byte encoding go to offsets 2-3.
            System.arraycopy(header.toBytes(6), 0, this.packet, 2, 2);
            this.packet[6] = (byte) lineLength;
            // Paper type 2 splits the blank lines into head and tail margins. For example, leading
            // 5 and trailing 20 give head 12 and tail 20 - (12 - 5) = 13, which still sum to 25.
            // Fewer than 13 blank lines give head 12 and tail 1.
            if (this.paperType == 2) {
                int tail;
                int head;
                if (blank >= 13) {
                    if (leading >= 12) {
                        if (trailing == 0) {
                            head = leading - 1;
                            tail = 1;
                        } else {
                            head = leading;
                            tail = trailing;
                        }
                    } else {
                        tail = trailing - (12 - leading);
                        head = 12;
                    }
                } else {
                    tail = 1;
                    head = 12;
                }
                this.packet[8] = (byte) head;
                this.packet[9] = (byte) (head >> 8);
                this.packet[10] = (byte) tail;
                this.packet[11] = (byte) (tail >> 8);
            } else {
                // Other paper types use leading as the head, clamped to 1 through 800. The tail is
                // trailing, at least 1; above 800 it keeps its initial value of 800.
                int head;
                if (leading < 1) {
                    head = 1;
                } else {
                    head = leading;
                }
                int tail = 800;
                if (head > 800) {
                    head = 800;
                }
                int trailingLines;
                if (trailing < 1) {
                    trailingLines = 1;
                } else {
                    trailingLines = trailing;
                }
                if (trailingLines <= 800) {
                    tail = trailingLines;
                }
                // Head and tail are stored little-endian in bytes 8-11.
                this.packet[8] = (byte) head;
                this.packet[9] = (byte) (head >> 8);
                this.packet[10] = (byte) tail;
                this.packet[11] = (byte) (tail >> 8);
            }
            this.packet[12] = 0;
            this.packet[13] = 0;

            // Checksum over the header bytes plus the last byte of every 256-byte chunk.
            int dataLength = (((this.packet[5] & 255) << 8) + (this.packet[4] & 255)) * (this.packet[6] & 255) + 14;
            // For 85 lines of 48 bytes, dataLength is 4094 and chunks is 15, so bytes 255, 511 and
            // so on up to 3839 are added. The sum is stored little-endian in bytes 0-1, keeping
            // only its low 16 bits.
            int checksum = 0;
            for (int i = 2; i < 14; ++i) {
                checksum += this.packet[i] & 255;
            }
            int chunks = dataLength / 256;
            if (chunks > 0) {
                int chunk = 0;
                while (chunk < chunks) {
                    try {
                        chunk++;
                        checksum += this.packet[chunk * 256 - 1] & 255;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
            this.packet[0] = (byte) checksum;
            this.packet[1] = (byte) (checksum >> 8);

            // Because the buffer is reused, each queued entry is a full 4096-byte copy.
            byte[] copy = new byte[this.packet.length];
            for (int i = 0; i < this.packet.length; ++i) {
                copy[i] = this.packet[i];
            }
            (this.packedCount >= this.totalPages && this.totalPages > 1 ? this.lastPackets : this.pendingPackets).add(copy);
        }
    }

    /**
     * Draws the bitmap onto a white canvas of materialWidth × 8 by materialHeight × 8 pixels. It
     * turns the canvas by -90 degrees and loads it into the rasterizer, which then serves the
     * lines that packBitmap reads.
     */
    private void rasterize(Bitmap bitmap, int threshold) {
        try {
            int width = this.materialWidth;
            int widthPixels = width * 8;
            int heightPixels = this.materialHeight * 8;
            this.progress.line = 0;
            this.progress.remainingLines = widthPixels;
            // The width is also stored as lineLength, the byte count per line that packBitmap
            // uses.
            this.lineBytes = widthPixels / this.bitsPerByte;
            this.lineLength = width;
            Bitmap canvasBitmap = Bitmap.createBitmap(widthPixels, heightPixels, bitmap.getConfig());
            int[] pixels = new int[widthPixels * heightPixels];

            for (int y = 0; y < heightPixels; ++y) {
                for (int x = 0; x < widthPixels; ++x) {
                    // The canvas starts all white, so any area the drawn image does not cover
                    // rasterizes as blank.
                    pixels[y * widthPixels + x] = Color.WHITE;
                }
            }

            canvasBitmap.setPixels(pixels, 0, widthPixels, 0, 0, widthPixels, heightPixels);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setDither(false);
            paint.setFilterBitmap(false);
            Canvas canvas = new Canvas(canvasBitmap);
            Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect target = new Rect(0, 0, widthPixels, heightPixels);
            int bitmapWidth = bitmap.getWidth();
            int maxWidth = this.materialWidth * 8;
            float scale = 1.0F;
            // Images are only ever shrunk. A 500-pixel-wide image on a 384-pixel canvas gets scale
            // 0.768 on both axes, and narrower images keep their size.
            if (bitmapWidth > maxWidth) {
                scale = (float) maxWidth / bitmap.getWidth();
            }

            // Centres the scaled image and then shifts it by the offsets. A 300 × 200 image on a
            // 384 × 240 canvas lands at left 42 and top 20 before the offsets.
            int top = (heightPixels - (int) (bitmap.getHeight() * scale)) / 2 + this.verticalOffset;
            int left = (widthPixels - (int) (bitmap.getWidth() * scale)) / 2 + this.horizontalOffset;
            target.set(left, top, (int) (bitmap.getWidth() * scale) + left, (int) (bitmap.getHeight() * scale) + top);
            canvas.drawBitmap(bitmap, source, target, paint);
            canvas.save();
            canvas.restore();
            // The canvas is turned before loading, so the rasterizer receives the rotated image.
            Bitmap rotated = rotate(-90, canvasBitmap);
            this.rasterizer.load(rotated, threshold);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the first fault in a fixed order, sets its message as the label and returns true.
     * Low battery returns false with no label. With finalCheck set, a printer that is neither
     * pending nor printing counts as a terminated job.
     */
    private boolean checkError(boolean finalCheck) {
        String message;
        if (this.printer.headOverheat != 0) {
            message = "打印头温度过高";
        } else if (this.printer.cover.open != 0) {
            message = "请关闭耗材仓盖";
        } else if (this.printer.materialMissing != 0) {
            message = "耗材未装好";
        } else if (this.printer.materialState.lowMaterial != 0) {
            message = "请检查耗材余量";
        } else if (this.printer.noMaterial != 0) {
            message = "未检测到耗材";
        } else if (this.printer.unrecognized != 0) {
            message = "未识别到耗材";
        } else if (this.printer.materialEmpty != 0) {
            message = "耗材已用完";
        } else {
            if (this.printer.lowBattery != 0) {
                return false;
            }

            if (!finalCheck || this.printer.pending != 0 || this.printer.printing != 0) {
                return false;
            }

            message = "打印终止";
        }

        this.setLabel(message);
        return true;
    }

    /**
     * packingDone stays false for the whole packing run; the compression thread and the send loop
     * both wait for it.
     */
    public void renderPages(List<Bitmap> list, PrintParameter parameter) {
        this.packingDone = false;
        this.packPages(list, parameter);
        this.packingDone = true;
    }

    @Override
    public boolean printPages(List<Bitmap> list, PrintParameter parameter, boolean wait) {
        this.printDone = false;
        // A null parameter returns false without setting a label, while an empty list sets one.
        if (parameter == null) {
            return false;
        }
        if (list.size() == 0) {
            this.setLabel("没有可打印的内容");
            return false;
        }
        this.finished = false;
        this.speed = 60;
        this.count = 0;
        this.lastCount = 0;
        this.paperType = parameter.getPaperType();
        this.horizontalOffset = parameter.getHorizontalNum();
        this.verticalOffset = parameter.getVerticalNum();
        this.materialHeight = parameter.getMaterialHeight();
        this.materialWidth = parameter.getMaterialWidth();
        this.density = parameter.getDensity();
        // Rotation codes map 1 to 90, 2 to 180, 3 to 270 and 4 to 360 degrees, which rotate leaves
        // as is. The caller's list is changed in place, because each entry is replaced.
        int rotate = parameter.getRotate();
        if (rotate != 0) {
            int degrees;
            if (rotate == 1) {
                degrees = 90;
            } else if (rotate == 2) {
                degrees = 180;
            } else if (rotate == 3) {
                degrees = 270;
            } else if (rotate == 4) {
                degrees = 360;
            } else {
                degrees = 0;
            }

            for (int i = 0; i < list.size(); ++i) {
                list.set(i, rotate(degrees, list.get(i)));
            }
        }

        // Widths above 55 are refused; any accepted width is then replaced by 48 before packing.
        if (this.materialWidth > 55) {
            return false;
        }
        this.materialWidth = 48;
        this.packedCount = 0;
        this.totalPages = 0;

        // For example, 2 copies of pages with repeats 1 and 3 give 2 + 6 = 8 pages.
        for (int i = 0; i < parameter.getPrintPages().size(); ++i) {
            PrintPage page = parameter.getPrintPages().get(i);
            this.totalPages += parameter.getCopies() * page.getRepeat();
        }

        // The queues are cleared before packing starts, because the executor may begin filling
        // them at once.
        this.lastPackets.clear();
        this.pendingPackets.clear();
        this.compressedData.clear();
        this.speeds.clear();
        this.compressedPackets = 0;
        this.totalPackets = 0;
        // Packing is queued before the begin command, so it overlaps the handshake below.
        this.printInBackground(list, parameter);
        if (!this.sendCommand(this.cmdBeginJob, 0)) {
            this.setLabel("蓝牙通信异常");
            return false;
        }

        int attempts = 20;
        // The printer is polled up to 20 times at 100 ms, about 2 s, for its pending flag to
        // clear. A printer that is already printing gets the stop command and the job is refused.
        while (attempts > 0) {
            if (this.finished) {
                return false;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            --attempts;
            if (!this.sendCommand(this.cmdQueryStatus, 0)) {
                this.setLabel("蓝牙通信异常");
                return false;
            }

            if (this.printer.printing == 1) {
                this.sendCommand(this.cmdStopPrint, 0);
                this.setLabel("打印中，稍后再试");
                return false;
            }

            if (this.printer.pending == 0) {
                break;
            }
        }

        // Any printer fault at this point aborts the job before printing starts.
        if (this.checkError(false)) {
            return false;
        }
        if (!this.sendCommand(this.cmdStartPrint, 0)) {
            this.setLabel("启动打印失败");
            return false;
        }
        if (this.finished) {
            this.stopPrinting();
            return false;
        }

        // Waits up to 100 × 20 ms, about 2 s, for the first packet, and goes on even if none
        // arrives.
        int waitCount = 100;
        while (this.pendingPackets.size() == 0 && waitCount > 0) {
            --waitCount;

            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Compresses the packed packets in batches no larger than the maximum packet size.
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until the compressed count reaches totalPackets or printPages sets
                // printDone.
                while (compressedPackets < totalPackets && !printDone) {
                    Log.e("T50PlusPrint", "--------------->>>>>>>>>>>>>>>>>>>>>>>>>>>>>    循环压缩数据 " + compressedPackets + "    " + totalPackets);
                    Vector<byte[]> source = pendingPackets;
                    int batch = Math.min(batchSize, source.size());
                    if (batch == 0) {
                        source = lastPackets;
                        batch = Math.min(batchSize, source.size());
                        if (batch == 0 || !packingDone) {
                            continue;
                        }
                    }

                    int removed;
                    byte[] compressed;
                    // Joins the first batch packets and encodes them, then retries with one packet
                    // fewer while the result exceeds 4096 bytes. After the loop, batch is one
                    // below the count that fit.
                    do {
                        removed = 0;
                        int total = 0;
                        for (int i = 0; i < batch; ++i) {
                            byte[] item = source.get(i);
                            if (item != null) {
                                total += item.length;
                            }
                        }

                        byte[] joined = new byte[total];
                        int position = 0;
                        for (int i = 0; i < batch; ++i) {
                            byte[] item = source.get(i);
                            if (item != null) {
                                for (byte value : item) {
                                    if (position < total) {
                                        joined[position] = value;
                                    }
                                    ++position;
                                }
                            }
                        }

                        compressed = DataCodec.encode(joined);
                        --batch;
                    } while (compressed.length > maxPacketSize);

                    // -1 means not even one packet fit, so nothing is taken and the outer loop
                    // tries again.
                    if (batch < 0) {
                        continue;
                    }

                    ++batch;
                    compressedPackets = compressedPackets + batch;
                    // Bytes per packet choose the speed. For example, 4 packets compressed to 3600
                    // bytes average 900, which gives 55.
                    int average = compressed.length / batch;
                    int newSpeed;
                    if (average > 3000) {
                        newSpeed = 10;
                    } else if (average > 2800) {
                        newSpeed = 15;
                    } else if (average > 2500) {
                        newSpeed = 20;
                    } else if (average > 2000) {
                        newSpeed = 25;
                    } else if (average > 1500) {
                        newSpeed = 40;
                    } else if (average > 1000) {
                        newSpeed = 45;
                    } else if (average > 500) {
                        newSpeed = 55;
                    } else {
                        newSpeed = 60;
                    }

                    speed = Math.min(speed, newSpeed);
                    if (fixedSpeed) {
                        speeds.add(defaultSpeed);
                    } else {
                        speeds.add(speed);
                    }
                    // The block is queued with its speed before its packets leave the queue, so
                    // the send loop never sees the job drained while a block is on its way.
                    compressedData.add(compressed);

                    // batch is the number of packets that went into the compressed block. Those
                    // are removed from the front of the queue, which the packing thread cannot
                    // add to meanwhile.
                    synchronized (source) {
                        Iterator<byte[]> iterator = source.iterator();
                        for (; iterator.hasNext() && removed < batch; ++removed) {
                            iterator.next();
                            iterator.remove();
                        }
                    }
                }
            }
        })).start();

        // The loop runs until every queue is empty and packing has finished. A finished flag set
        // from elsewhere stops the printer and aborts the job. Leaving early also ends the
        // compression thread.
        while (this.pendingPackets.size() > 0 || this.compressedData.size() > 0 || this.lastPackets.size() > 0 || !this.packingDone) {
            if (this.finished) {
                this.stopPrinting();
                this.printDone = true;
                return false;
            }

            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Status is queried only when there is a pending packet or a compressed block.
            if (this.pendingPackets.size() == 0 && this.compressedData.size() == 0) {
                continue;
            }
            // A failed status query ends the job without setting a label.
            if (!this.sendCommand(this.cmdQueryStatus, 0)) {
                this.printDone = true;
                return false;
            }

            if (this.checkError(true)) {
                this.stopPrinting();
                this.printDone = true;
                return false;
            }

            // Blocks are sent only while the printer reports ready as 0, one block per pass.
            if (this.printer.materialState.ready == 0 && this.compressedData.size() > 0) {
                if (this.sendCompressed(this.compressedData.get(0), this.speeds.get(0)) != 1) {
                    this.compressedData.remove(0);
                    this.speeds.remove(0);
                    this.printDone = true;
                    return false;
                }

                this.compressedData.remove(0);
                this.speeds.remove(0);
                this.lastCount = this.printer.copiesDone;
                // Lines done are derived from copies done: 2 copies at height 30 give 2 × 30 × 8 =
                // 480.
                this.count = this.lastCount * this.materialHeight * 8;
            }
        }

        // Once all data is sent, polls up to 40 × 100 ms, about 4 s, for the printer to go idle.
        // Every exit from here returns true.
        int remainingChecks = 40;
        while (remainingChecks > 0) {
            if (this.finished) {
                this.stopPrinting();
                this.printDone = true;
                return true;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            --remainingChecks;
            if (!this.sendCommand(this.cmdQueryStatus, 0)) {
                this.printDone = true;
                return true;
            }

            if (this.checkError(false)) {
                break;
            }

            if (this.printer.printing == 0 && this.printer.pending == 0) {
                break;
            }
        }

        this.printDone = true;
        return true;
    }

    public boolean sendData(byte[] data) {
        // Sends the data with the settings command and a 64-byte reply buffer.
        return this.sendData(this.cmdSettings, data, new byte[64]);
    }

    /**
     * Returns true when the printer is already idle. Otherwise it sends the stop command and polls
     * for up to 50 * 20 ms, about 1 s, for printing to stop.
     */
    private boolean stopPrinting() {
        if (!this.sendCommand(this.cmdQueryStatus, 0)) {
            return false;
        } else if (this.printer.printing == 0) {
            return true;
        } else if (!this.sendCommand(this.cmdStopPrint, 0)) {
            return false;
        } else {
            for (int i = 0; i < 50; ++i) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!this.sendCommand(this.cmdQueryStatus, 0)) {
                    return false;
                }

                if (this.printer.printing == 0) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Maps the first fault found to a code from 1 to 8, or 0 if there is none. A failed status
     * query also returns 6.
     */
    @Override
    public int getStatusCode() {
        if (!this.sendCommand(this.cmdQueryStatus, 0)) {
            return 6;
        } else if (this.printer.headOverheat != 0) {
            this.setLabel("打印头温度过高");
            return 1;
        } else if (this.printer.cover.open != 0) {
            this.setLabel("上盖未关好");
            return 2;
        } else if (this.printer.materialMissing != 0) {
            this.setLabel("耗材未装好");
            return 3;
        } else if (this.printer.materialState.lowMaterial != 0) {
            this.setLabel("耗材余量不足");
            return 4;
        } else if (this.printer.noMaterial != 0) {
            this.setLabel("未检测到耗材");
            return 5;
        } else if (this.printer.unrecognized != 0) {
            this.setLabel("未识别到耗材");
            return 6;
        } else if (this.printer.materialEmpty != 0) {
            this.setLabel("耗材已用完");
            return 7;
        } else if (this.printer.lowBattery != 0) {
            this.setLabel("电池电压低");
            return 8;
        } else {
            return 0;
        }
    }

    public void printInBackground(final List<Bitmap> list, final PrintParameter parameter) {
        // Queued on the single-thread executor, so a new job's packing starts only after any
        // earlier one ends.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                BluetoothPrintJob.this.renderPages(list, parameter);
            }
        });
    }

    public void packPages(List<Bitmap> list, PrintParameter parameter) {
        // Clears only pendingPackets; printPages clears the other queues before it calls this.
        this.pendingPackets.clear();
        this.totalPackets = 0;
        if (this.packet == null) {
            this.packet = new byte[this.maxPacketSize];
        }

        Arrays.fill(this.packet, (byte) 0);
        boolean oneByOne = parameter.isOneByOne();
        int copies = parameter.getCopies();
        // With 2 copies of page A (repeat 1) and page B (repeat 2), this branch packs A B B A B B.
        // The other branch packs A A B B B B, giving each page repeat × copies times in a row.
        if (oneByOne) {
            for (int copy = 0; copy < copies; ++copy) {
                for (int page = 0; page < parameter.getPrintPages().size(); ++page) {
                    int repeat = parameter.getPrintPages().get(page).getRepeat();
                    Bitmap bitmap = list.get(page);

                    for (int i = 0; i < repeat; ++i) {
                        this.packBitmap(bitmap);
                    }
                }
            }
        } else {
            for (int page = 0; page < parameter.getPrintPages().size(); ++page) {
                int repeat = parameter.getPrintPages().get(page).getRepeat();
                Bitmap bitmap = list.get(page);

                for (int i = 0; i < repeat; ++i) {
                    for (int copy = 0; copy < copies; ++copy) {
                        this.packBitmap(bitmap);
                    }
                }
            }
        }
    }
}
