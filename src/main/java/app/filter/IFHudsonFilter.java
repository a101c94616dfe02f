/*
 * Supplies Hudson's fixed three-by-four matrix of floats to ImageFilter, the only thing this class
 * does.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 9, Hudson: bright and icy: slightly muted, red lowered, blue raised.
 */
public class IFHudsonFilter extends ImageFilter {
	public IFHudsonFilter(Context context) {
		super(new float[] {
			1.02f, 0.07f, 0.01f, -15,
			0.03f, 1.06f, 0.01f, 5,
			0.03f, 0.07f, 1.00f, 30,
		});
	}
}
