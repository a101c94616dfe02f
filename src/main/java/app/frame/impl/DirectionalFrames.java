package app.frame.impl;

import android.graphics.Bitmap;

import app.frame.source.FrameSequence;
import app.frame.source.FrameSource;

/**
 * Replays a frame sequence forward, backward, or as a ping-pong of both directions.
 */
public class DirectionalFrames implements FrameSource, FrameSequence {
	
	public static enum Direction {
		FORWARD, BACKWARD, FORWARD_RETURN_BACKWARD, BACKWARD_RETURN_FORWARD;
	}
	
	public FrameSequence source;
	public Direction direction = Direction.FORWARD;
	
	public DirectionalFrames(FrameSource source) {
		this.source = (FrameSequence)source;
	}

	/**
	 * Get the frame at the specified zero-based index.
	 * @param index A zero-based index of the frame inner the source.
	 * @return The frame as soon as possible, but maybe the frame is not generated over.
	 */
	@Override
	public Bitmap frameAt(int index) {
		return source.frameAt(mapIndex(index));
	}
	
	/**
	 * Get the total count of frames.
	 * @return The total count of frames inner the source.
	 */
	@Override
	public int getFrameCount() {
		int count = 0;
		switch (direction) {
		case FORWARD:
		case BACKWARD:
			count = source.getFrameCount();
			break;
		case BACKWARD_RETURN_FORWARD:
		case FORWARD_RETURN_BACKWARD:
			// Ping-pong plays 2n - 2 frames, so neither end frame repeats when looping. Example: 5
			// source frames give 8; a single frame gives 0.
			count = source.getFrameCount() * 2 - 2;
			break;
		}
		return count;
	}

	/**
	 * Get the duration of the frame.
	 * @param index A zero-based index of the frame inner the source.
	 * @return The duration of the frame.
	 */
	@Override
	public double frameDuration(int index) {
		return source.frameDuration(mapIndex(index));
	}
	
	/**
	 * Maps an output index to a source index. There is no bounds check, so callers must stay below
	 * getFrameCount().
	 */
	public final int mapIndex(int index) {
		int mappedIndex = index;
		
		switch (direction) {
		case FORWARD:
			mappedIndex = index;
			break;
		case BACKWARD:
			// Index 0 maps to the last source frame.
			mappedIndex = source.getFrameCount() - 1 - index;
			break;
		case FORWARD_RETURN_BACKWARD:
			if (index < source.getFrameCount()) {
				mappedIndex = index;
			} else {
				index -= source.getFrameCount();
				// Example with 5 source frames: indices 5, 6, 7 map to 3, 2, 1, leaving out frame
				// 4 at the turn and frame 0 at the end.
				mappedIndex = source.getFrameCount() - index - 2;
			}
			break;
		case BACKWARD_RETURN_FORWARD:
			if (index < source.getFrameCount()) {
				mappedIndex = source.getFrameCount() - index - 1;
			} else {
				index -= source.getFrameCount();
				// Skip the first frame, which was already shown at the turning point.
				mappedIndex = index + 1;
			}
			break;
		}
		
		return mappedIndex;
	}
}
