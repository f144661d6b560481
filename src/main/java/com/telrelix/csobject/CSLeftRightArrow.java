/*
 * Describes a double-headed horizontal arrow as ten vertices, given both as a path inside a
 * rectangle and as a point list with CSScribble actions. Each head takes a fifth of the width and
 * the full height. The shaft between the heads spans the middle half of the height.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

public class CSLeftRightArrow extends CSShape {

    public CSLeftRightArrow (Context context) {
        super(context);
    }

    @Override
    protected Path onPath(CGRect rect) {
        // 左右箭头
        Path path = new Path();

        // left
        // pt1 ptArrowLeft
        CGPoint pt1 = new CGPoint(rect.origin);
        // Starts at the left tip and walks clockwise. For a 100×40 rectangle at (0,0) the vertices
        // are (0,20), (20,0), (20,10), (80,10), (80,0), (100,20), (80,40), (80,30), (20,30),
        // (20,40), and close() returns to the left tip.
        pt1.y += rect.size.height / 2;
        path.moveTo(pt1.x, pt1.y);

        // pt2
        CGPoint pt2 = new CGPoint(rect.origin);
        pt2.x += rect.size.width / 5;
        path.lineTo(pt2.x, pt2.y);

        // pt3
        CGPoint pt3 = new CGPoint(pt2);
        // pt3 copies pt2, so it keeps x at a fifth of the width and drops to the top of the shaft
        // at a quarter of the height.
        pt3.y += rect.size.height / 4;
        path.lineTo(pt3.x, pt3.y);

        // pt4
        CGPoint pt4 = new CGPoint(pt3);
        // pt4 copies pt3's y, so this segment is the shaft's top edge.
        pt4.x += rect.size.width * 3 / 5;
        path.lineTo(pt4.x, pt4.y);

        // right
        // pt5
        CGPoint pt5 = new CGPoint(rect.origin);
        // Back on the top edge, where the right head begins.
        pt5.x += rect.size.width * 4 / 5;
        path.lineTo(pt5.x, pt5.y);

        // pt6 ptArrowRight
        CGPoint pt6 = new CGPoint(rect.origin);
        pt6.x += rect.size.width;
        pt6.y += rect.size.height / 2;
        path.lineTo(pt6.x, pt6.y);

        // pt7
        CGPoint pt7 = new CGPoint(rect.origin);
        pt7.x += rect.size.width * 4 / 5;
        pt7.y += rect.size.height;
        path.lineTo(pt7.x, pt7.y);

        // pt8
        CGPoint pt8 = new CGPoint(rect.origin);
        pt8.x += rect.size.width * 4 / 5;
        // pt8 and pt9 form the shaft's bottom edge at three quarters of the height.
        pt8.y += rect.size.height * 3 / 4;
        path.lineTo(pt8.x, pt8.y);

        // pt9
        CGPoint pt9 = new CGPoint(rect.origin);
        pt9.x += rect.size.width / 5;
        pt9.y += rect.size.height * 3 / 4;
        path.lineTo(pt9.x, pt9.y);

        // pt10
        CGPoint pt10 = new CGPoint(rect.origin);
        // The last vertex sits on the bottom edge below the left head; closing from here draws the
        // head's lower slant back to the tip.
        pt10.x += rect.size.width / 5;
        pt10.y += rect.size.height;
        path.lineTo(pt10.x, pt10.y);

        path.close();
        return path;

    }

    @Override
    public void calculatePoint() {
        // Holds the same ten vertices as onPath, in the same order, but measured from (0,0)
        // instead of the frame origin. The first point is marked as the start and the tenth as
        // last and closed.
        _count = 10;
        _points = new CGPoint[_count];
        _actions = new int[_count];

        CGRect rect = frame();

        // start at zero
        rect.origin.x = 0;
        rect.origin.y = 0;

        // pt1 ptArrowLeft
        CGPoint pt1 = new CGPoint(rect.origin);
        pt1.y += rect.size.height / 2;
        _points[0] = new CGPoint(pt1);
        _actions[0] = CSScribble.POINTFIRST;

        // pt2
        CGPoint pt2 = new CGPoint(rect.origin);
        pt2.x += rect.size.width / 5;
        _points[1] = new CGPoint(pt2);
        _actions[1] = CSScribble.POINTLINE;

        // pt3
        CGPoint pt3 = new CGPoint(pt2);
        // Built from pt2 exactly as in onPath, so the two lists match point for point.
        pt3.y += rect.size.height / 4;
        _points[2] = new CGPoint(pt3);
        _actions[2] = CSScribble.POINTLINE;

        // pt4
        CGPoint pt4 = new CGPoint(pt3);
        pt4.x += rect.size.width * 3 / 5;
        _points[3] = new CGPoint(pt4);
        _actions[3] = CSScribble.POINTLINE;

        // right
        // pt5
        CGPoint pt5 = new CGPoint(rect.origin);
        pt5.x += rect.size.width * 4 / 5;
        _points[4] = new CGPoint(pt5);
        _actions[4] = CSScribble.POINTLINE;

        // pt6 ptArrowRight
        CGPoint pt6 = new CGPoint(rect.origin);
        pt6.x += rect.size.width;
        pt6.y += rect.size.height / 2;
        _points[5] = new CGPoint(pt6);
        _actions[5] = CSScribble.POINTLINE;

        // pt7
        CGPoint pt7 = new CGPoint(rect.origin);
        pt7.x += rect.size.width * 4 / 5;
        pt7.y += rect.size.height;
        _points[6] = new CGPoint(pt7);
        _actions[6] = CSScribble.POINTLINE;

        // pt8
        CGPoint pt8 = new CGPoint(rect.origin);
        pt8.x += rect.size.width * 4 / 5;
        pt8.y += rect.size.height * 3 / 4;
        _points[7] = new CGPoint(pt8);
        _actions[7] = CSScribble.POINTLINE;

        // pt9
        CGPoint pt9 = new CGPoint(rect.origin);
        pt9.x += rect.size.width / 5;
        pt9.y += rect.size.height * 3 / 4;
        _points[8] = new CGPoint(pt9);
        _actions[8] = CSScribble.POINTLINE;

        // pt10
        CGPoint pt10 = new CGPoint(rect.origin);
        pt10.x += rect.size.width / 5;
        pt10.y += rect.size.height;
        _points[9] = new CGPoint(pt10);
        _actions[9] = CSScribble.POINTLAST | CSScribble.POINTCLOSED;

    }
}
