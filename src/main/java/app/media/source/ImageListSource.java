/*
 * Plays a list of still image files as successive frames, one child ImageFileSource per path,
 * taking each frame's duration from the matching entry of a parallel array. isReady rebuilds the
 * children and grows the size to the largest width and height seen. Frame calls route index i to
 * child i.
 */
package app.media.source;

import android.content.Context;
import android.graphics.Bitmap;

import app.frame.source.RenderableFrames;
import app.frame.source.SizedSource;
import app.graphics.ScaleMode;
import app.graphics.Size;

import java.util.ArrayList;
import java.util.List;

public class ImageListSource implements SizedSource, RenderableFrames {
	public Context context;
	public Size size = new Size(0, 0);

	public int[] durations;
	public String[] paths;
	public List<ImageFileSource> children = new ArrayList<>();

	public ImageListSource(Context context, String[] paths, int[] durations) {
		this.context = context;
		this.paths = paths;
		this.durations = durations;
	}

	@Override
	public void close() {
		for (ImageFileSource child : children)
			child.close();

		children.clear();
	}

	@Override
	public boolean isReady() {
		// Clearing first keeps repeated checks from adding the same children again.
		this.close();

		for (int i = 0; i < this.paths.length; i++) {
			ImageFileSource src = new ImageFileSource(this.context, this.paths[i]);
			// The first image that fails clears all children built so far and fails the whole
			// list.
			if (!src.isReady()) {
				this.close();
				return false;
			}

			this.children.add(src);

			// Width and height are maximized separately, so images of 800x600 and 600x900 give
			// 800x900.
			this.size.width = Math.max(this.size.width, src.getSize().width);
			this.size.height = Math.max(this.size.height, src.getSize().height);
		}

		return true;
	}

	@Override
	public Bitmap frameAt(int frame) {
		// Child i holds exactly one image, which ignores the index it is given.
		return this.children.get(frame).frameAt(frame);
	}

	@Override
	public int getFrameCount() {
		return this.children.size();
	}

	@Override
	public double frameDuration(int frame) {
		// durations are given in milliseconds
		return this.durations[frame] / 1000d;
	}

	@Override
	public Bitmap renderFrame(int frame, Size size, ScaleMode scaleMode) {
		return this.children.get(frame).renderFrame(frame, size, scaleMode);
	}

	@Override
	public Size getSize() {
		return this.size;
	}
}
