/*
 * Hands ImageFilter a fixed three-by-four matrix whose three rows are identical, each 0.42, 0.82,
 * 0.16 and -51.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 10, Inkwell: black and white with boosted contrast (luminance stretched 1.4x about
 * mid-grey).
 */
public class IFInkwellFilter extends ImageFilter {
	public IFInkwellFilter(Context context) {
		super(new float[] {
			0.42f, 0.82f, 0.16f, -51,
			0.42f, 0.82f, 0.16f, -51,
			0.42f, 0.82f, 0.16f, -51,
		});
	}
}
