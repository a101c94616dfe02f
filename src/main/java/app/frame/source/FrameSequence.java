package app.frame.source;

import android.graphics.Bitmap;

/**
 * A finite, zero-indexed run of frames, each with its own duration; the exporters read durations
 * as seconds.
 */
public interface FrameSequence {

	/**
	 * Get the frame at the specified zero-based index.
	 * @param index A zero-based index of the frame inner the source.
	 * @return The frame as soon as possible, but maybe the frame is not generated over.
	 */
	Bitmap frameAt(int index);

	/**
	 * Get the total count of frames.
	 * @return The total count of frames inner the source.
	 */
	int getFrameCount();

	/**
	 * Get the duration of the frame.
	 * @param index A zero-based index of the frame inner the source.
	 * @return The duration of the frame.
	 */
	double frameDuration(int index);
}
