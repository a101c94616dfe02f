/*
 * Applies a 3x4 colour matrix to packed ARGB pixels in place, one pixel at a time.
 */
package imaging.gpu;

/**
 * A colour treatment applied to every pixel. Each filter is a 3x4 matrix over 0-255 channels: one
 * row each for the new red, green and blue, whose four columns weigh the old red, green and blue
 * and add an offset. Results are rounded and clamped to 0-255; alpha is kept as it is.
 */
public abstract class ImageFilter {
	public final float[] matrix;
	
	protected ImageFilter(float[] matrix) {
		this.matrix = matrix;
	}
	
	// Pixels are ARGB ints as Bitmap.getPixels gives them, changed in place.
	public void apply(int[] pixels) {
		for(int i = 0; i < pixels.length; i++) {
			int color = pixels[i];
			int r = (color >> 16) & 0xff;
			int g = (color >> 8) & 0xff;
			int b = color & 0xff;
			
			// The alpha mask keeps the top byte as it is. Each new channel is computed from the
			// original r, g and b, so the rows never feed into each other.
			pixels[i] = (color & 0xff000000) | (channel(0, r, g, b) << 16)
					| (channel(1, r, g, b) << 8) | channel(2, r, g, b);
		}
	}
	
	private int channel(int row, int r, int g, int b) {
		int k = row * 4;
		float value = matrix[k] * r + matrix[k + 1] * g + matrix[k + 2] * b + matrix[k + 3];
		
		// For example, 300.4 rounds to 300 and is clamped to 255, while −12 becomes 0.
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
