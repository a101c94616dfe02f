/*
 * Makes Sierra an ImageFilter that receives one fixed matrix of twelve floats laid out as three
 * rows of four.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 15, Sierra: faded and dusty: muted colours, low contrast, lifted shadows.
 */
public class IFSierraFilter extends ImageFilter {
	public IFSierraFilter(Context context) {
		super(new float[] {
			0.63f, 0.14f, 0.02f, 45,
			0.07f, 0.70f, 0.02f, 38,
			0.07f, 0.14f, 0.58f, 35,
		});
	}
}
