/*
 * Draws the frame as a rounded rectangle, passing ROUNDRECTANGE_ANGLE_X as both corner radii;
 * calculatePoint records no points.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

public class CSRoundRectangle extends CSShape
{
	public CSRoundRectangle(Context context)
	{
		super(context);
	}

	@Override
	protected Path onPath(CGRect rect)
	{
		Path	path = new Path();
		path.addRoundRect(CGRect.CGRect2RectF(rect), CSObject.ROUNDRECTANGE_ANGLE_X, CSObject.ROUNDRECTANGE_ANGLE_X, Path.Direction.CW);
		return path;
	}

	@Override
	public void calculatePoint()
	{
	}
}
