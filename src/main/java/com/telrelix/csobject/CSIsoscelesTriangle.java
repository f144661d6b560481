/*
 * Describes an isosceles triangle with its apex at the top centre and its base along the bottom
 * edge. It is given both as a path inside a rectangle and as a point list with CSScribble actions.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

public class CSIsoscelesTriangle extends CSShape {

    public CSIsoscelesTriangle (Context context) {
        super(context);
    }

    @Override
    protected Path onPath(CGRect rect) {
        // 等腰三角形
        Path path = new Path();

        // 三个点
        // pt1
        CGPoint pt1 = new CGPoint(rect.origin);
        // For a 100×80 rectangle at (0,0), the points are (50,0), (0,80) and (100,80).
        pt1.x += rect.size.width / 2.0;
        path.moveTo(pt1.x, pt1.y);

        // pt2
        CGPoint pt2 = new CGPoint(rect.origin);
        pt2.y += rect.size.height;
        path.lineTo(pt2.x, pt2.y);

        // pt3
        CGPoint pt3 = new CGPoint(rect.origin);
        pt3.x += rect.size.width;
        pt3.y += rect.size.height;
        path.lineTo(pt3.x, pt3.y);

        path.close();
        return path;

    }

    @Override
    public void calculatePoint() {
        _count = 3;
        _points = new CGPoint[_count];
        _actions = new int[_count];

        // Holds the same three vertices as onPath, in the same order, but measured from (0,0) so
        // the list does not depend on where the shape sits; the last point is marked closed.
        CGRect rect = frame();

        // start at zero
        rect.origin.x = 0;
        rect.origin.y = 0;

        // 三个点
        // pt1
        CGPoint pt1 = new CGPoint(rect.origin);
        pt1.x += rect.size.width / 2.0;
        _points[0] = new CGPoint(pt1);
        _actions[0] = CSScribble.POINTFIRST;

        // pt2
        CGPoint pt2 = new CGPoint(rect.origin);
        pt2.y += rect.size.height;
        _points[1] = new CGPoint(pt2);
        _actions[1] = CSScribble.POINTLINE;

        // pt3
        CGPoint pt3 = new CGPoint(rect.origin);
        pt3.x += rect.size.width;
        pt3.y += rect.size.height;
        _points[2] = new CGPoint(pt3);
        _actions[2] = CSScribble.POINTLAST | CSScribble.POINTCLOSED;
    }
}
