/*
 * Sets up Amaro as an ImageFilter fed a constant twelve-value matrix, in three rows of four
 * numbers each.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 5, Amaro: bright and more saturated, with cool blue-lifted shadows.
 */
public class IFAmaroFilter extends ImageFilter {
	public IFAmaroFilter(Context context) {
		super(new float[] {
			1.33f, -0.20f, -0.03f, 5,
			-0.10f, 1.23f, -0.03f, 5,
			-0.10f, -0.20f, 1.40f, 20,
		});
	}
}
