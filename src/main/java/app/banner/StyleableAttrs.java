/*
 * Collects attribute ids into one static array so that a colour state list item's values can be
 * read back by position.
 */
package app.banner;

import com.bradeto.giftoaster.R;

public class StyleableAttrs {

	/**
	 * The attributes of a color state list item, read by index: 0 android:color,
	 * 1 android:alpha, 2 the app's own alpha. Kept in ascending id order, as
	 * obtainAttributes expects.
	 */
	public static final int[] colorStateListItem = {
			android.R.attr.color,
			android.R.attr.alpha,
			R.attr.alpha
	};
}
