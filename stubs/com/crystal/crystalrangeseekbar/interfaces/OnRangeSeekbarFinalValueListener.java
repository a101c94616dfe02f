// Stand-in for CrystalRangeSeekbar's final value listener: told the selected values when a thumb is let go.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
	/** The selected minimum and maximum, in the bar's number type. */
	void finalValue(Number minValue, Number maxValue);
}
