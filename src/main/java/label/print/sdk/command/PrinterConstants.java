package label.print.sdk.command;

/**
 * 打印设置缓冲区，由命令 93 发送；BluetoothManager 每次打印前写入第 26 至 31 字节。
 */
public class PrinterConstants {
    /**
     * One shared, mutable array: whatever the last print wrote is what every later reader sees.
     */
    public static final byte[] commandBuffer = new byte[32];
}
