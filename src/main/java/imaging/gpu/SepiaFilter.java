/*
 * Applies sepia tones; for white, the red row weights sum to 1.351, so 1.351 × 255 is clamped to
 * 255.
 */
package imaging.gpu;

/**
 * Mode 2, Sepia: colours the picture in warm brown tones by the usual sepia weights.
 */
public class SepiaFilter extends ImageFilter {
	public SepiaFilter() {
		super(new float[] {
			0.393f, 0.769f, 0.189f, 0,
			0.349f, 0.686f, 0.168f, 0,
			0.272f, 0.534f, 0.131f, 0,
		});
	}
}
