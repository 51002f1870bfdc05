/*
 * Draws a ring filled in proportion to a value clamped to 0–100, with the rounded value and "%" in
 * the middle. The layout's attributes reach only View here, while the library's view reads its own
 * styled attributes from them; this stub fixes the colours from the theme accent.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Stand-in for CircleProgressView (at.grabner.circleprogress): a ring filled in proportion to its
 * value out of 100, with the value and its unit written in the middle in the given typefaces.
 */
public class CircleProgressView extends View {

    private static final float MAX_VALUE = 100f;
    private static final String UNIT = "%";

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float value;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        int color = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                ? accent.data : Color.DKGRAY;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(color);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setColor(color);
        unitPaint.setTextAlign(Paint.Align.LEFT);
    }

    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(MAX_VALUE, value));
        invalidate();
    }

    public void setTextTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setUnitTextTypeface(Typeface typeface) {
        unitPaint.setTypeface(typeface);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 10f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        canvas.drawArc(oval, 0f, 360f, false, rimPaint);
        canvas.drawArc(oval, -90f, 360f * value / MAX_VALUE, false, barPaint);

        String text = Integer.toString(Math.round(value));
        textPaint.setTextSize(radius * 0.8f);
        unitPaint.setTextSize(radius * 0.4f);
        float textWidth = textPaint.measureText(text);
        float unitWidth = unitPaint.measureText(UNIT);
        float textX = cx - unitWidth / 2f;
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, textX, baseline, textPaint);
        canvas.drawText(UNIT, textX + textWidth / 2f, baseline, unitPaint);
    }
}
