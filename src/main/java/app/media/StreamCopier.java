/*
 * Copies an input stream to a buffered output in 32 KB chunks, asking after each chunk whether its
 * CancelableTask wants the copy dropped; false means aborted, and true means fully copied and
 * flushed.
 */
package app.media;

import loader.CancelableTask;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class StreamCopier {

	public interface Cancelable {

	}

	public static void closeQuietly(final Closeable closeable) {

		if (closeable != null) {
			try {
				closeable.close();
			} catch (final Exception ignore) {
			}
		}
	}

	public static boolean copy(final InputStream input, final BufferedOutputStream output, final Cancelable canceler) throws IOException {

		int totalCount = input.available();
		final int allowedSize = 500 << 10; // 500 kb
		if (totalCount <= 0) {
			totalCount = allowedSize;
		}

		final byte[] buffer = new byte[32 << 10]; // 32 kb.
		int read;
		int copied = 0;

		if (shouldAbort(canceler, copied, totalCount)) {
			return false;
		}

		while ((read = input.read(buffer, 0, buffer.length)) != -1) {

			output.write(buffer, 0, read);

			copied += read;
			if (shouldAbort(canceler, copied, totalCount)) {
				return false;
			}
		}
		output.flush();

		return true;
	}

	// Aborts when the task no longer wants the data and less than 75% has been copied
	public static boolean shouldAbort(final Cancelable canceler, final int copied, final int totalCount) {
		// A non-null canceler must be a CancelableTask. With the 500 KB fallback total and 300 KB
		// copied, 60 percent is under 75, so a stopped task aborts; at 400 KB, 80 percent lets
		// copying finish.
		return canceler != null && !((CancelableTask) canceler).synchronous
				&& (((CancelableTask) canceler).isInterrupted() || ((CancelableTask) canceler).isOutdated())
				&& copied * 100 / totalCount < 75;
	}
}
