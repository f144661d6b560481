/*
 * Draws a horizontal line shape whose stroke runs through the vertical centre of its frame, with
 * an optional head (triangle, open, stealth, diamond or oval) at each end, and keeps the frame
 * sized to fit the heads. Each useLine variant and onRedrawStyle call
 * redraw4BeinOrEndPointChanged, which takes the taller of the two end heights, saves it in
 * _realHeight and pads the frame to at least MIN_LINE_FRAME_HEIGH; realFrame later strips that
 * padding off for the two handle points built by calculatePoint. onDrawShape trims the line body
 * so it ends inside each head, strokes it with a dash pattern scaled by the line width, and then
 * draws the heads on top. Every height and depth helper is linear in border.lineWidth, so frame
 * height, padding and head shape stay consistent when the width changes.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Assigning the public arrow fields directly does not resize the frame; call useLine() afterwards
 * so the height matches the new heads.
 */
public class CSLine extends CSShape {
    /**
     * Smallest frame height. A line whose tallest end is shorter gets a frame this tall with its
     * band centred in it, e.g. lineWidth 2 with triangle heads gives a band of 6, so the frame is
     * padded to 48.
     */
    private static final float MIN_LINE_FRAME_HEIGH = 48;

    /**
     * Head at the left (begin) end; with MSPUB_NO_ARROW this end adds no padding and contributes
     * only border.lineWidth to the height.
     */
    public ARROWSTYLE beginArrowStyle;
    public ARROWSIZE beginArrowSize;
    /**
     * Head at the right end, handled exactly like beginArrowStyle with the geometry mirrored.
     */
    public ARROWSTYLE endArrowStyle;
    public ARROWSIZE endArrowSize;

    /**
     * Tight band height (tallest end, rounded up) before padding to MIN_LINE_FRAME_HEIGH;
     * realFrame uses it to remove the padding again.
     */
    private float _realHeight;

    /**
     * Both ends start plain at MSPUB_H1_V0; the frame itself is set later by initWithFrame.
     */
    public CSLine(Context context) {
        super(context);
        beginArrowStyle = ARROWSTYLE.MSPUB_NO_ARROW;
        beginArrowSize = ARROWSIZE.MSPUB_H1_V0;
        endArrowStyle =  ARROWSTYLE.MSPUB_NO_ARROW;
        endArrowSize =  ARROWSIZE.MSPUB_H1_V0;
    }

    /**
     * Resets to a plain line: no fill, line border at DEFAULT_LINE_WIDHT drawn outside the frame,
     * no heads. Until a useLine call refits the frame, _realHeight simply equals the given frame
     * height.
     */
    public void initWithFrame(CGRect frame) {
        super.initWithFrame(frame, true);

        _realHeight = frame.size.height;

        fill.fillType = FILLTYPE.NONEFILL.ordinal();
        border.borderType = BORDERTYPE.LINEBORDER.ordinal();
        border.lineWidth = DEFAULT_LINE_WIDHT;
        beginArrowStyle = ARROWSTYLE.MSPUB_NO_ARROW;
        beginArrowSize = ARROWSIZE.MSPUB_H1_V0;
        endArrowStyle = ARROWSTYLE.MSPUB_NO_ARROW;
        endArrowSize = ARROWSIZE.MSPUB_H1_V0;
        border.drawBorderInsideFrame = false;
    }

    /**
     * Keeps the current border and heads and only refits the frame to them, for use after the
     * public fields or the border were changed directly.
     */
    public void useLine() {
        // 重新画笔
        redraw4BeinOrEndPointChanged();
    }

    /**
     * Applies the four head settings, resets fill to none and the border to a line of
     * DEFAULT_LINE_WIDHT (lineColor and lineType are not touched here), then refits the frame for
     * the new heads.
     */
    public void useLine(ARROWSTYLE bst, ARROWSIZE bsz, ARROWSTYLE est, ARROWSIZE esz) {
        beginArrowStyle = bst;
        beginArrowSize = bsz;
        endArrowStyle = est;
        endArrowSize = esz;
        border.drawBorderInsideFrame = false;

        fill.fillType = FILLTYPE.NONEFILL.ordinal();
        border.borderType = BORDERTYPE.LINEBORDER.ordinal();
        border.lineWidth = DEFAULT_LINE_WIDHT;

        redraw4BeinOrEndPointChanged();
    }

    /**
     * Copies borderStyle into border via duplicate before setting the heads, so the refit at the
     * end sees the copied width; drawBorderInsideFrame is assigned after the copy so the copied
     * value cannot override it.
     */
    public void useLine(CSBorder borderStyle, ARROWSTYLE bst, ARROWSIZE bsz, ARROWSTYLE est, ARROWSIZE esz) {
        fill.fillType = FILLTYPE.NONEFILL.ordinal();
        border.duplicate(borderStyle);
        beginArrowStyle = bst;
        beginArrowSize = bsz;
        endArrowStyle = est;
        endArrowSize = esz;
        border.drawBorderInsideFrame = false;
        redraw4BeinOrEndPointChanged();
    }

    @Override
    public void onRedrawStyle() {
        redraw4BeinOrEndPointChanged();
        invalidate();
    }

    /**
     * Builds the copy at newOriginPoint with this line's size: super.duplicate creates it,
     * initWithFrame resets it to plain defaults with the moved frame, and useLine then reapplies
     * this line's border and heads, which refits its frame. The cast throws ClassCastException
     * unless super.duplicate returns a CSLine.
     */
    public @Override CSObject duplicate(CGPoint newOriginPoint) {
        CGRect frame = CSFrame.frame(this);
        frame.origin = newOriginPoint;
        CSObject obj = super.duplicate(newOriginPoint);
        CSLine objline = (CSLine)obj;
        objline.initWithFrame(frame);
        objline.useLine(border, beginArrowStyle, beginArrowSize, endArrowStyle, endArrowSize);

        return obj;
    }

    /**
     * Same refit as redraw4BeinOrEndPointChanged, step for step; see there for the arithmetic.
     */
    private void resetFrame4BeinOrEndPointChanged() {
        float bh = heightOfBeginPoint();
        float eh = heightOfEndPoint();
        float nn = bh < eh ? eh : bh;
        nn = (float)Math.ceil(nn);

        CGRect frame = CSFrame.frame(this);
        float lh = frame.size.height;
        frame.size.height = nn;

        _realHeight = frame.size.height;

        if (frame.size.height < MIN_LINE_FRAME_HEIGH) {
            frame.origin.y -= (MIN_LINE_FRAME_HEIGH - lh) / 2;
            frame.size.height = MIN_LINE_FRAME_HEIGH;
        }

        resetFrame(frame);
    }

    /**
     * Refits the frame: the taller end height, rounded up with ceil, becomes the band height saved
     * in _realHeight, e.g. lineWidth 3 with a triangle begin (9) and an open end (15) gives 15.
     */
    private void redraw4BeinOrEndPointChanged() {
        float bh = heightOfBeginPoint();
        float eh = heightOfEndPoint();
        float nn = bh < eh ? eh : bh;
        nn = (float)Math.ceil(nn);

        CGRect frame = CSFrame.frame(this);
        // lh is the height before the refit; the centring shift below is measured against it, so a
        // frame that is already 48 tall is not moved again.
        float lh = frame.size.height;
        frame.size.height = nn;

        _realHeight = frame.size.height;

        // Pads short bands to MIN_LINE_FRAME_HEIGH: a fresh 6-tall frame (lineWidth 2, triangle
        // heads) moves up (48 − 6) / 2 = 21 and becomes 48 tall, keeping its centre line in place.
        if (frame.size.height < MIN_LINE_FRAME_HEIGH) {
            frame.origin.y -= (MIN_LINE_FRAME_HEIGH - lh) / 2;
            frame.size.height = MIN_LINE_FRAME_HEIGH;
        }

        resetFrame(frame);
    }

    /**
     * Undoes the padding. When _realHeight is below MIN_LINE_FRAME_HEIGH, the frame moves down by
     * half the gap and shrinks to _realHeight, so a 48-tall frame with a 6-tall band yields
     * origin.y + 21 and height 6; otherwise the frame is returned as it is.
     */
    public CGRect realFrame() {
        if (_realHeight >= MIN_LINE_FRAME_HEIGH) {
            return CSFrame.frame(this);
        }

        CGRect frame = CSFrame.frame(this);
        frame.origin.y += (MIN_LINE_FRAME_HEIGH - _realHeight) / 2;
        frame.size.height = _realHeight;

        return frame;
    }

    /**
     * With NOBORDER onDrawShape returns before drawing any head, so only lineWidth counts here; a
     * plain end, or a style not matched below, also gives lineWidth.
     */
    private float heightOfBeginPoint() {
        if (border.borderType == BORDERTYPE.NOBORDER.ordinal()) {
            return border.lineWidth;
        }

        if (beginArrowStyle == ARROWSTYLE.MSPUB_NO_ARROW) {
            return border.lineWidth;
        } else if (beginArrowStyle == ARROWSTYLE.MSPUB_TRIANGLE_ARROW) {
            return totalHeightOfLineWithTriangleArrow();
        } else if (beginArrowStyle == ARROWSTYLE.MSPUB_OPEN_ARROW) {
            return totalHeightOfLineWithOpenArrow();
        } else if (beginArrowStyle == ARROWSTYLE.MSPUB_STEALTH_ARROW) {
            return totalHeightOfLineWithStealthArrow();
        } else if (beginArrowStyle == ARROWSTYLE.MSPUB_DIAMOND_ARROW) {
            return totalHeightOfLineWithDiamondArrow();
        } else if (beginArrowStyle == ARROWSTYLE.MSPUB_OVAL_ARROW) {
            return totalHeightOfLineWithOvalArrow();
        }

        return border.lineWidth;
    }

    /**
     * Mirror of heightOfBeginPoint, reading endArrowStyle.
     */
    private float heightOfEndPoint() {
        if (border.borderType == BORDERTYPE.NOBORDER.ordinal()) {
            return border.lineWidth;
        }

        if (endArrowStyle == ARROWSTYLE.MSPUB_NO_ARROW) {
            return border.lineWidth;
        } else if (endArrowStyle == ARROWSTYLE.MSPUB_TRIANGLE_ARROW) {
            return totalHeightOfLineWithTriangleArrow();
        } else if (endArrowStyle == ARROWSTYLE.MSPUB_OPEN_ARROW) {
            return totalHeightOfLineWithOpenArrow();
        } else if (endArrowStyle == ARROWSTYLE.MSPUB_STEALTH_ARROW) {
            return totalHeightOfLineWithStealthArrow();
        } else if (endArrowStyle == ARROWSTYLE.MSPUB_DIAMOND_ARROW) {
            return totalHeightOfLineWithDiamondArrow();
        } else if (endArrowStyle == ARROWSTYLE.MSPUB_OVAL_ARROW) {
            return totalHeightOfLineWithOvalArrow();
        }

        return border.lineWidth;
    }

    /**
     * Triangle head is three line widths tall, e.g. 6 for lineWidth 2.
     */
    private float totalHeightOfLineWithTriangleArrow() {
        return border.lineWidth * 3;
    }

    /**
     * Depth of the triangle along the line is half its height times tan(60°), giving an
     * equilateral triangle; lineWidth 2 gives 0.5 × 1.732 × 6 ≈ 5.20.
     */
    private float widthOfNonLineWithTriangleArrow() {
        float th = totalHeightOfLineWithTriangleArrow();
        return 0.5f * (float)Math.tan(Math.PI / 3) * th;
    }

    /**
     * Open head: one line width plus three times 4/3 of it, i.e. 5 × lineWidth (15 for lineWidth
     * 3).
     */
    private float totalHeightOfLineWithOpenArrow() {
        return border.lineWidth + (4 * border.lineWidth / 3) * 3;
    }

    /**
     * Equilateral depth minus one line width, because the stroked tip sits one line width in from
     * the edge; lineWidth 3 gives 0.866 × 15 − 3 ≈ 9.99.
     */
    private float widthOfNonLineWithOpenArrow() {
        float th = totalHeightOfLineWithOpenArrow();
        return 0.5f * (float)Math.tan(Math.PI / 3) * th - border.lineWidth;
    }

    /**
     * Stealth head: one line width plus 8/3 of it, i.e. 11/3 × lineWidth (11 for lineWidth 3).
     */
    private float totalHeightOfLineWithStealthArrow() {
        return border.lineWidth + ((4 * border.lineWidth) / 3) * 2;
    }

    /**
     * Depth from the tip back to the barbs, equilateral as with the triangle; lineWidth 3 gives
     * 0.866 × 11 ≈ 9.53.
     */
    private float widthOfNonLineWithStealthArrow() {
        float th = totalHeightOfLineWithStealthArrow();
        return  0.5f * (float)Math.tan(Math.PI / 3) * th;
    }

    /**
     * Depth of the notch cut forward from the barbs: half of the head height less one line width,
     * times tan(30°); lineWidth 3 gives 0.5 × 0.577 × 8 ≈ 2.31, so the body ends about 9.53 − 2.31
     * ≈ 7.22 from the edge.
     */
    private float width2OfNonLineWithStealthArrow() {
        float th = totalHeightOfLineWithStealthArrow();
        return 0.5f * (float)Math.tan(Math.PI / 6) * (th - border.lineWidth);
    }

    /**
     * Oval head is a circle three line widths across, so height and width use the same value.
     */
    private float totalHeightOfLineWithOvalArrow() {
        return 3 * border.lineWidth;
    }

    private float widthOfNonLineWithOvalArrow() {
        return 3 * border.lineWidth;
    }

    /**
     * Diamond is a square turned 45° whose two diagonals are both 11/3 × lineWidth, so width and
     * height share one formula.
     */
    private float totalHeightOfLineWithDiamondArrow() {
        return border.lineWidth + (4 * border.lineWidth / 3) * 2;
    }

    private float widthOfNonLineWithDiamondArrow() {
        return border.lineWidth + (4 * border.lineWidth / 3) * 2;
    }

    /**
     * Strokes the body as one horizontal segment through the vertical centre of frame. Dash
     * lengths are multiples of half the line width, so patterns scale with thickness: for
     * lineWidth 4, MSPUB_DASH_GEL gives 8 on and 6 off. A line type not listed draws solid, as
     * MSPUB_DS_SOLID does.
     */
    private void drawLineOntoCanvas(Canvas ctx, CGRect frame) {
        Path path = new Path();
        CGPoint startPt = new CGPoint(frame.origin);
        startPt.y += frame.size.height / 2;
        path.moveTo(startPt.x, startPt.y);

        startPt.x += frame.size.width;
        path.lineTo(startPt.x, startPt.y);
        ctx.save();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        paint.setColor(border.lineColor);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(border.lineWidth);

        if (border.lineType == LINETYPE.MSPUB_DS_SOLID.ordinal()) {
            // solid line: no dash effect
        } else if (border.lineType == LINETYPE.MSPUB_DOT_SYS1.ordinal()) {
            // Zero-length dashes with round caps each become a dot one line width across, repeated
            // every line width along the path.
            float[] pts = {0, 2 * border.lineWidth / 2};
            paint.setPathEffect(new DashPathEffect(pts, 0));
            paint.setStrokeCap(Cap.ROUND);
        } else if (border.lineType == LINETYPE.MSPUB_DOT_SYS2.ordinal()) {
            float[] pts = {1 * border.lineWidth / 2, 1 * border.lineWidth / 2};
            paint.setPathEffect(new DashPathEffect(pts, 0));
            paint.setStrokeCap(Cap.BUTT);
        } else if (border.lineType == LINETYPE.MSPUB_DASH_GEL.ordinal()) {
            float[] pts = {4 * border.lineWidth / 2, 3 * border.lineWidth / 2};
            paint.setPathEffect(new DashPathEffect(pts, 0));
            paint.setStrokeCap(Cap.BUTT);
        } else if (border.lineType == LINETYPE.MSPUB_DASH_DOT_GEL.ordinal()) {
            // DashPathEffect takes alternating on and off lengths and needs an even count, so each
            // pattern lists dash, gap, dot, gap.
            float[] pts = {4 * border.lineWidth / 2, 3 * border.lineWidth / 2,
                    1 * border.lineWidth / 2, 3 * border.lineWidth / 2};
            paint.setPathEffect(new DashPathEffect(pts, 0));
            paint.setStrokeCap(Cap.BUTT);
        } else if (border.lineType == LINETYPE.MSPUB_LONG_DASH_GEL.ordinal()) {
            float[] pts = {8 * border.lineWidth / 2, 3 * border.lineWidth / 2};
            paint.setPathEffect(new DashPathEffect(pts, 0));
            paint.setStrokeCap(Cap.BUTT);
        } else if (border.lineType == LINETYPE.MSPUB_LONG_DASH_DOT_GEL.ordinal()) {
            float[] pts = {8 * border.lineWidth / 2, 3 * border.lineWidth / 2,
                    1 * border.lineWidth / 2, 3 * border.lineWidth / 2};
            paint.setPathEffect(new DashPathEffect(pts, 0));
            paint.setStrokeCap(Cap.BUTT);
        } else if (border.lineType == LINETYPE.MSPUB_LONG_DASH_DOT_DOT_GEL.ordinal()) {
            float[] pts = {8 * border.lineWidth / 2, 3 * border.lineWidth / 2,
                    1 * border.lineWidth / 2, 3 * border.lineWidth / 2,
                    1 * border.lineWidth / 2, 3 * border.lineWidth / 2};
            paint.setPathEffect(new DashPathEffect(pts, 0));
            paint.setStrokeCap(Cap.BUTT);
        }

        // 绘制边框
        ctx.drawPath(path, paint);

        ctx.restore();
    }

    /**
     * With NOBORDER the line is still stroked with lineColor and lineWidth through the frame
     * centre, but always solid, across the full width and with no heads.
     */
    private void drawNoBorder(CGRect rect, Canvas ctx) {
        Path path = new Path();

        CGPoint startPt = new CGPoint(rect.origin);
        startPt.y += rect.size.height / 2;
        path.moveTo(startPt.x, startPt.y);

        startPt.x += rect.size.width;
        path.lineTo(startPt.x, startPt.y);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        paint.setColor(border.lineColor);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(border.lineWidth);

        ctx.drawPath(path, paint);
    }

    /**
     * Fills path in color inside save/restore; used for the closed heads: triangle, stealth, oval
     * and diamond.
     */
    private void fillOnContextWithPath(Canvas ctx, Path path, int color) {
        ctx.save();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        paint.setColor(color);
        paint.setStyle(Style.FILL);

        ctx.drawPath(path, paint);
        ctx.restore();
    }

    /**
     * Strokes path at strokeWidth; used for the open head, which is an unfilled polyline.
     */
    private void strokeOnContextWithPath(Canvas ctx, Path path, int color, float strokeWidth) {
        ctx.save();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        paint.setColor(color);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        ctx.drawPath(path, paint);
        ctx.restore();
    }

    /**
     * rect.origin.y arrives at centre − lineWidth/2 (set in onDrawShape), so startPt.y +
     * lineWidth/2 is the centre line. The tip lies on that line at the frame edge, and the base
     * stands lw inward, reaching th/2 above and below.
     */
    private void drawLineTriangleArrow(CGRect rect, boolean isEndPoint, Canvas ctx) {
        Path path = new Path();
        float th = totalHeightOfLineWithTriangleArrow();
        float lw = widthOfNonLineWithTriangleArrow();

        CGPoint startPt = new CGPoint(rect.origin);
        CGPoint otherPt = new CGPoint(startPt);

        if (isEndPoint) {
            otherPt.x += rect.size.width - lw;
            otherPt.y += border.lineWidth / 2;
            otherPt.y -= th / 2;
            path.moveTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + rect.size.width;
            otherPt.y = startPt.y + border.lineWidth / 2;
            path.lineTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + (rect.size.width - lw);
            otherPt.y = startPt.y + border.lineWidth / 2;
            otherPt.y += th / 2;
            path.lineTo(otherPt.x, otherPt.y);
        } else {
            // Begin head mirrors the end head: tip at the left edge with x unchanged, base at
            // origin + lw.
            otherPt.y += border.lineWidth / 2;
            path.moveTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + lw;
            otherPt.y = startPt.y - th / 2;
            otherPt.y += border.lineWidth / 2;
            path.lineTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + lw;
            otherPt.y = startPt.y + border.lineWidth / 2;
            otherPt.y += th / 2;
            path.lineTo(otherPt.x, otherPt.y);
        }

        path.close();
        // 绘制FILL
        fillOnContextWithPath(ctx, path, border.lineColor);
    }

    /**
     * Open head is a stroked, unclosed chevron. Its tip is pulled in one line width from the edge,
     * and its arm ends sit lineWidth/2 inside ±th/2, so the stroke stays within the head height:
     * for lineWidth 3 the arms end 6 above and 6 below the centre line.
     */
    private void drawLineOpenArrow(CGRect rect, boolean isEndPoint, Canvas ctx) {
        Path path = new Path();
        float th = totalHeightOfLineWithOpenArrow();
        float lw = widthOfNonLineWithOpenArrow();

        CGPoint startPt = new CGPoint(rect.origin);
        CGPoint otherPt = new CGPoint(startPt);

        if (isEndPoint) {
            otherPt.x += rect.size.width - lw;
            otherPt.y += border.lineWidth;
            otherPt.y -= th / 2;
            path.moveTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + rect.size.width - border.lineWidth;
            otherPt.y = startPt.y + border.lineWidth / 2;
            path.lineTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + (rect.size.width - lw);
            otherPt.y = startPt.y + th / 2;
            path.lineTo(otherPt.x, otherPt.y);
        } else {
            otherPt.x += lw;
            otherPt.y -= th / 2;
            otherPt.y += border.lineWidth;
            path.moveTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + border.lineWidth;
            otherPt.y = startPt.y + border.lineWidth / 2;
            path.lineTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + lw;
            otherPt.y = startPt.y + th / 2;
            path.lineTo(otherPt.x, otherPt.y);
        }

        strokeOnContextWithPath(ctx, path, border.lineColor, border.lineWidth);
    }

    /**
     * Stealth head is a filled five-point outline: tip on the centre line at the edge, two barbs
     * lw back spanning th, then two notch points lw2 forward of the barbs lying on the bottom and
     * top edges of the line band (startPt.y + lineWidth and startPt.y).
     */
    private void drawLineStealthArrow(CGRect rect, boolean isEndPoint, Canvas ctx) {
        Path path = new Path();
        float th = totalHeightOfLineWithStealthArrow();
        float lw = widthOfNonLineWithStealthArrow();
        float lw2 = width2OfNonLineWithStealthArrow();

        CGPoint startPt = new CGPoint(rect.origin);
        CGPoint otherPt = new CGPoint(startPt);

        if (isEndPoint) {
            otherPt.x += rect.size.width - lw;
            otherPt.y += border.lineWidth / 2;
            otherPt.y -= th / 2;
            path.moveTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + rect.size.width;
            otherPt.y = startPt.y + border.lineWidth / 2;
            path.lineTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + (rect.size.width - lw);
            otherPt.y = startPt.y + border.lineWidth / 2;
            otherPt.y += th / 2;
            path.lineTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + (rect.size.width - lw);
            otherPt.x += lw2;
            otherPt.y = startPt.y + border.lineWidth;
            path.lineTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + (rect.size.width - lw);
            otherPt.x += lw2;
            otherPt.y = startPt.y;
            path.lineTo(otherPt.x, otherPt.y);
        } else {
            // Begin head mirrors the end head, so its notch sits lw − lw2 from the left edge,
            // which is exactly where onDrawShape starts the body.
            otherPt.x += lw;
            otherPt.y += border.lineWidth / 2;
            otherPt.y -= th / 2;
            path.moveTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x;
            otherPt.y = startPt.y + border.lineWidth / 2;
            path.lineTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + lw;
            otherPt.y = startPt.y + border.lineWidth / 2;
            otherPt.y += th / 2;
            path.lineTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + (lw - lw2);
            otherPt.y = startPt.y + border.lineWidth;
            path.lineTo(otherPt.x, otherPt.y);

            otherPt.x = startPt.x + (lw - lw2);
            otherPt.y = startPt.y;
            path.lineTo(otherPt.x, otherPt.y);
        }

        path.close();
        fillOnContextWithPath(ctx, path, border.lineColor);
    }

    /**
     * Circle of diameter lw = 3 × lineWidth whose top lies th/2 above the centre line; it starts
     * at the left edge for the begin end and ends at the right edge for the end head.
     */
    private void drawLineOvalArrow(CGRect rect, boolean isEndPoint, Canvas ctx) {
        Path path = new Path();
        float th = totalHeightOfLineWithOvalArrow();
        float lw = widthOfNonLineWithOvalArrow();

        CGPoint startPt = new CGPoint(rect.origin);
        CGPoint otherPt = new CGPoint(startPt);

        if (isEndPoint) {
            otherPt.x += rect.size.width - lw;
            otherPt.y += border.lineWidth / 2;
            otherPt.y -= th / 2;
        } else {
            otherPt.y += border.lineWidth / 2;
            otherPt.y -= th / 2;
        }

        path.addOval(new RectF(otherPt.x, otherPt.y, otherPt.x + lw, otherPt.y + lw), Path.Direction.CW);
        fillOnContextWithPath(ctx, path, border.lineColor);
    }

    /**
     * Starts at the outer point on the centre line (the left edge, or width − lw for the end head)
     * and steps lw/2 up-right, down-right and down-left; closing the path makes a square turned
     * 45° with diagonal lw.
     */
    private void drawLineDiamondArrow(CGRect rect, boolean isEndPoint, Canvas ctx) {
        Path path = new Path();

        float lw = widthOfNonLineWithDiamondArrow();

        CGPoint startPt = new CGPoint(rect.origin);
        CGPoint otherPt = new CGPoint(startPt);

        if (isEndPoint) {
            otherPt.x += rect.size.width - lw;
            otherPt.y += border.lineWidth / 2;
        } else {
            otherPt.y += border.lineWidth / 2;
        }

        path.moveTo(otherPt.x, otherPt.y);

        otherPt.x += (lw / 2);
        otherPt.y -= (lw / 2);
        path.lineTo(otherPt.x, otherPt.y);

        otherPt.x += (lw / 2);
        otherPt.y += (lw / 2);
        path.lineTo(otherPt.x, otherPt.y);

        otherPt.x -= (lw / 2);
        otherPt.y += (lw / 2);
        path.lineTo(otherPt.x, otherPt.y);

        path.close();

        fillOnContextWithPath(ctx, path, border.lineColor);
    }

    /**
     * Draws the body first and the heads over it. The paddings move the body's ends inside each
     * head: the full depth for a triangle, half the width for oval, diamond and open heads, and up
     * to the notch for a stealth head.
     */
    @Override
    public void onDrawShape(CGRect rect, Canvas ctx) {
        float paddingLeft = 0.0f;
        float paddingRight = 0.0f;

        if (border.borderType == BORDERTYPE.NOBORDER.ordinal()) {
            drawNoBorder(rect, ctx);
            return;
        }

        if (beginArrowStyle != ARROWSTYLE.MSPUB_NO_ARROW) {
            if (beginArrowStyle == ARROWSTYLE.MSPUB_TRIANGLE_ARROW) {
                paddingLeft = widthOfNonLineWithTriangleArrow();
            } else if (beginArrowStyle == ARROWSTYLE.MSPUB_OVAL_ARROW) {
                paddingLeft = widthOfNonLineWithOvalArrow() / 2;
            } else if (beginArrowStyle == ARROWSTYLE.MSPUB_DIAMOND_ARROW) {
                paddingLeft = widthOfNonLineWithDiamondArrow() / 2;
            } else if (beginArrowStyle == ARROWSTYLE.MSPUB_OPEN_ARROW) {
                paddingLeft = widthOfNonLineWithOpenArrow() / 2;
            } else if (beginArrowStyle == ARROWSTYLE.MSPUB_STEALTH_ARROW) {
                paddingLeft = widthOfNonLineWithStealthArrow() - width2OfNonLineWithStealthArrow();
            }
        }

        if (endArrowStyle != ARROWSTYLE.MSPUB_NO_ARROW) {
            if (endArrowStyle == ARROWSTYLE.MSPUB_TRIANGLE_ARROW) {
                paddingRight = widthOfNonLineWithTriangleArrow();
            } else if (endArrowStyle == ARROWSTYLE.MSPUB_OVAL_ARROW) {
                paddingRight = widthOfNonLineWithOvalArrow() / 2;
            } else if (endArrowStyle == ARROWSTYLE.MSPUB_DIAMOND_ARROW) {
                paddingRight = widthOfNonLineWithDiamondArrow() / 2;
            } else if (endArrowStyle == ARROWSTYLE.MSPUB_OPEN_ARROW) {
                paddingRight = widthOfNonLineWithOpenArrow() / 2;
            } else if (endArrowStyle == ARROWSTYLE.MSPUB_STEALTH_ARROW) {
                paddingRight = widthOfNonLineWithStealthArrow() - width2OfNonLineWithStealthArrow();
            }
        }

        // Body frame is trimmed by both paddings, then widened by one unit on the right; e.g.
        // width 100, lineWidth 2 and triangles at both ends give x + 5.20 and width 100 − 10.39 +
        // 1 ≈ 90.61.
        CGRect newFrame = new CGRect(rect);
        newFrame.origin.x += paddingLeft;
        newFrame.size.width -= (paddingLeft + paddingRight);
        newFrame.size.width += 1;

        drawLineOntoCanvas(ctx, newFrame);

        // Changes the passed-in rect itself, so the caller's object moves too: its top becomes
        // lineWidth/2 above the centre line, which each head helper adds back. The height is left
        // unchanged, and the helpers never read it.
        rect.origin.y += rect.size.height / 2;
        rect.origin.y -= (border.lineWidth / 2);

        if (beginArrowStyle != ARROWSTYLE.MSPUB_NO_ARROW) {
            if (beginArrowStyle == ARROWSTYLE.MSPUB_TRIANGLE_ARROW) {
                drawLineTriangleArrow(rect, false, ctx);
            } else if (beginArrowStyle == ARROWSTYLE.MSPUB_OVAL_ARROW) {
                drawLineOvalArrow(rect, false, ctx);
            } else if (beginArrowStyle == ARROWSTYLE.MSPUB_DIAMOND_ARROW) {
                drawLineDiamondArrow(rect, false, ctx);
            } else if (beginArrowStyle == ARROWSTYLE.MSPUB_OPEN_ARROW) {
                drawLineOpenArrow(rect, false, ctx);
            } else if (beginArrowStyle == ARROWSTYLE.MSPUB_STEALTH_ARROW) {
                drawLineStealthArrow(rect, false, ctx);
            }
        }

        if (endArrowStyle != ARROWSTYLE.MSPUB_NO_ARROW) {
            if (endArrowStyle == ARROWSTYLE.MSPUB_TRIANGLE_ARROW) {
                drawLineTriangleArrow(rect, true, ctx);
            } else if (endArrowStyle == ARROWSTYLE.MSPUB_OVAL_ARROW) {
                drawLineOvalArrow(rect, true, ctx);
            } else if (endArrowStyle == ARROWSTYLE.MSPUB_DIAMOND_ARROW) {
                drawLineDiamondArrow(rect, true, ctx);
            } else if (endArrowStyle == ARROWSTYLE.MSPUB_OPEN_ARROW) {
                drawLineOpenArrow(rect, true, ctx);
            } else if (endArrowStyle == ARROWSTYLE.MSPUB_STEALTH_ARROW) {
                drawLineStealthArrow(rect, true, ctx);
            }
        }
    }

    @Override
    public boolean useHandleBorder() {
        return false;
    }

    /**
     * Builds two handle points from realFrame, so the padding is ignored. Because its origin is
     * zeroed, only the width survives: POINTFIRST at (0, 0) and POINTLAST at (width, 0).
     */
    @Override
    public void calculatePoint() {
        _count = 2;
        _points = new CGPoint[_count];
        _actions = new int[_count];

        CGRect frame = realFrame();

        frame.origin.x = 0;
        frame.origin.y = 0;

        CGPoint startPoint = new CGPoint(frame.origin.x, frame.origin.y);
        _points[0] = new CGPoint(startPoint);
        _actions[0] = CSScribble.POINTFIRST;

        startPoint.x += frame.size.width;
        _points[1] = new CGPoint(startPoint);
        _actions[1] = CSScribble.POINTLAST;
    }

    /**
     * Always false; border.drawBorderInsideFrame is likewise set to false by initWithFrame and by
     * both useLine variants that take arguments.
     */
    @Override
    public boolean canDrawBorderInsideFrame() {
        return false;
    }

    public enum ARROWSIZE {
        MSPUB_H0_V0,
        MSPUB_H0_V1,
        MSPUB_H0_V2,

        MSPUB_H1_V0,
        MSPUB_H1_V1,
        MSPUB_H1_V2,

        MSPUB_H2_V0,
        MSPUB_H2_V1,
        MSPUB_H2_V2;
    };

    /**
     * Each style other than MSPUB_NO_ARROW has a height helper, a padding rule and a draw helper
     * here; a new style needs all three, plus branches in heightOfBeginPoint and heightOfEndPoint.
     */
    public enum ARROWSTYLE{
        MSPUB_NO_ARROW,
        MSPUB_TRIANGLE_ARROW,
        MSPUB_OPEN_ARROW,
        MSPUB_STEALTH_ARROW,
        MSPUB_DIAMOND_ARROW,
        MSPUB_OVAL_ARROW;
    };
}
