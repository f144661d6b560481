/*
 * Draws one horizontal stroke across the vertical middle of the view; the setters change its width
 * or color and request a redraw.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CSLineView extends View
{
    /**
     * Stroke color and width used until a setter is called.
     */
    private int _lineColor = 0xFFCCCCCC;
    private float _lineWidth = 2.0f;

    public CSLineView(Context context) {
        super(context);
    }
    public CSLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CSLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The stroke is drawn after children, at y = getHeight() / 2 in integer division, so a height
     * of 15 puts it at y 7; it spans the full width.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // line style
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(_lineWidth);
        linePaint.setColor(_lineColor);

        Path linePath = new Path();
        linePath.moveTo(0, getHeight() / 2);
        linePath.lineTo(getWidth(), getHeight() / 2);
        canvas.drawPath(linePath, linePaint);
    }

    /**
     * No validation here; a width of 0 gives a one-pixel hairline stroke in Paint.
     */
    public void setLineWidth(float linewidth) {
        _lineWidth = linewidth;
        invalidate();
    }
    public void setLineColor(int linecolor) {
        _lineColor = linecolor;
        invalidate();
    }
}
