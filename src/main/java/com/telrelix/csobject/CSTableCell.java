/*
 * A table-cell view that holds one CSEditText and insets it inside the cell by the border line
 * widths taken from a map of table presets. initWithFrame or initWithFrameAndInfo must run first,
 * because they create the text view that resizeTextView and rectOfContent read. The cell must also
 * sit inside a CSTableView, because resizeTextView casts its parent to read the table's row and
 * column counts. From those counts and the cell's own span it decides which sides are outer edges,
 * and uses full or half line widths accordingly.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public class CSTableCell extends ViewGroup {
    public CSFill fill;

    public CSEditText textView;

    public Object owner;
    /**
     * These hold 0 until initWithFrame runs, which sets the position to -1 and both spans to 1.
     */
    public int    row        = 0;
    public int    column     = 0;
    public int    rowSpan    = 0;
    public int    columnSpan = 0;


    public CSTableCell(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The l, t, r, b arguments are ignored, and each child is placed at the frame stored for
        // it through CSFrame, with the float values cut to int.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            CGRect frame = CSFrame.frame(child);
            child.layout((int) frame.origin.x, (int) frame.origin.y,
                         (int) (frame.origin.x + frame.size.width),
                         (int) (frame.origin.y + frame.size.height));
        }
    }

    public void initWithFrame(CGRect frame) {
        // -1 marks a cell with no grid position until initWithFrameAndInfo assigns one, and a span
        // of 1 covers a single grid slot.
        row = -1;
        column = -1;
        rowSpan = 1;
        columnSpan = 1;
        fill = new CSFill();

        super.setBackgroundColor(Color.TRANSPARENT);

        textView = new CSEditText(getContext());
        textView.prepare();
        textView.ownerView = this;
        addView(textView);

        // The caller's rect has its origin zeroed in place, so the text view fills the cell in
        // local coordinates.
        frame.origin = CGPoint.CGPointZero();
        textView.setFrame(frame);
    }

    public void initWithFrameAndInfo(CGRect frame, int row, int column) {
        initWithFrame(frame);

        this.row = row;
        this.column = column;
    }

    public CGRect frame() {
        return CSFrame.frame(this);
    }

    public void setFrame(CGRect frame) {
        CSFrame.setFrame(this,frame);
    }

    /**
     * Returns the border stored for presetType, or null when the map has no entry for it,
     * including when the map is empty.
     */
    public CSBorder borderAtPreset(Map<CSTableView.TABLEPRESETS, CSBorder> presets, CSTableView.TABLEPRESETS presetType) {
        for (int i = 0; i < presets.size(); i++) {
            if(presets.containsKey(presetType)){
                return presets.get(presetType);
            }

        }

        return null;

    }

    public void resizeTextView(Map<CSTableView.TABLEPRESETS, CSBorder> presets) {

        //计算边线的偏移值
        float lineoffsetLeft = CSObject.NOFILLNOBORDER_LINE_WIDHT / 2;
        float lineoffsetTop = CSObject.NOFILLNOBORDER_LINE_WIDHT / 2;
        float lineoffsetRight = CSObject.NOFILLNOBORDER_LINE_WIDHT / 2;
        float lineoffsetBottom = CSObject.NOFILLNOBORDER_LINE_WIDHT / 2;


        CSBorder hpreset, vpreset;
        CSBorder border;

        // A horizontal-middle preset replaces the top and bottom half-widths, and the
        // vertical-middle preset below does the same for left and right.
        hpreset = borderAtPreset(presets, CSTableView.TABLEPRESETS.TABLEPRESET_HM);
        if (hpreset != null) {
            lineoffsetTop = hpreset.lineWidth / 2;
            lineoffsetBottom = hpreset.lineWidth / 2;
        }
        
        vpreset = borderAtPreset(presets,CSTableView.TABLEPRESETS.TABLEPRESET_VM);
        if(vpreset != null){
            lineoffsetLeft = vpreset.lineWidth / 2;
            lineoffsetRight = vpreset.lineWidth / 2;
        }
        
        // Outer edges use the full width of the outer preset, or of the default line when none is
        // set. For example, with an HM width of 2 and an HT width of 4, a cell in row 0 gets a top
        // inset of 4 and a bottom inset of 1.
        if (row == 0 ) {
            border = borderAtPreset(presets, CSTableView.TABLEPRESETS.TABLEPRESET_HT);
            if (border != null) {
                lineoffsetTop = border.lineWidth;
            }else{
                lineoffsetTop = CSObject.NOFILLNOBORDER_LINE_WIDHT;
            }
        }
        // The cell's span reaches the last row when row + rowSpan equals the table's row count,
        // e.g. row 2 with span 2 in a 4-row table.
        if (row + rowSpan == ((CSTableView) getParent()).row) {
            border = borderAtPreset(presets, CSTableView.TABLEPRESETS.TABLEPRESET_HB);
            if (border != null) {
                lineoffsetBottom = border.lineWidth;
            }else{
                lineoffsetBottom = CSObject.NOFILLNOBORDER_LINE_WIDHT;
            }
        }

        if (column == 0 ) {
            border = borderAtPreset(presets, CSTableView.TABLEPRESETS.TABLEPRESET_VL);
            if (border != null) {
                lineoffsetLeft = border.lineWidth;
            } else {
                lineoffsetLeft = CSObject.NOFILLNOBORDER_LINE_WIDHT;
            }
        }

        if (column + columnSpan == ((CSTableView) getParent()).column) {
            border = borderAtPreset(presets, CSTableView.TABLEPRESETS.TABLEPRESET_VR);
            if (border != null) {
                lineoffsetRight = border.lineWidth;
            } else {
                lineoffsetRight = CSObject.NOFILLNOBORDER_LINE_WIDHT;
            }
        }

        // The inset is computed in the cell's own coordinates, so the frame's origin is reset to
        // zero before the offsets are added.
        CGRect referRect = this.frame();
        referRect.origin = CGPoint.CGPointZero();

        referRect.origin.x += lineoffsetLeft;
        referRect.origin.y += lineoffsetTop;

        referRect.size.width -= (lineoffsetLeft + lineoffsetRight);
        referRect.size.height -= (lineoffsetBottom + lineoffsetTop);

        // The text view is reframed and laid out only when the computed rect differs, which avoids
        // a redundant layout pass.
        if (!CGRect.CGEqualRects(referRect,textView.frame())){
            textView.setFrame(referRect);
            textView.layout((int) referRect.origin.x, (int) (referRect.origin.y),
                            (int) (referRect.origin.x + referRect.size.width),
                            (int) (referRect.origin.y + referRect.size.height));
        }
    }


    /**
     * Gives the text area in the parent's coordinates: the cell origin plus the text view's
     * offset, with the text view's size. A cell at (50,20) with the text view at (1,1) sized 48x18
     * yields (51,21,48,18).
     */
    public CGRect rectOfContent() {
        CGRect rect = frame();
        CGRect textviewrect = textView.frame();

        rect.origin.x += textviewrect.origin.x;
        rect.origin.y += textviewrect.origin.y;
        rect.size = textviewrect.size;

        return rect;
    }


}
