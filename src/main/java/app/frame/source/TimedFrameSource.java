package app.frame.source;

import android.graphics.Bitmap;

/**
 * This is the interface for sources that provide frames by time offset.
 */
public interface TimedFrameSource {

	/**
	 * Get a frame at the specified time offset
	 * @param time the time offset to the frame
	 * @return a bitmap if has a frame at the time position, otherwise null
	 */
	Bitmap frameAt(double time);

	/**
	 * Get the duration of the source
	 * @return the duration of the source
	 */
	double getDuration();
}
