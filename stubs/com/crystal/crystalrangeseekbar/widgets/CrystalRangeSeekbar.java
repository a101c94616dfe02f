// Stand-in for CrystalRangeSeekbar (com.crystal:crystalrangeseekbar, not served): a two-thumb range
// bar. The code sets its fields; apply() applies them. Dragging a thumb reports the selection to
// the change listener and, on release, to the final value listener. Values are continuous (no
// steps) and the thumbs may meet but not cross.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

/**
 * Settings are public fields set directly here; the library keeps them private and sets them
 * through chained setters such as setMinValue and setMaxStartValue before apply().
 */
public class CrystalRangeSeekbar extends View {
	/** Number type of the reported values: 0 Long, 1 Double, 2 Integer, 3 Float. */
	public int dataType = 0;

	/** Lowest value of the bar, as set; applied by apply(). */
	public float minValue = 0f;
	/** Highest value of the bar, as set; applied by apply(). */
	public float maxValue = 100f;
	/** Where apply() puts the lower thumb. */
	public float minStartValue = 0f;
	/** Where apply() puts the upper thumb. */
	public float maxStartValue = 100f;

	/** Lowest value of the bar in force (drawn, dragged, reported). */
	public float absoluteMinValue = 0f;
	/** Highest value of the bar in force. */
	public float absoluteMaxValue = 100f;
	/** Selected minimum in force: the lower thumb. */
	public float absoluteMinStartValue = 0f;
	/** Selected maximum in force: the upper thumb. */
	public float absoluteMaxStartValue = 100f;

	OnRangeSeekbarChangeListener changeListener;
	OnRangeSeekbarFinalValueListener finalValueListener;

	final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final float thumbRadius, barHeight;
	/** The thumb being dragged: 0 none, 1 lower, 2 upper. */
	int dragging;

	public CrystalRangeSeekbar(Context context) {
		this(context, null);
	}

	public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
		// The attributes go only to View; the library reads the bar's range and colours from XML
		// attributes, which this stub ignores, drawing fixed colours instead.
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		this.thumbRadius = 12 * density;
		this.barHeight = 4 * density;
		this.barPaint.setColor(Color.LTGRAY);
		this.rangePaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
		this.thumbPaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
	}

	public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
		this.changeListener = listener;
	}

	public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
		this.finalValueListener = listener;
	}

	/**
	 * Applies the values as set: the bar spans minValue to maxValue, the thumbs go to minStartValue
	 * and maxStartValue (kept inside the bar and in order), then redraws and reports the selection
	 * to the change listener.
	 */
	public void apply() {
		this.absoluteMinValue = Math.min(this.minValue, this.maxValue);
		this.absoluteMaxValue = Math.max(this.minValue, this.maxValue);
		this.absoluteMinStartValue = clamp(this.minStartValue, this.absoluteMinValue, this.absoluteMaxValue);
		this.absoluteMaxStartValue = clamp(this.maxStartValue, this.absoluteMinStartValue, this.absoluteMaxValue);
		invalidate();
		if (this.changeListener != null)
			this.changeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
	}

	public Number getSelectedMinValue() {
		return asNumber(this.absoluteMinStartValue);
	}

	public Number getSelectedMaxValue() {
		return asNumber(this.absoluteMaxStartValue);
	}

	Number asNumber(float value) {
		switch (this.dataType) {
			case 1:
				return Double.valueOf(value);
			case 2:
				return Integer.valueOf(Math.round(value));
			case 3:
				return Float.valueOf(value);
			default:
				return Long.valueOf(Math.round(value));
		}
	}

	static float clamp(float value, float low, float high) {
		return Math.max(low, Math.min(high, value));
	}

	float left() {
		return getPaddingLeft() + this.thumbRadius;
	}

	float right() {
		return getWidth() - getPaddingRight() - this.thumbRadius;
	}

	float xOf(float value) {
		float span = this.absoluteMaxValue - this.absoluteMinValue;
		float t = span > 0 ? (value - this.absoluteMinValue) / span : 0f;
		return left() + t * (right() - left());
	}

	float valueAt(float x) {
		float width = right() - left();
		float t = width > 0 ? clamp((x - left()) / width, 0f, 1f) : 0f;
		return this.absoluteMinValue + t * (this.absoluteMaxValue - this.absoluteMinValue);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wanted = (int) Math.ceil(2 * this.thumbRadius) + getPaddingTop() + getPaddingBottom();
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float half = this.barHeight / 2;
		float minX = xOf(this.absoluteMinStartValue), maxX = xOf(this.absoluteMaxStartValue);
		canvas.drawRect(left(), cy - half, right(), cy + half, this.barPaint);
		canvas.drawRect(minX, cy - half, maxX, cy + half, this.rangePaint);
		canvas.drawCircle(minX, cy, this.thumbRadius, this.thumbPaint);
		canvas.drawCircle(maxX, cy, this.thumbRadius, this.thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float x = event.getX();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// The nearer thumb is taken; where both sit together, the side of the touch decides.
				float toMin = Math.abs(x - xOf(this.absoluteMinStartValue)), toMax = Math.abs(x - xOf(this.absoluteMaxStartValue));
				if (toMin < toMax || (toMin == toMax && x < xOf(this.absoluteMinStartValue)))
					this.dragging = 1;
				else
					this.dragging = 2;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				setPressed(true);
				moveTo(x);
				return true;
			}
			case MotionEvent.ACTION_MOVE:
				if (this.dragging != 0)
					moveTo(x);
				return this.dragging != 0;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (this.dragging == 0)
					return false;
				if (event.getActionMasked() == MotionEvent.ACTION_UP)
					moveTo(x);
				this.dragging = 0;
				setPressed(false);
				if (this.finalValueListener != null)
					this.finalValueListener.finalValue(getSelectedMinValue(), getSelectedMaxValue());
				return true;
			default:
				return false;
		}
	}

	void moveTo(float x) {
		float value = valueAt(x);
		if (this.dragging == 1)
			this.absoluteMinStartValue = clamp(value, this.absoluteMinValue, this.absoluteMaxStartValue);
		else
			this.absoluteMaxStartValue = clamp(value, this.absoluteMinStartValue, this.absoluteMaxValue);
		invalidate();
		if (this.changeListener != null)
			this.changeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
	}
}
