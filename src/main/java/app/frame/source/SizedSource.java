package app.frame.source;

import app.graphics.Size;

public interface SizedSource {

	public void close();

	public boolean isReady();
	
	public Size getSize();

	/**
	 * This class manage the range of some time.
	 * @param <E> The type of the range.
	 */
	public static class Range<E extends Comparable<E>> {

		public E start;
		public E end;

		/**
		 * No ordering check is made: start may exceed end, and either may be null.
		 */
		public Range(E start, E end) {
			this.start = start;
			this.end = end;
		}
	}
}
