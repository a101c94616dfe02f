// Stand-in for android-gif-drawable's GifDrawable: a Drawable that shows a GIF's frames one after another, each for its delay, looping.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class GifDrawable extends Drawable {
	/** Frames shorter than this (a delay of 0 included) are shown this long, in ms. */
	static final int MIN_FRAME_MS = 20;

	public final GifInfoHandle handle;
	final Bitmap buffer;
	final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	int frame;
	boolean scheduled;

	final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			scheduled = false;
			// The modulo loops forever here, while the library's GifDrawable stops after the GIF's
			// loop count when one is set.
			showFrame((frame + 1) % handle.getNumberOfFrames());
			invalidateSelf();
		}
	};

	/**
	 * The caller passes null for {@code previous} (a drawable whose buffer could be reused) and
	 * {@code executor} (a worker pool): frames are decoded on the thread that draws, so neither is
	 * needed, and {@code renderOnDraw} has no further effect.
	 */
	public GifDrawable(GifInfoHandle handle, GifDrawable previous, ScheduledThreadPoolExecutor executor, boolean renderOnDraw) throws IOException {
		this.handle = handle;
		this.buffer = Bitmap.createBitmap(handle.getWidth(), handle.getHeight(), Bitmap.Config.ARGB_8888);
		this.handle.seekToFrame(0, this.buffer);
	}

	void showFrame(int index) {
		try {
			this.handle.seekToFrame(index, this.buffer);
			this.frame = index;
		} catch (IOException | RuntimeException e) {
			// A frame that cannot be decoded leaves the last one on screen.
		}
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(this.buffer, null, getBounds(), this.paint);
		if (!this.scheduled && this.handle.getNumberOfFrames() > 1 && isVisible()) {
			this.scheduled = true;
			int delay = Math.max(MIN_FRAME_MS, GifInfoHandle.getFrameDuration(this.handle.gif, this.frame));
			scheduleSelf(this.nextFrame, SystemClock.uptimeMillis() + delay);
		}
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		if (!visible && this.scheduled) {
			unscheduleSelf(this.nextFrame);
			this.scheduled = false;
		}
		return changed;
	}

	@Override
	public int getIntrinsicWidth() {
		return this.buffer.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return this.buffer.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		this.paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		this.paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
