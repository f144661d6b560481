/*
 * Draws a right-pointing block arrow: a shaft filling the middle half of the height and running
 * three quarters of the way across, then a head spanning the full height whose tip is at the
 * midpoint of the right edge. onPath traces the seven vertices offset by the given rect's origin.
 * calculatePoint stores the same seven vertices in _points with origin zero, tagging the first
 * POINTFIRST and the last POINTLAST with POINTCLOSED.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

public class CSRightArrow extends CSShape
{
	public CSRightArrow(Context context)
	{
		super(context);
	}

	@Override
	protected Path onPath(CGRect rect)
	{
		// Vertices run clockwise from the shaft's upper-left corner; for a 100 by 40 rect at the
		// origin they are (0,10), (75,10), (75,0), (100,20), (75,40), (75,30), (0,30).
		Path	path = new Path();
		CGPoint	tPoint = new CGPoint(rect.origin);

		tPoint.y	+=	rect.size.height / 4f;
		path.moveTo(tPoint.x, tPoint.y);
		tPoint.x	+=	rect.size.width * 3f / 4f;
		path.lineTo(tPoint.x, tPoint.y);
		tPoint.y	-=	rect.size.height / 4f;
		path.lineTo(tPoint.x, tPoint.y);
		
		tPoint = new CGPoint(rect.origin);
		tPoint.x	+=	rect.size.width;
		tPoint.y	+=	rect.size.height / 2f;
		path.lineTo(tPoint.x, tPoint.y);
		
		tPoint = new CGPoint(rect.origin);
		tPoint.x	+=	rect.size.width * 3f / 4f;
		tPoint.y	+=	rect.size.height;
		path.lineTo(tPoint.x, tPoint.y);
		
		tPoint = new CGPoint(rect.origin);
		tPoint.x	+=	rect.size.width * 3f / 4f;
		tPoint.y	+=	rect.size.height * 3f / 4f;
		path.lineTo(tPoint.x, tPoint.y);
		
		tPoint = new CGPoint(rect.origin);
		tPoint.y	+=	rect.size.height * 3f / 4f;
		path.lineTo(tPoint.x, tPoint.y);
		path.close();
		return path;
	}
	
	@Override
	public void calculatePoint()
	{
		_count = 7;
		_points = new CGPoint[_count];
		_actions = new int[_count];

		CGRect	rect = frame();
		CGPoint tPoint;
		
		// Zeroing the origin makes the stored points relative to the shape's own top-left corner,
		// the same convention dispatchDraw uses.
		rect.origin.x = rect.origin.y = 0f;
		
		tPoint = new CGPoint(rect.origin);
		tPoint.y	+=	rect.size.height / 4f;
		_points[0] = new CGPoint(tPoint);
		_actions[0] = CSScribble.POINTFIRST;
		
		tPoint.x	+=	rect.size.width * 3f / 4f;
		_points[1] = new CGPoint(tPoint);
		_actions[1] = CSScribble.POINTLINE;

		tPoint.y	-=	rect.size.height / 4f;
		_points[2] = new CGPoint(tPoint);
		_actions[2] = CSScribble.POINTLINE;

		tPoint = new CGPoint(rect.origin);
		tPoint.x	+=	rect.size.width;
		tPoint.y	+=	rect.size.height / 2f;
		_points[3] = new CGPoint(tPoint);
		_actions[3] = CSScribble.POINTLINE;
		
		tPoint = new CGPoint(rect.origin);
		tPoint.x	+=	rect.size.width * 3f / 4f;
		tPoint.y	+=	rect.size.height;
		_points[4] = new CGPoint(tPoint);
		_actions[4] = CSScribble.POINTLINE;

		tPoint = new CGPoint(rect.origin);
		tPoint.x	+=	rect.size.width * 3f / 4f;
		tPoint.y	+=	rect.size.height * 3f / 4f;
		_points[5] = new CGPoint(tPoint);
		_actions[5] = CSScribble.POINTLINE;
		
		tPoint = new CGPoint(rect.origin);
		tPoint.y	+=	rect.size.height * 3f / 4f;
		_points[6] = new CGPoint(tPoint);
		_actions[6] = CSScribble.POINTLAST | CSScribble.POINTCLOSED;
	}

}
