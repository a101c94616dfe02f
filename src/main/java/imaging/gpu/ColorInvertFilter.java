/*
 * Inverts colours: the offset 127.5 × (1 − (−1)) = 255, so a channel of 10 becomes −10 + 255 =
 * 245.
 */
package imaging.gpu;

/**
 * Mode 3, Invert: contrast -1 about mid-grey, so each channel c becomes 255 - c.
 */
public class ColorInvertFilter extends ImageFilter {
	private static final float CONTRAST = -1.0f;
	private static final float OFFSET = 127.5f * (1 - CONTRAST);
	
	public ColorInvertFilter() {
		super(new float[] {
			CONTRAST, 0, 0, OFFSET,
			0, CONTRAST, 0, OFFSET,
			0, 0, CONTRAST, OFFSET,
		});
	}
}
