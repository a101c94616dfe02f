/*
 * Converts pixels to greyscale; pure red 255 gives round(0.299 × 255) = 76 in every channel.
 */
package imaging.gpu;

/**
 * Mode 1, Grayscale: every channel becomes the luminance (0.299 R + 0.587 G + 0.114 B).
 */
public class GrayscaleFilter extends ImageFilter {
	public GrayscaleFilter() {
		super(new float[] {
			0.299f, 0.587f, 0.114f, 0,
			0.299f, 0.587f, 0.114f, 0,
			0.299f, 0.587f, 0.114f, 0,
		});
	}
}
