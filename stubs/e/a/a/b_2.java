// Stand-in for android-gif-drawable's GifDecoder (kept under the shrunk name e.a.a.b_2 the code
// calls): decodes single frames of a GIF into bitmaps through its GifInfoHandle.
package e.a.a;

import android.graphics.Bitmap;

import java.io.IOException;

import pl.droidsonroids.gif.GifInfoHandle;

public class b_2 {
	/** The open GIF. */
	public final GifInfoHandle a;

	public b_2(i source) throws IOException {
		this.a = source.a();
	}

	/**
	 * Draws frame {@code frame} (composited, full logical screen) into {@code bitmap}, which must be
	 * mutable; a bitmap smaller than the GIF gets its top-left part.
	 */
	public void a(int frame, Bitmap bitmap) throws IOException {
		this.a.seekToFrame(frame, bitmap);
	}
}
