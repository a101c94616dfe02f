/*
 * Builds Lomo as an ImageFilter from a constant twelve-float matrix of three rows of four, with
 * negative off-diagonal entries.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 11, Lomo: vivid: much stronger saturation and contrast, a little green-yellow.
 */
public class IFLomoFilter extends ImageFilter {
	public IFLomoFilter(Context context) {
		super(new float[] {
			1.66f, -0.31f, -0.05f, -38,
			-0.16f, 1.52f, -0.05f, -33,
			-0.16f, -0.31f, 1.77f, -48,
		});
	}
}
