package com.telrelix.csobject;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Page background. CSObject's fill painters belong to a view, which a page background is not, so
 * the colour and gradient fills are painted here with the same colour placement.
 */
public class CSBackground {
    public CSFill fill = new CSFill();

    /**
     * Paints rect with preview when it is not null, otherwise with fill. Picture fills, NONEFILL
     * and an unknown gradient style paint nothing, as for objects.
     */
    public void draw(Canvas canvas, CGRect rect, CSFill preview) {
        CSFill f = preview != null ? preview : fill;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        if (f.fillType == CSObject.FILLTYPE.COLORFILL.ordinal()) {
            paint.setColor(f.fillColor);
        } else if (f.fillType == CSObject.FILLTYPE.GRADIENTFILL.ordinal()
                && f.gradientStyle >= 0 && f.gradientStyle < CSObject.GRADIENTSTYLE.values().length) {
            paint.setShader(gradient(rect, f));
        } else {
            return;
        }
        canvas.drawRect(CGRect.CGRect2RectF(rect), paint);
    }

    /**
     * fillColor2 lies at the start of the axis and fillColor at its end, as in
     * CSObject.drawGradientOntoCanvas. H runs vertically, V horizontally; styles 3 and 4 meet in the
     * middle, which MIRROR repeats on the other half.
     */
    private static Shader gradient(CGRect rect, CSFill f) {
        float l = rect.origin.x, t = rect.origin.y;
        float r = l + rect.size.width, b = t + rect.size.height;
        float cx = l + rect.size.width / 2, cy = t + rect.size.height / 2;
        float[][] axes = {
                {cx, b, cx, t},     // GRADIENT_H1: bottom to top
                {cx, t, cx, b},     // GRADIENT_H2: top to bottom
                {cx, cy, cx, t},    // GRADIENT_H3: fillColor2 in the middle
                {cx, t, cx, cy},    // GRADIENT_H4: fillColor in the middle
                {l, cy, r, cy},     // GRADIENT_V1: left to right
                {r, cy, l, cy},     // GRADIENT_V2: right to left
                {l, cy, cx, cy},    // GRADIENT_V3: fillColor in the middle
                {cx, cy, l, cy}};   // GRADIENT_V4: fillColor2 in the middle
        float[] a = axes[f.gradientStyle];
        return new LinearGradient(a[0], a[1], a[2], a[3], f.fillColor2, f.fillColor, Shader.TileMode.MIRROR);
    }
}
