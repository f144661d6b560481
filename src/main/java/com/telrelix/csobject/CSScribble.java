/*
 * Holds a freehand or curved outline as parallel arrays of points and action flags, and replays
 * them into an Android Path. initWithPoints and the penSize form of initPoints measure the points'
 * bounds, pad them by the pen size, make that box the frame and store the points relative to its
 * top-left corner. onPath replays the actions offset by the drawing rect's origin, and
 * onResetFrame rescales the points against _oldFrame. initWithFrame leaves points null, so one of
 * the init*Points methods must run before onPath or onResetFrame.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Arrays;

public class CSScribble extends CSShape {
    /**
     * A plain 0 draws a line, POINTFIRST starts a subpath, and POINTLAST ends one; combined with
     * POINTCLOSED, POINTLAST closes back to the subpath start without drawing a line to its own
     * point. POINTCURVE starts a cubic that also uses the next two points.
     */
    public static final int POINTLINE = 0;
    public static final int POINTFIRST = 0x1;
    public static final int POINTLAST = 0x2;
    public static final int POINTCLOSED = 0x4;
    public static final int POINTCURVE = 0x08;
    /**
     * The frame size the stored points were last fitted to; onResetFrame divides by it.
     */
    private CGRect _oldFrame;
    public CGPoint[] points;
    public int[] actions;

    public CSScribble(Context context) {
        super(context);
    }

    @Override
    public void initWithFrame(CGRect frame) {
        super.initWithFrame(frame, true);
        points = null;
        actions = null;
        _oldFrame = new CGRect(frame);
    }

    public void initWithPoints(CGPoint[] points, int[] actions, float penSize) {
        Path path = new Path();
        int i;
        // Reads points[i] for every action, so points must be at least as long as actions.
        for (i = 0; i < actions.length; i++) {
            if ((actions[i] & POINTFIRST) > 0) {
                path.moveTo(points[i].x, points[i].y);
            } else if (actions[i] == POINTLINE) {
                path.lineTo(points[i].x, points[i].y);
            } else if ((actions[i] & POINTLAST) > 0) {
                if (actions[i] == POINTLAST)
                    path.lineTo(points[i].x, points[i].y);
                if ((actions[i] & POINTCLOSED) > 0)
                    path.close();
            } else if (actions[i] == POINTCURVE) {
                path.cubicTo(points[i].x, points[i].y, points[i + 1].x, points[i + 1].y, points[i + 2].x, points[i + 2].y);
                if ((actions[i + 2] & POINTCLOSED) > 0)
                    path.close();
                i += 2;
            }
        }
        RectF rf = new RectF(0, 0, 0, 0);
        path.computeBounds(rf, true);
        CGRect rect = CGRect.CGRectF2Rect(rf);
        // Pads the bounds by penSize on every side: points (10,20) and (50,60) with penSize 2 give
        // a frame at (8,18) sized 44 by 44.
        rect.origin.x -= penSize;
        rect.origin.y -= penSize;
        rect.size.width += penSize * 2f;
        rect.size.height += penSize * 2f;
        _oldFrame = rect;
        super.initWithFrame(rect);
        this.points = new CGPoint[points.length];
        for (i = 0; i < points.length; i++) {
            this.points[i] = new CGPoint();
        }
        this.actions = new int[actions.length];
        // Stores each point relative to the new frame's top-left corner, so the example above
        // keeps (2,2) and (42,42).
        for (i = 0; i < points.length; i++) {
            this.points[i].x = points[i].x;
            this.points[i].x -= rect.origin.x;
            this.points[i].y = points[i].y;
            this.points[i].y -= rect.origin.y;
        }
        this.actions = Arrays.copyOf(actions, actions.length);
    }

    @Override
    public void onResetFrame(CGRect frame) {
        // Scales by the new size over the old size: a width going from 100 to 50 halves each x. A
        // zero old width or height makes the ratio infinite or NaN.
        for (int i = 0; i < this.points.length; i++) {
            this.points[i].x *= frame.size.width / _oldFrame.size.width;
            this.points[i].y *= frame.size.height / _oldFrame.size.height;
        }
        _oldFrame = frame;
    }

    @Override
    public Path onPath(CGRect rect) {
        Path path = new Path();
        // Iterates over points but indexes actions, so actions must be at least as long as points.
        for (int i = 0; i < points.length; i++) {
            CGPoint tPoint = new CGPoint(points[i]);
            tPoint.x += rect.origin.x;
            tPoint.y += rect.origin.y;
            if ((actions[i] & POINTFIRST) > 0) {
                path.moveTo(tPoint.x, tPoint.y);
            } else if (actions[i] == POINTLINE) {
                path.lineTo(tPoint.x, tPoint.y);
            } else if ((actions[i] & POINTLAST) > 0) {
                if (actions[i] == POINTLAST)
                    path.lineTo(tPoint.x, tPoint.y);
                if ((actions[i] & POINTCLOSED) > 0)
                    path.close();
            } else if (actions[i] == POINTCURVE) {
                // tPoint1 is the end point (i+2) and tPoint2 the second control point (i+1), the
                // same order initWithPoints uses.
                CGPoint tPoint1 = new CGPoint(points[i + 2]);
                tPoint1.x += rect.origin.x;
                tPoint1.y += rect.origin.y;
                CGPoint tPoint2 = new CGPoint(points[i + 1]);
                tPoint2.x += rect.origin.x;
                tPoint2.y += rect.origin.y;
                path.cubicTo(tPoint.x, tPoint.y, tPoint2.x, tPoint2.y, tPoint1.x, tPoint1.y);
                if ((actions[i + 2] & POINTCLOSED) > 0)
                    path.close();
                i += 2;
            }
        }
        return path;
    }

    /**
     * Builds new CGPoint objects, so later edits to the caller's array do not move this shape.
     * Takes the current frame as onResetFrame's reference size.
     */
    public void initPoints(CGPoint[] points, int[] actions) {
        this.points = new CGPoint[points.length];
        for (int i = 0; i < points.length; i++) {
            this.points[i] = new CGPoint();
        }
        this.actions = new int[actions.length];
        for (int i = 0; i < points.length; i++) {
            this.points[i].x = points[i].x;
            this.points[i].y = points[i].y;
        }
        this.actions = Arrays.copyOf(actions, actions.length);
        _oldFrame = CSFrame.frame(this);
    }

    /**
     * Points here are relative to the current frame. The new frame keeps that origin, offset by
     * the path bounds and grown by penSize, and the stored points are shifted back by that offset
     * so the path stays where it was.
     */
    public void initPoints(CGPoint[] points, int[] actions, float penSize) {
        // With the frame at (100,100), points (10,20) and (50,60) and penSize 2, the new frame
        // sits at (108,118) sized 44 by 44, and the stored points become (2,2) and (42,42).
        Path path = new Path();
        for (int i = 0; i < actions.length; i++) {
            if ((actions[i] & POINTFIRST) > 0) {
                path.moveTo(points[i].x, points[i].y);
            } else if (actions[i] == POINTLINE) {
                path.lineTo(points[i].x, points[i].y);
            } else if ((actions[i] & POINTLAST) > 0) {
                if (actions[i] == POINTLAST)
                    path.lineTo(points[i].x, points[i].y);
                if ((actions[i] & POINTCLOSED) > 0)
                    path.close();
            } else if (actions[i] == POINTCURVE) {
                path.cubicTo(points[i].x, points[i].y, points[i + 1].x, points[i + 1].y, points[i + 2].x, points[i + 2].y);
                if ((actions[i + 2] & POINTCLOSED) > 0)
                    path.close();
                i += 2;
            }
        }
        RectF rf = new RectF(0, 0, 0, 0);
        path.computeBounds(rf, true);
        CGRect rect = CGRect.CGRectF2Rect(rf);
        rect.origin.x += frame().origin.x;
        rect.origin.y += frame().origin.y;
        rect.origin.x -= penSize;
        rect.origin.y -= penSize;
        rect.size.width += penSize * 2f;
        rect.size.height += penSize * 2f;
        _oldFrame = rect;
        CSFrame.setFrame(this, rect);
        initPoints(points, actions);
        for (CGPoint p : this.points) {
            p.x -= rf.left - penSize;
            p.y -= rf.top - penSize;
        }
    }

    @Override
    public CSObject duplicate(CGPoint origin) {
        CSScribble obj = (CSScribble) super.duplicate(origin);
        obj.initPoints(points, actions);
        return obj;
    }
}
