package app.media;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;

// Largest bitmap size allowed by the GL texture limit, at least 2048 per side
public final class TextureLimits {

	/**
	 * Read once when the class is first used, on whatever thread touches it first.
	 */
	public static final ImageSize maxSize;

	static {
		final int[] buf = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, buf, 0);
		// If the query leaves the buffer at 0, for example with no GL context current on this
		// thread, the 2048 floor still applies.
		final int max = Math.max(buf[0], 2048);
		// The same value bounds both sides.
		maxSize = new ImageSize(max, max);
	}
}
