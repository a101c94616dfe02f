/*
 * Creates Valencia as an ImageFilter constructed from one unchanging twelve-float matrix arranged
 * in three rows of four.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 18, Valencia: a warm peach fade: slightly muted, lower contrast, red lifted most.
 */
public class IFValenciaFilter extends ImageFilter {
	public IFValenciaFilter(Context context) {
		super(new float[] {
			0.84f, 0.05f, 0.01f, 42,
			0.03f, 0.86f, 0.01f, 22,
			0.03f, 0.05f, 0.82f, 24,
		});
	}
}
