/*
 * Draws a callout: a yellow rounded box with a black outline and a triangular pointer at one of
 * four corners, holding an icon and a multi-line text label as child views. initWithFrame creates
 * the children and has to run before useTip. useTip sets the text and the pointer corner, moves
 * the children clear of the pointer and requests a redraw. onLayout places each child at the
 * rectangle CSFrame reports for it, and onDraw paints, in order, the box, the pointer fill and the
 * pointer's two outer edges.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CSMasterTip extends ViewGroup {
    /**
     * The size constants add up: 10 margin + 32 icon + 608 label + 10 margin is the 660 width, and
     * 10 + 20 pointer + 200 label + 10 is the 240 height.
     */
    public static final int MASTERTIP_WIDTH                             = 660;
    public static final int MASTERTIP_HEIGHT                            = 240;

    public static final int MASTERTIP_TIP_WIDTH                         = 608;
    public static final int MASTERTIP_TIP_HEIGHT                        = 200;

    public static final int MASTERTIP_MARGIN_LR                         = 10;
    public static final int MASTERTIP_MARGIN_TB                         = 10;

    public static final int MASTERTIP_IMAGE_WIDTH                       = 32;
    public static final int MASTERTIP_IMAGE_HEIGHT                      = 32;

    public static final int MASTERTIP_TRIANGLE_WIDTH                    = 20;
    public static final int MASTERTIP_TRIANGLE_HEIGHT                   = 20;

    /**
     * Stroke width for the outline and the pointer edges; the outline is inset by half of it on
     * each side.
     */
    private final float MASTERTIP_LINE_WIDTH = 2;

    public static enum MASTERTIPDIRECTION {
        MASTERTIP_LT,
        MASTERTIP_RT,
        MASTERTIP_LB,
        MASTERTIP_RB
    };

    private ImageView _imageView;
    private TextView _lableTip;

    /**
     * onDraw reads this to pick both the body offset and the pointer points; it is null until
     * initWithFrame sets it.
     */
    MASTERTIPDIRECTION _usedDirection;

    public CSMasterTip(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed from their CSFrame rectangles, not from measured sizes.
        final int count = getChildCount();

        for (int index = 0; index < count; index++) {
            View view = getChildAt(index);

            CGRect rectView = CSFrame.frame(view);
            view.layout((int)rectView.origin.x, (int)rectView.origin.y, (int)(rectView.origin.x + rectView.size.width), (int)(rectView.origin.y + rectView.size.height));
        }
    }

    public void initWithFrame(CGRect rect) {
        setBackgroundColor(Color.argb(0, 0, 0, 0)); // CLEAR

        // The icon starts at y 42 and the label at the top margin until useTip places them for a
        // direction.
        _usedDirection = MASTERTIPDIRECTION.MASTERTIP_LT;
        CGRect rectImage = CGRect.CGRectZero();
        rectImage.origin.x = MASTERTIP_MARGIN_LR;
        rectImage.origin.y = 42.0F;
        rectImage.size.width = MASTERTIP_IMAGE_WIDTH;
        rectImage.size.height = MASTERTIP_IMAGE_HEIGHT;

        _imageView = new ImageView(getContext());
        _imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _imageView.setBackgroundColor(Color.argb(0, 0, 0, 0)); // CLEAR
        _imageView.setImageResource(CSObject.MASTERTIP_RESID);
        addView(_imageView);
        CSFrame.setFrame(_imageView, rectImage);

        CGRect rectTip = CGRect.CGRectZero();
        rectTip.origin.x = MASTERTIP_MARGIN_LR;
        rectTip.origin.y = MASTERTIP_MARGIN_TB;
        rectTip.size.width = MASTERTIP_TIP_WIDTH;
        rectTip.size.height = MASTERTIP_TIP_HEIGHT;

        _lableTip = new TextView(getContext());
        _lableTip.setBackgroundColor(Color.argb(0, 0, 0, 0)); // CLEAR
        _lableTip.setTypeface(null);

        _lableTip.setSingleLine(false);
        _lableTip.setTextIsSelectable(false);
        // The text is 12 dip, wraps over several lines and cannot be selected.
        _lableTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        addView(_lableTip);
        CSFrame.setFrame(_lableTip, rectTip);
    }

    public void useTip(String lpstrTip, MASTERTIPDIRECTION anDirection) {
        _lableTip.setText(lpstrTip);
        _usedDirection = anDirection;

        CGRect rect = CGRect.CGRectZero();

        // A top pointer pushes both children down by its height (y = 10 + 20 = 30). A bottom
        // pointer leaves them at the 10 margin, since it uses the bottom strip instead.
        if (anDirection == MASTERTIPDIRECTION.MASTERTIP_LT || anDirection == MASTERTIPDIRECTION.MASTERTIP_RT) {
            CGRect rectImage = CSFrame.frame(_imageView);
            rectImage.origin.x = MASTERTIP_MARGIN_LR;
            rectImage.origin.y = MASTERTIP_MARGIN_TB + MASTERTIP_TRIANGLE_HEIGHT;
            CSFrame.setFrame(_imageView, rectImage);

            CGRect rectTip = CSFrame.frame(_lableTip);

            // The label starts just right of the icon: x = 10 + 32 = 42, using the icon width set
            // in initWithFrame.
            rectTip.origin.x = MASTERTIP_MARGIN_LR + CSFrame.frame(_imageView).size.width;
            rectTip.origin.y = MASTERTIP_MARGIN_TB + MASTERTIP_TRIANGLE_HEIGHT;
            CSFrame.setFrame(_lableTip, rectTip);

        }
        else if (anDirection == MASTERTIPDIRECTION.MASTERTIP_LB || anDirection == MASTERTIPDIRECTION.MASTERTIP_RB) {
            CGRect rectImage = CSFrame.frame(_imageView);
            rectImage.origin.x = MASTERTIP_MARGIN_LR;
            rectImage.origin.y = MASTERTIP_MARGIN_TB;
            CSFrame.setFrame(_imageView, rectImage);

            CGRect rectTip = CSFrame.frame(_lableTip);
            rectTip.origin.x = MASTERTIP_MARGIN_LR + CSFrame.frame(_imageView).size.width;
            rectTip.origin.y = MASTERTIP_MARGIN_TB;
            CSFrame.setFrame(_lableTip, rectTip);

        }

        // Redraws so the box and pointer follow the new corner.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw rect
        CGRect rectClient = CSFrame.frame(this);
        // The body is the whole view minus a strip of pointer height. For a 660×240 view it is
        // 660×220, placed at y 20 for top pointers and y 0 for bottom ones.
        rectClient.origin = CGPoint.CGPointZero();
        rectClient.size.height -= MASTERTIP_TRIANGLE_HEIGHT;

        if (_usedDirection == MASTERTIPDIRECTION.MASTERTIP_LT || _usedDirection == MASTERTIPDIRECTION.MASTERTIP_RT) {
            rectClient.origin.y = MASTERTIP_TRIANGLE_HEIGHT;

        }

        Path path = new Path();

        // Corners are rounded with radius 12 in both directions.
        path.addRoundRect(CGRect.CGRect2RectF(rectClient), 12, 12, Path.Direction.CW);

        // 创建并设置画笔
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        // 绘制路径
        canvas.drawPath(path, paint);

        // draw frame
        rectClient.origin.x += 1;
        rectClient.origin.y += 1;
        rectClient.size.width -= (MASTERTIP_LINE_WIDTH / 2) * 2;
        rectClient.size.height -= (MASTERTIP_LINE_WIDTH / 2) * 2;

        // 重置路径
        path.reset();
        path.addRoundRect(CGRect.CGRect2RectF(rectClient), 12, 12, Path.Direction.CW);

        // reset() clears the fill settings, including the anti-alias flag from the constructor, so
        // anti-aliasing is set again.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(MASTERTIP_LINE_WIDTH);
        // 绘制路径
        canvas.drawPath(path, paint);

        // build polygon
        CGPoint pt1 = CGPoint.CGPointZero();
        CGPoint pt2 = CGPoint.CGPointZero();
        CGPoint pt3 = CGPoint.CGPointZero();

        CGRect rect = CSFrame.frame(this);

        // If no direction matches, all three points stay at (0, 0).
        if (_usedDirection == MASTERTIPDIRECTION.MASTERTIP_LT) {
            pt1.x = MASTERTIP_MARGIN_LR;
            pt1.y = MASTERTIP_TRIANGLE_HEIGHT;
            // The fill triangle reaches one line width into the body. Because it is painted after
            // the outline, it covers the border where the pointer joins and leaves that side open.
            // For LT the points are (10, 22), (10, 0) and (30, 22).
            pt1.y += MASTERTIP_LINE_WIDTH; // 重要

            pt2 = new CGPoint(pt1);
            pt2.y = 0;

            pt3 = new CGPoint(pt1);
            pt3.x += MASTERTIP_TRIANGLE_WIDTH;

        }
        else if (_usedDirection == MASTERTIPDIRECTION.MASTERTIP_RT) {
            // Right-hand pointers mirror the left ones: they start 10 px inside the right edge and
            // grow leftwards.
            pt1.x = rect.size.width - MASTERTIP_MARGIN_LR;
            pt1.y = MASTERTIP_TRIANGLE_HEIGHT;
            pt1.y += MASTERTIP_LINE_WIDTH;

            pt2 = new CGPoint(pt1);
            pt2.y = 0;

            pt3 = new CGPoint(pt1);
            pt3.x -= MASTERTIP_TRIANGLE_WIDTH;

        }
        else if (_usedDirection == MASTERTIPDIRECTION.MASTERTIP_LB) {
            pt1.x = MASTERTIP_MARGIN_LR;
            // A bottom pointer starts 20 px above the bottom edge, less one line width so it again
            // overlaps the outline, and ends at the bottom edge.
            pt1.y = rect.size.height - MASTERTIP_TRIANGLE_HEIGHT;
            pt1.y -= MASTERTIP_LINE_WIDTH;

            pt2 = new CGPoint(pt1);
            pt2.y = rect.size.height;

            pt3 = new CGPoint(pt1);
            pt3.x += MASTERTIP_TRIANGLE_WIDTH;

        }
        else if (_usedDirection == MASTERTIPDIRECTION.MASTERTIP_RB) {
            // For a 660×240 view, RB gives (650, 218), (650, 240) and (630, 218).
            pt1.x = rect.size.width - MASTERTIP_MARGIN_LR;
            pt1.y = rect.size.height - MASTERTIP_TRIANGLE_HEIGHT;
            pt1.y -= MASTERTIP_LINE_WIDTH;

            pt2 = new CGPoint(pt1);
            pt2.y = rect.size.height;

            pt3 = new CGPoint(pt1);
            pt3.x -= MASTERTIP_TRIANGLE_WIDTH;

        }

        // 重置路径
        path.reset();
        path.moveTo(pt1.x, pt1.y);
        path.lineTo(pt2.x, pt2.y);
        path.lineTo(pt3.x, pt3.y);
        path.close();

        // draw polygon
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        // 绘制路径
        canvas.drawPath(path, paint);

        // draw line
        CGPoint linept1 = CGPoint.CGPointZero();
        CGPoint linept2 = CGPoint.CGPointZero();
        CGPoint linept3 = CGPoint.CGPointZero();

        if (_usedDirection == MASTERTIPDIRECTION.MASTERTIP_LT) {
            linept1.x = MASTERTIP_MARGIN_LR;
            linept1.y = MASTERTIP_TRIANGLE_HEIGHT;

            linept2 = new CGPoint(linept1);
            linept2.y = 0;

            linept3 = new CGPoint(linept1);
            linept3.x += MASTERTIP_TRIANGLE_WIDTH;

        }
        else if (_usedDirection == MASTERTIPDIRECTION.MASTERTIP_RT) {
            linept1.x = rect.size.width - MASTERTIP_MARGIN_LR;
            linept1.y = MASTERTIP_TRIANGLE_HEIGHT;

            linept2 = new CGPoint(linept1);
            linept2.y = 0;

            linept3 = new CGPoint(linept1);
            linept3.x -= MASTERTIP_TRIANGLE_WIDTH;

        }
        else if (_usedDirection == MASTERTIPDIRECTION.MASTERTIP_LB) {
            linept1.x = MASTERTIP_MARGIN_LR;
            linept1.y = rect.size.height - MASTERTIP_TRIANGLE_HEIGHT;

            linept2 = new CGPoint(linept1);
            linept2.y = rect.size.height;

            linept3 = new CGPoint(linept1);
            linept3.x += MASTERTIP_TRIANGLE_WIDTH;

        }
        else if (_usedDirection == MASTERTIPDIRECTION.MASTERTIP_RB) {
            linept1.x = rect.size.width - MASTERTIP_MARGIN_LR;
            linept1.y = rect.size.height - MASTERTIP_TRIANGLE_HEIGHT;

            linept2 = new CGPoint(linept1);
            linept2.y = rect.size.height;

            linept3 = new CGPoint(linept1);
            linept3.x -= MASTERTIP_TRIANGLE_WIDTH;

        }

        // 重置路径
        path.reset();
        path.moveTo(linept1.x, linept1.y);
        path.lineTo(linept2.x, linept2.y);
        path.lineTo(linept3.x, linept3.y);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(MASTERTIP_LINE_WIDTH);
        // 绘制路径
        canvas.drawPath(path, paint);

    }

}
