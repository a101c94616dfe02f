/*
 * Builds the 1977 look by handing ImageFilter one fixed table of twelve floats, in three rows of
 * four.
 */
package app.filter;

import android.content.Context;

import imaging.gpu.ImageFilter;

/**
 * Mode 4, 1977: a faded pink look: colours slightly muted, red and blue lifted.
 */
public class IF1977Filter extends ImageFilter {
	public IF1977Filter(Context context) {
		super(new float[] {
			0.90f, 0.12f, 0.02f, 30,
			0.06f, 0.92f, 0.02f, 10,
			0.06f, 0.12f, 0.82f, 20,
		});
	}
}
