/*
 * A toggle button that paints its own image. On first use it draws a white background with a
 * light-grey dashed frame and dashed centre cross, adds a black stroke chosen by the view's tag
 * (an edge or middle line, a diagonal, an outline or an outlined cross), and caches the result as
 * the unselected bitmap. Selecting lays a translucent blue fill over a copy of that bitmap and
 * caches it too. A touch-down swaps between the two images, sets the border type to line or none,
 * and notifies the listener. On touch-up, views tagged NONE, OUTLINE or GRIDOUTLINE return to
 * unselected.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telrelix.csobject.CGPoint;
import com.telrelix.csobject.CGRect;
import com.telrelix.csobject.CSBorder;
import com.telrelix.csobject.CSFrame;
import com.telrelix.csobject.CSObject;

/**
 * 按钮的基本实现类，实现按钮的选择状态以及处理选择状态改变事件
 */

public class CSPresetImageView extends AppCompatImageView {

    /**
     * Sizes in dp that init multiplies by the screen density once per instance. At density 2 the
     * dashed width becomes 1.2 px and the solid width 2 px. The margin stays 0, so the dashed
     * frame starts at the view edge.
     */
    private float DASHED_MARGIN_VALUE = 0;
    private float USED_DASHEDLINEWIDTH = 0.6f;
    private float USED_LINEWIDTH = 1;
    private boolean _selected;
    /**
     * Both bitmaps are built lazily and kept. Nothing here clears them, so they keep the frame
     * size they had when first built.
     */
    private Bitmap _unselectedBitmap;
    private Bitmap _selectedBitmap;
    private CSBorder _border;
    private OnPresetImageViewStateListener _listen;
    /**
     * When false, touches neither toggle nor unselect, but they are still passed to the
     * superclass.
     */
    public boolean canBeClicked;

    public CSPresetImageView(Context context) {
        super(context);
        init(context);
    }

    public CSPresetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CSPresetImageView(Context context, AttributeSet attrs,
                             int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        init(context);
    }

    private void init(Context context) {
        _selected = false;
        canBeClicked = true;
        _unselectedBitmap = null;
        _selectedBitmap = null;
        _border = new CSBorder();
        DASHED_MARGIN_VALUE *= DensityUtil.getDensity(context);
        USED_DASHEDLINEWIDTH *= DensityUtil.getDensity(context);
        USED_LINEWIDTH *= DensityUtil.getDensity(context);
        _listen = null;
    }

    /**
     * 预置图形按钮的标志
     */
    public enum PRESETIMAGEVIEWID {
        PRESETIMAGEVIEWTAG_HT,
        PRESETIMAGEVIEWTAG_HM,
        PRESETIMAGEVIEWTAG_HB,
        PRESETIMAGEVIEWTAG_NOTHING,

        PRESETIMAGEVIEWTAG_VL,
        PRESETIMAGEVIEWTAG_VM,
        PRESETIMAGEVIEWTAG_VR,
        PRESETIMAGEVIEWTAG_NONE,

        PRESETIMAGEVIEWTAG_OUTLINE,
        PRESETIMAGEVIEWTAG_GRIDOUTLINE,
    }

    public void setOnPresetImageViewStateListener(OnPresetImageViewStateListener listener) {
        _listen = listener;
    }

    public boolean selected() {
        return _selected;
    }

    public CSBorder border() {
        return _border;
    }

    /**
     * Creates a border only when none exists; init always creates one, so this matters only if it
     * was cleared elsewhere.
     */
    public void willUseBorder() {
        if (_border == null) {
            _border = new CSBorder();
        }
    }

    /**
     * 从对象复制边框
     *
     * @param object 需要复制的对象
     */
    public void duplicateBorderWithObject(CSObject object) {
        // Copies the values of the object's border into this view's own border instead of sharing
        // the reference; the object must be non-null.
        _border.duplicate(object.border);
    }

    /**
     * 从边框复制边框
     *
     * @param border 需要复制的边框
     */
    public void duplicateBorderWithBorder(CSBorder border) {
        _border.duplicate(border);
    }

    /**
     * 获取用于虚线选中框的边框
     *
     * @return 边框
     */
    private CGRect boundsOfUsedCenter() {
        // Takes the view frame, moves its origin to 0,0 to get local drawing coordinates, then
        // insets it by the margin on every side. A 100×100 frame with margin 0 stays 0,0,100,100.
        CGRect usedCenterRect;
        usedCenterRect = CSFrame.frame(this);
        usedCenterRect.origin = CGPoint.CGPointZero();
        usedCenterRect.origin.x += DASHED_MARGIN_VALUE;
        usedCenterRect.origin.y += DASHED_MARGIN_VALUE;
        usedCenterRect.size.width -= (DASHED_MARGIN_VALUE * 2);
        usedCenterRect.size.height -= (DASHED_MARGIN_VALUE * 2);
        return usedCenterRect;
    }

    /**
     * 绘制基本图形
     *
     * @param canvas 画布
     */
    private void drawBaseShape(Canvas canvas) {
        Paint paint;
        CGRect uRect;
////-----------------------------------------
        uRect = CSFrame.frame(this);
        uRect.origin = CGPoint.CGPointZero();
        // draw white background
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(CGRect.CGRect2Rect(uRect), paint);
////-----------------------------------------
        uRect = boundsOfUsedCenter();
        // A stroke is centred on the rectangle edge, so the rectangle is inset by half the line
        // width to keep the whole line inside the bitmap. With a 1.2 px line on a 100 px view, the
        // rectangle runs from 0.6 to 99.4.
        uRect.origin.x += USED_DASHEDLINEWIDTH / 2;
        uRect.origin.y += USED_DASHEDLINEWIDTH / 2;
        uRect.size.width -= USED_DASHEDLINEWIDTH;
        uRect.size.height -= USED_DASHEDLINEWIDTH;
        // draw dashedrect
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(USED_DASHEDLINEWIDTH);
        paint.setColor(Color.LTGRAY);
        // 虚线的宽度 = 3 * 线宽
        float[] line_sapce = {paint.getStrokeWidth() * 3, paint.getStrokeWidth() * 3};
        DashPathEffect dashPathEffect = new DashPathEffect(line_sapce, 0);
        paint.setPathEffect(dashPathEffect);
        paint.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawRect(CGRect.CGRect2Rect(uRect), paint);
////-----------------------------------------
        // draw dashed center lines
        Path path = new Path();
        // The horizontal centre line is at origin plus half the height, truncated to a whole
        // pixel, plus half a stroke. For origin 0.6 and height 98.8: 0.6 + 49.4 = 50, which stays
        // 50 and becomes 50.6.
        CGPoint spt = new CGPoint(uRect.origin);
        spt.y += uRect.size.height / 2;
        spt.y = (int) (spt.y);
        spt.y += USED_DASHEDLINEWIDTH / 2;
        CGPoint ept = new CGPoint(spt);
        ept.x = spt.x + uRect.size.width;
        path.moveTo(spt.x, spt.y);
        path.lineTo(ept.x, ept.y);
        canvas.drawPath(path, paint);
        path.reset();
        // Mirrors the horizontal centre line for x, giving a vertical dashed line that reuses the
        // same dashed paint.
        spt = new CGPoint(uRect.origin);
        spt.x += uRect.size.width / 2;
        spt.x = (int) (spt.x);
        spt.x += USED_DASHEDLINEWIDTH / 2;
        ept = new CGPoint(spt);
        ept.y = spt.y + uRect.size.height;
        path.moveTo(spt.x, spt.y);
        path.lineTo(ept.x, ept.y);
        canvas.drawPath(path, paint);
    }

    /**
     * 生成未选中状态的图像
     */
    private void makeUnselectedImage() {
        Paint paint;
        CGRect uRect;
        Path path;
        CGPoint spt;
        CGPoint ept;
////-----------------------------------------
        uRect = CSFrame.frame(this);
        uRect.origin = CGPoint.CGPointZero();
        // create bitmap
        _unselectedBitmap = Bitmap.createBitmap((int) uRect.size.width, (int) uRect.size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_unselectedBitmap);
////-----------------------------------------
        drawBaseShape(canvas);
////-----------------------------------------
        uRect = boundsOfUsedCenter();
        // draw shape
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(USED_LINEWIDTH);
        paint.setColor(Color.BLACK);
        path = new Path();
        spt = new CGPoint(uRect.origin);
        ept = new CGPoint(spt);
        // Tags are compared by reference against the enum constants. A tag that matches none of
        // them leaves both points at the origin, and the final block strokes a zero-length path.
        if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_HT) {
            // Lines at an edge are shifted inward by half a stroke so they are not clipped. With a
            // 2 px line, the top line sits at y = 1.
            spt.y += paint.getStrokeWidth() / 2;
            ept = new CGPoint(spt);
            ept.x = spt.x + uRect.size.width;
        } else if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_HM) {
            spt.y += uRect.size.height / 2;
            spt.y += paint.getStrokeWidth() / 2;
            ept = new CGPoint(spt);
            ept.x = spt.x + uRect.size.width;
        } else if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_HB) {
            spt.y += uRect.size.height;
            spt.y -= paint.getStrokeWidth() / 2;
            ept = new CGPoint(spt);
            ept.x = spt.x + uRect.size.width;
        } else if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_NOTHING) {
            ept.x = spt.x + uRect.size.width;
            ept.y = spt.y + uRect.size.height;
            // 虚线的宽度 = 3 * 线宽
            float[] line_sapce = {USED_DASHEDLINEWIDTH * 3, USED_DASHEDLINEWIDTH * 3};
            DashPathEffect dashPathEffect = new DashPathEffect(line_sapce, 0);
            paint.setPathEffect(dashPathEffect);
            paint.setStrokeWidth(USED_DASHEDLINEWIDTH);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setColor(Color.LTGRAY);
        } else if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_VL) {
            spt.x += paint.getStrokeWidth() / 2;
            ept = new CGPoint(spt);
            ept.y = spt.y + uRect.size.height;
        } else if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_VM) {
            // The middle x is truncated to a whole pixel before the half-stroke offset, like the
            // centre lines in drawBaseShape.
            spt.x += uRect.size.width / 2;
            spt.x = (int) (spt.x);
            spt.x += paint.getStrokeWidth() / 2;
            ept = new CGPoint(spt);
            ept.y = spt.y + uRect.size.height;
        } else if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_VR) {
            spt.x += uRect.size.width;
            spt.x -= paint.getStrokeWidth() / 2;
            ept = new CGPoint(spt);
            ept.y = spt.y + uRect.size.height;
        } else if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_NONE) {
            // nothing
        } else if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_OUTLINE || this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_GRIDOUTLINE) {
            // The outline is drawn right here, inset by half the solid line width. The final block
            // therefore skips these tags.
            uRect.origin.x += USED_LINEWIDTH / 2;
            uRect.origin.y += USED_LINEWIDTH / 2;
            uRect.size.width -= USED_LINEWIDTH;
            uRect.size.height -= USED_LINEWIDTH;

            paint.setStrokeWidth(USED_LINEWIDTH);
            paint.setColor(Color.BLACK);
            canvas.drawRect(CGRect.CGRect2Rect(uRect), paint);

            // Adds a black horizontal and a vertical middle line inside the outline, each aligned
            // to a whole pixel plus half a stroke.
            if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_GRIDOUTLINE) {
                paint.setStrokeWidth(USED_LINEWIDTH);
                paint.setColor(Color.BLACK);
                spt.y += uRect.size.height / 2;
                spt.y = (int) (spt.y);
                spt.y += paint.getStrokeWidth() / 2;
                ept = new CGPoint(spt);
                ept.x = spt.x + uRect.size.width;
                path.moveTo(spt.x, spt.y);
                path.lineTo(ept.x, ept.y);
                canvas.drawPath(path, paint);
                path.reset();
                spt = new CGPoint(uRect.origin);
                ept = new CGPoint(spt);
                spt.x += uRect.size.width / 2;
                spt.x = (int) (spt.x);
                spt.x += paint.getStrokeWidth() / 2;
                ept = new CGPoint(spt);
                ept.y = spt.y + uRect.size.height;
                path.moveTo(spt.x, spt.y);
                path.lineTo(ept.x, ept.y);
                canvas.drawPath(path, paint);
                path.reset();
            }
        }
        // Every tag except NONE, OUTLINE and GRIDOUTLINE only set up spt and ept above; the single
        // segment is stroked here. NONE shows just the base shape.
        if (this.getTag() != PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_NONE && this.getTag() != PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_OUTLINE && this.getTag() != PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_GRIDOUTLINE) {
            path.moveTo(spt.x, spt.y);
            path.lineTo(ept.x, ept.y);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Marks the view selected and shows the cached selected image, building it on first call. The
     * selected image is a copy of the unselected one, so that bitmap is made first if missing.
     */
    public void select() {
        Paint paint;
        CGRect uRect;
        Canvas canvas;
////-----------------------------------------
        _selected = true;
////-----------------------------------------
        if (_selectedBitmap == null) {
            // if not created then create
            if (_unselectedBitmap == null) {
                this.makeUnselectedImage();
            }
            uRect = CSFrame.frame(this);
            uRect.origin = CGPoint.CGPointZero();
            _selectedBitmap = Bitmap.createBitmap((int) uRect.size.width, (int) uRect.size.height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(_selectedBitmap);
////-----------------------------------------
            canvas.drawBitmap(_unselectedBitmap, 0, 0, null);
            // fill blue in the background
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            // Alpha 51 of 255 gives about 20% opaque blue over the whole image, so the base
            // drawing stays visible.
            paint.setColor(Color.argb(51, 0, 0, 255));
            canvas.drawRect(CGRect.CGRect2Rect(uRect), paint);
        }
////-----------------------------------------
        this.setImageBitmap(_selectedBitmap);
        // Stores the enum ordinal as the border type. Unselect sets the NOBORDER ordinal, so the
        // border follows the selection state.
        _border.borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
    }

    /**
     * Shows the unselected image, building it if it does not exist yet, and clears the selection
     * flag.
     */
    public void unselect() {
        _selected = false;
        if (_unselectedBitmap == null) {
            // if not created then create
            this.makeUnselectedImage();
        }
        this.setImageBitmap(_unselectedBitmap);
        _border.borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Toggling happens on touch-down, not on click. The listener runs after the state changes,
        // so it can read the new value through selected().
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // toggle the selection when clicked
            if (this.canBeClicked) {
                if (_selected) {
                    this.unselect();
                } else {
                    this.select();
                }
                if (_listen != null) {
                    _listen.onPresetImageViewStateChanged(this);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (this.canBeClicked) {
                // These tags act as momentary buttons. They revert on touch-up without notifying
                // the listener, so the listener last saw them selected.
                if (this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_NONE || this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_OUTLINE || this.getTag() == PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_GRIDOUTLINE) {
                    this.unselect();
                }
            }
        }
        // ACTION_UP reaches this method only if the superclass returned true for ACTION_DOWN,
        // which View does when the view is, for example, clickable.
        return super.onTouchEvent(event);
    }

    /**
     * Called once per touch-down toggle, after select or unselect has updated the image and the
     * border.
     */
    public interface OnPresetImageViewStateListener {
        public void onPresetImageViewStateChanged(CSPresetImageView imageView);
    }
}
