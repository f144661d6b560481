package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * A "−" button, the value and a "+" button side by side. A tap on a button moves value by
 * stepValue within [minimumValue, maximumValue] and tells the listener.
 */
public class CSStepper extends View {

    public interface CSStepperListener {
        /**
         * Called after each change; the listener may write value back.
         */
        void afterValueChanged(CSStepper stepper, int tag);

        void valuesChanged(CSStepper stepper, int tag);
    }

    public int value;
    public int minimumValue;
    public int maximumValue = 100;
    public int stepValue = 1;

    private CSStepperListener _listener;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 while the "−" button is held, 1 for "+", 0 otherwise.
     */
    private int _pressed;

    public CSStepper(Context context) {
        super(context);
    }

    public void setValueChangedlistener(CSStepperListener l) {
        _listener = l;
    }

    /**
     * The left third is "−" and the right third "+". A step that would leave the range does
     * nothing and tells nobody.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int part = event.getX() < getWidth() / 3f ? -1 : (event.getX() >= getWidth() * 2 / 3f ? 1 : 0);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _pressed = part;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (part != 0 && part == _pressed)
                step(part);
            _pressed = 0;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            _pressed = 0;
        }
        invalidate();
        return true;
    }

    private void step(int direction) {
        int newValue = value + direction * stepValue;
        if (newValue < minimumValue || newValue > maximumValue)
            return;
        value = newValue;
        if (_listener != null) {
            _listener.valuesChanged(this, getId());
            _listener.afterValueChanged(this, getId());
        }
        // value is read again here because the listener may have changed it
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), third = w / 3f, r = h / 6f;

        for (int part = -1; part <= 1; part += 2) {
            boolean enabled = part < 0 ? value - stepValue >= minimumValue : value + stepValue <= maximumValue;
            RectF button = part < 0 ? new RectF(1, 1, third - 1, h - 1) : new RectF(w - third + 1, 1, w - 1, h - 1);

            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(part == _pressed ? Color.rgb(48, 146, 250) : Color.rgb(234, 234, 234));
            canvas.drawRoundRect(button, r, r, _paint);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(1);
            _paint.setColor(Color.rgb(172, 172, 172));
            canvas.drawRoundRect(button, r, r, _paint);
            drawText(canvas, part < 0 ? "\u2212" : "+", button.centerX(), h,
                    !enabled ? Color.rgb(172, 172, 172) : (part == _pressed ? Color.WHITE : Color.BLACK));
        }
        drawText(canvas, String.format(Locale.ENGLISH, "%d", value), w / 2, h, Color.BLACK);
    }

    private void drawText(Canvas canvas, String text, float centerX, float h, int color) {
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(color);
        _paint.setTextSize(h / 2);
        _paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, centerX, (h - _paint.ascent() - _paint.descent()) / 2, _paint);
    }
}
