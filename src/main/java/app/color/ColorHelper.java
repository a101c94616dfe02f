/*
 * Replaces the alpha byte of a packed ARGB int and keeps its red, green and blue bytes as they
 * are.
 */
package app.color;

public class ColorHelper {

	/**
	 * Returns the color with its alpha component replaced by the given alpha (0..255).
	 */
	public static int withAlpha(int color, int alpha) {
		return (color & 0x00ffffff) | (alpha << 24);
	}
}
