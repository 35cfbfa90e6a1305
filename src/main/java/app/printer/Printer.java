/*
 * A mutable status record that ReplyCodec.decode fills from a status reply: each flag is set to 0
 * or 1 and copiesDone to a 16-bit count, while readStatus fills address and height.
 */
package app.printer;

/**
 * 打印机状态，由状态回复（ReplyCodec）和 readStatus 填写。
 */
public class Printer {
    public int printing;
    public int pending;
    public int headOverheat;
    public int materialMissing;
    public int noMaterial;
    public int unrecognized;
    public int materialEmpty;
    public int lowBattery;
    public int copiesDone;
    public float height;
    /**
     * Starts as an empty array rather than null, so its length can be read before any status
     * arrives.
     */
    public byte[] address = new byte[0];
    public final Cover cover = new Cover();
    public final MaterialState materialState = new MaterialState();
    public ReplyCodec replyCodec;
    public CommandCodec commandCodec;

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public static class Cover {
        public int open;
    }

    public static class MaterialState {
        public int ready;
        public int lowMaterial;
    }
}
