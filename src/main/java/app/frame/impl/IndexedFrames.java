package app.frame.impl;

import android.graphics.Bitmap;

import app.banner.BannerUtil;
import app.frame.source.EditableSource;
import app.frame.source.FrameSequence;
import app.frame.source.RenderableFrames;
import app.frame.source.SizedSource;
import app.graphics.ScaleMode;
import app.graphics.Size;
import app.media.source.IndexedSource;

/**
 * Picks frames from a renderable source through an index table, so frames can be reordered,
 * dropped or repeated.
 */
public class IndexedFrames implements EditableSource, FrameSequence {
	
	public SizedSource source;
	/**
	 * Must be assigned before use; each entry indexes the source frames, and a null entry throws
	 * on unboxing.
	 */
	public Integer[] indices;
	public RenderableFrames frames;
	public ScaleMode scaleMode = ScaleMode.aspectFit;
	
	public IndexedFrames(SizedSource source) {
		this.source = source;
		// The cast throws at construction if the source is not RenderableFrames.
		this.frames = (RenderableFrames)source;
	}
	
	/**
	 * Get the total count of frames.
	 * 
	 * @return The total count of frames inner the source.
	 */
	@Override
	public int getFrameCount() {
		// Throws if indices has not been assigned.
		return indices.length;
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
			// An out-of-range index, a null entry or unset indices throws and is returned as null
			// by the catch below.
			int originalIndex = indices[index];
			Bitmap bitmap = frames.frameAt(originalIndex);
			
			// Only IndexedSource frames are resized to the source size using the current scale
			// mode.
			if (source instanceof IndexedSource) {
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
		// Unlike frameAt, a bad index or unset indices throws to the caller here.
		int originalIndex = indices[index];
		return frames.frameDuration(originalIndex);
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
