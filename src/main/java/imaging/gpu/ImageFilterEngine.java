/*
 * Filters bitmaps on the CPU. A filter change queued on the renderer is applied at the start of
 * renderBitmap, which then runs the current filter over a mutable copy of the bitmap.
 */
package imaging.gpu;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Renders a bitmap through a filter. No GPU is used: renderBitmap runs the renderer's queued tasks,
 * then applies the renderer's current filter to the pixels of an ARGB_8888 copy on the CPU.
 */
public class ImageFilterEngine {
	// The filter the caller chose; the renderer draws with the one its queued FilterChangeTask sets.
	public ImageFilter filter;
	public FilterRenderer filterRenderer = new FilterRenderer();
	
	public ImageFilterEngine(Context context) {
	}
	
	// Returns a new bitmap of the same size; the source is left untouched. Without a filter set,
	// the copy is unchanged.
	public Bitmap renderBitmap(Bitmap bitmap) {
		// Draining first means a FilterChangeTask queued since the last call already decides which
		// filter this render uses.
		filterRenderer.runPendingOnDrawTasks();
		
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		ImageFilter current = filterRenderer.filter;
		
		if(current != null) {
			int width = result.getWidth();
			int height = result.getHeight();
			int[] pixels = new int[width * height];
			
			// A stride equal to the width packs the rows back to back; a 4x3 bitmap fills ints 0
			// to 11.
			result.getPixels(pixels, 0, width, 0, 0, width, height);
			current.apply(pixels);
			result.setPixels(pixels, 0, width, 0, 0, width, height);
		}
		
		return result;
	}
}
