/*
 * Converts between a view's layout params and a CGRect frame, where the origin comes from the left
 * and top margins and the size from the layout width and height. It also converts points and rects
 * between two views using their on-screen positions. The only state is useConstraintLayout, which
 * matters only when a view has no layout params yet.
 */
package com.telrelix.csobject;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;

public class CSFrame {

	/**
	 * Picks ConstraintLayout params instead of plain margin params when setFrame builds params for
	 * a view that has none.
	 */
	public static boolean useConstraintLayout;

	/**
	 * Returns a zero rect when the view has no layout params. Width and height are copied as they
	 * are, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) come through as negative sizes.
	 */
	public static CGRect frame(View v) {

		CGRect r = CGRect.CGRectZero();

		if( v.getLayoutParams() != null ) {

			if( v.getLayoutParams() instanceof ConstraintLayout.LayoutParams ) {
				ConstraintLayout.LayoutParams lpLayoutParams = (ConstraintLayout.LayoutParams)v.getLayoutParams();
				r.origin.x = lpLayoutParams.leftMargin;
				r.origin.y = lpLayoutParams.topMargin;
				r.size.width = lpLayoutParams.width;
				r.size.height = lpLayoutParams.height;
			} else if( v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
				ViewGroup.MarginLayoutParams lpMarginLayout = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
				r.origin.x = lpMarginLayout.leftMargin;
				r.origin.y = lpMarginLayout.topMargin;
				r.size.width = lpMarginLayout.width;
				r.size.height = lpMarginLayout.height;
			} else if( v.getLayoutParams() instanceof ViewGroup.LayoutParams ) {
				ViewGroup.LayoutParams lpLayoutParams = v.getLayoutParams();
				// Plain LayoutParams have no margins, so wrapping them gives an origin of 0,0.
				ViewGroup.MarginLayoutParams lpMarginLayout = new ViewGroup.MarginLayoutParams(lpLayoutParams);
				r.origin.x = lpMarginLayout.leftMargin;
				r.origin.y = lpMarginLayout.topMargin;
				r.size.width = lpMarginLayout.width;
				r.size.height = lpMarginLayout.height;
			}

		}

		return r;
	}

	/**
	 * Float coordinates are cut to int, so an x of 10.7 becomes a left margin of 10.
	 */
	public static void setFrame(View v, CGRect r) {

		if( v.getLayoutParams() != null ) {

			ViewGroup.MarginLayoutParams lpMarginLayout = null;
			if( v.getLayoutParams() instanceof ConstraintLayout.LayoutParams ) {
				// Pins the left and top edges to the parent so the margins act as offsets from its
				// corner.
				lpMarginLayout = (ConstraintLayout.LayoutParams)v.getLayoutParams();
				((ConstraintLayout.LayoutParams)lpMarginLayout).leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
				((ConstraintLayout.LayoutParams)lpMarginLayout).topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
			} else if( v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
				lpMarginLayout = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
			} else if( v.getLayoutParams() instanceof ViewGroup.LayoutParams ) {
				ViewGroup.LayoutParams lpLayoutParams = v.getLayoutParams();
				// A new margin object replaces the plain params when it is applied below.
				lpMarginLayout = new ViewGroup.MarginLayoutParams(lpLayoutParams);
			}
			
			lpMarginLayout.leftMargin = (int)r.origin.x;
			lpMarginLayout.topMargin = (int)r.origin.y;
			lpMarginLayout.width = (int)r.size.width;
			lpMarginLayout.height = (int)r.size.height;

			v.setLayoutParams(lpMarginLayout);

		} else {
			
			if( useConstraintLayout ) {

				ConstraintLayout.LayoutParams lpLayoutLayout = new ConstraintLayout.LayoutParams((int)r.size.width, (int)r.size.height);

				lpLayoutLayout.leftMargin = (int)r.origin.x;
				lpLayoutLayout.topMargin = (int)r.origin.y;

				// Constraints point at the parent only when the view already has one.
				if( v.getParent() != null ) {
					lpLayoutLayout.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
					lpLayoutLayout.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
				} else {
					lpLayoutLayout.leftToLeft = 0;
					lpLayoutLayout.topToTop = 0;
				}

				v.setLayoutParams(lpLayoutLayout);

			} else {
				
				ViewGroup.MarginLayoutParams lpMarginLayout = new ViewGroup.MarginLayoutParams((int)r.size.width, (int)r.size.height);

				lpMarginLayout.leftMargin = (int)r.origin.x;
				lpMarginLayout.topMargin = (int)r.origin.y;

				v.setLayoutParams(lpMarginLayout);
			}
		}
	}

	public static CGPoint convertPoint(CGPoint pt, View fromView, View toView) {
		int []fromViewLocation = new int[2];
		int []toViewLocation = new int[2];
		
		fromView.getLocationOnScreen(fromViewLocation);
		toView.getLocationOnScreen(toViewLocation);
		
		// Adds the offset between the two views' screen positions. For example, with fromView at
		// (100,50), toView at (40,20) and a point (5,5), the result is (65,35).
		return new CGPoint(fromViewLocation[0]-toViewLocation[0]+pt.x, fromViewLocation[1]-toViewLocation[1]+pt.y);
	}
	
	public static CGRect convertRect(CGRect r, View fromView, View toView) {
		int []fromViewLocation = new int[2];
		int []toViewLocation = new int[2];
		
		fromView.getLocationOnScreen(fromViewLocation);
		toView.getLocationOnScreen(toViewLocation);
		
		// The last two arguments are the right and bottom edges, not width and height.
		return new CGRect(fromViewLocation[0]-toViewLocation[0]+r.origin.x, fromViewLocation[1]-toViewLocation[1]+r.origin.y, fromViewLocation[0]-toViewLocation[0]+r.origin.x+r.size.width, fromViewLocation[1]-toViewLocation[1]+r.origin.y+r.size.height);
	}
}
