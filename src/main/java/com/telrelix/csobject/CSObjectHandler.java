/*
 * Provides a transparent overlay that frames the selected CSObject with eight drag boxes and an
 * optional border, and turns drags into frame changes. holdObject attaches an object and sizes the
 * handler to the object's handler rect grown by half a box on each side, with width and height
 * swapped at 90 or 270 degrees. changePos turns a drag delta on one box into a new object frame,
 * lets the object apply it, refits the handler and places the shared CSObjectInfo readout near the
 * finger; move does the same for whole-object drags. stopMove and stopChangePos hide the readout,
 * restore the boxes and post N_OBJECTFRAMECHANGED. initWithFrame must run first, since it creates
 * the box array that layout and updateBox use.
 */
package com.telrelix.csobject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressLint("ViewConstructor")
public class CSObjectHandler extends ViewGroup {
	/**
	 * Side of each drag box; the handler pads the object by half of it on every side and the
	 * border runs through the box centres.
	 */
	public final static int BOX_SIZE = 48;
	/**
	 * Box indices into _imageBoxs; each box also carries its index as a string tag, which
	 * changePos parses back.
	 */
	public final static int BOX_LEFTTOP = 0;
	public final static int BOX_TOP = 1;
	public final static int BOX_RIGHTTOP = 2;
	public final static int BOX_LEFTMIDDLE = 3;
	public final static int BOX_RIGHTMIDDLE = 4;
	public final static int BOX_LEFTBOTTOM = 5;
	public final static int BOX_BOTTOM = 6;
	public final static int BOX_RIGHTBOTTOM = 7;
	private static final int BOX_NUM = 8;
	@SuppressWarnings("unused")
	private static final int IMAGEVIEW_USEDTAG = 100;
	private static final int IMAGEVIEW_SIZE_MIN = 32;
	private static final int IMAGEVIEW_SIZE_MAX = 512;
	private CSImageView[] _imageBoxs;
	private CSObjectInfo _objectInfo;
	/**
	 * Object currently held; null when nothing is selected.
	 */
	public CSObject object;
	public CSObjectHandler(Context context) {
		super(context);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Boxes are repositioned from the current size before each child is laid out at its
		// CSFrame frame.
		this.updateBox();
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i ++) {
			View v = this.getChildAt(i);
			CGRect frame = CSFrame.frame(v);
			v.layout(
					(int)frame.origin.x,
					(int)frame.origin.y,
					(int)(frame.origin.x + frame.size.width),
					(int)(frame.origin.y + frame.size.height)
			);
		}
	}
	public void initWithFrame(CGRect frame) {
		this.object = null;
		this._objectInfo = null;
		this._imageBoxs = new CSImageView[BOX_NUM];
		for (int i = 0; i < BOX_NUM; i++) {
			this._imageBoxs[i] = null;
		}
		this.setBackgroundColor(0x00000000);
		this.createSubviews(frame);
	}
	private void createSubviews(CGRect frame) {
		for (int i = 0; i < BOX_NUM; i++) {
			this._imageBoxs[i] = new CSImageView(this.getContext());
			this._imageBoxs[i].setScaleType(ImageView.ScaleType.CENTER);
			this._imageBoxs[i].setBackgroundColor(0x00000000);
			this._imageBoxs[i].setTag(Integer.toString(0 + i));
			this._imageBoxs[i].setImageResource(CSObject.CBOX_RESID);
			this.addView(this._imageBoxs[i]);
		}
		this.updateBox();
	}
	/**
	 * Corner boxes sit at 0 or at size minus BOX_SIZE, and edge boxes at (size - BOX_SIZE) / 2;
	 * e.g. a 200-wide handler puts the top box's left edge at 76.
	 */
	public void updateBox() {
		CGRect rect = CSFrame.frame(this);
		CSFrame.setFrame(this._imageBoxs[BOX_LEFTTOP], new CGRect(0, 0, BOX_SIZE, BOX_SIZE));
		CSFrame.setFrame(this._imageBoxs[BOX_TOP], new CGRect((rect.size.width - (BOX_SIZE)) / 2, 0, (rect.size.width - (BOX_SIZE)) / 2 + (BOX_SIZE), (BOX_SIZE)));
		CSFrame.setFrame(this._imageBoxs[BOX_RIGHTTOP], new CGRect((rect.size.width - (BOX_SIZE)), 0, (rect.size.width - (BOX_SIZE)) + (BOX_SIZE), (BOX_SIZE)));
		CSFrame.setFrame(this._imageBoxs[BOX_LEFTMIDDLE], new CGRect(0, (rect.size.height - (BOX_SIZE)) / 2, (BOX_SIZE), (rect.size.height - (BOX_SIZE)) / 2 + (BOX_SIZE)));
		CSFrame.setFrame(this._imageBoxs[BOX_RIGHTMIDDLE], new CGRect((rect.size.width - (BOX_SIZE)), (rect.size.height - (BOX_SIZE)) / 2, (rect.size.width - (BOX_SIZE)) + (BOX_SIZE), (rect.size.height - (BOX_SIZE)) / 2 + (BOX_SIZE)));
		CSFrame.setFrame(this._imageBoxs[BOX_LEFTBOTTOM], new CGRect(0, (rect.size.height - (BOX_SIZE)), (BOX_SIZE), (rect.size.height - (BOX_SIZE)) + (BOX_SIZE)));
		CSFrame.setFrame(this._imageBoxs[BOX_BOTTOM], new CGRect((rect.size.width - (BOX_SIZE)) / 2, (rect.size.height - (BOX_SIZE)), (rect.size.width - (BOX_SIZE)) / 2 + (BOX_SIZE), (rect.size.height - (BOX_SIZE)) + (BOX_SIZE)));
		CSFrame.setFrame(this._imageBoxs[BOX_RIGHTBOTTOM], new CGRect((rect.size.width - (BOX_SIZE)), (rect.size.height - (BOX_SIZE)), (rect.size.width - (BOX_SIZE)) + (BOX_SIZE), (rect.size.height - (BOX_SIZE)) + (BOX_SIZE)));
	}
	@Override
	public void onDraw(Canvas canvas) {
		// The border is inset half a box less one unit and grown by two so the 2-unit stroke sits
		// on the box centres; e.g. a 200x100 handler draws at (23,23) with size 154x54.
		if (this.object != null && this.object.useHandleBorder()) {
			CGRect rect = CGRect.CGRectZero();
			rect.origin.x += BOX_SIZE / 2;
			rect.origin.x -= 1;
			rect.origin.y += BOX_SIZE / 2;
			rect.origin.y -= 1;
			CGRect myFrame = CSFrame.frame(this);
			rect.size.width = myFrame.size.width - BOX_SIZE + 2;
			rect.size.height = myFrame.size.height - BOX_SIZE + 2;
			Path pathObject = new Path();
			pathObject.addRect(CGRect.CGRect2RectF(rect), Path.Direction.CW);
			Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			sectorPaint.setAntiAlias(true);
			sectorPaint.setStyle(Paint.Style.STROKE);
			sectorPaint.setStrokeWidth(2.0f);
			sectorPaint.setColor(Color.argb(255, 152, 185, 253));
			canvas.drawPath(pathObject, sectorPaint);
		}
	}
	/**
	 * Grows the frame by half a box on each side; e.g. (100,100,50,30) becomes (76,76,98,78).
	 */
	private CGRect frameWithObjectFrame(CGRect frame) {
		CGRect rect = new CGRect(frame);
		rect.origin.x -= BOX_SIZE / 2;
		rect.origin.y -= BOX_SIZE / 2;
		rect.size.width += BOX_SIZE;
		rect.size.height += BOX_SIZE;
		return rect;
	}
	/**
	 * Shows every box first and then hides by type: tables keep only right-middle, bottom and
	 * right-bottom, and lines keep just the two boxes along their length.
	 */
	private void hideSomeBoxes() {
		for (int i = 0; i < BOX_NUM; i++) {
			if (!this._imageBoxs[i].isShown()) {
				this._imageBoxs[i].setVisibility(View.VISIBLE);
			}
		}
		if (this.object instanceof CSTable) {
			this._imageBoxs[BOX_LEFTTOP].setVisibility(View.INVISIBLE);
			this._imageBoxs[BOX_TOP].setVisibility(View.INVISIBLE);
			this._imageBoxs[BOX_RIGHTTOP].setVisibility(View.INVISIBLE);
			this._imageBoxs[BOX_LEFTMIDDLE].setVisibility(View.INVISIBLE);
			this._imageBoxs[BOX_LEFTBOTTOM].setVisibility(View.INVISIBLE);
		} else if (this.object instanceof CSLine) {
			this._imageBoxs[BOX_LEFTTOP].setVisibility(View.INVISIBLE);
			this._imageBoxs[BOX_RIGHTTOP].setVisibility(View.INVISIBLE);
			this._imageBoxs[BOX_LEFTBOTTOM].setVisibility(View.INVISIBLE);
			this._imageBoxs[BOX_RIGHTBOTTOM].setVisibility(View.INVISIBLE);
			// When angle / 90 is 1 or 3, e.g. 90 or 270, the line keeps top and bottom; otherwise
			// it keeps left-middle and right-middle.
			if ((this.object.angle / 90 == 1) || (this.object.angle / 90 == 3)) {
				this._imageBoxs[BOX_LEFTMIDDLE].setVisibility(View.INVISIBLE);
				this._imageBoxs[BOX_RIGHTMIDDLE].setVisibility(View.INVISIBLE);
			} else {
				this._imageBoxs[BOX_TOP].setVisibility(View.INVISIBLE);
				this._imageBoxs[BOX_BOTTOM].setVisibility(View.INVISIBLE);
			}
		}
	}
	public void holdObject(CSObject object) {
		this.object = object;
		// Passing null hides the readout but leaves the handler frame unchanged.
		if (this.object == null) {
			if (this._objectInfo != null && this._objectInfo.isShown()) {
				this._objectInfo.setVisibility(INVISIBLE);
			}
			return ;
		}
		// Gives the object a back reference to this handler.
		this.object.handler = this;
		CGRect rect = this.object.rectOfHandler();
		rect = new CGRect(rect);
		rect = this.frameWithObjectFrame(rect);
		rect = this.rotatedFrame(rect);
		this.bringToFront();
		// The readout is raised after the handler so it stays drawn above it.
		if (this._objectInfo != null) {
			this._objectInfo.bringToFront();
		}
		CSFrame.setFrame(this, rect);
		this.hideSomeBoxes();
		this.invalidate();
	}
	public void setObjectInfo(CSObjectInfo objectInfo) {
		this._objectInfo = objectInfo;
	}
	/**
	 * Starts from the object's own frame rather than rectOfHandler; only lines re-pick their
	 * visible boxes.
	 */
	public void resetFrame() {
		CGRect rect = CSFrame.frame(object);
		this.resetFrame(rect);
		if (object instanceof CSLine) {
			this.hideSomeBoxes();
		}
		this.invalidate();
	}
	private CGRect rotatedFrame(CGRect frameReal) {
		CGRect rect = new CGRect(frameReal);
		// Swaps width and height only at exactly 90 or 270 and shifts the origin to keep the
		// centre; e.g. 100x40 at (0,0) becomes 40x100 at (30,-30).
		if ((object != null) && ((object.angle == 90) || (object.angle == 270))) {
			float temp = rect.size.width;
			rect.size.width = rect.size.height;
			rect.size.height = temp;
			rect.origin.x += ((temp - rect.size.width) / 2);
			rect.origin.y -= ((temp - rect.size.width) / 2);
		}
		return rect;
	}
	public void resetFrame(CGRect frameReal) {
		CSFrame.setFrame(this, this.rotatedFrame(this.frameWithObjectFrame(frameReal)));
	}
	public void move(CGRect frameReal, CGPoint originContainer) {
		this.resetFrame(frameReal);
		this.object.onMove(frameReal);
		// A zero container point hides the readout; any other point is taken as the touch position
		// for placing it.
		if (CGPoint.CGPointEqualToPoint(originContainer, CGPoint.CGPointZero())) {
			if (this._objectInfo != null && this._objectInfo.isShown()) {
				this._objectInfo.setVisibility(View.INVISIBLE);
			}
		} else {
			if (this._objectInfo != null && !this._objectInfo.isShown()) {
				this._objectInfo.setVisibility(View.VISIBLE);
			}
			if (this.object instanceof CSLine) {
				// Lines report their realFrame to the readout instead of the dragged frame.
				frameReal = ((CSLine)this.object).realFrame();
			}
			if (this._objectInfo != null) {
				this._objectInfo.useBounds(frameReal, false, CSObjectInfo.INFOUNIT.UNIT_INCH);
				// Converts the touch point from object to handler to parent coordinates, then
				// places the readout 25 units right and two readout heights above it.
				originContainer = CSFrame.convertPoint(originContainer, this.object, this);
				originContainer = CSFrame.convertPoint(originContainer, this, (View)this.getParent());
				originContainer.x += 25;
				originContainer.y -= (CSFrame.frame(this._objectInfo).size.height * 2);
				this._objectInfo.move(originContainer);
				if (!this._objectInfo.isShown()) {
					this._objectInfo.setVisibility(View.VISIBLE);
				}
			}
			// All boxes are hidden while the whole object is dragged; stopMove brings them back.
			for (int i = 0; i < BOX_NUM; i++) {
				if (this._imageBoxs[i].isShown()) {
					this._imageBoxs[i].setVisibility(View.INVISIBLE);
				}
			}
			this.invalidate();
		}
	}
	public void stopMove() {
		if (this._objectInfo != null) {
			this._objectInfo.setVisibility(INVISIBLE);
		}
		this.hideSomeBoxes();
		this.invalidate();
		// Ending a drag and ending a resize both post the same frame-changed message for the held
		// object.
		CSObject.sendMessage(CSObject.N_OBJECTFRAMECHANGED, 0, 0, this.object, null, true);
	}
	public void stopChangePos() {
		if (this._objectInfo != null) {
			this._objectInfo.setVisibility(INVISIBLE);
		}
		this.hideSomeBoxes();
		this.invalidate();
		CSObject.sendMessage(CSObject.N_OBJECTFRAMECHANGED, 0, 0, this.object, null, true);
	}
	/**
	 * At 0 or 180 the top edge moves by diffY; at 90 or 270 the on-screen top is a side of the
	 * unrotated frame, so an odd delta is first made even (5 to 4, -5 to -6) and halved, e.g.
	 * diffY 4 moves x and y by 2 and shrinks width by 4. Returns true for any nonzero delta, even
	 * at other angles where the frame is left alone.
	 */
	private boolean boxTopResizingFrame(float diffX, float diffY, CGRect frame) {
		if (diffY != 0) {
			if ((this.object.angle == 0) || (this.object.angle == 180)) {
				frame.origin.y += diffY;
				frame.size.height -= diffY;
			} else if ((this.object.angle == 90) || (this.object.angle == 270)) {
				if ((diffY % 2) != 0) {
					diffY -= 1;
				}
				float width = frame.origin.x + frame.size.width;
				float height = frame.origin.y + frame.size.height;
				frame.origin.x += (diffY / 2);
				frame.size.width = width - (diffY / 2) - frame.origin.x;
				frame.origin.y += (diffY / 2);
				frame.size.height = height + (diffY / 2) - frame.origin.y;
			}
			return true;
		}
		return false;
	}
	/**
	 * At 90 or 270 a diffY of 4 moves x back 2 and y forward 2, growing width by 4 with height
	 * unchanged.
	 */
	private boolean boxBottomResizingFrame(float diffX, float diffY, CGRect frame) {
		if (diffY != 0) {
			if ((this.object.angle == 0) || (this.object.angle == 180)) {
				frame.size.height += diffY;
			} else if ((this.object.angle == 90) || (this.object.angle == 270)) {
				if ((diffY % 2) != 0) {
					diffY -= 1;
				}
				float width = frame.origin.x + frame.size.width;
				float height = frame.origin.y + frame.size.height;
				frame.origin.x -= (diffY / 2);
				frame.size.width = width + (diffY / 2) - frame.origin.x;
				frame.origin.y += (diffY / 2);
				frame.size.height = height + (diffY / 2) - frame.origin.y;
			}
			return true;
		}
		return false;
	}
	/**
	 * At 90 or 270 a diffX of 4 moves x and y forward by 2, shrinking height by 4 with width
	 * unchanged.
	 */
	private boolean boxLeftMiddleResizingFrame(float diffX, float diffY, CGRect frame) {
		if (diffX != 0) {
			if ((this.object.angle == 0) || (this.object.angle == 180)) {
				frame.origin.x += diffX;
				frame.size.width -= diffX;
			} else if ((this.object.angle == 90) || (this.object.angle == 270)) {
				if ((diffX % 2) != 0) {
					diffX -= 1;
				}
				float width = frame.origin.x + frame.size.width;
				float height = frame.origin.y + frame.size.height;
				frame.origin.x += (diffX / 2);
				frame.size.width = width + (diffX / 2) - frame.origin.x;
				frame.origin.y += (diffX / 2);
				frame.size.height = height - (diffX / 2) - frame.origin.y;
			}
			return true;
		}
		return false;
	}
	/**
	 * At 90 or 270 a diffX of 4 moves x forward and y back by 2, growing height by 4 with width
	 * unchanged.
	 */
	private boolean boxRightMiddleResizingFrame(float diffX, float diffY, CGRect frame) {
		if (diffX != 0) {
			if ((this.object.angle == 0) || (this.object.angle == 180)) {
				frame.size.width += diffX;
			} else if ((this.object.angle == 90) || (this.object.angle == 270)) {
				if ((diffX % 2) != 0) {
					diffX -= 1;
				}
				float width = frame.origin.x + frame.size.width;
				float height = frame.origin.y + frame.size.height;
				frame.origin.x += (diffX / 2);
				frame.size.width = width + (diffX / 2) - frame.origin.x;
				frame.origin.y -= (diffX / 2);
				frame.size.height = height + (diffX / 2) - frame.origin.y;
			}
			return true;
		}
		return false;
	}
	public void changePos(CSImageView box, float diffX, float diffY, CGPoint originContainer) {
		// Deltas are truncated to whole units so the halving in the resize helpers stays even.
		diffX = (int) diffX;
		diffY = (int) diffY;
		boolean isNeedResetFrame = false;
		CGRect rect = CSFrame.frame(this.object);
		// The tag is the index string set in createSubviews.
		int tag = Integer.parseInt((String) box.getTag());
		if (tag == BOX_LEFTTOP) {
			// Corners act only when both deltas point along the corner's diagonal, so diffX 3 with
			// diffY -2 on the left-top box changes nothing; the corner's result flag comes from
			// the side helper alone.
			if (((diffX > 0) && (diffY > 0)) || ((diffX < 0) && (diffY < 0))) {
				this.boxTopResizingFrame(diffX, diffY, rect);
				isNeedResetFrame = this.boxLeftMiddleResizingFrame(diffX, diffY, rect);
			}
		} else if (tag == BOX_TOP) {
			isNeedResetFrame = this.boxTopResizingFrame(diffX, diffY, rect);
		} else if (tag == BOX_RIGHTTOP) {
			if (((diffX > 0) && (diffY < 0)) || ((diffX < 0) && (diffY > 0))) {
				this.boxTopResizingFrame(diffX, diffY, rect);
				isNeedResetFrame = this.boxRightMiddleResizingFrame(diffX, diffY, rect);
			}
		} else if (tag == BOX_LEFTMIDDLE) {
			isNeedResetFrame = this.boxLeftMiddleResizingFrame(diffX, diffY, rect);
		} else if (tag == BOX_RIGHTMIDDLE) {
			isNeedResetFrame = this.boxRightMiddleResizingFrame(diffX, diffY, rect);
		} else if (tag == BOX_LEFTBOTTOM) {
			if (((diffX < 0) && (diffY > 0)) || ((diffX > 0) && (diffY < 0))) {
				this.boxBottomResizingFrame(diffX, diffY, rect);
				isNeedResetFrame = this.boxLeftMiddleResizingFrame(diffX, diffY, rect);
			}
		} else if (tag == BOX_BOTTOM) {
			isNeedResetFrame = this.boxBottomResizingFrame(diffX, diffY, rect);
		} else if (tag == BOX_RIGHTBOTTOM) {
			if (((diffX > 0) && (diffY > 0)) || ((diffX < 0) && (diffY < 0))) {
				this.boxBottomResizingFrame(diffX, diffY, rect);
				isNeedResetFrame = this.boxRightMiddleResizingFrame(diffX, diffY, rect);
			}
		}
		if (!isNeedResetFrame) {
			return ;
		}
		if (isNeedResetFrame) {
			// Tables receive the new rect through usedResetFrame before the general resetFrame.
			if (this.object instanceof CSTable) {
				((CSTable) this.object).usedResetFrame(rect);
			}
			this.object.resetFrame(rect);
		}
		this.object.onChangePos(box, diffX, diffY);
		// The handler is refitted from the object's own handler rect after the object has applied
		// the change.
		rect = this.object.rectOfHandler();
		this.resetFrame(new CGRect(rect));
		if (this.object instanceof CSLine) {
			rect = ((CSLine)this.object).realFrame();
		}
		if (this._objectInfo != null) {
			this._objectInfo.useBounds(rect, true, CSObjectInfo.INFOUNIT.UNIT_INCH);
			// The readout is anchored to the dragged box rather than the object.
			originContainer = CSFrame.convertPoint(originContainer, box, this);
			originContainer = CSFrame.convertPoint(originContainer, this, (View)this.getParent());
			originContainer.x += 25;
			originContainer.y -= (CSFrame.frame(this._objectInfo).size.height * 2);
			this._objectInfo.move(originContainer);
			if (!this._objectInfo.isShown()) {
				this._objectInfo.setVisibility(View.VISIBLE);
			}
		}
		// only the dragged box stays visible while resizing
		for (int i = 0; i < BOX_NUM; i++) {
			if (box == this._imageBoxs[i]) {
				if (!this._imageBoxs[i].isShown()) {
					this._imageBoxs[i].setVisibility(View.VISIBLE);
				}
			} else {
				if (this._imageBoxs[i].isShown()) {
					this._imageBoxs[i].setVisibility(View.INVISIBLE);
				}
			}
		}
		this.invalidate();
	}
}
