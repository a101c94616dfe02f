// Stand-in for android-gif-drawable's InputSource (kept under the shrunk name e.a.a.i the code
// calls): where a GIF is read from. Only the file source b_2 is used.
package e.a.a;

import java.io.IOException;

import pl.droidsonroids.gif.GifInfoHandle;

public abstract class i {
	/** Opens the GIF as a handle. */
	public abstract GifInfoHandle a() throws IOException;

	/** A GIF file given by its path. */
	public static class b_2 extends i {
		public final String path;

		public b_2(String path) {
			this.path = path;
		}

		@Override
		public GifInfoHandle a() throws IOException {
			return new GifInfoHandle(this.path);
		}
	}
}
