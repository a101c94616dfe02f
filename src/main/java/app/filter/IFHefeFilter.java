/*
 * Defines Hefe through ImageFilter with a fixed twelve-float matrix whose rows mix positive and
 * negative entries.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 8, Hefe: strong contrast and saturation, warmed: red kept, blue cut.
 */
public class IFHefeFilter extends ImageFilter {
	public IFHefeFilter(Context context) {
		super(new float[] {
			1.60f, -0.17f, -0.03f, -41,
			-0.08f, 1.51f, -0.03f, -51,
			-0.08f, -0.17f, 1.65f, -66,
		});
	}
}
