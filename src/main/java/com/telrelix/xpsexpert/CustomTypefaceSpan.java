package com.telrelix.xpsexpert;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws with a given Typeface and keeps the font name it was made with
 * (a built-in font name, or "xps:" + ttf name for a document font). With a null typeface it
 * falls back to the family of that name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final String _name;
    private final Typeface _typeface;

    public CustomTypefaceSpan(String name, Typeface typeface) {
        super(name);
        _name = name;
        _typeface = typeface;
    }

    public String getName() {
        return _name;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        if (_typeface == null) super.updateDrawState(paint);
        else applyTypeface(paint, _typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (_typeface == null) super.updateMeasureState(paint);
        else applyTypeface(paint, _typeface);
    }

    /**
     * Keeps the bold and italic asked for by a StyleSpan that the typeface itself lacks.
     */
    private static void applyTypeface(Paint paint, Typeface typeface) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
        if ((fake & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);
        paint.setTypeface(typeface);
    }
}
