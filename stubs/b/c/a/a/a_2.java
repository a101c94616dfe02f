// Stand-in for CrystalRangeSeekbar's range change listener (kept under the shrunk name b.c.a.a.a_2
// the code calls): told the selected values while a thumb moves.
package b.c.a.a;

public interface a_2 {
	/** The selected minimum and maximum, in the bar's number type. */
	void a(Number minValue, Number maxValue);
}
