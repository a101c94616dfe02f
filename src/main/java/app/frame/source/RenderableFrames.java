/*
 * Frames are read by index, each with a duration, and can be rendered at a chosen size and scale
 * mode.
 */
package app.frame.source;

import android.graphics.Bitmap;

import app.graphics.ScaleMode;
import app.graphics.Size;

public interface RenderableFrames {

	Bitmap frameAt(int index);

	int getFrameCount();

	double frameDuration(int index);
	
	Bitmap renderFrame(int index, Size outputSize, ScaleMode scaleMode);
}
