/*
 * Closeable byte source that can seek to a position and read from there into a ByteBuffer.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface SeekableReader extends Closeable {
  void seek(long position) throws IOException;
  int read(ByteBuffer mb) throws IOException;
}
