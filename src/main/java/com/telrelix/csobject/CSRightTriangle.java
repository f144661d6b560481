/*
 * Draws a right triangle with its right angle at the bottom-left corner, running from top-left
 * down to bottom-left and across to bottom-right; onPath offsets it by the rect's origin, and
 * calculatePoint records the same three vertices with origin zero.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

public class CSRightTriangle extends CSShape
{
	public CSRightTriangle(Context context)
	{
		super(context);
	}

	@Override
	protected Path onPath(CGRect rect)
	{
		Path	path = new Path();
		CGPoint	tPoint = new CGPoint(rect.origin);
		
		path.moveTo(tPoint.x, tPoint.y);
		tPoint.y += rect.size.height;
		path.lineTo(tPoint.x, tPoint.y);
		tPoint.x += rect.size.width;
		path.lineTo(tPoint.x, tPoint.y);
		path.close();
		return path;
	}
	
	@Override
	public void calculatePoint()
	{
		_count = 3;
		_points = new CGPoint[_count];
		_actions = new int[_count];

		CGRect	rect = frame();
		CGPoint tPoint;
		
		rect.origin.x = rect.origin.y = 0f;
		
		// For a 10 by 20 frame the points are (0,0), (0,20), (10,20).
		tPoint = new CGPoint(rect.origin);
		_points[0] = new CGPoint(tPoint);
		_actions[0] = CSScribble.POINTFIRST;
		
		tPoint.y += rect.size.height;
		_points[1] = new CGPoint(tPoint);
		_actions[1] = CSScribble.POINTLINE;

		tPoint.x += rect.size.width;
		_points[2] = new CGPoint(tPoint);
		_actions[2] = CSScribble.POINTLAST | CSScribble.POINTCLOSED;
	}
}
