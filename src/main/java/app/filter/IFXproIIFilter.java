/*
 * Hands ImageFilter XproII's constant matrix of three rows of four floats, nonzero only on the
 * diagonal and in the last column.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 20, XproII: cross-processed: red and green stretched, blue flattened, so shadows turn blue
 * and highlights yellow.
 */
public class IFXproIIFilter extends ImageFilter {
	public IFXproIIFilter(Context context) {
		super(new float[] {
			1.30f, 0, 0, -30,
			0, 1.20f, 0, -10,
			0, 0, 0.80f, 40,
		});
	}
}
