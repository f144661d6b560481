package com.telrelix.xpsexpert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

import com.telrelix.csobject.CSObject;

/**
 * ScrollView whose scrolling can be switched off, and which reports double taps and pinch scale.
 */
public class VScrollView extends ScrollView{

	
   private boolean _scrollable=true;
   private float mScale=1.0f;
   
   private OnScrollViewZooming _onScrollViewZooming=null;
   private float _minScale=0.1f,_maxScale=4;
   
   public interface OnScrollViewZooming{
   	void onScrollViewZooming(float scale);
   }

   /**
    * Message id sent through CSObject.sendMessage when a double tap is detected.
    */
   public final static int N_SCROLLVIEWDOUBLECLICKED=9500;
   
   public void setOnScrollViewZooming(OnScrollViewZooming onZooming,float minscale,float maxscale){
	  _onScrollViewZooming=onZooming; 
	  this._minScale=minscale;
	  this._maxScale=maxscale;
   }
   
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {  
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			CSObject.sendMessage(N_SCROLLVIEWDOUBLECLICKED,0, 0, e, null,true);			
			return true;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	} 

	/**
	 * Every constructor comes here, which creates the gesture detectors that dispatchTouchEvent
	 * uses.
	 */
	public VScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		gestureDetector=new GestureDetector(VScrollView.this.getContext(),new GestureListener());
		
		// Create our ScaleGestureDetector
		mScaleDetector = new ScaleGestureDetector(this.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Handle scale here
						float scale=1.0f-detector.getScaleFactor();
						mScale-=scale;
						
						if(mScale < _minScale) // Minimum scale condition:
							mScale = _minScale;
						if(mScale>_maxScale)
							mScale=_maxScale;
						
						OnScrollViewZooming oz=_onScrollViewZooming;
						if(oz!=null) oz.onScrollViewZooming(mScale);
						return true;
					}
				});
	}

	public VScrollView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public VScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	public VScrollView(Context context) {
		this(context, null);
	}

	public void setScrollingEnabled(boolean enabled) {
		_scrollable = enabled;
	}

	public boolean isScrollable() {
		return _scrollable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// super runs first so children and scrolling still get the event; the return value
		// reflects only the gesture detector.
		super.dispatchTouchEvent(ev);		
		mScaleDetector.onTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// if we can scroll pass the event to the superclass
			if (_scrollable)
				return super.onTouchEvent(ev);
			// only continue to handle the touch event if scrolling enabled
			return _scrollable; // _scrollable is always false at this point
		default:
			return super.onTouchEvent(ev);
		}
	}

	// Prevent ScrollView from intercepting events itself
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The superclass sees every gesture, so it keeps track of the pointer; it intercepts
		// only while we are scrollable
		boolean intercept = super.onInterceptTouchEvent(ev);
		return _scrollable && intercept;
	}

	GestureDetector gestureDetector;
	private ScaleGestureDetector mScaleDetector;
}
