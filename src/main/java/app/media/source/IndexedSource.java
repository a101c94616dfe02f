/*
 * Joins several frame-indexed sources end to end into one source whose frames run through each
 * child in turn. isReady readies every child, requires each one to be renderable, sums their frame
 * counts and keeps the largest width and height. frameAt, frameDuration and renderFrame map a
 * global index to a child by subtracting each earlier child's count, so with children of 3 and 5
 * frames, index 4 becomes frame 1 of the second. An index past the end gives null, or a duration
 * of zero.
 */
package app.media.source;

import android.graphics.Bitmap;

import app.frame.source.RenderableFrames;
import app.frame.source.SizedSource;
import app.frame.source.SourceGroup;
import app.graphics.ScaleMode;
import app.graphics.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IndexedSource implements SourceGroup, RenderableFrames {
	public Size size = new Size(0, 0);
	public int frameCount;
	public List<SizedSource> sources;

	public IndexedSource(SizedSource[] src) {
		// The array is copied into a resizable list.
		this.sources = new ArrayList<>(Arrays.asList(src));
	}

	@Override
	public Bitmap frameAt(int frame) {
		for (SizedSource child : this.sources) {
			RenderableFrames source = (RenderableFrames) child;
			// The index falls inside this child, so it is passed on as a local index.
			if (frame < source.getFrameCount()) {
				return source.frameAt(frame);
			}

			frame -= source.getFrameCount();
		}
		return null;
	}

	@Override
	public int getFrameCount() {
        return frameCount;
    }

    @Override
    public double frameDuration(int frame) {
		for (SizedSource child : this.sources) {
			RenderableFrames source = (RenderableFrames) child;
			if (frame < source.getFrameCount()) {
				return source.frameDuration(frame);
			}

			frame -= source.getFrameCount();
		}
		return 0;
    }

	@Override
	public void close() {
		// close reaches every child, including any that were never readied.
		for (SizedSource src : this.sources)
			src.close();
	}

	@Override
	public boolean isReady() {
		// The count starts again, so a second check does not add the children twice.
		this.frameCount = 0;
		for (SizedSource src : this.sources) {
			// On the first failing child, all children are closed and the group fails.
			if(!src.isReady()) {
				this.close();
				return false;
			}

			// The frame calls cast each child to RenderableFrames, so a child that is not
			// renderable is rejected here.
			if(!(src instanceof RenderableFrames)) {
				this.close();
				return false;
			}

			this.size.width = Math.max(this.size.width, src.getSize().width);
			this.size.height = Math.max(this.size.height, src.getSize().height);
			// Here the sum of child counts becomes the group's count.
			this.frameCount += ((RenderableFrames) src).getFrameCount();
		}

		return true;
	}

	@Override
	public SizedSource[] getChildren() {
		return this.sources.toArray(new SizedSource[0]);
	}

	@Override
	public Size getSize() {
		return this.size;
	}

	@Override
	public Bitmap renderFrame(int frame, Size size, ScaleMode scaleMode) {
		for (SizedSource child : this.sources) {
			RenderableFrames source = (RenderableFrames) child;
			if (frame < source.getFrameCount()) {
				return source.renderFrame(frame, size, scaleMode);
			}

			frame -= source.getFrameCount();
		}
		return null;
	}
}
