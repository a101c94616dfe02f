/*
 * Creates LordKelvin by giving ImageFilter one fixed three-by-four float matrix that has zeros in
 * several places.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 12, LordKelvin: a strong orange glow: red raised, blue cut, shadows lifted warm.
 */
public class IFLordKelvinFilter extends ImageFilter {
	public IFLordKelvinFilter(Context context) {
		super(new float[] {
			1.10f, 0.10f, 0, 40,
			0.05f, 0.95f, 0, 15,
			0, 0, 0.70f, 10,
		});
	}
}
