package com.telrelix.csobject;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rectangle made of an origin (top-left) and a size, both public and never null.
 */
public class CGRect {
    public CGPoint origin;
    public CGSize size;

    /**
     * The arguments are edges, not a size: (10,20,30,60) has origin (10,20) and size 20x40.
     */
    public CGRect(float left, float top, float right, float bottom) {
        origin = new CGPoint(left, top);
        size = new CGSize(right - left, bottom - top);
    }

    /**
     * A deep copy, so changing the copy leaves r as it was.
     */
    public CGRect(CGRect r) {
        origin = new CGPoint(r.origin);
        size = new CGSize(r.size.width, r.size.height);
    }

    public static CGRect CGRectZero() {
        return new CGRect(0, 0, 0, 0);
    }

    public static RectF CGRect2RectF(CGRect r) {
        return new RectF(r.origin.x, r.origin.y, r.origin.x + r.size.width, r.origin.y + r.size.height);
    }

    public static Rect CGRect2Rect(CGRect r) {
        return new Rect((int) r.origin.x, (int) r.origin.y, (int) (r.origin.x + r.size.width), (int) (r.origin.y + r.size.height));
    }

    public static CGRect CGRectF2Rect(RectF r) {
        return new CGRect(r.left, r.top, r.right, r.bottom);
    }

    public static boolean CGEqualRects(CGRect a, CGRect b) {
        return CGPoint.CGPointEqualToPoint(a.origin, b.origin) && CGSize.CGSizeEqualToSize(a.size, b.size);
    }

    public static boolean CGRectEqualToRect(CGRect a, CGRect b) {
        return CGEqualRects(a, b);
    }

    /**
     * The left and top edges belong to the rect, the right and bottom edges do not, so a point on
     * the line between two adjacent cells lies in exactly one of them.
     */
    public static boolean CGRectContainsPoint(CGRect r, CGPoint p) {
        return p.x >= r.origin.x && p.x < r.origin.x + r.size.width
                && p.y >= r.origin.y && p.y < r.origin.y + r.size.height;
    }

    /**
     * Edges may coincide: every rect contains itself.
     */
    public static boolean CGRectContainsRect(CGRect outer, CGRect inner) {
        return inner.origin.x >= outer.origin.x && inner.origin.y >= outer.origin.y
                && inner.origin.x + inner.size.width <= outer.origin.x + outer.size.width
                && inner.origin.y + inner.size.height <= outer.origin.y + outer.size.height;
    }

    /**
     * True only when the two share some area; rects that merely touch do not intersect.
     */
    public static boolean CGRectIntersectsRect(CGRect a, CGRect b) {
        return a.origin.x < b.origin.x + b.size.width && b.origin.x < a.origin.x + a.size.width
                && a.origin.y < b.origin.y + b.size.height && b.origin.y < a.origin.y + a.size.height;
    }

    /**
     * Scales origin and size in place.
     */
    public static void scaleRect(CGRect r, float scale) {
        r.origin.x *= scale;
        r.origin.y *= scale;
        r.size.width *= scale;
        r.size.height *= scale;
    }
}
