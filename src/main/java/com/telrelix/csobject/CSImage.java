/*
 * An image shape that shows a bitmap in a CSImageView child, keeps its pixel size and source name,
 * and paints the inherited fill and border style. useImage creates the child on its first call and
 * later only swaps the bitmap. onResetFrame places the child inside the mask frame, and
 * onRedrawStyle renders the mask and style into the mask view's bitmap. duplicate, rectOfContent
 * and maxLineWidth read imageView, so useImage must have run before them.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class CSImage extends CSObject {

	/**
	 * Pixel size of the bitmap most recently given to useImage.
	 */
	public float width;
	public float height;
	
	public String originName;
	
	public String name;
	public CSImageView imageView;

	public boolean cliped;

	public CSImage(Context context) {
		super(context);
	}

	@Override
	public void initWithFrame(CGRect frame) {
		super.initWithFrame(frame, true);

		this.imageView = null;
		this.name = null;

		this.width = 0;
		this.height = 0;
		this.originName = null;
		
		this.cliped = false;
	}

	/**
	 * Makes a copy of the same size placed at pt. Its bitmap comes from the imageView drawing
	 * cache, which is the image as currently shown. useImage then resets the copy's width and
	 * height to that bitmap's size, replacing the values copied just below.
	 */
	@Override
	public CSObject duplicate(CGPoint pt) {
		CGRect r = CSFrame.frame(this);
		r.origin = pt;

		CSImage newImage = new CSImage(this.getContext());

		// The angle is applied through rotate() only after the image is in place.
		newImage.angle = this.angle;
		newImage.width = this.width;
		newImage.height = this.height;
		
		newImage.initWithFrame(r);

		// The drawing cache is turned on only while it is read and switched off right after.
		imageView.setDrawingCacheEnabled(true);
		Bitmap b = Bitmap.createBitmap(imageView.getDrawingCache());
		imageView.setDrawingCacheEnabled(false);
		
		newImage.useImage(b);
		
		newImage.imageView.setScaleType(this.imageView.getScaleType());

		if( newImage.angle != 0 ) {
			newImage.rotate(newImage.angle);
		}

		if( this.name != null ) {
			newImage.name = new String(this.name);
		}
		
		if( this.originName != null ) {
			newImage.originName = new String(this.originName);
		}
		
		newImage.cliped = this.cliped;

		newImage.fill.duplicate(this.fill);
		newImage.border.duplicate(this.border);

		return newImage;
	}

    @Override
    protected void onSelect(boolean yes) { ; }

    @Override
    public void onMove(CGRect r) {
        super.onMove(r);

        this.resetFrame(r);
    }

	@Override
	public void onResetFrame(CGRect r) {
		CGRect r2 = new CGRect(_imageViewMask.frame());

		// For a border drawn outside the frame, the image shrinks by half the line width on each
		// side. For example, a 100x80 mask with lineWidth 4 gives an image at (2,2) sized 96x76.
		if ( this.border.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal() && (this.border.drawBorderInsideFrame == false) ) {
			r2.origin.x += this.border.lineWidth / 2.0F;
			r2.origin.y += this.border.lineWidth / 2.0F;
			r2.size.width -= this.border.lineWidth;
			r2.size.height -= this.border.lineWidth;
		}

		// Before the first useImage call there is no image view to place.
		if( this.imageView != null ) {
			imageView.setFrame(r2);
		}
	}

	private void beginUse(Bitmap b) {
		this.imageView = new CSImageView(this.getContext());

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setVisibility(View.VISIBLE);
		imageView.setTag( Integer.toString(IMAGEVIEW_USEDTAG) );

		imageView.setImageBitmap(b);

		// Index 0 puts the image under the other children, such as the mask view.
		this.addView(imageView, 0);
		
		CGRect r = CSFrame.frame(this);
		r.origin.x = 0;
		r.origin.y = 0;
		imageView.setFrame(r);
	}

	/**
	 * A Bitmap argument is used as it is; any other value is cast to String, decoded as a file
	 * path and recorded as name.
	 */
	public void useImage(Object obj) {
		Bitmap b;
		
		if( obj instanceof Bitmap ) {
			b = (Bitmap)obj;
		} else {
			String name = (String)obj;
			b = CSObject.decodeFile(name);
			this.name = new String(name);
		}

		if( imageView == null ) {
			beginUse(b);

		} else {
			imageView.setImageBitmap(b);
		}

		width = b.getWidth();
		height = b.getHeight();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		
		try {
			CGRect r = new CGRect(imageView.frame());
			
			// Style is painted before the children, so the image is drawn over it. A
			// NullPointerException from a missing imageView skips only the style and not the
			// children.
			this.drawStyleOntoCanvas(canvas, CGRect.CGRectZero(), r, false);
		} catch( NullPointerException e ) {
			
		}
		
		super.dispatchDraw(canvas);
	}
	
	@Override
	public void onRedrawStyle() {
		
		CGRect r = new CGRect(_imageViewMask.frame());
		Bitmap b = null;
		try {
			// A zero or negative mask size makes createBitmap throw IllegalArgumentException; that
			// case and running out of memory both leave the mask as it was.
			b = Bitmap.createBitmap((int)r.size.width, (int)r.size.height, Bitmap.Config.ARGB_8888);
			if( b == null ) {
				return;
			}
		} catch( OutOfMemoryError e ) {
			return;
		} catch( IllegalArgumentException e ) {
			return;
		}
		
		Canvas canvas = new Canvas(b);
		
		// The mask drawable is painted first, then the style on top of it, and the result becomes
		// the mask view's image.
		Drawable d = this.getContext().getResources().getDrawable(MASK_RESID, null);
		d.setBounds(0, 0, (int)r.size.width, (int)r.size.height);
		d.draw(canvas);
		
		this.drawStyleOntoCanvas(canvas, r, CGRect.CGRectZero(), false);
		
		_imageViewMask.setImageBitmap(b);
		
		this.invalidate();

	}
	
	@Override
	public CGRect rectOfContent() {
		// Uses the image view's offset within this view, shifted by this view's own origin, and
		// the image view's size.
		CGRect r_imageView = imageView.frame();
		
		CGRect r_base = CSFrame.frame(this);
		
		r_base.origin.x += r_imageView.origin.x;
		r_base.origin.y += r_imageView.origin.y;
		r_base.size.width = r_imageView.size.width;
		r_base.size.height = r_imageView.size.height;

		return r_base;
	}
	
	@Override
	public CGRect rectOfHandler() {
		return this.rectOfContent();
	}
	
	@Override
	public float maxLineWidth() {
		CGRect r = imageView.frame();
		// Half the shorter side of the image view; for example, 120x80 gives 40.
		return ((r.size.width > r.size.height) ? r.size.height : r.size.width) / 2;
	}

}
