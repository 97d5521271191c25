package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The old file a patch is applied to, read at any offset (StreamTransformer's source).
 */
public class RandomAccessFileSource {
    private final RandomAccessFile file;

    public RandomAccessFileSource(RandomAccessFile file) {
        this.file = file;
    }

    public long length() throws IOException {
        return file.length();
    }

    /** Reads exactly length bytes at offset into buffer. */
    public void read(long offset, byte[] buffer, int start, int length) throws IOException {
        file.seek(offset);
        file.readFully(buffer, start, length);
    }

    public void close() throws IOException {
        file.close();
    }
}
