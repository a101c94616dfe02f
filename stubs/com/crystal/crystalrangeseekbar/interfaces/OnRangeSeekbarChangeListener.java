// Stand-in for CrystalRangeSeekbar's range change listener: told the selected values while a thumb moves.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
	/** The selected minimum and maximum, in the bar's number type. */
	void valueChanged(Number minValue, Number maxValue);
}
