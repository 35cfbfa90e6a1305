package printer.sdk.core.model;

/**
 * 数据包头标志，打包进包的第 2、3 字节。
 */
public class PacketHeader {
    public int first;
    public int last;
    public int lastPage;
    public int subCount;
    public int density;
    public int type;
    public int invert;
    public int mode;

    /**
     * Byte 0: bit 0 first, bit 1 last, bit 2 lastPage, bit 3 invert, bits 4-7 subCount. Byte 1:
     * bits 0-3 density, bits 4-5 type, bits 6-7 mode. The other bytes stay 0.
     */
    public byte[] toBytes(int length) {
        // length must be at least 2. For example, first 1, last 1 and subCount 3 give byte 0 =
        // 0x33. Higher bits are masked off, so a density of 17 is stored as 1.
        byte[] bytes = new byte[length];
        bytes[0] = (byte) ((first & 1) | (last & 1) << 1 | (lastPage & 1) << 2 | (invert & 1) << 3 | (subCount & 0xF) << 4);
        bytes[1] = (byte) ((density & 0xF) | (type & 3) << 4 | (mode & 3) << 6);
        return bytes;
    }
}
