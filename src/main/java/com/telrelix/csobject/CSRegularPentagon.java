package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

/**
 * Regular pentagon, apex up, stretched to fill its frame. For a 100x100 frame the corners are
 * (50,0), (100,38.2), (80.9,100), (19.1,100), (0,38.2).
 */
public class CSRegularPentagon extends CSShape {

    public CSRegularPentagon(Context context) {
        super(context);
    }

    /**
     * The corners of the outline inside rect, in drawing order.
     */
    private static CGPoint[] vertices(CGRect rect) {
        float l = rect.origin.x, t = rect.origin.y, w = rect.size.width, h = rect.size.height;
        // A regular pentagon's side corners lie 0.382 of its height below the apex and its base
        // corners 0.191 of its width in from the sides.
        float side = 0.381966f, base = 0.190983f;
        return new CGPoint[] {
                new CGPoint(l + w / 2, t), new CGPoint(l + w, t + h * side),
                new CGPoint(l + w * (1 - base), t + h), new CGPoint(l + w * base, t + h),
                new CGPoint(l, t + h * side)};
    }

    @Override
    protected Path onPath(CGRect rect) {
        return polygonPath(vertices(rect));
    }

    /**
     * Same points as onPath, relative to the shape's top-left corner.
     */
    @Override
    public void calculatePoint() {
        CGRect rect = frame();
        rect.origin.x = rect.origin.y = 0f;
        usePolygonPoints(vertices(rect));
    }
}
