/*
 * A multiline text editor view whose prepare() sets its look, cursor, selection handles,
 * touch-to-edit behaviour, span-carrying text watcher and undo/redo. prepare() must run after
 * construction, because undo, redo and the can-undo checks use the CSUndoRedo it creates. The
 * view's frame is read and written through CSFrame layout params, and onMeasure keeps the measured
 * size within that frame. Focus changes go to the CSObject that is ownerView or is found among its
 * ancestors, before the normal TextView handling runs.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.telrelix.xpsexpert.CustomTypefaceSpan;

import java.lang.reflect.Field;
import java.util.Vector;

public class CSEditText extends AppCompatEditText {

	public static final int TEXT_PADDING_L = 4;
	public static final int TEXT_PADDING_R = 4;
	public static final int TEXT_PADDING_T = 0;
	public static final int TEXT_PADDING_B = 0;

	/**
	 * Set to true by the watcher on each text change, but only while
	 * CSObject.USE_TEXT_CHANGED_LISTENER is on; prepare() resets it to false.
	 */
	public boolean textWasChanged = false;
	
	/**
	 * onFocusChanged treats any value that is not a CSObject as a View and searches that view's
	 * ancestors for a CSObject.
	 */
	public Object ownerView;

	public CSTextFormat textFormat = new CSTextFormat();
	/**
	 * Created at the end of prepare(); the undo and redo methods below dereference it.
	 */
	private CSUndoRedo _undoRedo;

	public CSEditText(Context context) {
		super(context);
	}

	public void prepare() {
		
		try {
			// Writes a private TextView field through reflection so the cursor uses
			// CSObject.CURSOR_RESID; any failure is printed and skipped, so the rest of the setup
			// still runs.
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(this, CSObject.CURSOR_RESID);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setCursorVisible(true);
		
		try {
			// The same reflection approach on the internal editor object gives the left, right and
			// centre selection handles one shared drawable.
			Field f = TextView.class.getDeclaredField("mEditor");
			f.setAccessible(true);
			Object editor = f.get(this);
			Field fHandleLeft = editor.getClass().getDeclaredField("mSelectHandleLeft");
			Field fHandleRight = editor.getClass().getDeclaredField("mSelectHandleRight");
			Field fHandleCenter = editor.getClass().getDeclaredField("mSelectHandleCenter");
			fHandleLeft.setAccessible(true);
			fHandleRight.setAccessible(true);
			fHandleCenter.setAccessible(true);
			fHandleLeft.set(editor, this.getResources().getDrawable(CSObject.SELECTHANDLE_RESID, null));
			fHandleRight.set(editor, this.getResources().getDrawable(CSObject.SELECTHANDLE_RESID, null));
			fHandleCenter.set(editor, this.getResources().getDrawable(CSObject.SELECTHANDLE_RESID, null));
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		this.setTypeface(CSObject.USED_TEXT_TYPEFACE, 0);
		this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CSObject.USED_TEXT_FONTSIZE);

		this.setTextIsSelectable(true);
		this.setBackground(null);

		this.setClickable(true);
		// The view starts non-focusable, so a touch does not edit at once; the touch listener
		// below turns focus on at the first touch.
		this.setFocusable(false);
		
		// Places the caret after the last character.
		this.setSelection(this.length());

		this.setHighlightColor(Color.argb(255, 160, 160, 160));

		this.setHorizontallyScrolling(false);
		this.setSingleLine(false);

		this.setVerticalFadingEdgeEnabled(false);
		this.setVerticalScrollBarEnabled(false);

		this.setGravity(Gravity.TOP);
		this.setPadding(TEXT_PADDING_L, TEXT_PADDING_T, TEXT_PADDING_R, TEXT_PADDING_B);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setVisibility(View.VISIBLE);
		
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first touch while non-focusable enables focus and shows the soft
				// keyboard; returning false lets normal TextView touch handling go on.
				if(CSEditText.this.isFocusable() == false) {
					CSEditText.this.setTextIsSelectable(true);
                    CSEditText.this.setFocusable(true);
                    CSEditText.this.setFocusableInTouchMode(true);
                    CSEditText.this.requestFocus();
                    
                    InputMethodManager imm = (InputMethodManager)CSEditText.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(CSEditText.this, InputMethodManager.SHOW_IMPLICIT);
				}
				return false;
			}
		});
		
		
		this.textWasChanged = false;
		
		this.useTextChangedListener(true);
		_undoRedo = new CSUndoRedo(this);
	}

	public CGRect frame() {
		return CSFrame.frame(this);
	}

	public void setFrame(CGRect r) {
		CSFrame.setFrame(this, r);
		
		// Re-measures so onMeasure can fit the content to the new frame.
		this.measureText();
	}

	/**
	 * measure(0, 0) passes two UNSPECIFIED specs, and onMeasure turns them into frame-based specs;
	 * with empty text no measuring happens.
	 */
	public void measureText() {
		if( this.length() > 0 ) {
			this.measure(0, 0);
		}
	}

	/**
	 * A second call with true makes a new watcher and overwrites this reference, so a later call
	 * with false removes only the newest one.
	 */
	private TextWatcher _textWatcher = null;
	
	public void useTextChangedListener(boolean yes) {
		if( yes == false ) {
			this.removeTextChangedListener(_textWatcher);
		} else {
			_textWatcher = new TextWatcher() {
				
				// Text lengths before and after the change; onTextChanged compares them so it acts
				// only when the text grew.
				private int _textLengthOfBeforeChanged = 0;
				private int _textLengthOfChanged = 0;
				
				private ArrayMap<Object, int[]> _savedSpans = null;
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					_textLengthOfBeforeChanged = s.length();
				}
				
				// Keeps the span's start and moves its end to at least start + count, then
				// re-attaches it as inclusive-exclusive. For example, a span over 0..5 with 3
				// characters typed at 5 ends at 8, and 8 is returned.
				private int resetSpan(CharSequence s, Object span, int start, int count) {
					Editable ssbTarget = (Editable)s;
					int spanStart = ssbTarget.getSpanStart(span);
					int spanEnd = ssbTarget.getSpanEnd(span);
					if( spanEnd < start + count ) {
						spanEnd = start + count;
					}
					ssbTarget.removeSpan(span);
					ssbTarget.setSpan(span, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					return spanEnd;
				}
				
				// Of nextSpans, picks the one that starts first, and pulls its start forward by
				// nextSpansStart - spanEnd when it begins before nextSpansStart. For example, if
				// the extended span now ends at 8 and the typing started at 5, a following span
				// that starts at 5 is moved to start at 8, so the two no longer overlap.
				private void resetNextSpans(CharSequence s, Object[] nextSpans, int nextSpansStart, int spanEnd) {
					if( nextSpansStart >= s.length() ) {
						return;
					}
					
					if( nextSpans != null && nextSpans.length > 0 ) {
						Object targetSpan = nextSpans[0];
						for( Object nextSpan : nextSpans ) {
							Editable ssbTarget = (Editable)s;
							int nextSpanStart = ssbTarget.getSpanStart(nextSpan);
							Editable ssbCompare = (Editable)s;
							int targetSpanStart = ssbCompare.getSpanStart(targetSpan);
							if( targetSpanStart > nextSpanStart ) {
								targetSpan = nextSpan;
							}
						}
						
						int moved = nextSpansStart - spanEnd;
						
						Editable ssbTarget = (Editable)s;
						int targetSpanStart = ssbTarget.getSpanStart(targetSpan);
						if( nextSpansStart <= targetSpanStart ) {
							return;
						}
						int targetSpanEnd = ssbTarget.getSpanEnd(targetSpan);
						ssbTarget.removeSpan(targetSpan);
						
						ssbTarget.setSpan(targetSpan, targetSpanStart + moved, targetSpanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
				
				// Strips formatting from [start, end): CustomTypefaceSpans, or plain TypefaceSpans
				// only when there are none of those, plus size spans, pure BOLD and ITALIC style
				// spans, and colour spans.
				private void removeExistSpans(CharSequence s, int start, int end) {
					Editable ssb = (Editable)s;
					CustomTypefaceSpan[] otherSpans = ssb.getSpans(start, end, CustomTypefaceSpan.class);
					if( otherSpans != null && otherSpans.length > 0 ) {
						for( CustomTypefaceSpan otherSpan : otherSpans ) {
							ssb.removeSpan(otherSpan);
						}
					} else {
						TypefaceSpan[] otherSpans2 = ssb.getSpans(start, end, TypefaceSpan.class);
						if( otherSpans2 != null && otherSpans2.length > 0 ) {
							for( TypefaceSpan otherSpan2 : otherSpans2 ) {
								ssb.removeSpan(otherSpan2);
							}
						}
					}
					AbsoluteSizeSpan[] otherSpans3 = ssb.getSpans(start, end, AbsoluteSizeSpan.class);
					if( otherSpans3 != null && otherSpans3.length > 0 ) {
						for( AbsoluteSizeSpan otherSpan3 : otherSpans3 ) {
							ssb.removeSpan(otherSpan3);
						}
					}
					StyleSpan []otherSpans4 = ssb.getSpans(start, end, StyleSpan.class);
					if( otherSpans4 != null && otherSpans4.length > 0 ) {
						
						Vector<StyleSpan> spanTobeRemove1 = new Vector<StyleSpan>();
						Vector<StyleSpan> spanTobeRemove2 = new Vector<StyleSpan>();
						for(int i = 0; i < otherSpans4.length; i++ ) {
							// Only exact BOLD or ITALIC styles match, so BOLD_ITALIC and NORMAL
							// style spans stay in place.
							if( otherSpans4[i].getStyle() == Typeface.BOLD ) {
								spanTobeRemove1.add(otherSpans4[i]);
							} else if( otherSpans4[i].getStyle() == Typeface.ITALIC ) {
								spanTobeRemove2.add(otherSpans4[i]);
							}
						}
						
						for(int i = 0; i < spanTobeRemove1.size(); i++ ) {
							ssb.removeSpan(spanTobeRemove1.get(i));
						}
						for(int i = 0; i < spanTobeRemove2.size(); i++ ) {
							ssb.removeSpan(spanTobeRemove2.get(i));
						}
					}
					ForegroundColorSpan[] otherSpans5 = ssb.getSpans(start, end, ForegroundColorSpan.class);
					if( otherSpans5 != null && otherSpans5.length > 0 ) {
						for( ForegroundColorSpan otherSpan5 : otherSpans5 ) {
							ssb.removeSpan(otherSpan5);
						}
					}
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					if( CSObject.USE_TEXT_CHANGED_LISTENER ) {
						CSEditText.this.textWasChanged = true;
					}
					
					_textLengthOfChanged = s.length();
					
					// Deletions and replacements of the same length return here and leave the
					// spans as they were.
					if( _textLengthOfChanged <= _textLengthOfBeforeChanged ) {
						return;
					}
					
					if( count <= 0 ) {
						return;
					}
					
					// Fires when more than one net character was added, as in a paste. For
					// example, replacing 2 characters with 5 gives 3 > 1, and the inserted range
					// loses its own formatting.
					if( count - before > 1 ) {
						removeExistSpans(s, start, start + count);
					}

					int spanStart = start + before;
					
					// For plain typing at position 5 (before 0, count 1), fromIndex 4 is the
					// character in front of the insertion whose spans get extended; typing at
					// position 0 gives -1 and returns with no extension.
					int fromIndex = spanStart - 1;
					int toIndex = spanStart;
					if( fromIndex < 0 ) {
						return;
					}
					
					Editable ssb = (Editable) s;
					
					CustomTypefaceSpan []nextSpans;
					
					int spanEnd2;
					
					// extend the span just before the insertion point over the inserted text
					CustomTypefaceSpan[] spans = ssb.getSpans(fromIndex, toIndex, CustomTypefaceSpan.class);
					// Only the first span found is extended. Plain TypefaceSpans are looked at
					// only when no CustomTypefaceSpan covers the previous character.
					if( spans != null && spans.length > 0 ) {
						
						spanEnd2 = resetSpan(s, spans[0], start, count);
						
						nextSpans = ssb.getSpans(spanEnd2, s.length(), CustomTypefaceSpan.class);
						
						resetNextSpans(s, nextSpans, spanEnd2, toIndex);
						
					} else {
						
						TypefaceSpan[] spans2 = ssb.getSpans(fromIndex, toIndex, TypefaceSpan.class);
						if( spans2 != null && spans2.length > 0 ) {
							
							spanEnd2 = resetSpan(s, spans2[0], start, count);
							
							TypefaceSpan[] nextSpans2 = ssb.getSpans(spanEnd2, s.length(), TypefaceSpan.class);
							
							resetNextSpans(s, nextSpans2, spanEnd2, toIndex);
						}
					}
					
					// Size, style and colour spans are each handled on their own, whatever
					// happened in the typeface step.
					AbsoluteSizeSpan[] spans3 = ssb.getSpans(fromIndex, toIndex, AbsoluteSizeSpan.class);
					if( spans3 != null && spans3.length > 0 ) {
						
						spanEnd2 = resetSpan(s, spans3[0], start, count);
						
						AbsoluteSizeSpan[] nextSpans3 = ssb.getSpans(spanEnd2, s.length(), AbsoluteSizeSpan.class);
						
						resetNextSpans(s, nextSpans3, spanEnd2, toIndex);
					}

					// Bold and italic are extended separately, each using the first matching span.
					StyleSpan[] spans4 = ssb.getSpans(fromIndex, toIndex, StyleSpan.class);
					if( spans4 != null && spans4.length > 0 ) {
						StyleSpan spanStyleBold = null;
						StyleSpan spanStyleItalic = null;
						
						for( StyleSpan spanStyle : spans4 ) {
							if( spanStyle.getStyle() == Typeface.BOLD ) {
								spanStyleBold = spanStyle;
								break;
							}
						}
						if( spanStyleBold != null ) {
							spanEnd2 = resetSpan(s, spanStyleBold, start, count);
							
							// Following spans are adjusted only if the extended span stops before
							// the end of the text. The filter to the same style keeps a bold
							// extension from shifting italic spans.
							if( spanEnd2 < s.length() ) {
								StyleSpan []nextSpans4 = ssb.getSpans(spanEnd2, s.length(), StyleSpan.class);
								Vector<StyleSpan> vStyleSpans = new Vector<StyleSpan>();
								for(int i = 0; i < nextSpans4.length; i++ ) {
									if( nextSpans4[i].getStyle() == Typeface.BOLD ) {
										vStyleSpans.add(nextSpans4[i]);
									}
								}
								
								resetNextSpans(s, vStyleSpans.toArray(), spanEnd2, toIndex);
							}
						}
						
						for( StyleSpan spanStyle : spans4 ) {
							if( spanStyle.getStyle() == Typeface.ITALIC ) {
								spanStyleItalic = spanStyle;
								break;
							}
						}
						if( spanStyleItalic != null ) {
							spanEnd2 = resetSpan(s, spanStyleItalic, start, count);
							
							if( spanEnd2 < s.length() ) {
								StyleSpan []nextSpans4 = ssb.getSpans(spanEnd2, s.length(), StyleSpan.class);
								Vector<StyleSpan> vStyleSpans = new Vector<StyleSpan>();
								for(int i = 0; i < nextSpans4.length; i++ ) {
									if( nextSpans4[i].getStyle() == Typeface.ITALIC ) {
										vStyleSpans.add(nextSpans4[i]);
									}
								}
								
								resetNextSpans(s, vStyleSpans.toArray(), spanEnd2, toIndex);
							}
						}
					}

					ForegroundColorSpan[] spans5 = ssb.getSpans(fromIndex, toIndex, ForegroundColorSpan.class);
					if( spans5 != null && spans5.length > 0 ) {
						spanEnd2 = resetSpan(s, spans5[0], start, count);
						
						ForegroundColorSpan[] nextSpans5 = ssb.getSpans(spanEnd2, s.length(), ForegroundColorSpan.class);
						
						resetNextSpans(s, nextSpans5, spanEnd2, toIndex);
					}
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			};
			
			this.addTextChangedListener(_textWatcher);
		}
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {

		if( ownerView instanceof CSObject ) {

			((CSObject)ownerView).becomeEditable(this, focused);

		} else {

			// Walks up from ownerView's parent to the nearest CSObject ancestor; if there is none,
			// no owner is notified.
			View parent = (View)((View)ownerView).getParent();
			for( ; parent != null; parent = (View)(parent.getParent()) ) {
				if( parent instanceof CSObject ) {
					((CSObject)parent).becomeEditable(this, focused);
					break;
				}
			}

		}

		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	@ Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// The comparisons use the size from the previous measure pass. A dimension that overflowed
		// the frame is forced EXACTLY to the frame and the other keeps the parent's spec;
		// otherwise both are forced to the frame. For example, with a 200x100 frame and a previous
		// size of 250x80, the width becomes EXACTLY 200 and the height keeps its spec.
		CGRect r = CSFrame.frame(this);
		if( this.getMeasuredWidth() > r.size.width || this.getMeasuredHeight() > r.size.height ) {
			
			super.onMeasure(
					( this.getMeasuredWidth() > r.size.width ) ? MeasureSpec.makeMeasureSpec((int)r.size.width, MeasureSpec.EXACTLY) : widthMeasureSpec, 
					( this.getMeasuredHeight() > r.size.height ) ? MeasureSpec.makeMeasureSpec((int)r.size.height, MeasureSpec.EXACTLY) : heightMeasureSpec
					);
			
		} else {
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)r.size.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)r.size.height, MeasureSpec.EXACTLY)
					);
		}
		
	}

	/**
	 * Delegates to CSUndoRedo and needs prepare() to have run first.
	 */
	public boolean canUndo2() {
		return _undoRedo.getCanUndo();
	}

	public boolean canRedo2() {
		return _undoRedo.getCanRedo();
	}

	public void undo() {
		_undoRedo.undo();
	}

	public void redo() {
		_undoRedo.redo();
	}
}
