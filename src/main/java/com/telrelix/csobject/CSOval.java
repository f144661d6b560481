package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

/**
 * Ellipse filling its frame.
 */
public class CSOval extends CSShape {

    /**
     * Control-point distance, as a part of the radius, for a cubic curve close to a quarter
     * ellipse.
     */
    private static final float KAPPA = 0.5522848f;

    public CSOval(Context context) {
        super(context);
    }

    @Override
    protected Path onPath(CGRect rect) {
        Path path = new Path();
        path.addOval(CGRect.CGRect2RectF(rect), Path.Direction.CW);
        return path;
    }

    /**
     * Four cubic curves, clockwise from the middle of the right edge: a start point (1), then per
     * quarter two control points (8) and an end point (0), the last end closing the outline (6) on
     * the start point.
     */
    @Override
    public void calculatePoint() {
        CGRect rect = frame();
        float rx = rect.size.width / 2, ry = rect.size.height / 2;

        _count = 13;
        _points = new CGPoint[_count];
        _actions = new int[_count];
        _points[0] = new CGPoint(rx * 2, ry);
        _actions[0] = CSScribble.POINTFIRST;
        for (int q = 0; q < 4; q++) {
            double a0 = q * Math.PI / 2, a1 = (q + 1) * Math.PI / 2;
            _points[3 * q + 1] = new CGPoint((float) (rx + rx * (Math.cos(a0) - KAPPA * Math.sin(a0))),
                    (float) (ry + ry * (Math.sin(a0) + KAPPA * Math.cos(a0))));
            _points[3 * q + 2] = new CGPoint((float) (rx + rx * (Math.cos(a1) + KAPPA * Math.sin(a1))),
                    (float) (ry + ry * (Math.sin(a1) - KAPPA * Math.cos(a1))));
            _points[3 * q + 3] = new CGPoint((float) (rx + rx * Math.cos(a1)), (float) (ry + ry * Math.sin(a1)));
            _actions[3 * q + 1] = CSScribble.POINTCURVE;
            _actions[3 * q + 2] = CSScribble.POINTCURVE;
        }
        // cos and sin of 2 pi are not exact, so the closing point is set to the start.
        _points[_count - 1] = new CGPoint(_points[0]);
        _actions[_count - 1] = CSScribble.POINTLAST | CSScribble.POINTCLOSED;
    }
}
