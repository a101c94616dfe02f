/*
 * Keeps the current filter and a lock-guarded queue of tasks. runPendingOnDrawTasks drains the
 * queue while holding that lock, so runOnDraw calls from other threads wait until the drain ends.
 */
package imaging.gpu;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds the filter that draws and the tasks queued to run before the next draw.
 */
public class FilterRenderer {
	public ImageFilter filter;
	
	private final Queue<Runnable> runOnDraw = new LinkedList<>();
	
	public void runOnDraw(Runnable runnable) {
		synchronized(runOnDraw) {
			runOnDraw.add(runnable);
		}
	}
	
	// Runs the queued tasks in the order they came, once each.
	void runPendingOnDrawTasks() {
		synchronized(runOnDraw) {
			while(!runOnDraw.isEmpty()) {
				runOnDraw.poll().run();
			}
		}
	}
}
