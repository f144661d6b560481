package com.telrelix.csobject;

/**
 * Mutable point in px.
 */
public class CGPoint {
    public float x;
    public float y;

    public CGPoint() {
    }

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public CGPoint(CGPoint p) {
        this.x = p.x;
        this.y = p.y;
    }

    /**
     * A new point each call, so callers may change it.
     */
    public static CGPoint CGPointZero() {
        return new CGPoint();
    }

    public static boolean CGPointEqualToPoint(CGPoint a, CGPoint b) {
        return a.x == b.x && a.y == b.y;
    }
}
