package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

public class CSStar extends CSShape
{
	public CSStar(Context context)
	{
		super(context);
	}

	/**
	 * Shared between slope and intersect: slope clears it for a vertical line, and intersect
	 * resets it to true on entry and again inside its vertical-line branch.
	 */
	private	boolean	_slopesDefined = true;
	private float intercept(CGPoint point, float k)
	{
		return point.y - k * point.x;	
	}
	
	private float slope(CGPoint start, CGPoint end)
	{
		float k = 0f;
		
		// For a vertical line k stays 0, so that line's intercept is just the point's y; the
		// vertical-line branches never use it.
		if(start.x - end.x != 0)
			k = (start.y - end.y) / (start.x - end.x);
		else
			_slopesDefined = false;					// vertical line, slope undefined
		return k;
	}

	// Intersection of line s1-e1 with line s2-e2, stored in r.
	private boolean intersect(CGPoint s1, CGPoint e1, CGPoint s2, CGPoint e2, CGPoint r)
	{
		float k1, k2;
		float q1, q2;
		_slopesDefined = true;
		
		k1 = slope(s1, e1);
		k2 = slope(s2, e2);
		q1 = intercept(s1, k1);
		q2 = intercept(s2, k2);
		if(_slopesDefined)
		{
			// Equal slopes mean parallel lines. They share points only when s2 lies on the first
			// line, and then s1 is returned; otherwise r is left unchanged.
			if(k1 == k2)
			{
				if(s2.y == k1 * s2.x + q1)
				{
					r.x = s1.x;
					r.y = s1.y;
					return true;
				}
				else
					return false;
			}
			else
			{
				// Solves k1*x + q1 = k2*x + q2 for x.
				r.x = (q2 - q1) / (k1 - k2);
				r.y = r.x * k1 + q1;
				return true;
			}
		}
		else
		{
			_slopesDefined = true;
			// A vertical line fixes x, and the other line supplies y.
			if(s1.x == e1.x && s2.x != e2.x)
			{
				r.x = s1.x;
				r.y = s1.x * k2 + q2;
				return true;
			}
			else if(s2.x == e2.x && s1.x != e1.x)
			{
				r.x = s2.x;
				r.y = s2.x * k1 + q1;
				return true;
			}
			else if(s1.x == e1.x && s2.x == e2.x)
			{
				if(s1.x == s2.x)
				{
					r.x = s1.x;
					r.y = s1.y;
					return true;
				}
				else
					return false;				
			}
			else
				return false;
		}
	}
	
	@Override
	protected Path onPath(CGRect rect)
	{
		Path	path = new Path();
		CGPoint[]	pts = new CGPoint[10];
		int			i;
		
		// intersect writes into the point it is given, so the odd entries must exist beforehand.
		for(i=0; i<10; i++)
			pts[i] = CGPoint.CGPointZero();
		// A;
		pts[0] = new CGPoint(rect.origin);
		pts[0].x = (float) (pts[0].x + rect.size.width / 2.0);
		// C;
		pts[2] = new CGPoint(rect.origin);
		pts[2].x += rect.size.width * 0.03f;
		pts[2].y += rect.size.height * 0.36363637f;
		// E;
		pts[4] = new CGPoint(rect.origin);
		pts[4].x += rect.size.width * 0.2f;
		pts[4].y += rect.size.height;
		pts[4].y -= rect.size.height * 0.09090909f;
		// G;
		pts[6] = new CGPoint(rect.origin);
		pts[6].x += rect.size.width * 0.8f;
		pts[6].y += rect.size.height;
		pts[6].y -= rect.size.height * 0.09090909f;
		// I;
		pts[8] = new CGPoint(rect.origin);
		pts[8].x += rect.size.width * 0.96999997f;
		pts[8].y += rect.size.height * 0.36363637f;
		
		// B;
		intersect(pts[0], pts[4], pts[2], pts[8], pts[1]);
				
		// D;
		intersect(pts[0], pts[4], pts[2], pts[6], pts[3]);
		
		// F;
		intersect(pts[2], pts[6], pts[4], pts[8], pts[5]);

		// H;
		intersect(pts[0], pts[6], pts[4], pts[8], pts[7]);

		// J;
		intersect(pts[0], pts[6], pts[2], pts[8], pts[9]);
		
		path.moveTo(pts[0].x, pts[0].y);
		for(i=1; i<10; i++)
			path.lineTo(pts[i].x, pts[i].y);
		path.close();
		return path;
	}
	
	@Override
	public void calculatePoint()
	{
		_count = 10;
		_points = new CGPoint[_count];
		int	i;
		
		for(i=0; i<_count; i++)
			_points[i] = CGPoint.CGPointZero();
		_actions = new int[_count];

		CGRect	rect = frame();
		
		rect.origin.x = rect.origin.y = 0f;

		// A;
		_points[0] = new CGPoint(rect.origin);
		_points[0].x = (float) (_points[0].x + rect.size.width / 2.0);
		// C;
		_points[2] = new CGPoint(rect.origin);
		_points[2].x += rect.size.width * 0.03f;
		_points[2].y += rect.size.height * 0.36363637f;
		// E;
		_points[4] = new CGPoint(rect.origin);
		_points[4].x += rect.size.width * 0.2f;
		_points[4].y += rect.size.height;
		_points[4].y -= rect.size.height * 0.09090909f;
		// G;
		_points[6] = new CGPoint(rect.origin);
		_points[6].x += rect.size.width * 0.8f;
		_points[6].y += rect.size.height;
		_points[6].y -= rect.size.height * 0.09090909f;
		// I;
		_points[8] = new CGPoint(rect.origin);
		_points[8].x += rect.size.width * 0.96999997f;
		_points[8].y += rect.size.height * 0.36363637f;
		
		// B;
		intersect(_points[0], _points[4], _points[2], _points[8], _points[1]);
				
		// D;
		intersect(_points[0], _points[4], _points[2], _points[6], _points[3]);
		
		// F;
		intersect(_points[2], _points[6], _points[4], _points[8], _points[5]);

		// H;
		intersect(_points[0], _points[6], _points[4], _points[8], _points[7]);

		// J;
		intersect(_points[0], _points[6], _points[2], _points[8], _points[9]);
		
		_actions[0] = CSScribble.POINTFIRST;
		// Every entry after the first is a line except the last, which ends and closes the
		// outline.
		for(i=1; i<_count; i++)
		{
			_actions[i] = CSScribble.POINTLINE;
			if(i==_count-1)
				_actions[i] = CSScribble.POINTLAST | CSScribble.POINTCLOSED;
		}
	}

}
