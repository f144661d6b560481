/*
 * A drawable object whose content is a CSEditText filling its frame, inset by the border when one
 * is set. The text view is built in the onWillCreateMask hook, and onResetFrame resizes it
 * whenever the frame changes. onDoubleClickAgain and onEdit first send N_OBJECTWANTTOEDIT, then,
 * only if the object is editable, make the text view focusable and show the soft keyboard.
 * onSelect(false) undoes that. dispatchDraw paints the object's style around the text view before
 * drawing the children, and duplicate rebuilds a copy with the same text, background, rotation,
 * text format, fill and border.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CSText extends CSObject {

    public CSEditText textView;
    private int       _tagOfClickedMemuItem;

    public CSText(Context context) {
        super(context);
    }

    @Override
    public void initWithFrame(CGRect frame) {
        super.initWithFrame(frame, true);
    }

    @Override
    protected void onWillCreateMask() {
        // The text view spans the whole object in local coordinates and goes in at child index 0,
        // below any other children.
        CGRect rect = CSFrame.frame(this);
        rect.origin = CGPoint.CGPointZero();
        createTextView(rect);
    }

    private void createTextView(CGRect rect) {

        textView = new CSEditText(getContext());
        textView.ownerView = this;
        textView.prepare();
        textView.setFrame(rect);
        addView(textView, 0);
    }

    public void textFont(View view) {

    }

    public void textUndo(View view) {

    }

    public void textRedo(View view) {

    }

    @Override
    public CSObject duplicate(CGPoint point) {

        // The copy keeps this frame's size but is moved to the given point.
        CGRect orignalFrame = CSFrame.frame(this);
        orignalFrame.origin = point;

        CSText object = new CSText(getContext());
        object.angle = angle;
        object.initWithFrame(orignalFrame);

        // Wrapping the text in a new Editable gives the copy its own buffer, which is then
        // inserted at the start of the copy's empty text view.
        Editable copyEditable = Editable.Factory.getInstance().newEditable(textView.getEditableText());
        object.textView.getEditableText().insert(0, copyEditable);

        // Only a plain colour background is carried over; other drawable types are not copied.
        if (textView.getBackground() instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) textView.getBackground();
            object.textView.setBackgroundColor(cd.getColor());
        }

        // The copy is rotated after initWithFrame, so rotation applies to the fully built view.
        if (object.angle != 0) {
            object.rotate(object.angle);
        }

        // textFormat.duplicate appends paragraphs, which here land in the copy's freshly created
        // format.
        object.textView.textFormat.duplicate(this.textView.textFormat);
        object.fill.duplicate(this.fill);
        object.border.duplicate(this.border);

        return object;

    }

    public void doTextSelection(MotionEvent event) {
        // The touch's y picks a line of the text layout and its x picks a character offset on that
        // line, and the caret is collapsed there.
        int line = textView.getLayout().getLineForVertical((int) event.getY());
        int offset = textView.getLayout().getOffsetForHorizontal(line, (int) event.getX());

        if (offset >= 0) {
            this.textView.setSelection(offset, offset);
        }
    }

    @Override
    public void onDoubleClickAgain(MotionEvent event) {
        if (!_isEditing) {
            // The notification is sent before the editable check, so listeners hear of the request
            // even for objects that cannot be edited.
            sendMessage(N_OBJECTWANTTOEDIT, 1, 0, this, null, true);

            if (!this.editable) {
                return;
            }

            textView.setTextIsSelectable(true);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(this.textView, InputMethodManager.SHOW_IMPLICIT);

            doTextSelection(event);
        } else {
            // A second double-click while already editing is treated as a click on the selected
            // object.
            super.onSelectedClickAgain();
        }
    }

    @Override
    protected void onSelect(boolean select) {
        if (!select) {
            // Deselecting moves the caret to 0 and drops focusability, so later touches reach the
            // object rather than the text.
            textView.setSelection(0);
            textView.setTextIsSelectable(false);
            textView.setFocusable(false);
        }
    }

    @Override
    public void onMove(CGRect displacement) {
        super.onMove(displacement);
        // After the base move, the text view is reset to match the displaced frame.
        this.resetFrame(displacement);
    }

    @Override
    public void onResetFrame(CGRect frame) {
        // When there is a border, the text view is inset by the full line width on each side. For
        // example, a 100x50 frame with width 3 gives origin (3,3) and size 94x44.
        frame.origin = CGPoint.CGPointZero();

        if (border.borderType != BORDERTYPE.NOBORDER.ordinal()) {
            frame.origin.x += this.border.lineWidth;
            frame.origin.y += this.border.lineWidth;

            frame.size.width -= this.border.lineWidth * 2;
            frame.size.height -= this.border.lineWidth * 2;
        }

        this.textView.setFrame(frame);
    }

    @Override
    public void onRedrawStyle() {
        this.invalidate();
    }

    @Override
    public CGRect rectOfContent() {
        CGRect rect = CSFrame.frame(this);
        CGRect textviewrect = textView.frame();

        rect.origin.x += textviewrect.origin.x;
        rect.origin.y += textviewrect.origin.y;
        rect.size = textviewrect.size;

        return rect;
    }

    @Override
    public CGRect rectOfHandler() {
        // A border drawn outside the frame puts the handles half a line width inward; a width of 4
        // shifts the origin by 2 and shrinks each size by 4.
        CGRect rect = CSFrame.frame(this);
        if (this.border.borderType != BORDERTYPE.NOBORDER.ordinal() && !this.border.drawBorderInsideFrame) {
            rect.origin.x += this.border.lineWidth / 2;
            rect.origin.y += this.border.lineWidth / 2;
            rect.size.width -= this.border.lineWidth;
            rect.size.height -= this.border.lineWidth;
        }
        return rect;
    }

    @Override
    public float maxLineWidth() {
        // The limit is half the text view's smaller side, so an 80x30 text view allows lines up to
        // 15 wide.
        CGRect rect = this.textView.frame();

        float d;
        if (rect.size.width > rect.size.height) {
            d = rect.size.height;
        } else {
            d = rect.size.width;
        }

        return d / 2.0f;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // The style is drawn in local bounds around the text view frame first, so the text
        // children paint on top of fill and border.
        CGRect boundRect = CSFrame.frame(this);
        boundRect.origin.x = 0;
        boundRect.origin.y = 0;

        this.drawStyleOntoCanvas(canvas, boundRect, this.textView.frame(), false);

        super.dispatchDraw(canvas);
    }

    @Override
    public void onEdit() {

        sendMessage(N_OBJECTWANTTOEDIT, 1, 0, this, null, true);

        if (!this.editable) {
            return;
        }

        this.textView.setTextIsSelectable(true);
        this.textView.setFocusable(true);
        this.textView.setFocusableInTouchMode(true);
        this.textView.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(this.textView, InputMethodManager.SHOW_IMPLICIT);

        // Unlike a double-click, which places the caret under the touch, this puts the caret after
        // the last character.
        int position = this.textView.length();
        this.textView.setSelection(position, position);

    }

}
