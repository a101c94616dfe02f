// Stand-in for AdMob's AdView: a plain grey box where the banner would be, labelled "Ad" once a
// request is loaded. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

public class AdView extends View {

    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdRequest request;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    /**
     * Any request loads here; the library's AdView throws IllegalStateException unless the ad size
     * and ad unit id are set first.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        invalidate();
    }

    // A standard banner: 320 x 50 dp unless the layout says otherwise
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int)(320 * density), widthMeasureSpec),
                resolveSize((int)(50 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), boxPaint);
        if (request != null)
            canvas.drawText("Ad", getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
    }
}
