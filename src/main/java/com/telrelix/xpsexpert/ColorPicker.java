package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of solid colour swatches. The swatch of the current colour is framed; a tap on a swatch
 * makes it the current colour and reports it. A colour that is not in the row frames nothing.
 */
public class ColorPicker extends View {
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private static final int[] COLORS = {Color.BLACK, Color.GRAY, Color.WHITE, Color.RED,
            0xFFFF9800, Color.YELLOW, 0xFF4CAF50, Color.BLUE, 0xFF9C27B0};

    private int _color = Color.BLACK;
    private OnColorChangedListener _listener;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        _listener = listener;
    }

    public void setColor(int color) {
        _color = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(DensityUtil.dip2px(getContext(), 32 * COLORS.length), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(DensityUtil.dip2px(getContext(), 36), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / COLORS.length;
        float frame = DensityUtil.getDensity(getContext()) * 2;
        for (int i = 0; i < COLORS.length; i++) {
            float left = i * cell;
            if (COLORS[i] == _color) {
                _paint.setStyle(Paint.Style.FILL);
                _paint.setColor(0xFF2196F3);
                canvas.drawRect(left, 0, left + cell, getHeight(), _paint);
            }
            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(COLORS[i]);
            canvas.drawRect(left + 2 * frame, 2 * frame, left + cell - 2 * frame, getHeight() - 2 * frame, _paint);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(1);
            _paint.setColor(Color.DKGRAY);
            canvas.drawRect(left + 2 * frame, 2 * frame, left + cell - 2 * frame, getHeight() - 2 * frame, _paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int index = (int) (event.getX() * COLORS.length / getWidth());
            if (index >= 0 && index < COLORS.length) {
                setColor(COLORS[index]);
                if (_listener != null) _listener.colorChanged(_color);
            }
        }
        return true;
    }
}
