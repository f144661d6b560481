package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

/**
 * Rectangle filling its frame: for 100x60 the corners are (0,0), (100,0), (100,60), (0,60).
 */
public class CSRectangle extends CSShape {

    public CSRectangle(Context context) {
        super(context);
    }

    /**
     * The corners of the outline inside rect, in drawing order.
     */
    private static CGPoint[] vertices(CGRect rect) {
        float l = rect.origin.x, t = rect.origin.y, w = rect.size.width, h = rect.size.height;
        return new CGPoint[] {
                new CGPoint(l, t), new CGPoint(l + w, t),
                new CGPoint(l + w, t + h), new CGPoint(l, t + h)};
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
