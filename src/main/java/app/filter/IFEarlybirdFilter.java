/*
 * Makes Earlybird an ImageFilter built from one constant matrix of three rows, with four floats to
 * a row.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 7, Earlybird: low contrast and muted, faded towards warm cream.
 */
public class IFEarlybirdFilter extends ImageFilter {
	public IFEarlybirdFilter(Context context) {
		super(new float[] {
			0.73f, 0.10f, 0.02f, 40,
			0.05f, 0.78f, 0.02f, 25,
			0.05f, 0.10f, 0.70f, 10,
		});
	}
}
