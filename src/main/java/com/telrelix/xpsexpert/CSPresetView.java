/*
 * Draws a light-gray frame just inside the view's bounds, then guide marks for each registered
 * preset item, on top of any child views. Each item gets two short blue marker strokes and, if it
 * has a border, a long line in the border's colour, width and dash style. The item's tag selects
 * one of six placements: three horizontal (HT, HM, HB) and three vertical (VL, VM, VR). The owner
 * must call willUsePresetImageView before anything else, because it creates the list that push,
 * remove, reset and dispatchDraw all use.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.telrelix.csobject.CGPoint;
import com.telrelix.csobject.CGRect;
import com.telrelix.csobject.CSFrame;
import com.telrelix.csobject.CSObject;

import java.util.ArrayList;

/**
 * 用于绘制参考线
 */
public class CSPresetView extends View {
	
	// 最多绘制多少个presetimageview
	public final static  int MAX_USEDDRAW_PRESETIMAGEVIEW_COUNT 	= 6;
	
	// 参数
	private float USED_HV_OFFSET			= 6;	// 水平和垂直线的边距
	private float USED_PREVIEW_HV_OFFSET	= 8;	// 预览边框的边距
	private float USED_HV_WH 				= 10;	// 位置水平线和垂直线的宽度和高度
	/**
	 * Frame and marker stroke width. Like the three fields above, it is given in
	 * density-independent units and turned into pixels by init.
	 */
	private float USED_PRVIEW_LINE_WIDHT	= 1.2f;
	
	// 保存当前view中添加的所有PresetImageView
	private ArrayList<CSPresetImageView>	_presetImageViews;
	

	public CSPresetView(Context context) {
		super(context);
		// Each constructor calls init exactly once; a second call would multiply the sizes by the
		// density again.
		init(context);
	}

	public CSPresetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CSPresetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 按屏幕密度换算尺寸参数
	 */
	private void init(Context ctx) {
		// Example at density 2: the offset 6 becomes 12, the mark size 10 becomes 20, the preview
		// offset 8 becomes 16 and the line width 1.2 becomes 2.4.
		USED_HV_OFFSET = USED_HV_OFFSET * DensityUtil.getDensity (ctx);
		USED_PREVIEW_HV_OFFSET = USED_PREVIEW_HV_OFFSET * DensityUtil.getDensity (ctx);
		USED_HV_WH = USED_HV_WH * DensityUtil.getDensity (ctx);
		USED_PRVIEW_LINE_WIDHT = USED_PRVIEW_LINE_WIDHT * DensityUtil.getDensity (ctx);
	}

	@Override
	protected void dispatchDraw (Canvas canvas) {
		// Children are drawn first, so the guides appear above them.
		super.dispatchDraw(canvas);
		
		// Only the size of this frame is used below; all points are in the view's own coordinates.
		CGRect frame = CSFrame.frame(CSPresetView.this);
		
		
		// 绘制预览框
		CGRect lineRect = CSFrame.frame(CSPresetView.this);
		// The origin is reset to local zero and the rectangle is inset by half the stroke, so the
		// whole stroke stays inside the view. With width 2.4 the rectangle starts at 1.2 and loses
		// 2.4 in each dimension.
		lineRect.origin = CGPoint.CGPointZero();
		lineRect.origin.x += USED_PRVIEW_LINE_WIDHT / 2f;
		lineRect.origin.y += USED_PRVIEW_LINE_WIDHT / 2f;
		lineRect.size.width -= USED_PRVIEW_LINE_WIDHT;
		lineRect.size.height -= USED_PRVIEW_LINE_WIDHT;
		// The same paint is set to blue further down and then used for every item's marker
		// strokes.
		Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(USED_PRVIEW_LINE_WIDHT);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(CGRect.CGRect2Rect(lineRect), paint);
		
		
		// 计算以及绘制参考线
        Paint borderPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(USED_PRVIEW_LINE_WIDHT);
        borderPaint.setColor(Color.LTGRAY);
		// The border paint is shared across items. Its stroke width, dash effect and cap are set for
		// each item that has a border.
		for (CSPresetImageView obj : _presetImageViews) {
			// 记录位置需要绘制的两条线
			CGPoint p1 = CGPoint.CGPointZero(); CGPoint p2 = new CGPoint (p1);
			// All six points start at the origin, so p5 and p6 stay equal for an item with no
			// border, and the check near the end then skips its border line.
			CGPoint p3 = CGPoint.CGPointZero(); CGPoint p4 = new CGPoint (p3);
			// 边框参考线
			CGPoint p5 = CGPoint.CGPointZero(); CGPoint p6 = new CGPoint (p5);
			
			
			// 设置线的属性
	        paint.setStrokeWidth(USED_PRVIEW_LINE_WIDHT);
	        paint.setColor(Color.BLUE);
			
	        // Border and line types are stored as ints and compared with the enum ordinals.
	        if (obj.border ().borderType != CSObject.BORDERTYPE.NOBORDER.ordinal ()) {
		        // 设置边框线宽
		        borderPaint.setStrokeWidth(obj.border().lineWidth);
		        // The dash effect and cap are cleared for each item so the previous item's style
		        // does not carry over.
		        borderPaint.setPathEffect(null);
		        borderPaint.setStrokeCap(Paint.Cap.BUTT);
		        float fLineWidth = borderPaint.getStrokeWidth();
		        float intervals[] = null;
		        
		        // 根据线型设置虚线效果
		        if (obj.border().lineType != CSObject.LINETYPE.MSPUB_DS_SOLID.ordinal()) {
			        if (obj.border().lineType == CSObject.LINETYPE.MSPUB_DOT_SYS1.ordinal()) {
			        	// round dot
			        	intervals = new float[] {0, fLineWidth * 2f / 2f};
			        	borderPaint.setStrokeCap(Paint.Cap.ROUND);
			        }
			        else if (obj.border().lineType == CSObject.LINETYPE.MSPUB_DOT_SYS2.ordinal()) {
			        	// square dot
			        	intervals = new float[] {fLineWidth * 1f / 2f, fLineWidth * 1f / 2f};
			        	borderPaint.setStrokeCap(Paint.Cap.BUTT);
			        }
			        else if (obj.border().lineType == CSObject.LINETYPE.MSPUB_DASH_GEL.ordinal()) {
			        	// dash
			        	intervals = new float[] {fLineWidth * 4f / 2f, fLineWidth * 3f / 2f};
			        	borderPaint.setStrokeCap(Paint.Cap.BUTT);
			        }
			        else if (obj.border().lineType == CSObject.LINETYPE.MSPUB_DASH_DOT_GEL.ordinal()) {
			        	// dash dot
			        	intervals = new float[] {fLineWidth * 4f / 2f, fLineWidth * 3f / 2f, fLineWidth * 1f / 2f, fLineWidth * 3f / 2f};
			        	borderPaint.setStrokeCap(Paint.Cap.BUTT);
			        }
			        else if (obj.border().lineType == CSObject.LINETYPE.MSPUB_LONG_DASH_GEL.ordinal()) {
			        	// long dash
			        	intervals = new float[] {fLineWidth * 8f / 2f, fLineWidth * 3f / 2f};
			        	borderPaint.setStrokeCap(Paint.Cap.BUTT);
			        }
			        else if (obj.border().lineType == CSObject.LINETYPE.MSPUB_LONG_DASH_DOT_GEL.ordinal()) {
			        	// long dash dot
			        	intervals = new float[] {fLineWidth * 8f / 2f, fLineWidth * 3f / 2f, fLineWidth * 1f / 2f, fLineWidth * 3f / 2f};
			        	borderPaint.setStrokeCap(Paint.Cap.BUTT);
			        }
			        else if (obj.border().lineType == CSObject.LINETYPE.MSPUB_LONG_DASH_DOT_DOT_GEL.ordinal()) {
			        	// long dash dot dot
			        	intervals = new float[] {fLineWidth * 8f / 2f, fLineWidth * 3f / 2f, fLineWidth * 1f / 2f, fLineWidth * 3f / 2f, fLineWidth * 1f / 2f, fLineWidth * 3f / 2f};
			        	borderPaint.setStrokeCap(Paint.Cap.BUTT);
			        }

		        	// intervals stays null for solid lines or any unlisted line type, so the line
		        	// is drawn solid.
		        	if (intervals != null) {
			        	DashPathEffect effects = new DashPathEffect(intervals, 0);
			        	borderPaint.setPathEffect(effects);
		        	}
		        }
	        }

	        // 计算水平位置的线段
			if (obj.getTag() == CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_HT) {
				// 主线
				// 起始点坐标
				p1.x += USED_HV_OFFSET;
				// With height 400 at density 2, y = 400 - 12 - 20 = 368, plus half the 2.4 stroke
				// gives 369.2. One marker spans x 12 to 32, the other spans width-32 to width-12.
				p1.y = frame.size.height - USED_HV_OFFSET - USED_HV_WH;
				p1.y += paint.getStrokeWidth() / 2f;
				// 结束点坐标
				p2 = new CGPoint(p1);
				p2.x = p1.x + USED_HV_WH;

				// 主线
				// 起始点坐标
				p3.x = frame.size.width - USED_HV_OFFSET - USED_HV_WH;
				p3.y = frame.size.height - USED_HV_OFFSET - USED_HV_WH;
				p3.y += paint.getStrokeWidth() / 2f;
				// 结束点坐标
				p4 = new CGPoint(p3);
				p4.x = p3.x + USED_HV_WH;
				
				// 边框线 boder参考线
				if (obj.border().borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
					p5.x += USED_HV_OFFSET;
					p5.x += USED_HV_WH;
					p5.x += USED_PREVIEW_HV_OFFSET;
					// The border line sits a further preview offset inward and is shifted back by
					// half the border width so its stroke does not reach toward the markers. At
					// density 2 that is 400 - 48 = 352, minus half the border width.
					p5.y = frame.size.height - USED_HV_OFFSET - USED_HV_WH - USED_PREVIEW_HV_OFFSET;
					p5.y -= borderPaint.getStrokeWidth() / 2f;
					// 结束点坐标
					p6 = new CGPoint(p5);
					// The line spans the width minus the inset on both sides: width 300 gives 300
					// - 96 = 204, from x 48 to 252.
					p6.x = p5.x + frame.size.width - (USED_HV_OFFSET + USED_HV_WH + USED_PREVIEW_HV_OFFSET) * 2f;
				}
			}
			else if (obj.getTag() == CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_HM) {
				// 主线
				// 起始点坐标
				p1.x += USED_HV_OFFSET;
				// The markers sit at the exact vertical centre, with no half-stroke adjustment.
				p1.y = frame.size.height / 2f;
				// 结束点坐标
				p2 = new CGPoint(p1);
				p2.x = p1.x + USED_HV_WH;

				// 主线
				// 起始点坐标
				p3.x = frame.size.width - USED_HV_OFFSET - USED_HV_WH;
				p3.y = frame.size.height / 2f;
				// 结束点坐标
				p4 = new CGPoint(p3);
				p4.x = p3.x + USED_HV_WH;
				
				// 边框线 boder参考线
				if (obj.border().borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
					p5.x += USED_HV_OFFSET;
					p5.x += USED_HV_WH;
					p5.x += USED_PREVIEW_HV_OFFSET;
					p5.y = frame.size.height / 2f;
					// For a fractional border width, the centre is floored to a whole pixel and
					// then moved by half the fraction. Height 401 gives 200.5, and width 2.5 then
					// gives 200 + 0.25 = 200.25.
					if (borderPaint.getStrokeWidth() > ((int)borderPaint.getStrokeWidth())) {
						p5.y = (int)p5.y;
						p5.y += (borderPaint.getStrokeWidth() - ((int)borderPaint.getStrokeWidth())) / 2f;	// 取其居中的像素
					}
					// 结束点坐标
					p6 = new CGPoint(p5);
					p6.x = p5.x + frame.size.width - (USED_HV_OFFSET + USED_HV_WH + USED_PREVIEW_HV_OFFSET) * 2f;
				}
			}
			else if (obj.getTag() == CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_HB) {
				// 主线
				// 起始点坐标
				p1.x += USED_HV_OFFSET;
				p1.y += USED_HV_OFFSET;
				p1.y += USED_HV_WH;
				// HB mirrors HT near y = 0: offset plus mark size, minus half the stroke, so the
				// stroke ends at the mark's edge.
				p1.y -= paint.getStrokeWidth() / 2f;
				// 结束点坐标
				p2 = new CGPoint(p1);
				p2.x = p1.x + USED_HV_WH;

				// 主线
				// 起始点坐标
				p3.x = frame.size.width - USED_HV_OFFSET - USED_HV_WH;
				p3.y += USED_HV_OFFSET;
				p3.y += USED_HV_WH;
				p3.y -= paint.getStrokeWidth() / 2f;
				// 结束点坐标
				p4 = new CGPoint(p3);
				p4.x = p3.x + USED_HV_WH;
				
				// 边框线 boder参考线
				if (obj.border().borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
					p5.x += USED_HV_OFFSET;
					p5.x += USED_HV_WH;
					p5.x += USED_PREVIEW_HV_OFFSET;
					p5.y = USED_HV_OFFSET + USED_HV_WH + USED_PREVIEW_HV_OFFSET;
					// The border line is offset by half its width away from y = 0, mirroring the
					// HT case.
					p5.y += borderPaint.getStrokeWidth() / 2f;
					// 结束点坐标
					p6 = new CGPoint(p5);
					p6.x = p5.x + frame.size.width - (USED_HV_OFFSET + USED_HV_WH + USED_PREVIEW_HV_OFFSET) * 2f;
				}
			}
			// 计算垂直位置的线段
			else if (obj.getTag() == CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_VL) {
				// 主线
				// 起始点坐标
				p1.x = USED_HV_OFFSET + USED_HV_WH + paint.getStrokeWidth() / 2f;
				p1.y = frame.size.height - USED_HV_OFFSET;
				// 结束点坐标
				p2 = new CGPoint(p1);
				p2.y = p1.y - USED_HV_WH;

				// 主线
				// 起始点坐标
				p3.x = USED_HV_OFFSET + USED_HV_WH + paint.getStrokeWidth() / 2f;
				p3.y = USED_HV_OFFSET + USED_HV_WH;
				// 结束点坐标
				p4 = new CGPoint(p3);
				p4.y = p3.y - USED_HV_WH;
				
				// 边框线 boder参考线
				if (obj.border().borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
					p5.x += USED_HV_OFFSET;
					p5.x += USED_HV_WH;
					p5.x += USED_PREVIEW_HV_OFFSET;
					p5.x += borderPaint.getStrokeWidth() / 2f;
					p5.y = frame.size.height - USED_HV_OFFSET - USED_HV_WH - USED_PREVIEW_HV_OFFSET;
					// 结束点坐标
					p6 = new CGPoint(p5);
					// p6.y is p5.y minus the inset span. Height 400 at density 2 gives p5.y 352
					// and p6.y 352 - 304 = 48.
					p6.y = p5.y - (frame.size.height - (USED_HV_OFFSET + USED_HV_WH + USED_PREVIEW_HV_OFFSET) * 2f);
				}
			}
			else if (obj.getTag() == CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_VM) {
				// 主线
				// 起始点坐标
				p1.x = frame.size.width / 2f;
				p1.y = frame.size.height - USED_HV_OFFSET;
				// 结束点坐标
				p2 = new CGPoint(p1);
				p2.y = p1.y - USED_HV_WH;

				// 主线
				// 起始点坐标
				p3.x = frame.size.width / 2f;
				p3.y += USED_HV_OFFSET;
				p3.y += USED_HV_WH;
				// 结束点坐标
				p4 = new CGPoint(p3);
				p4.y = p3.y - USED_HV_WH;
				
				// 边框线 boder参考线
				if (obj.border().borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
					p5.x = frame.size.width / 2f;
					if (borderPaint.getStrokeWidth() > ((int)borderPaint.getStrokeWidth())) {
						p5.x = (int)p5.x;
						p5.x += (borderPaint.getStrokeWidth() - ((int)borderPaint.getStrokeWidth())) / 2f;	// 取其居中的像素
					}
					p5.y = frame.size.height - USED_HV_OFFSET - USED_HV_WH - USED_PREVIEW_HV_OFFSET;
					// 结束点坐标
					p6 = new CGPoint(p5);
					p6.y = p5.y - (frame.size.height - (USED_HV_OFFSET + USED_HV_WH + USED_PREVIEW_HV_OFFSET) * 2f);
				}
			}
			else if (obj.getTag() == CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_VR) {
				// 主线
				// 起始点坐标
				p1.x = frame.size.width - USED_HV_OFFSET - USED_HV_WH - paint.getStrokeWidth() / 2f;
				p1.y = frame.size.height - USED_HV_OFFSET;
				// 结束点坐标
				p2 = new CGPoint(p1);
				p2.y = p1.y - USED_HV_WH;

				// 主线
				// 起始点坐标
				p3.x = frame.size.width - USED_HV_OFFSET - USED_HV_WH - paint.getStrokeWidth() / 2f;
				p3.y += USED_HV_OFFSET;
				p3.y += USED_HV_WH;
				// 结束点坐标
				p4 = new CGPoint(p3);
				p4.y = p3.y - USED_HV_WH;
				
				// 边框线 boder参考线
				if (obj.border().borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
					p5.x = frame.size.width - USED_HV_OFFSET - USED_HV_WH - USED_PREVIEW_HV_OFFSET;
					// Half the border width is subtracted so the line's stroke stays inside the
					// inset, away from the right markers.
					p5.x -= borderPaint.getStrokeWidth() / 2f;
					p5.y = frame.size.height - USED_HV_OFFSET - USED_HV_WH - USED_PREVIEW_HV_OFFSET;
					// 结束点坐标
					p6 = new CGPoint(p5);
					p6.y = p5.y - (frame.size.height - (USED_HV_OFFSET + USED_HV_WH + USED_PREVIEW_HV_OFFSET) * 2f);
				}
			}
			
			// If the tag matches none of the six placements, all points stay at the origin and
			// only zero-length strokes are drawn.
			Path path = new Path ();
			
			// 绘制参考线
			path.moveTo(p1.x, p1.y);
			path.lineTo(p2.x, p2.y);
			canvas.drawPath(path, paint);
	        // The path is reset after each drawPath so every call draws exactly one segment.
	        path.reset();

	        path.moveTo(p3.x, p3.y);
			path.lineTo(p4.x, p4.y);
			canvas.drawPath(path, paint);
	        path.reset();
	        
	        // boder参考线,两个点不相同的时候才描绘线段
	        if (!CGPoint.CGPointEqualToPoint(p5, p6)) {
	        	// The colour is set per item because borderPaint is shared; the same applies to
	        	// the width and dash effect set above.
	        	borderPaint.setColor(obj.border().lineColor);
		        path.moveTo(p5.x, p5.y);
				path.lineTo(p6.x, p6.y);
				// 描绘边框线
				canvas.drawPath(path, borderPaint);
	        }
			
		}
	}
	
	
	/**
	 * Creates a new empty list; calling this again discards every item registered so far.
	 */
	public void willUsePresetImageView(int capacity) {
		_presetImageViews = new ArrayList<CSPresetImageView> (capacity);
	}
	
	/**
	 * Empties the list; the guides change on the next draw.
	 */
	public void resetPresetImageView () {
		_presetImageViews.clear();
	}
	
	/**
	 * Items are matched by identity. An item that is already present is moved to the end, so it is
	 * drawn last and its guides appear above the others.
	 */
	public void pushPresetImageView(CSPresetImageView obj) {
		// 若已在数组中则先移除
		for (CSPresetImageView it : _presetImageViews) {
			if (it == obj) {
				_presetImageViews.remove(obj);
				break;
			}
		}
		// 添加到数组末尾
		_presetImageViews.add(obj);
	}
	
	/**
	 * Matches by identity and removes at most one entry; does nothing if the item is not in the
	 * list.
	 */
	public void removePresetImageView(CSPresetImageView obj) {
		// 从数组中移除该presetimageview
		for (CSPresetImageView it : _presetImageViews) {
			if (it == obj) {
				_presetImageViews.remove(obj);
				break;
			}
		}
	}
}
