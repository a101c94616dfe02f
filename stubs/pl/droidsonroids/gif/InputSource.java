// Stand-in for android-gif-drawable's InputSource: where a GIF is read from. Only the file
// source FileSource is used.
package pl.droidsonroids.gif;

import java.io.IOException;

public abstract class InputSource {
	/** Opens the GIF as a handle. */
	public abstract GifInfoHandle open() throws IOException;

	/** A GIF file given by its path. */
	public static class FileSource extends InputSource {
		public final String path;

		/**
		 * Only a path string is taken; the library's FileSource also has a constructor taking a
		 * File.
		 */
		public FileSource(String path) {
			this.path = path;
		}

		@Override
		public GifInfoHandle open() throws IOException {
			return new GifInfoHandle(this.path);
		}
	}
}
