package app.printer;

/**
 * 解析状态回复（命令 0x11）。第 10 字节：bit0 打印中，bit1 待处理，bit2 打印头过热，bit3 上盖打开，
 * bit4 耗材未装好，bit5 耗材余量不足，bit6 未检测到耗材，bit7 未识别耗材；第 11 字节：bit0 耗材用完，
 * bit1 电池电压低，bit2 耗材就绪；第 12、13 字节：已打印份数。第 14 至 17、22 至 25 字节是地址和尺寸，
 * 由 readStatus 读取；第 8、9 字节是第 10 至 25 字节的校验和。
 */
public class ReplyCodec {
    /**
     * The reply must hold at least 14 bytes. For example, bytes 12 and 13 of 2C 01 give a
     * copiesDone of 300.
     */
    public void decode(byte[] reply, Printer printer) {
        int flags = reply[10] & 0xff;
        int more = reply[11] & 0xff;
        printer.printing = flags & 1;
        // Shifting binds tighter than &, so flags >> 1 & 1 reads bit 1.
        printer.pending = flags >> 1 & 1;
        printer.headOverheat = flags >> 2 & 1;
        printer.cover.open = flags >> 3 & 1;
        printer.materialMissing = flags >> 4 & 1;
        printer.materialState.lowMaterial = flags >> 5 & 1;
        printer.noMaterial = flags >> 6 & 1;
        printer.unrecognized = flags >> 7 & 1;
        printer.materialEmpty = more & 1;
        printer.lowBattery = more >> 1 & 1;
        printer.materialState.ready = more >> 2 & 1;
        printer.copiesDone = (reply[12] & 0xff) | (reply[13] & 0xff) << 8;
    }
}
