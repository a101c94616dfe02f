/*
 * Gives ImageFilter Toaster's fixed matrix of three rows of four floats, nonzero only on the
 * diagonal and in the last column.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 17, Toaster: burnt red-orange: red stretched, green and blue pulled down.
 */
public class IFToasterFilter extends ImageFilter {
	public IFToasterFilter(Context context) {
		super(new float[] {
			1.30f, 0, 0, 10,
			0, 1.15f, 0, -20,
			0, 0, 0.90f, -30,
		});
	}
}
