package app.frame.impl;

import android.graphics.Bitmap;

import app.frame.source.FrameSequence;
import app.frame.source.FrameSource;

/**
 * Plays the source sequence count times back to back; a count of 0 gives no frames.
 */
public class RepeatedFrames implements FrameSource, FrameSequence {
	
	public FrameSequence source;
	public int count = 1;
	
	public RepeatedFrames(FrameSource source) {
		this.source = (FrameSequence)source;
	}
	
	@Override
	public Bitmap frameAt(int index) {
		// Example: with 4 source frames, index 9 maps to frame 1. A source with no frames throws
		// ArithmeticException.
		return source.frameAt(index % source.getFrameCount());
	}

	@Override
	public int getFrameCount() {
		return source.getFrameCount() * count;
	}

	@Override
	public double frameDuration(int index) {
		return source.frameDuration(index % source.getFrameCount());
	}

}
