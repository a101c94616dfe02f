/*
 * Builds Walden from a three-by-four matrix whose first two rows share the same diagonal value and
 * the same last value.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 19, Walden: washed-out yellow: lower contrast, red and green lifted, blue held back.
 */
public class IFWaldenFilter extends ImageFilter {
	public IFWaldenFilter(Context context) {
		super(new float[] {
			0.90f, 0, 0, 35,
			0, 0.90f, 0, 35,
			0, 0, 0.75f, 25,
		});
	}
}
