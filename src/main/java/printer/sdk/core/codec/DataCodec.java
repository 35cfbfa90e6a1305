/*
 * Compresses print data into a complete zlib stream at the strongest level, draining the Deflater
 * in 4 KB chunks until it reports finished; empty input still yields a valid stream.
 */
package printer.sdk.core.codec;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * 打印数据压缩（zlib）。
 */
public class DataCodec {
    public static byte[] encode(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }
}
