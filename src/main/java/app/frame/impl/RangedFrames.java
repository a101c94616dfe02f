package app.frame.impl;

import android.graphics.Bitmap;

import app.banner.BannerUtil;
import app.frame.source.EditableSource;
import app.frame.source.FrameSequence;
import app.frame.source.SizedSource;
import app.frame.source.TimedFrameSource;
import app.graphics.ScaleMode;
import app.graphics.Size;
import app.media.source.SequenceSource;

/**
 * Samples a timed source at a fixed rate across a time range, giving an indexed frame sequence.
 */
public class RangedFrames implements EditableSource, FrameSequence {
	
	public SizedSource source;
	public SizedSource.Range<Double> range;
	public TimedFrameSource frames;
	public ScaleMode scaleMode = ScaleMode.aspectFit;
	/**
	 * Frames sampled per unit of range time; each frame lasts 1 / fps.
	 */
	public int fps = 10;
	
	public RangedFrames(SizedSource source) {
		this.range = new SizedSource.Range<Double>(0.0, 0.0);
		this.source = source;
		// The cast throws at construction if the source is not a TimedFrameSource.
		this.frames = (TimedFrameSource)source;
	}
	
	/**
	 * Get the total count of frames.
	 * 
	 * @return The total count of frames inner the source.
	 */
	@Override
	public int getFrameCount() {
		double difference = range.end - range.start;
		// Truncates, then reports at least two frames. Example: range 0.0 to 1.5 at fps 10 gives
		// 15; the default empty range gives 2.
		int count = (int)(difference * this.fps);
		count = Math.max(count, 2);
		return count;
	}

	/**
	 * Get the frame at the specified zero-based index.
	 * 
	 * @param index
	 *            A zero-based index of the frame inner the source.
	 * @return The frame as soon as possible, but maybe the frame is not
	 *         generated over.
	 */
	@Override
	public Bitmap frameAt(int index) {
		try {
			double frameDuration = 1.0 / fps;
			double position = range.start + index * frameDuration;
			// Indices past the range end repeat the frame at range.end, so both frames of an empty
			// range sample the same time.
			position = Math.min(range.end, position);
			
			Bitmap bitmap = frames.frameAt(position);
			
			// Only SequenceSource frames are resized to the source size; a null bitmap throws here
			// and comes back as null from the catch.
			if (source instanceof SequenceSource) {
				Size size = source.getSize();
				boolean sizeMatches = bitmap.getWidth() == size.width
						&& bitmap.getHeight() == size.height;
				if (!sizeMatches) {
					return BannerUtil.resizeBitmap(bitmap, source.getSize().width, source.getSize().height, scaleMode);
				}
			}
			
			return bitmap;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Get the duration of the frame.
	 * 
	 * @param index
	 *            A zero-based index of the frame inner the source.
	 * @return The duration of the frame.
	 */
	@Override
	public double frameDuration(int index) {
		// The same for every index, in the units of range.
		return 1.0 / fps;
	}

	@Override
	public void close() {
		if (source != null) {
			source.close();
		}
	}

	@Override
	public void setScaleMode(ScaleMode scaleMode) {
		this.scaleMode = scaleMode;
	}

	@Override
	public ScaleMode getScaleMode() {
		return scaleMode;
	}
	
	@Override
	public SizedSource getSource() {
		return source;
	}
}
