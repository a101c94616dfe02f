// Stand-in for android-gif-drawable's GifDecoder: decodes single frames of a GIF into bitmaps through its GifInfoHandle.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.io.IOException;

public class GifDecoder {
	/** The open GIF. */
	public final GifInfoHandle gifInfoHandle;

	public GifDecoder(InputSource source) throws IOException {
		this.gifInfoHandle = source.open();
	}

	/**
	 * Draws frame {@code frame} (composited, full logical screen) into {@code bitmap}, which must be
	 * mutable; a bitmap smaller than the GIF gets its top-left part.
	 */
	public void seekToFrame(int frame, Bitmap bitmap) throws IOException {
		// No size check is made here; the library's GifDecoder throws IllegalArgumentException for
		// a bitmap smaller than the GIF.
		this.gifInfoHandle.seekToFrame(frame, bitmap);
	}
}
