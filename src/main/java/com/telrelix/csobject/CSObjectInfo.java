package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

/**
 * Small panel beside a moved or resized object: it shows the object's position (x, y) while
 * moving and its size (w × h) while resizing. Its frame is set by move, in the parent's
 * coordinates.
 */
public class CSObjectInfo extends View {

    public enum INFOUNIT {
        UNIT_INCH
    }

    public static int INFO_WIDTH = 150;
    public static int INFO_HEIGHT = 26;
    public static float INFO_TEXTSIZE = 13f;
    public static float INFO_RADIUS = 4f;

    /**
     * Scales the sizes above in place; CSObject.initObjectBuiltInParams calls it once.
     */
    public static void initBuiltInParams(float rate) {
        INFO_WIDTH *= rate;
        INFO_HEIGHT *= rate;
        INFO_TEXTSIZE *= rate;
        INFO_RADIUS *= rate;
    }

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String _text = "";

    public CSObjectInfo(Context context) {
        super(context);
        CSFrame.setFrame(this, new CGRect(0, 0, INFO_WIDTH, INFO_HEIGHT));
        setVisibility(INVISIBLE);
    }

    /**
     * A page is laid out at 72 px per inch times the screen density, so 144 px on a density-2
     * screen is 1 inch.
     */
    public void useBounds(CGRect bounds, boolean isResizing, INFOUNIT unit) {
        float pxPerInch = 72f * getResources().getDisplayMetrics().density;

        if (isResizing)
            _text = String.format(Locale.ENGLISH, "%.2f\" \u00d7 %.2f\"", bounds.size.width / pxPerInch, bounds.size.height / pxPerInch);
        else
            _text = String.format(Locale.ENGLISH, "x: %.2f\"  y: %.2f\"", bounds.origin.x / pxPerInch, bounds.origin.y / pxPerInch);
        invalidate();
    }

    public void move(CGPoint origin) {
        CSFrame.setFrame(this, new CGRect(origin.x, origin.y, origin.x + INFO_WIDTH, origin.y + INFO_HEIGHT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(Color.argb(220, 48, 48, 48));
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), INFO_RADIUS, INFO_RADIUS, _paint);

        _paint.setColor(Color.WHITE);
        _paint.setTextSize(INFO_TEXTSIZE);
        _paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(_text, getWidth() / 2f, (getHeight() - _paint.ascent() - _paint.descent()) / 2, _paint);
    }
}
