/*
 * Joins several time-based sources end to end into one timeline whose duration is the sum of
 * theirs. isReady readies each child, requires each one to be time-based, and keeps the largest
 * width and height. frameAt walks the children, subtracting each child's duration until the time
 * falls inside one, so children of 2 s and 3 s map 4 s to 2 s into the second.
 */
package app.media.source;

import android.graphics.Bitmap;

import app.frame.source.SizedSource;
import app.frame.source.SourceGroup;
import app.frame.source.TimedFrameSource;
import app.graphics.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequenceSource implements SourceGroup, TimedFrameSource {
	public Size size = new Size(0, 0);
	public double totalDuration;
	public List<SizedSource> sources;

	public SequenceSource(SizedSource[] src) {
		this.sources = new ArrayList<>(Arrays.asList(src));
	}

	@Override
	public Bitmap frameAt(double time) {
		// A time past the end is clamped to the total; a time exactly on a boundary goes to the
		// earlier child because the test uses <=.
		time = Math.min(time, this.totalDuration);
		for (SizedSource child : this.sources) {
			TimedFrameSource source = (TimedFrameSource) child;
			if (time <= source.getDuration()) {
				return source.frameAt(time);
			}

			time -= source.getDuration();
		}

		return null;
	}

	@Override
	public void close() {
		for (SizedSource src : this.sources)
			src.close();
	}

	@Override
	public boolean isReady() {
		// The sum starts again, so a second check does not add the children twice.
		this.totalDuration = 0;
		for (SizedSource src : this.sources) {
			// The first failing child closes the whole group and fails it.
			if(!src.isReady()) {
				this.close();
				return false;
			}

			// frameAt casts each child to TimedFrameSource, so any other kind is rejected here.
			if(!(src instanceof TimedFrameSource)) {
				this.close();
				return false;
			}

			this.size.width = Math.max(this.size.width, src.getSize().width);
			this.size.height = Math.max(this.size.height, src.getSize().height);
			this.totalDuration += ((TimedFrameSource) src).getDuration();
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
	public double getDuration() {
		return this.totalDuration;
	}
}
