// Stand-in for CrystalRangeSeekbar's final value listener (kept under the shrunk name b.c.a.a.b_2
// the code calls): told the selected values when a thumb is let go.
package b.c.a.a;

public interface b_2 {
	/** The selected minimum and maximum, in the bar's number type. */
	void a(Number minValue, Number maxValue);
}
