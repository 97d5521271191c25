package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Applies a patch of the data update: rebuilds the new file from the old one (the source) and the
 * patch stream. The patch is a list of big-endian commands:
 * <ul>
 * <li>1 COPY: long offset, int length - copy bytes of the old file;</li>
 * <li>2 ADD: int length, then that many bytes - write them as they are;</li>
 * <li>0 END (or the end of the stream).</li>
 * </ul>
 */
public class StreamTransformer {
    public static final int END = 0;
    public static final int COPY = 1;
    public static final int ADD = 2;

    public void transform(RandomAccessFileSource source, InputStream patch, OutputStream out)
            throws IOException {
        DataInputStream in = new DataInputStream(patch);
        byte[] buffer = new byte[8192];
        while (true) {
            int command;
            try {
                command = in.readUnsignedByte();
            } catch (EOFException e) {
                break;
            }
            if (command == END) {
                break;
            } else if (command == COPY) {
                long offset = in.readLong();
                int length = in.readInt();
                while (length > 0) {
                    int n = Math.min(length, buffer.length);
                    source.read(offset, buffer, 0, n);
                    out.write(buffer, 0, n);
                    offset += n;
                    length -= n;
                }
            } else if (command == ADD) {
                int length = in.readInt();
                while (length > 0) {
                    int n = Math.min(length, buffer.length);
                    in.readFully(buffer, 0, n);
                    out.write(buffer, 0, n);
                    length -= n;
                }
            } else {
                throw new IOException("bad patch command " + command);
            }
        }
        out.flush();
    }
}
