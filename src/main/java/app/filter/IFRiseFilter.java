/*
 * Builds Rise from a three-by-four float matrix in which only the diagonal and the last column are
 * nonzero.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 14, Rise: soft and glowing: low contrast, lifted towards warm light.
 */
public class IFRiseFilter extends ImageFilter {
	public IFRiseFilter(Context context) {
		super(new float[] {
			0.90f, 0, 0, 40,
			0, 0.88f, 0, 32,
			0, 0, 0.82f, 30,
		});
	}
}
