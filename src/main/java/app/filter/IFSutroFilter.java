/*
 * Sets up Sutro by passing ImageFilter a constant matrix of three rows, with four floats in each.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 16, Sutro: dark and moody: half the saturation, darkened, a purple-brown cast.
 */
public class IFSutroFilter extends ImageFilter {
	public IFSutroFilter(Context context) {
		super(new float[] {
			0.55f, 0.26f, 0.04f, 8,
			0.13f, 0.68f, 0.04f, -8,
			0.13f, 0.26f, 0.47f, 5,
		});
	}
}
