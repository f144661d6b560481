/*
 * Provides the base for the drawable shapes. initWithFrame sets a line border with no fill and
 * clears the vertex data. dispatchDraw passes the frame, with its origin set to zero, to
 * onDrawShape. Subclasses' calculatePoint refills _points, _actions and _count with vertices
 * relative to the top-left corner. duplicate rebuilds a shape of the same concrete class at a new
 * origin and carries over fill, border and angle. polygonPath and usePolygonPoints serve polygon
 * subclasses that outline a fixed list of corners.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

public class CSShape extends CSObject
{
	/**
	 * _points, _actions and _count describe one outline as parallel arrays of length _count, using
	 * CSScribble's action flags.
	 */
	protected CGPoint[]		_points;
	public CGPoint[]		points()	{	return _points;	}

	protected int[]			_actions;
	public int[]			actions()	{	return _actions;	}
	
	protected int			_count;
	public	int				count()	{	return _count;	}
	
	public CSShape(Context context)
	{
		super(context);
	}
	
	@Override
	public void initWithFrame(CGRect frame)
	{
		super.initWithFrame(frame, true);
		border.borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
		fill.fillType = CSObject.FILLTYPE.NONEFILL.ordinal();
		_points = null;
		_actions = null;
		_count = 0;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		CGRect frame = CSFrame.frame(this);
		
		frame.origin.x = frame.origin.y = 0f;
		onDrawShape(frame, canvas);
	}
	
	@Override
	public void onMove(CGRect rect)
	{
		super.onMove(rect);
		this.resetFrame(rect);
	}

	@Override
	public void onResetFrame(CGRect rect)
	{
	}

	@Override
	public CSObject duplicate(CGPoint origin)
	{
		CGRect rect;
		CSShape obj = null;
		
		rect = CSFrame.frame(this);
		// The copy keeps this shape's size but uses the caller's origin object.
		rect.origin = origin;
		try
		{
			// Picks the concrete class by instanceof; for a subclass not listed, obj stays null,
			// so the call below throws, the catch prints the trace and duplicate returns null.
			if(this instanceof CSDiamond)
				obj = new CSDiamond(getContext());
			else if(this instanceof CSIsoscelesTriangle)
				obj = new CSIsoscelesTriangle(getContext());
			else if(this instanceof CSLeftRightArrow)
				obj = new CSLeftRightArrow(getContext());
			else if(this instanceof CSParallelogram)
				obj = new CSParallelogram(getContext());
			else if(this instanceof CSRectangle)
				obj = new CSRectangle(getContext());
			else if(this instanceof CSRegularPentagon)
				obj = new CSRegularPentagon(getContext());
			else if(this instanceof CSRightTriangle)
				obj = new CSRightTriangle(getContext());
			else if(this instanceof CSRoundRectangle)
				obj = new CSRoundRectangle(getContext());
			else if(this instanceof CSScribble)
				obj = new CSScribble(getContext());
			else if(this instanceof CSStar)
				obj = new CSStar(getContext());
			else if(this instanceof CSTrapezoid)
				obj = new CSTrapezoid(getContext());
			else if(this instanceof CSLine)
				obj = new CSLine(getContext());
			else if(this instanceof CSOval)
				obj = new CSOval(getContext());
			
			obj.initWithFrame(rect, true);
			obj.fill.duplicate(this.fill);
			obj.border.duplicate(this.border);
			obj.angle = this.angle;
			// A nonzero angle is also applied through rotate, so the copy is turned like this
			// shape.
			if(obj.angle != 0)
				obj.rotate(obj.angle);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return obj;
	}
	
	@Override
	protected Path onPath(CGRect rect)
	{
		return super.onPath(rect);
	}
	
	@Override
	public float maxLineWidth()
	{
		CGRect rect = CSFrame.frame(this);
		// Half the longer side: an 80 by 30 frame gives 40.
		return (rect.size.width > rect.size.height ? rect.size.width : rect.size.height) / 2f;
	}
	
	protected void onDrawShape(CGRect rect, Canvas canvas)
	{
		this.drawStyleOntoCanvas(canvas, rect, rect, false);
	}
	
	@Override
	public void onRedrawStyle()
	{
		this.invalidate();
	}
	
	public void calculatePoint()
	{
		if(_points != null)
		{
			_points = null;
		}
		if(_actions != null)
		{
			_actions = null;
		}		
		_count = 0;
	}

	@Override
	public boolean useHandleBorder()
	{
		return false;
	}

	/**
	 * Closed outline through the given corners, for the polygon shapes.
	 */
	protected static Path polygonPath(CGPoint[] corners)
	{
		Path path = new Path();
		// corners must hold at least one point.
		path.moveTo(corners[0].x, corners[0].y);
		for (int i = 1; i < corners.length; i++)
			path.lineTo(corners[i].x, corners[i].y);
		path.close();
		return path;
	}

	/**
	 * Uses the corners, relative to the shape's top-left corner, as its points: the first one starts
	 * the outline (1), the last one ends and closes it (6).
	 */
	protected void usePolygonPoints(CGPoint[] corners)
	{
		// Keeps the caller's array itself. The middle actions stay 0 from array creation, which is
		// POINTLINE. With a single corner, index 0 ends as POINTLAST with POINTCLOSED, because the
		// second write replaces the first.
		_points = corners;
		_count = _points.length;
		_actions = new int[_count];
		_actions[0] = CSScribble.POINTFIRST;
		_actions[_count - 1] = CSScribble.POINTLAST | CSScribble.POINTCLOSED;
	}
}
