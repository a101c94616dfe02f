/*
 * Reads the frames of an animated GIF file through a GIF decoder, giving the frame count, each
 * frame's duration in seconds, full-size bitmaps and bitmaps scaled to a requested size. isReady
 * must succeed before frames are read: it opens the decoder from the path, rejects files with one
 * frame or zero total duration, and records the pixel size that frameAt uses to allocate each
 * bitmap. close recycles the native handle and drops the decoder, so frames can only be read again
 * after another successful isReady.
 */
package app.media.source;

import android.graphics.Bitmap;

import app.banner.BannerUtil;
import app.frame.source.RenderableFrames;
import app.frame.source.SizedSource;
import app.graphics.ScaleMode;
import app.graphics.Size;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.GifInfoHandle;
import pl.droidsonroids.gif.InputSource;

public class GifSource implements SizedSource, RenderableFrames {
	public Size size = new Size(0, 0);
	public GifDecoder gif;
	public String path;

	@Override
	public int getFrameCount() {
		return this.gif.gifInfoHandle.getNumberOfFrames();
	}

	@Override
	public double frameDuration(int frame) {
        GifInfoHandle h = gif.gifInfoHandle;
        // Native calls on the handle run under its lock, as they do in isReady; the frame count is
        // held as a float only for the range check and its message.
        synchronized (h) {
            float frames = GifInfoHandle.getNumberOfFrames(h.gif);
            if(frame < 0 || frame >= frames)
                throw new IndexOutOfBoundsException("Frame index is not in range <0;" + frames + ">");

            // Dividing by 1000 turns milliseconds into seconds, so a 40 ms frame gives 0.04.
            return GifInfoHandle.getFrameDuration(h.gif, frame) / 1000d;
        }
	}

	@Override
	public void close() {
		if (this.gif != null) {
			// Nulling the field after recycling lets close run again without recycling the same
			// handle twice.
			this.gif.gifInfoHandle.recycle();
			this.gif = null;

		}
	}

	@Override
	public boolean isReady() {
		// Any handle from an earlier call is released before a new one is opened.
		this.close();
		try {
			this.gif = new GifDecoder(new InputSource.FileSource(this.path));

			// only animated GIFs (more than one frame and a positive duration) are accepted
			boolean animated = false;
			if (this.gif.gifInfoHandle.getNumberOfFrames() > 1) {
				GifInfoHandle h = this.gif.gifInfoHandle;
				int duration;
				synchronized (h) {
					// The total play time of all frames is read under the handle's lock, like the
					// per-frame durations.
					duration = GifInfoHandle.getDuration(h.gif);
				}
				animated = duration > 0;
			}

			if (!animated) {
				this.close();
				return false;
			}

			// This size is what frameAt allocates, so it must be set before any frame is decoded.
			this.size.width = this.gif.gifInfoHandle.getWidth();
			this.size.height = this.gif.gifInfoHandle.getHeight();
			return true;
		} catch (Exception e) {
			this.close();
			return false;
		}
	}

	public GifSource(String path) {
		this.path = path;
	}

	@Override
	public Bitmap frameAt(int frame) {
		try {
			// The decoder writes the frame into a new ARGB_8888 bitmap of the stored size; any
			// failure, including a decoder already closed, yields null.
			Bitmap b = Bitmap.createBitmap(this.size.width, this.size.height, Bitmap.Config.ARGB_8888);
			this.gif.seekToFrame(frame, b);
			return b;
		} catch(Exception e) {
			return null;
		}
	}

	@Override
	public Size getSize() {
		return size;
	}

	@Override
	public Bitmap renderFrame(int frame, Size size, ScaleMode scaleMode) {
		Bitmap b = this.frameAt(frame);
		// A failed decode returns null here instead of passing null on to the resize.
		if (b == null)
			return null;

		return BannerUtil.resizeBitmap(b, size.width, size.height, scaleMode);
	}
}
