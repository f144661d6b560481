package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

/**
 * Rhombus through the middles of the frame's edges: for 100x60 (50,0), (100,30), (50,60), (0,30).
 */
public class CSDiamond extends CSShape {

    public CSDiamond(Context context) {
        super(context);
    }

    /**
     * The corners of the outline inside rect, in drawing order.
     */
    private static CGPoint[] vertices(CGRect rect) {
        float l = rect.origin.x, t = rect.origin.y, w = rect.size.width, h = rect.size.height;
        return new CGPoint[] {
                new CGPoint(l + w / 2, t), new CGPoint(l + w, t + h / 2),
                new CGPoint(l + w / 2, t + h), new CGPoint(l, t + h / 2)};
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
