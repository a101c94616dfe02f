/*
 * Creates Brannan by passing ImageFilter a fixed three-by-four float matrix whose last column
 * holds only negative values.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 6, Brannan: high contrast, muted colours and a yellow-green metallic cast.
 */
public class IFBrannanFilter extends ImageFilter {
	public IFBrannanFilter(Context context) {
		super(new float[] {
			1.03f, 0.23f, 0.04f, -28,
			0.12f, 1.14f, 0.04f, -30,
			0.12f, 0.23f, 0.95f, -58,
		});
	}
}
