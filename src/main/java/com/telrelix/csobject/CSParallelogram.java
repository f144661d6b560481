package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

/**
 * Parallelogram leaning right, each horizontal edge 3/4 of the width: for 100x60 (25,0), (100,0),
 * (75,60), (0,60).
 */
public class CSParallelogram extends CSShape {

    public CSParallelogram(Context context) {
        super(context);
    }

    /**
     * The corners of the outline inside rect, in drawing order.
     */
    private static CGPoint[] vertices(CGRect rect) {
        float l = rect.origin.x, t = rect.origin.y, w = rect.size.width, h = rect.size.height;
        return new CGPoint[] {
                new CGPoint(l + w / 4, t), new CGPoint(l + w, t),
                new CGPoint(l + w * 3 / 4, t + h), new CGPoint(l, t + h)};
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
