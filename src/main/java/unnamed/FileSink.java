/*
 * Writes incoming byte chunks to a file stream for a DataUpdater and reports a status code.
 */
package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;

class FileSink implements BackgroundTask.WriteCallback {
	final DataUpdater owner;

	private final FileOutputStream stream;

	FileSink(DataUpdater paramRunnable, FileOutputStream paramFileOutputStream) {
		this.owner = paramRunnable;
		this.stream = paramFileOutputStream;
	}

	@Override
	public int write(byte[] paramArrayOfByte, int paramInt) {
		try {
			this.stream.write(paramArrayOfByte, 0, paramInt);
			if (this.owner.isCancelled()) {
				return 2;
			}
		} catch (IOException localIOException) {
			return 6;

		}
		return 0;
	}
}
