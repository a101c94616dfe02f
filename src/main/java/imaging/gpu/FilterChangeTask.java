/*
 * Swaps the renderer's filter when run, so a change queued with runOnDraw takes effect only when
 * the renderer drains its queue.
 */
package imaging.gpu;

/**
 * Queued through FilterRenderer.runOnDraw: makes the renderer draw with the given filter.
 */
public class FilterChangeTask implements Runnable {
	private final FilterRenderer renderer;
	private final ImageFilter filter;
	
	public FilterChangeTask(FilterRenderer renderer, ImageFilter filter) {
		this.renderer = renderer;
		this.filter = filter;
	}
	
	@Override
	public void run() {
		renderer.filter = filter;
	}
}
