/*
 * Passes Nashville's constant matrix, three rows of four floats, straight to ImageFilter.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 13, Nashville: faded pink-violet: green lowered, red and blue lifted.
 */
public class IFNashvilleFilter extends ImageFilter {
	public IFNashvilleFilter(Context context) {
		super(new float[] {
			0.95f, 0.05f, 0, 30,
			0, 0.85f, 0, 15,
			0, 0, 0.75f, 50,
		});
	}
}
