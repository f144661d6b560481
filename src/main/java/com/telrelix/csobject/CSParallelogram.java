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
        Path path = new Path();
        CGPoint[] pts = vertices(rect);

        path.moveTo(pts[0].x, pts[0].y);
        for (int i = 1; i < pts.length; i++)
            path.lineTo(pts[i].x, pts[i].y);
        path.close();
        return path;
    }

    /**
     * Same points as onPath, relative to the shape's top-left corner: the first one starts the
     * outline (1), the last one ends and closes it (6).
     */
    @Override
    public void calculatePoint() {
        CGRect rect = frame();
        rect.origin.x = rect.origin.y = 0f;

        _points = vertices(rect);
        _count = _points.length;
        _actions = new int[_count];
        _actions[0] = CSScribble.POINTFIRST;
        _actions[_count - 1] = CSScribble.POINTLAST | CSScribble.POINTCLOSED;
    }
}
