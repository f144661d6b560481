/*
 * Lays out a grid of CSTableCell child views in row-major order, sized by the rowHeights and
 * columnWidths arrays, with CSMergedTableCell overlays that cover rectangular spans and hide the
 * cells beneath them. initWithNeededParam must run first, because it creates the border map, the
 * cell lists and the editing outline view that every other method reads. Structural edits rewrite
 * the size arrays and the _cells list, renumber the cells, recompute frames, reconcile the merged
 * overlays and then notify the parent CSTable's header and the CSObject message channel.
 * dispatchDraw paints cell fills, a grey dashed guide grid and the configured borders beneath the
 * child views.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class CSTableView extends ViewGroup {

	/**
	 * Result values of tableSelection(). They describe either the cell being edited or the shape
	 * of the current selection, with NONE meaning the parent table itself is not selected.
	 */
	public enum TABLESELECTION{
        TABLESELECTION_NONE,
        TABLESELECTION_INWHOLETABLE,
        TABLESELECTION_INROW,
        TABLESELECTION_INCOLUMN,
        TABLESELECTION_INONECELL,
        TABLESELECTION_INONEMERGEDCELL,
        TABLESELECTION_INMULTICELLS
    };

    /**
     * Keys of the borders map, one CSBorder per preset. drawOutline draws HT along the top edge,
     * HB along the bottom, VL on the left and VR on the right. drawGrid draws HM as the inner
     * lines between rows and VM as the inner lines between columns.
     */
    public enum TABLEPRESETS{
        TABLEPRESET_NONE(0),
        TABLEPRESET_HT(1),
        TABLEPRESET_HM(2),
        TABLEPRESET_HB(4),
        TABLEPRESET_VL(8),
        TABLEPRESET_VM(16),
        TABLEPRESET_VR(32);
        /**
         * In the shown code, MapKeyComparator is the only reader of value. It sorts presets in the
         * order HT, HM, HB, VL, VM, VR, and presetAtIndex and borderAtIndex index into that order.
         */
        public final int value;
        TABLEPRESETS(int value){
            this.value = value;
        }
    };

    /**
     * A contiguous, inclusive range of indices built from a start and a length. For example, (2,
     * 3) gives firstIndex 2 and lastIndex 4. A length of 0 gives lastIndex below firstIndex, so
     * loops from first to last do not run.
     */
    public static class NSIndexSet{
        public int firstIndex;
        public int lastIndex;

        public NSIndexSet(int firstIndex, int length)
        {
            this.firstIndex = firstIndex;
            this.lastIndex = firstIndex+length-1;
        }
    }

    /**
     * Arguments passed to onColorFill through fields. fillColumnAtIndex and fillRowAtIndex set
     * both fields just before calling it, choosing between a column and a row and the index to
     * paint.
     */
    private boolean _indexIsUsed4Column;
	private int _indexOfNeedFill;

    /**
     * Grid dimensions. rowHeights and columnWidths must keep exactly row and column entries, and
     * _cells must hold row*column cells. Every method that indexes the grid computes the list
     * position as j*column+i.
     */
    public int row;
    public int column;
    public int[] rowHeights;
    public int[] columnWidths;
    /**
     * initWithNeededParam fills this with all six presets. borderOfPreset, lineWidthOfPreset,
     * setBorder and the drawing code rely on every key being present.
     */
    public Map<TABLEPRESETS, CSBorder> borders;

    /**
     * Returns the live list rather than a copy. drawGrid clears it and refills it on each draw
     * with one rectangle per drawn inner horizontal segment, but only while the HM border is not
     * NOBORDER.
     */
    public ArrayList<CGRect> hGrids(){
        return _hGrids;
    }

    /**
     * Returns the live list of rectangles for the inner vertical segments. drawGrid rebuilds it on
     * each draw while the VM border is not NOBORDER.
     */
    public ArrayList<CGRect> vGrids(){
        return _vGrids;
    }

	/**
	 * editingCell is the cell currently being edited, or null once enalbeCellsEdit(false) runs.
	 * lastEditingCell is set together with it, but nothing here clears it, so it keeps the most
	 * recent edited cell after editing ends.
	 */
	public CSTableCell editingCell, lastEditingCell;
	/**
	 * A child view that shows the blue outline bitmap around the editing cell. onCellEditing moves
	 * it to child index 0 so the cell views draw over it.
	 */
	private ImageView _imageView4Editing;
	/**
	 * Sizes of the editing outline. They are in density-independent units until initBuiltInParams
	 * scales them to pixels.
	 */
	public static float SELECTCELL_MARGIN = 1.0f;
    public static float SELECTCELL_LINEWIDTH = 1.0f;

    /**
     * Multiplies the shared statics in place, so the result depends on how many times this is
     * called. For example, two calls with dpi 2 turn a line width of 1 into 4.
     */
    public static void initBuiltInParams(float dpi){
        SELECTCELL_MARGIN *= dpi;
        SELECTCELL_LINEWIDTH *= dpi;
    }

	/**
	 * Holds every grid cell in row-major order, including cells hidden under a merged overlay.
	 */
	private ArrayList<CSTableCell> _cells;
    /**
     * Line-segment rectangles recorded by drawGrid; exposed through hGrids() and vGrids().
     */
    private ArrayList<CGRect> _hGrids, _vGrids;
	/**
	 * Holds grid cells only. addSelectedCell and selectCellsInPoints expand a merged overlay into
	 * the cells it covers, so a merged cell appears here through its underlying cells.
	 */
	private ArrayList<CSTableCell> _selectedCells;
	/**
	 * The overlays currently on screen. Each covered grid cell's owner points to its overlay, and
	 * is reset to this view when the cells are unmerged.
	 */
	private ArrayList<CSMergedTableCell> _mergedCells;
    /**
     * Set by drawStyleOntoCanvas before each drawGrid call. When it is null or NOBORDER, drawGrid
     * still draws lines but records no rectangles into _hGrids or _vGrids.
     */
    private CSBorder _usingBorderOfDrawGrid;

    public CSTableView(Context context) {
        super(context);
    }

    /**
     * Resets the origin to zero so onResetFrame works in local coordinates. onResetFrame
     * recomputes cell and overlay frames from the size arrays. Every child, including the overlays
     * and the editing outline, is then laid out at the frame CSFrame stores for it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        CGRect bounds = new CGRect(l, t, r, b);
        bounds.origin = CGPoint.CGPointZero();
        this.onResetFrame(bounds);

        // This loop runs after onResetFrame so that the children's stored frames already reflect
        // the current rowHeights and columnWidths.
        int count = this.getChildCount();
        for (int index=0; index<count; index++){
            View sub = this.getChildAt(index);
            CGRect frame = CSFrame.frame(sub);
            sub.layout((int)frame.origin.x, (int)frame.origin.y, (int)(frame.origin.x+frame.size.width), (int)(frame.origin.y+frame.size.height));
        }
    }

    /**
     * The table style is painted before super.dispatchDraw, so fills and border lines sit
     * underneath the cell views. A dpi of 1 leaves the stored sizes unscaled.
     */
    @Override
    protected void dispatchDraw(Canvas canvas){
        CGRect bounds = this.frame();
        bounds.origin = CGPoint.CGPointZero();
        this.drawStyleOntoCanvas(canvas, bounds, 1);
        super.dispatchDraw(canvas);
    }

    /**
     * Builds a table of row by column cells. Each cell's frame is accumulated from the height and
     * width arrays: with heights {20,30} and widths {40,50}, cell (1,1) starts at x 40, y 20 and
     * measures 50 by 30. All six borders start as LINEBORDER with twice the no-fill width. row and
     * column must be at least 1, because the first cell is read afterwards.
     */
    public void initWithNeededParam(CGRect frame, int row, int column, int[] heights, int[] widths){
        this.borders = new ArrayMap<TABLEPRESETS, CSBorder>();

        CSBorder border = new CSBorder();
        border.borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
        border.lineWidth = CSTable.NOFILLNOBORDER_LINE_WIDHT * 2f;
        this.borders.put(TABLEPRESETS.TABLEPRESET_HT, border);

        border = new CSBorder();
        border.borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
        border.lineWidth = CSTable.NOFILLNOBORDER_LINE_WIDHT * 2f;
        this.borders.put(TABLEPRESETS.TABLEPRESET_HM, border);

        border = new CSBorder();
        border.borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
        border.lineWidth = CSTable.NOFILLNOBORDER_LINE_WIDHT * 2f;
        this.borders.put(TABLEPRESETS.TABLEPRESET_HB, border);

        border = new CSBorder();
        border.borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
        border.lineWidth = CSTable.NOFILLNOBORDER_LINE_WIDHT * 2f;
        this.borders.put(TABLEPRESETS.TABLEPRESET_VL, border);

        border = new CSBorder();
        border.borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
        border.lineWidth = CSTable.NOFILLNOBORDER_LINE_WIDHT * 2f;
        this.borders.put(TABLEPRESETS.TABLEPRESET_VM, border);

        border = new CSBorder();
        border.borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
        border.lineWidth = CSTable.NOFILLNOBORDER_LINE_WIDHT * 2f;
        this.borders.put(TABLEPRESETS.TABLEPRESET_VR, border);

    	this.row = row;
    	this.column = column;

    	// Arrays.copyOf gives the view its own arrays, so later resizing does not write into the
    	// caller's arrays. A shorter input is padded with zeros up to row or column.
    	this.rowHeights = Arrays.copyOf(heights, row);
    	this.columnWidths = Arrays.copyOf(widths, this.column);
    
        this._cells = new ArrayList<CSTableCell>();

        this._selectedCells = new ArrayList<CSTableCell>();
        this._mergedCells = new ArrayList<CSMergedTableCell>();

        // A single rectangle is reused across the whole loop. y accumulates across rows, and x
        // restarts at 0 on each row. Each cell therefore receives a fresh CGRect copy, so later
        // mutation does not move cells that were already placed.
        CGRect cellFrame = CGRect.CGRectZero();
        for (int j=0; j<this.row; j++){
            cellFrame.origin.x = 0.0f;
            if (j>0)
                cellFrame.origin.y += this.rowHeights[j-1];
            cellFrame.size.height = this.rowHeights[j];

            for (int i=0; i<this.column; i++){
                if (i>0)
                    cellFrame.origin.x += this.columnWidths[i-1];
                cellFrame.size.width = this.columnWidths[i];

                // Cells are added to _cells in the same j*column+i order that every other lookup
                // assumes.
                CSTableCell cell = new CSTableCell(getContext());
                cell.initWithFrameAndInfo(new CGRect(cellFrame), j, i);
                cell.owner = this;
                this.addView(cell);
                cell.setFrame(new CGRect(cellFrame));
                cell.resizeTextView(this.borders);
                this._cells.add(cell);
            }
        }

        editingCell = null;
        lastEditingCell = null;
        // The outline view starts hidden on the first cell. It is added after the cells, and
        // onCellEditing moves it to index 0 before showing it.
        _imageView4Editing = new ImageView(getContext());
        _imageView4Editing.setScaleType(ImageView.ScaleType.FIT_XY);
        _imageView4Editing.setVisibility(View.INVISIBLE);
        this.addView(_imageView4Editing);

        CSTableCell firstCell = this._cells.get(0);
        CGRect editFrame = firstCell.frame();
        CSFrame.setFrame(_imageView4Editing, editFrame);

        this.setBackgroundColor(Color.TRANSPARENT);
    
        // draw
        this._usingBorderOfDrawGrid = null;
        // Created empty here; drawGrid fills them during the first draw.
        this._hGrids = new ArrayList<CGRect>();
        this._vGrids = new ArrayList<CGRect>();
    }

    public CGRect frame(){
        return CSFrame.frame(this);
    }

    public void setFrame(CGRect frame){
        CSFrame.setFrame(this, frame);
    }

    /**
     * Recomputes every grid cell's frame from rowHeights and columnWidths using the same
     * accumulation as initWithNeededParam. It calls layout directly so new sizes take effect
     * without waiting for another layout pass. Overlays are handled separately by the callers
     * through resetFrame.
     */
    private void updateCells(){
        CGRect frame = CGRect.CGRectZero();
        for (int j=0; j<this.row; j++){
            frame.origin.x = 0.0f;
            if (j>0)
                frame.origin.y += this.rowHeights[j-1];
            frame.size.height = this.rowHeights[j];

            for (int i=0; i<this.column; i++){
                if (i>0)
                    frame.origin.x += this.columnWidths[i-1];
                frame.size.width = this.columnWidths[i];

                // Relies on _cells being row-major and holding exactly row*column entries. After
                // structural edits, the lists must be rebuilt before this runs.
                CSTableCell cell = this._cells.get(j*this.column+i);
                cell.setFrame(new CGRect(frame));
                cell.layout((int)frame.origin.x, (int)frame.origin.y, (int)(frame.origin.x+frame.size.width), (int)(frame.origin.y+frame.size.height));
                cell.resizeTextView(this.borders);
            }
        }

        // When an edit outline is visible, it follows the edited cell's new frame. The bitmap is
        // redrawn so its size matches.
        if (_imageView4Editing.isShown() && this.editingCell != null){
            CGRect editFrame = this.editingCell.frame();
            CSFrame.setFrame(_imageView4Editing, editFrame);
            this.doSelectEditingBounds();
        }
    }
	
	// fill
	public void fillAllCells(CSFill fill){
		// Overlays are updated as well. drawStyleOntoCanvas paints an overlay's fill in place of
		// the covered cells, which it skips.
		for (CSTableCell cell: this._cells)
            cell.fill.duplicate(fill);
        for (CSMergedTableCell cell: this._mergedCells)
            cell.fill.duplicate(fill);
	}

    // cells
    public ArrayList<CSTableCell> cells(){
        // Returns the live list, so callers see and affect the grid order directly.
        return this._cells;
    }

    public ArrayList<CSMergedTableCell> mergedCells(){
        return this._mergedCells;
    }

    public ArrayList<CSTableCell> selectedCells(){
        return this._selectedCells;
    }

    /**
     * Hands the drawing to the parent, which must be a CSTable for the casts to succeed. Fill
     * types other than gradient and colour draw nothing.
     */
    private void drawFill(Canvas canvas, CSTableCell tableCell, CGRect rect){
        if (tableCell.fill.fillType == CSObject.FILLTYPE.GRADIENTFILL.ordinal()){
            CSTable table = (CSTable)this.getParent();
            table.drawGradientOntoCanvas(canvas, rect, tableCell.fill);
        }
        else if(tableCell.fill.fillType == CSObject.FILLTYPE.COLORFILL.ordinal()){
            CSTable table = (CSTable)this.getParent();
            table.drawColorFillOntoCanvas(canvas, rect, tableCell.fill);
        }
    }

    /**
     * Strokes one path between save and restore, so the paint settings do not leak into the shared
     * canvas. Dashes use equal on and off lengths of three line widths: a width of 2 gives 6 on
     * and 6 off. The cap is applied only to dashed lines.
     */
    private void drawLineOntoCanvas(Canvas context, Path path, int lineColor, float lineWidth, boolean isDashLine, Paint.Cap capType) {
        context.save();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth);

        if (isDashLine==true){
            float[] lineMode = new float[2];
            lineMode[0] = lineMode[1] = lineWidth*3;
            DashPathEffect effect = new DashPathEffect(lineMode, 0);
            paint.setPathEffect(effect);
            paint.setStrokeCap(capType);
        }

        context.drawPath(path, paint);
		
		context.restore();
	}
	
	/**
	 * Draws the inner horizontal lines (isHGrid) or the inner vertical lines between rows or
	 * columns. Each line is broken where a merged cell spans across it. For each boundary it walks
	 * the cells beyond it, extends a pending segment by each plain cell's size, and flushes that
	 * segment when it reaches a merged span. It then jumps past the span and restarts. A half line
	 * width is trimmed at each break so strokes stop at the overlay edge.
	 */
	private void drawGrid(Canvas context, CGPoint origin, float borderWidth, int borderColor, boolean isDashLine, Paint.Cap capType, boolean isHGrid, float dpi){
		CGPoint point1 = CGPoint.CGPointZero();
		CGPoint point2 = CGPoint.CGPointZero();
	
		Path path = new Path();
		CGRect rect = this.frame();
        if ((int)dpi != 1){
            CGRect.scaleRect(rect, dpi);
        }

		// Horizontal boundary j lies between row j-1 and row j. Its y is the sum of the heights of
		// rows 0 to j-1, and it starts after the left border's width.
		if (isHGrid == true){
            this._hGrids.clear();
            for (int j=1; j<this.row; j++){
                point1.x = this.lineWidthOfLeftBorder(null);
                point1.y = 0;
                for (int k=0; k<j; k++)
                    point1.y += this.rowHeights[k];

                point2 = new CGPoint(point1);
                boolean last = false;
                // Worked example with widths 40, 50 and 60, and a merged cell covering column 1 of
                // rows 0–1 (L is the left border width, b the line width). At boundary 1, column 0
                // extends the segment to L+40. Column 1 flushes L to L+40−b/2. The restart point
                // moves to L+90−b/2, and column 2 extends it to L+150−b/2.
                for (int i=0; i<this.column; i++){
                    CSTableCell cell = this._cells.get(j*this.column+i);
                    if (cell.owner instanceof CSMergedTableCell){
                        // Only a span that started above this boundary crosses it. A merged cell
                        // whose first row is j ends at this line, so the line is drawn along its
                        // top.
                        if (j>((CSMergedTableCell)cell.owner).row && j<((CSMergedTableCell)cell.owner).row+((CSMergedTableCell)cell.owner).rowSpan){
                            // A segment is flushed only when it has length, so a span at the row
                            // start or two spans in a row draw nothing in between.
                            if (point2.x > point1.x){
                                CGPoint p1 = new CGPoint(point1);
                                p1.x += origin.x;
                                p1.y += origin.y;
                                path.moveTo(p1.x, p1.y);

                                point2.x -= borderWidth/2.0f;

                                CGPoint p2 = new CGPoint(point2);
                                p2.x += origin.x;
                                p2.y += origin.y;
                                path.lineTo(p2.x, p2.y);

                                // The recorded rectangle starts at the segment's start point, is
                                // raised by the stroke width, runs the segment's length and is as
                                // tall as the HM border's width.
                                if (this._usingBorderOfDrawGrid != null && this._usingBorderOfDrawGrid.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()){
                                    CGRect frame = CGRect.CGRectZero();
                                    frame.origin.x = p1.x;
                                    frame.origin.y = p1.y;
                                    frame.origin.y -= borderWidth;
                                    frame.size.width = p2.x-p1.x;
                                    frame.size.height = this._usingBorderOfDrawGrid.lineWidth;
                                    this._hGrids.add(frame);
                                }
                                this.drawLineOntoCanvas(context, path, borderColor, borderWidth, isDashLine, capType);
                                path.reset();

                                // The half width removed for the flushed segment is added back, so
                                // the restart position below is measured from the true column
                                // boundary.
                                point2.x += borderWidth / 2.0f;
                            }

                            // Adding columnSpan-1 lets the loop's own increment land on the first
                            // column after the span.
                            i += ((CSMergedTableCell)cell.owner).columnSpan-1;

                            point1.x = point2.x;
                            for (int k=0; k<((CSMergedTableCell)cell.owner).columnSpan; k++)
                                point1.x += this.columnWidths[((CSMergedTableCell)cell.owner).column+k];
                            point1.x -= borderWidth/2.0f;
                            point2 = new CGPoint(point1);
                            continue;
                        }
                    }

                    // When the walk reaches the last column on a plain cell, last is set. The
                    // right border's width is then trimmed from the line's end.
                    point2.x += this.columnWidths[i];
                    if (i==this.column-1)
                        last = true;
                }

                // If the walk ends inside a merged span, last stays false and no right-border trim
                // is applied.
                if (last == true)
                    point2.x -= this.lineWidthOfRightBorder(null);

                CGPoint p1 = new CGPoint(point1);
                p1.x += origin.x;
                p1.y += origin.y;
                path.moveTo(p1.x, p1.y);

                CGPoint p2 = new CGPoint(point2);
                p2.x += origin.x;
                p2.y += origin.y;
                path.lineTo(p2.x, p2.y);

                if (this._usingBorderOfDrawGrid != null && this._usingBorderOfDrawGrid.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()){
                    CGRect frame = CGRect.CGRectZero();
                    frame.origin.x = p1.x;
                    frame.origin.y = p1.y;
                    frame.origin.y -= borderWidth;
                    frame.size.width = p2.x-p1.x;
                    frame.size.height = this._usingBorderOfDrawGrid.lineWidth;
                    this._hGrids.add(frame);
                }
                this.drawLineOntoCanvas(context, path, borderColor, borderWidth, isDashLine, capType);
                path.reset();
            }
		}
		else{
            this._vGrids.clear();
            // Vertical pass, the mirror of the horizontal one. Boundary i lies between column i-1
            // and column i, x is the sum of the earlier widths, and the line starts below the top
            // border's width.
            for (int i=1; i<this.column; i++){
                point1 = CGPoint.CGPointZero();
                point1.y += this.lineWidthOfTopBorder(null);
                for (int k=0; k<i; k++)
                    point1.x += this.columnWidths[k];

                point2 = new CGPoint(point1);
                boolean last = false;
                for (int j=0; j<this.row; j++){
                    CSTableCell cell = this._cells.get(j*this.column+i);
                    if (cell.owner instanceof CSMergedTableCell){
                        // A span crosses this vertical line only when it began in a column to its
                        // left.
                        if (i>((CSMergedTableCell)cell.owner).column && i<((CSMergedTableCell)cell.owner).column+((CSMergedTableCell)cell.owner).columnSpan){
                            if (point2.y > point1.y){
                                CGPoint p1 = new CGPoint(point1);
                                p1.x += origin.x;
                                p1.y += origin.y;
                                path.moveTo(p1.x, p1.y);

                                point2.y -= borderWidth/2.0f;

                                CGPoint p2 = new CGPoint(point2);
                                p2.x += origin.x;
                                p2.y += origin.y;
                                path.lineTo(p2.x, p2.y);
                                if (this._usingBorderOfDrawGrid != null && this._usingBorderOfDrawGrid.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()){
                                    CGRect frame = CGRect.CGRectZero();
                                    frame.origin.x = p1.x;
                                    frame.origin.x -= borderWidth;
                                    frame.origin.y = p1.y;
                                    frame.size.width = this._usingBorderOfDrawGrid.lineWidth;
                                    frame.size.height = p2.y-p1.y;
                                    this._vGrids.add(frame);
                                }
                                this.drawLineOntoCanvas(context, path, borderColor, borderWidth, isDashLine, capType);
                                path.reset();

                                point2.y += borderWidth / 2.0f;
                            }

                            j += ((CSMergedTableCell)cell.owner).rowSpan-1;

                            point1.y = point2.y;
                            for (int k=0; k<((CSMergedTableCell)cell.owner).rowSpan; k++){
                                point1.y += this.rowHeights[((CSMergedTableCell)cell.owner).row+k];
                            }
                            point1.y -= borderWidth/2.0f;
                            point2 = new CGPoint(point1);
                            continue;
                        }
                    }

                    point2.y += this.rowHeights[j];
                    if (j==this.row-1)
                        last = true;
                }

                // Unlike the horizontal pass, the end is taken from the frame height, scaled by
                // dpi when needed, less the bottom border width, rather than from the summed row
                // heights.
                if (last == true)
                    point2.y = rect.size.height-this.lineWidthOfBottomBorder(null);

                CGPoint p1 = new CGPoint(point1);
                p1.x += origin.x;
                p1.y += origin.y;
                path.moveTo(p1.x, p1.y);

                CGPoint p2 = new CGPoint(point2);
                p2.x += origin.x;
                p2.y += origin.y;
                path.lineTo(p2.x, p2.y);
                if (this._usingBorderOfDrawGrid != null && this._usingBorderOfDrawGrid.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()){
                    CGRect frame = CGRect.CGRectZero();
                    frame.origin.x = p1.x;
                    frame.origin.x -= borderWidth;
                    frame.origin.y = p1.y;
                    frame.size.width = this._usingBorderOfDrawGrid.lineWidth;
                    frame.size.height = p2.y-p1.y;
                    this._vGrids.add(frame);
                }
                this.drawLineOntoCanvas(context, path, borderColor, borderWidth, isDashLine, capType);
                path.reset();
            }
		}
	}

    /**
     * Draws one outer edge as a single line. The line is inset by half its width so the whole
     * stroke falls inside the frame: a width-2 top line sits at y 1. Presets other than the four
     * edges leave both points at the origin.
     */
    private void drawOutline(Canvas context, CGPoint origin, float borderWidth, int borderColor, boolean isDashLine, Paint.Cap capType, TABLEPRESETS borderPreset, float dpi){
        Path path = new Path();
        CGRect rect = this.frame();
        if ((int)dpi != 1){
            CGRect.scaleRect(rect, dpi);
        }
    
        CGPoint point1 = CGPoint.CGPointZero();
        CGPoint point2 = new CGPoint(point1);

        if (borderPreset==TABLEPRESETS.TABLEPRESET_HT || borderPreset==TABLEPRESETS.TABLEPRESET_HB){
            if (borderPreset==TABLEPRESETS.TABLEPRESET_HT){
                point1.y = borderWidth/2.0f;
            }
            else{
                point1.y = rect.size.height-borderWidth/2.0f;
            }

            point2.x += rect.size.width;
            point2.y = point1.y;
        }
        else if (borderPreset==TABLEPRESETS.TABLEPRESET_VL || borderPreset==TABLEPRESETS.TABLEPRESET_VR){
            if (borderPreset==TABLEPRESETS.TABLEPRESET_VL){
                point1.x = borderWidth/2.0f;
            }
            else{
                point1.x = rect.size.width-borderWidth/2.0f;
            }

            point2.x = point1.x;
            point2.y += rect.size.height;
        }
        
        CGPoint p1 = new CGPoint(point1);
        p1.x += origin.x;
        p1.y += origin.y;
        path.moveTo(p1.x, p1.y);

        CGPoint p2 = new CGPoint(point2);
        p2.x += origin.x;
        p2.y += origin.y;
        path.lineTo(p2.x, p2.y);
        this.drawLineOntoCanvas(context, path, borderColor, borderWidth, isDashLine, capType);
    }

    /**
     * Paints everything under the cells, in order: fills, a grey dashed guide grid and outline,
     * then each border that is not NOBORDER. (int)dpi decides whether to scale, so 1.5 counts as
     * unscaled while 2 doubles every size. Sizes are scaled in place and divided back at the end.
     * This round trip goes through int truncation: a height of 15 at dpi 2.5 becomes 37, then 14.
     */
    public void drawStyleOntoCanvas(Canvas context, CGRect rect, float dpi) {
        if ((int)dpi != 1){
            for (int i=0; i<this.row; i++)
                this.rowHeights[i] = (int)(this.rowHeights[i]*dpi);
            for (int j=0; j<this.column; j++)
                this.columnWidths[j] = (int)(this.columnWidths[j]*dpi);

            // borderAtIndex sorts presets by value, so each of the six borders is scaled exactly
            // once.
            for (int i=0; i<this.borders.size(); i++){
                CSBorder border = this.borderAtIndex(i);
                border.lineWidth *= dpi;
            }

        }

        // fill
        for (CSTableCell cell: this._cells){
            // Covered cells are skipped; the overlay loop below paints their area once, with the
            // overlay's fill.
            if (cell.owner instanceof CSMergedTableCell)
                continue;

            CGRect r = cell.frame();
            if ((int)dpi != 1){
                CGRect.scaleRect(r, dpi);
            }
            r.origin.x += rect.origin.x;
            r.origin.y += rect.origin.y;
            this.drawFill(context, cell, r);
        }

        for (CSMergedTableCell cell: this._mergedCells){
            CGRect r = cell.frame();
            if ((int)dpi != 1){
                CGRect.scaleRect(r, dpi);
            }
            r.origin.x += rect.origin.x;
            r.origin.y += rect.origin.y;
            this.drawFill(context, cell, r);
        }

        // draw grid
        Paint.Cap capType = Paint.Cap.BUTT;
        // This cap value is shared by every border block below and never reset. Once a dotted
        // border switches it to ROUND, later dashed borders in the same call also get round caps.
        float borderWidth = CSObject.NOFILLNOBORDER_LINE_WIDHT;
        if ((int)dpi != 1){
            borderWidth *= dpi;
        }
        // The light grey guide lines are always drawn dashed, so the cell layout stays visible
        // even where the real borders are NOBORDER.
        int borderColor = Color.argb(0xff, 0xdc, 0xdc, 0xdc);
		
        // With this null, the guide passes record nothing. Each drawGrid call still clears its
        // list, so if HM or VM is NOBORDER, the matching list ends empty.
        this._usingBorderOfDrawGrid = null;

		// The guide grid is drawn before the real borders so real border lines paint over it.
		this.drawGrid(context, rect.origin, borderWidth, borderColor, true, capType, true, dpi);
        this.drawGrid(context, rect.origin, borderWidth, borderColor, true, capType, false, dpi);

        this.drawOutline(context, rect.origin, borderWidth, borderColor, true, capType, TABLEPRESETS.TABLEPRESET_HT, dpi);
        this.drawOutline(context, rect.origin, borderWidth, borderColor, true, capType, TABLEPRESETS.TABLEPRESET_HB, dpi);
        this.drawOutline(context, rect.origin, borderWidth, borderColor, true, capType, TABLEPRESETS.TABLEPRESET_VL, dpi);
        this.drawOutline(context, rect.origin, borderWidth, borderColor, true, capType, TABLEPRESETS.TABLEPRESET_VR, dpi);

        // draw border
        // h top
        {
            // The outer edges are drawn before the inner grid, so the HM and VM lines end up on
            // top where they meet.
            CSBorder border = this.borderOfPreset(TABLEPRESETS.TABLEPRESET_HT);
            if (border.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()){
                // Any line type other than solid is drawn dashed. Only the dotted type changes the
                // cap to round.
                boolean dashLine = border.lineType==CSObject.LINETYPE.MSPUB_DS_SOLID.ordinal() ? false : true;
                if (dashLine == true){
                    if (border.lineType==CSObject.LINETYPE.MSPUB_DOT_SYS1.ordinal())
                        capType = Paint.Cap.ROUND;
                }
            
                this.drawOutline(context, rect.origin, border.lineWidth, border.lineColor, dashLine, capType, TABLEPRESETS.TABLEPRESET_HT, dpi);
            }
        }
        
        // h bottom
        {
            CSBorder border = this.borderOfPreset(TABLEPRESETS.TABLEPRESET_HB);

            if (border.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()){
                boolean dashLine = border.lineType==CSObject.LINETYPE.MSPUB_DS_SOLID.ordinal() ? false : true;
                if (dashLine == true){
                    if (border.lineType==CSObject.LINETYPE.MSPUB_DOT_SYS1.ordinal())
                        capType = Paint.Cap.ROUND;
                }

                this.drawOutline(context, rect.origin, border.lineWidth, border.lineColor, dashLine, capType, TABLEPRESETS.TABLEPRESET_HB, dpi);
            }
        }

        // v left
        {
            CSBorder border = this.borderOfPreset(TABLEPRESETS.TABLEPRESET_VL);
            if (border.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()){
                boolean dashLine = border.lineType==CSObject.LINETYPE.MSPUB_DS_SOLID.ordinal() ? false : true;
                if (dashLine == true){
                    if (border.lineType==CSObject.LINETYPE.MSPUB_DOT_SYS1.ordinal())
                        capType = Paint.Cap.ROUND;
                }

                this.drawOutline(context, rect.origin, border.lineWidth, border.lineColor, dashLine, capType, TABLEPRESETS.TABLEPRESET_VL, dpi);
            }
        }
        
        // v right
        {
            CSBorder border = this.borderOfPreset(TABLEPRESETS.TABLEPRESET_VR);
            if (border.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()){
                boolean dashLine = border.lineType==CSObject.LINETYPE.MSPUB_DS_SOLID.ordinal() ? false : true;
                if (dashLine == true){
                    if (border.lineType==CSObject.LINETYPE.MSPUB_DOT_SYS1.ordinal())
                        capType = Paint.Cap.ROUND;
                }

                this.drawOutline(context, rect.origin, border.lineWidth, border.lineColor, dashLine, capType, TABLEPRESETS.TABLEPRESET_VR, dpi);
            }
        }

        // h middle
        {
            CSBorder border = this.borderOfPreset(TABLEPRESETS.TABLEPRESET_HM);
            if (border.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()){
                boolean dashLine = border.lineType==CSObject.LINETYPE.MSPUB_DS_SOLID.ordinal() ? false : true;
                if (dashLine == true){
                    if (border.lineType==CSObject.LINETYPE.MSPUB_DOT_SYS1.ordinal())
                        capType = Paint.Cap.ROUND;
                }

                // Setting this before the real HM pass makes drawGrid record the segment
                // rectangles that hGrids() exposes.
                this._usingBorderOfDrawGrid = border;

                this.drawGrid(context, rect.origin, border.lineWidth, border.lineColor, dashLine, capType, true, dpi);
            }
        }
        
        // v middle
        {
            CSBorder border = this.borderOfPreset(TABLEPRESETS.TABLEPRESET_VM);
            if (border.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()){
                boolean dashLine = border.lineType==CSObject.LINETYPE.MSPUB_DS_SOLID.ordinal() ? false : true;
                if (dashLine == true){
                    if (border.lineType==CSObject.LINETYPE.MSPUB_DOT_SYS1.ordinal())
                        capType = Paint.Cap.ROUND;
                }

                this._usingBorderOfDrawGrid = border;

                this.drawGrid(context, rect.origin, border.lineWidth, border.lineColor, dashLine, capType, false, dpi);
            }
        }

        // Reverses the scaling above so the stored sizes stay in unscaled units between draws.
        if ((int)dpi != 1){
            for (int i=0; i<this.row; i++)
                this.rowHeights[i] = (int)(this.rowHeights[i]/dpi);
            for (int j=0; j<this.column; j++)
                this.columnWidths[j] = (int)(this.columnWidths[j]/dpi);  

            for (int i=0; i<this.borders.size(); i++){
                CSBorder border = this.borderAtIndex(i);
                border.lineWidth /= dpi;
            }
        }

    }

    // edit
    public void onRedrawStyle(){
        // Intended for after border changes. It redraws the style and re-sizes every cell's and
        // overlay's text area against the current borders.
        this.invalidate();

        for (CSTableCell cell : this._cells){
            cell.resizeTextView(this.borders);
        }
        for (CSMergedTableCell cell : this._mergedCells){
            cell.resizeTextView(this.borders);
        }
    }
	
	public void mergeCells(int row, int rowSpan, int column, int columnSpan){
        // With no text supplied, the merge collects the covered cells' own text.
        this.mergeCellsWithSpannableString(row, rowSpan, column, columnSpan, null);
    }

    /**
     * Replaces the cells in the given span with one overlay. A 1×1 span is ignored. Overlays lying
     * wholly inside the span are unmerged first: their text goes back to their top-left cell and
     * is then collected again, so it survives. Overlays that only partly overlap are left alone.
     * The new overlay takes its fill and background from the span's top-left cell.
     */
    public void mergeCellsWithSpannableString(int row, int rowSpan, int column, int columnSpan,
            SpannableString spannableString){
        if (rowSpan<=1 && columnSpan<=1)
			return ;
			
		// delete merged cells
        ArrayList<CSMergedTableCell> mergedCells = new ArrayList<CSMergedTableCell>();
		// Removal is deferred to a second list, because removing from _mergedCells while iterating
		// it would break the loop.
		for (CSMergedTableCell cell: this._mergedCells){
			if (   cell.row >= row && cell.row+cell.rowSpan <= row+rowSpan
				&& cell.column >= column && cell.column+cell.columnSpan <= column+columnSpan){
                this.unmergeCell(cell, false);
                mergedCells.add(cell);
			}
		}

        for (CSMergedTableCell cell: mergedCells){
            cell.setVisibility(INVISIBLE);
            ((CSTableView)cell.getParent()).removeView(cell);
            this._mergedCells.remove(cell);
        }
        mergedCells.clear();
		
		// label frame
        CGRect cellFrame = CGRect.CGRectZero();
        // The frame starts at the top-left cell's origin and sums the widths and heights of the
        // spanned columns and rows.
        CSTableCell cell = this._cells.get(row*this.column+column);
		cellFrame.origin = cell.frame().origin;
		for (int i=column; i<column+columnSpan; i++)
			cellFrame.size.width += this.columnWidths[i];
		for (int i=row; i<row+rowSpan; i++)
			cellFrame.size.height += this.rowHeights[i];
		
		// add label
		CSMergedTableCell cell1 = new CSMergedTableCell(getContext());
        // Each covered cell's owner is set to this overlay, which is how drawing, selection and
        // lookups learn that the cell is merged.
        cell1.initWithFrameAndInfo(new CGRect(cellFrame), row, rowSpan, column, columnSpan);
        cell1.owner = this;
        cell1.merge();
        this.addView(cell1);
        this._mergedCells.add(cell1);
        cell1.setFrame(cellFrame);
        cell1.layout((int)cellFrame.origin.x, (int)cellFrame.origin.y, (int)(cellFrame.origin.x+cellFrame.size.width), (int)(cellFrame.origin.y+cellFrame.size.height));
        for (int j=row; j<row+rowSpan; j++){
			for (int i=column; i<column+columnSpan; i++){
                cell = this._cells.get(j*this.column+i);
                cell.owner = cell1;
                cell.setVisibility(INVISIBLE);
                // Texts are joined in row-major order, with a space added before the next cell
                // only when that cell has text. For a 2×2 span holding "a", "", "c" and "d", the
                // result is "a c d". Each collected cell is then emptied.
                if (spannableString == null){
                    cell1.textView.getEditableText().append(cell.textView.getEditableText());
                    // The next cell is the one to the right, or the first spanned column of the
                    // next row when at the span's right edge. This check skips the last cell.
                    if (j!=row+rowSpan-1 || i!=column+columnSpan-1){
                        // test to append space
                        CSTableCell nextCell = this._cells.get(j*this.column+i+1);
                        if (i==column+columnSpan-1)
                            nextCell = this._cells.get((j+1)*this.column+column);

                        if (nextCell.textView.length() > 0){
                            cell1.textView.getEditableText().append(" ");
                        }
                    }
                    cell.textView.setText("");
                }
			}
		}

        if (spannableString != null){
            cell1.textView.getEditableText().append(spannableString);
        }

        // Uses the overlay's top-left cell as the source of its background and fill.
        cell = this._cells.get(cell1.row*this.column+cell1.column);
		cell1.setBackground(cell.getBackground());
        cell1.fill.duplicate(cell.fill);

		this.invalidate();
	}
	
	/**
	 * Restores and shows the covered cells, then removes the overlay view and forgets it.
	 */
	public void unmergeCell(CSMergedTableCell cell){
		this.unmergeCell(cell, true);

        cell.setVisibility(INVISIBLE);
        ((CSTableView)cell.getParent()).removeView(cell);
        this._mergedCells.remove(cell);
 		this.invalidate();
	}
	
	/**
	 * Returns the covered cells to plain cells. Each one gets this view as owner and the overlay's
	 * background and fill, and show decides whether it becomes visible. The top-left cell receives
	 * the overlay's text and the rest are emptied. The overlay itself is left in place: callers
	 * remove it. An overlay not in _mergedCells, or a 1×1 one, is ignored.
	 */
	public void unmergeCell(CSMergedTableCell cell, boolean show){
		if (cell.rowSpan<=1 && cell.columnSpan<=1)
			return ;
	
		boolean find = false;
		for (CSTableCell cell1: this._mergedCells){
			if (cell1 == cell){
				find = true;
				break;
			}
		}
		if (find==false)
			return ;

		for (int j=cell.row; j<cell.row+cell.rowSpan; j++){
			for (int i=cell.column; i<cell.column+cell.columnSpan; i++){
                CSTableCell cell1 = this._cells.get(j*this.column+i);
                cell1.owner = this;
                cell1.setBackground(cell.getBackground());
                cell1.fill.duplicate(cell.fill);

                if (show == true)
                    cell1.setVisibility(View.VISIBLE);
                else
                    cell1.setVisibility(View.INVISIBLE);

				if (j==cell.row && i==cell.column)
                    cell1.textView.getEditableText().append(cell.textView.getEditableText());
				else{
                    cell1.textView.setText("");
				}
			}
		}
	}
	
	/**
	 * The stored width is an int, widened to float.
	 */
	public float columnWidthAtIndex(int i){
		return this.columnWidths[i];
	}
	
	public float rowHeightAtIndex(int i){
		return this.rowHeights[i];
	}
	
	public void onCellEditing(CSTableCell cell){
		// Ignores a cell that is neither a grid cell nor a current overlay, identified by
		// reference.
		boolean find = false;
		for (CSTableCell cell1: this._cells)
		{
			if (cell1 == cell){
				find = true;
				break;
			}
		}
	
		for (CSTableCell cell1: this._mergedCells)
		{
			if (cell1 == cell){
				find = true;
				break;
			}
		}
		if (find == false)
			return ;
	
		// Makes every cell's text editable, not just the chosen one.
		this.enalbeCellsEdit(true);

        // base
        CGRect frame = cell.frame();
        {
            // remove && >> index 0
            this.removeView(_imageView4Editing);
            // Moved to child index 0 so it is drawn before, and therefore under, the cell views.
            // The frame is set and laid out before the bitmap is drawn, because the bitmap takes
            // its size from this frame.
            this.addView(_imageView4Editing, 0);

            // layout
            CSFrame.setFrame(_imageView4Editing, frame);
            _imageView4Editing.layout((int)frame.origin.x, (int)frame.origin.y, (int)(frame.origin.x+frame.size.width), (int)(frame.origin.y+frame.size.height));
            this.doSelectEditingBounds();

            if (!_imageView4Editing.isShown()){
                _imageView4Editing.setVisibility(View.VISIBLE);
            }
        }

        // 1. handle cell for editing
        this.editingCell = cell;
        // Both fields point to the same cell until editing ends.
        lastEditingCell = this.editingCell;

        {
            // The range sent to the header is {row, rowSpan, column, columnSpan}. A plain cell
            // reports spans of 1, so the header highlights just that row and column.
            int[] rangeOfFrame = new int[4];
            if (editingCell instanceof CSMergedTableCell){
                rangeOfFrame[0] = editingCell.row;
                rangeOfFrame[1] = this.editingCell.rowSpan;
                rangeOfFrame[2] = this.editingCell.column;
                rangeOfFrame[3] = this.editingCell.columnSpan;
            }
            else{
                rangeOfFrame[0] = editingCell.row;
                rangeOfFrame[1] = 1;
                rangeOfFrame[2] = this.editingCell.column;
                rangeOfFrame[3] = 1;
            }

            // table
            CSTable table = (CSTable)this.getParent();
            CSTableHeader.onTableMessage(table.tableHeader, CSObject.N_ROWCOLUMNISSELECTED, 0, 0, table, rangeOfFrame);
        }
	}
	    
	/**
	 * Spreads a change in frame size evenly across rows and columns, truncating to whole units.
	 * Widening from 300 to 310 with 3 columns adds 3 to each, so the columns total 309. Shrinking
	 * by 10 takes 3 from each, since int division truncates toward zero. Cell frames are rebuilt
	 * on the next layout.
	 */
	public void resetFrame(CGRect frame){
		CGRect originFrame = this.frame();
		CGSize nChangedSize = new CGSize((int)((frame.size.width-originFrame.size.width)/this.column), (int)((frame.size.height-originFrame.size.height)/this.row));
		for (int j=0; j<this.row; j++){
            this.rowHeights[j] += nChangedSize.height;
		}
		for(int i=0;i<this.column;i++){
            this.columnWidths[i] += nChangedSize.width;
		}

		this.setFrame(frame);
	}

	/**
	 * Runs on every layout pass. It rebuilds cell and overlay frames and announces the resize. The
	 * parent must be a CSTable; its header is notified only when present, while the broadcast is
	 * always sent.
	 */
	private void onResetFrame(CGRect bounds){
		this.updateCells();
	
		for (CSMergedTableCell cell: this._mergedCells){
                cell.resetFrame();
                cell.resizeTextView(this.borders);
            }

		this.invalidate();

        CSTable table = (CSTable)this.getParent();
        if (table.tableHeader != null)
            CSTableHeader.onTableMessage(table.tableHeader, CSObject.N_TABLEISRESIZED, 0, 0, table, null);
        CSObject.sendMessage(CSObject.N_TABLEISRESIZED, 0, 0, table, null, true);
	}

    /**
     * The compound assignment truncates the float: 40 plus an offset of 2.7 gives 42. Only this
     * column changes, so the table's total width changes by the same amount.
     */
    public void resetFrameOnColumnResize(int position, float offset){
        this.columnWidths[position] += offset;
		this.invalidate();
	
		this.updateCells();
		
		for (CSMergedTableCell cell: this._mergedCells){
            cell.resetFrame();
            cell.resizeTextView(this.borders);
        }
        CSTable table = (CSTable)this.getParent();
        CSTableHeader.onTableMessage(table.tableHeader, CSObject.N_TABLEISRESIZED, 0, 0, table, null);
	}

    /**
     * The row counterpart of the column resize, with the same truncation of the offset.
     */
    public void resetFrameOnRowResize(int position, float offset){
        this.rowHeights[position] += offset;
		this.invalidate();

		this.updateCells();
		
		for (CSMergedTableCell cell: this._mergedCells){
            cell.resetFrame();
            cell.resizeTextView(this.borders);
        }

        CSTable table = (CSTable)this.getParent();
        CSTableHeader.onTableMessage(table.tableHeader, CSObject.N_TABLEISRESIZED, 0, 0, table, null);		
	}
	
	/**
	 * Renumbers every cell from its position in _cells. Each insert or delete pass calls this
	 * because list positions shift and newly created cells start as (0,0).
	 */
	public void resetCellsRowAndColumnInfo(){
		for (int j=0; j<this.row; j++){
			for (int i=0; i<this.column; i++){
                CSTableCell cell = this._cells.get(j*this.column+i);
                cell.row = j;
                cell.column = i;
			}
		}
	}
		
	/**
	 * Runs after structural edits. Each overlay is reset and re-sized, then it is dissolved if it
	 * now covers a single cell, or removed if it covers nothing. Removals are collected and
	 * applied after the loop so _mergedCells is not changed during iteration.
	 */
	public void resetMergedCells(){
        ArrayList<CSMergedTableCell> redundancyMergedCell = new ArrayList<CSMergedTableCell>();

		for (CSMergedTableCell mergedCell: this._mergedCells){
			mergedCell.reset();
			mergedCell.resizeTextView(this.borders);

			// A 1×1 overlay over one cell hands its text back to that cell and shows the cell
			// again.
			if (mergedCell.rowSpan==1 && mergedCell.columnSpan==1){
				if (mergedCell.cells.size() == 1){
                    CSTableCell tableCell = mergedCell.cells.get(0);
					
					// remove old and insert new
					tableCell.textView.setText("");
					tableCell.textView.getEditableText().append(mergedCell.textView.getEditableText());
					mergedCell.setVisibility(INVISIBLE);
					((CSTableView)mergedCell.getParent()).removeView(mergedCell);
					tableCell.setVisibility(VISIBLE);

					redundancyMergedCell.add(mergedCell);					
				}
			}
			else{
				if (mergedCell.rowSpan==0 && mergedCell.columnSpan==0 && mergedCell.cells.size()==0){
					mergedCell.setVisibility(INVISIBLE);
					((CSTableView)mergedCell.getParent()).removeView(mergedCell);
					
					redundancyMergedCell.add(mergedCell);
				}
			}
		}
		
		for (CSMergedTableCell mergedCell: redundancyMergedCell){
            this._mergedCells.remove(mergedCell);
        }
        redundancyMergedCell.clear();
	}
	
	public void insertColumnAtIndexSet(NSIndexSet set, CSTableHeader.TABLEACTION actionType){
		// subrange+1 columns are inserted, one for each column in the set. Each pass starts at
		// lastIndex and moves one step further.
		int subrange = set.lastIndex - set.firstIndex;
	
		for (int index=set.lastIndex; index<=set.lastIndex+subrange; index++){

			// column grows by one per pass, while nOldColumn keeps the count used to copy the old
			// widths.
			int nOldColumn = this.column++;

			// columns
            ArrayList<Integer> nColumnWidths = new ArrayList<Integer>(this.column);
			for(int i=0; i<nOldColumn; i++){
                nColumnWidths.add(new Integer(this.columnWidths[i]));
			}
			
			// The new column copies the width of the column at index, placed before or after it
			// depending on the action.
			if (actionType == CSTableHeader.TABLEACTION.TABLEACTION_ADDBEFORE)
                nColumnWidths.add(index, new Integer(this.columnWidths[index]));
			else
                nColumnWidths.add(index+1, new Integer(this.columnWidths[index]));
				
			// Every column then shrinks by the copied width divided by the new count, so the table
			// width stays nearly the same. With widths {60,60,60} and a column added after index
			// 1, the widths become four columns of 60, each less 15, which is 45; the total stays
			// 180.
			int nChangeWidth = this.columnWidths[index]/this.column;
            this.columnWidths = new int[this.column];

			for(int i=0; i<this.column; i++){
                this.columnWidths[i] = nColumnWidths.get(i)-nChangeWidth;
			}
            nColumnWidths.clear();

			// add new
			int insertIndex = index;
			// The new cells occupy the inserted position: index itself for ADDBEFORE, otherwise
			// index+1.
			if (actionType != CSTableHeader.TABLEACTION.TABLEACTION_ADDBEFORE) insertIndex++;
			
            ArrayList<CSTableCell> nCells = new ArrayList<CSTableCell>(this.row);
			for (int j=0; j<this.row; j++){
				CGRect frame = CGRect.CGRectZero();
                frame.size.width = this.columnWidths[insertIndex];
                frame.size.height = this.rowHeights[j];

                CSTableCell cell = new CSTableCell(getContext());
                cell.initWithFrameAndInfo(frame, 0, 0);
                cell.owner = this;
                this.addView(cell);
                cell.setFrame(frame);
                nCells.add(cell);
			}

			// Cells are inserted one row at a time at insertIndex+i*column, using the new column
			// count. Each earlier row already has its new cell, so this position is correct for
			// every row in turn.
			for(int i=0; i<nCells.size(); i++){
                CSTableCell cell = nCells.get(i);
                this._cells.add(insertIndex+i*this.column, cell);
			}
            nCells.clear();
	
			this.resetCellsRowAndColumnInfo();
		}
		
		this.updateCells();
		this.resetMergedCells();

		this.invalidate();

        CSTable table = (CSTable)this.getParent();
        CSTableHeader.onTableMessage(table.tableHeader, CSObject.N_TABLECOLUMNISCHANGED, 0, 1, table, null);
        CSObject.sendMessage(CSObject.N_TABLECOLUMNISCHANGED, 0, 1, table, null, true);
	}
	
	public void deleteColumnAtIndexSet(NSIndexSet set){
		// The single-column check applies only on entry.
		if (this.column==1)
			return ;
	
		// Runs once per index in the set, but always deletes at firstIndex, because each removal
		// shifts the later columns left into that position.
		for (int index=set.firstIndex; index<=set.lastIndex; index++){
			// Selection entries for the column are dropped before the cells go, using the column
			// count from before the decrement.
			int index1 = set.firstIndex;
			this.removeSelectedCellsAtColumn(index1);

			int nOldColumn = this.column--;
		  
			// columns
            ArrayList<Integer> nColumnWidths = new ArrayList<Integer>(nOldColumn);
			for(int i=0; i<nOldColumn; i++){
                nColumnWidths.add(new Integer(this.columnWidths[i]));
			}
			// The deleted column's width is shared equally among the rest. Deleting the middle of
			// {40,60,80} adds 60/2 = 30 to each, giving {70,110}.
			int nChangeWidth = (nColumnWidths.get(index1)/this.column);
            nColumnWidths.remove(index1);
            this.columnWidths = new int[this.column];

			for(int i=0; i<this.column; i++){
                this.columnWidths[i] = nColumnWidths.get(i) + nChangeWidth;
			}
		    
			// delete old
            ArrayList<CSTableCell> nCells = new ArrayList<CSTableCell>(this.row);
			// The cells are collected first, using the old column count, because removing them one
			// by one would shift the positions still to be read.
			for(int j=0;j<this.row; j++){
                nCells.add(this._cells.get(j*nOldColumn+index1));
			}

			for(CSTableCell cell: nCells){
                ((CSTableView)cell.getParent()).removeView(cell);
                this._cells.remove(cell);
			}
            nCells.clear();
			
			this.resetCellsRowAndColumnInfo();
		}

        this.updateCells();
	
		this.resetMergedCells();

		this.invalidate();

        CSTable table = (CSTable)this.getParent();
        CSTableHeader.onTableMessage(table.tableHeader, CSObject.N_TABLECOLUMNISCHANGED, 0, 1, table, null);
        CSObject.sendMessage(CSObject.N_TABLECOLUMNISCHANGED, 0, 1, table, null, true);
	}
	
	public void insertRowAtIndexSet(NSIndexSet set, CSTableHeader.TABLEACTION actionType){
		// One row is added per index in the set, from firstIndex up to lastIndex.
		for (int index=set.firstIndex; index<=set.lastIndex; index++){

			int nOldRow = this.row++;

			// rows
            ArrayList<Integer> nRowHeights = new ArrayList<Integer>(this.row);
			for(int j=0;j<nOldRow;j++){
                nRowHeights.add(new Integer(this.rowHeights[j]));
			}
			// The new row copies the height of the row at index, above or below it depending on
			// the action.
			if (actionType == CSTableHeader.TABLEACTION.TABLEACTION_ADDABOVE)
                nRowHeights.add(index, new Integer(this.rowHeights[index]));
			else
                nRowHeights.add(index+1, new Integer(this.rowHeights[index]));

			// All rows then shrink by the copied height divided by the new row count, so the table
			// height stays nearly the same: rows {30,30} with one added give three rows of 20.
			int nChangeHeight = this.rowHeights[index]/this.row;
            this.rowHeights = new int[this.row];

			for(int j=0;j<this.row;j++){
                this.rowHeights[j] = nRowHeights.get(j)-nChangeHeight;
			}
            nRowHeights.clear();

			// add new
			int insertIndex = index;
			if (actionType != CSTableHeader.TABLEACTION.TABLEACTION_ADDABOVE) insertIndex++;

            ArrayList<CSTableCell> nCells = new ArrayList<CSTableCell>(this.column);

			for (int i=0; i<this.column; i++){
				CGRect frame = CGRect.CGRectZero();
                frame.size.width = this.columnWidths[i];
                frame.size.height = this.rowHeights[insertIndex];

                CSTableCell cell = new CSTableCell(getContext());
                cell.initWithFrameAndInfo(frame, 0, 0);
                cell.owner = this;
                this.addView(cell);
                cell.setFrame(frame);
                nCells.add(cell);
			}

			// A row's cells are contiguous in row-major order, so the new cells go in as one block
			// starting at insertIndex*column.
			for(int j=0;j<nCells.size(); j++)
			{
                CSTableCell cell = nCells.get(j);
                this._cells.add(insertIndex*this.column+j, cell);
			}
            nCells.clear();

			this.resetCellsRowAndColumnInfo();
		}

		this.updateCells();
	
		this.resetMergedCells();

		this.invalidate();

        CSTable table = (CSTable)this.getParent();
        CSTableHeader.onTableMessage(table.tableHeader, CSObject.N_TABLEROWISCHANGED, 1, 0, table, null);
        CSObject.sendMessage(CSObject.N_TABLEROWISCHANGED, 1, 0, table, null, true);
	}
	
	public void deleteRowAtIndexSet(NSIndexSet set){
		// The single-row check applies only on entry.
		if (this.row==1)
			return ;
	
		// Always deletes at firstIndex, once per index in the set, because later rows move up into
		// that position.
		for( int index=set.firstIndex;index<=set.lastIndex ; index++ ){
			
			int index1 = set.firstIndex;
			this.removeSelectedCellsAtRow( index1);

			int nOldRow = this.row--;

			// rows
            ArrayList<Integer> nRowHeight = new ArrayList<Integer>(nOldRow);
			for(int j=0;j<nOldRow;j++){
                nRowHeight.add(new Integer(this.rowHeights[j]));
			}
            nRowHeight.remove(index1);
			
			// The removed row's height is shared equally among the remaining rows: deleting 60
			// from three rows adds 30 to each of the other two.
			int nChangeHeight = this.rowHeights[index1]/this.row;
            this.rowHeights =  new int[this.row];
		
			for(int j=0; j<this.row; j++){
                this.rowHeights[j] = nRowHeight.get(j) + nChangeHeight;
			}

			// delete old
            ArrayList<CSTableCell> nCells = new ArrayList<CSTableCell>(this.column);

			// The row's cells are collected before removal so the positions read are not shifted
			// mid-way.
			for(int i=0; i<this.column; i++){
                nCells.add(this._cells.get(index1*this.column+i));
			}

			for(CSTableCell cell: nCells){
				Boolean needRemove = false;
				if (cell.owner instanceof CSMergedTableCell && needRemove){
					if (cell.row == ((CSMergedTableCell)cell.owner).row){
                        ((CSMergedTableCell)cell.owner).rowSpan--;
						needRemove = true;
					}
				}

                ((CSTableView)cell.getParent()).removeView(cell);
                this._cells.remove(cell);
			}
            nCells.clear();			
		
			this.resetCellsRowAndColumnInfo();
		}

        this.updateCells();
	
		this.resetMergedCells();

        this.invalidate();

        CSTable table = (CSTable)this.getParent();
        CSTableHeader.onTableMessage(table.tableHeader, CSObject.N_TABLEROWISCHANGED, 1, 0, table, null);
        CSObject.sendMessage(CSObject.N_TABLEROWISCHANGED, 1, 0, table, null, true);
	}
	
	/**
	 * Paints a row or a column, as chosen by the two fields, by setting view backgrounds. Overlays
	 * are not repainted here: drawStyleOntoCanvas paints the fill objects, and this changes only
	 * backgrounds. An overlay takes the new background only when it lies entirely within that one
	 * row or column. Taller or wider overlays keep their old background.
	 */
	public void onColorFill(int color){
		if (this._indexIsUsed4Column == false){
			for(int i=0; i<this.column; i++){
                CSTableCell cell = this._cells.get(this._indexOfNeedFill*this.column + i);
                cell.setBackgroundColor(color);
				if (cell.owner instanceof CSMergedTableCell){
					if (((CSMergedTableCell)cell.owner).row==this._indexOfNeedFill && ((CSMergedTableCell)cell.owner).rowSpan==1){
                        ((CSMergedTableCell)cell.owner).setBackground(cell.getBackground());
					}
				}
			}
		}
		else{
			for(int j=0; j<this.row; j++){
                CSTableCell cell = this._cells.get(j*this.column+this._indexOfNeedFill);
                cell.setBackgroundColor(color);

				if (cell.owner instanceof CSMergedTableCell){
					if (((CSMergedTableCell)cell.owner).column==this._indexOfNeedFill && ((CSMergedTableCell)cell.owner).columnSpan==1){
                        ((CSMergedTableCell)cell.owner).setBackground(cell.getBackground());
					}
				}
			}
		}
		this.invalidate();
	}
	
	/**
	 * An index of -1 means the column of the first selected cell; with nothing selected, nothing
	 * happens. NOFILL paints transparent.
	 */
	public void fillColumnAtIndex(int index, CSTableHeader.TABLEACTION actionType, int color){
		if (index == -1){
			if (this._selectedCells.size() <= 0)
				return ;
            CSTableCell cell = this._selectedCells.get(0);
			index = cell.column;
		}

		if (actionType == CSTableHeader.TABLEACTION.TABLEACTION_NOFILL)
			color = Color.TRANSPARENT;

        this._indexIsUsed4Column = true;
        this._indexOfNeedFill = index;
		this.onColorFill(color);
	}
	
	/**
	 * An index of -1 means the row of the first selected cell, under the same rules as the column
	 * version.
	 */
	public void fillRowAtIndex(int index, CSTableHeader.TABLEACTION actionType, int color){
		if (index == -1){
			if (this._selectedCells.size() <= 0)
				return ;
            CSTableCell cell = this._selectedCells.get(0);
			index = cell.row;
		}

		if (actionType == CSTableHeader.TABLEACTION.TABLEACTION_NOFILL)
			color = Color.TRANSPARENT;

        this._indexIsUsed4Column = false;
        this._indexOfNeedFill = index;
		this.onColorFill(color);
	}

    public void insertColumnFromSelectedCells(CSTableHeader.TABLEACTION actionType){
        // Works from the selection's bounding box {minRow, rowCount, minColumn, columnCount}, so
        // one column is inserted per selected column.
        int[] array = this.rowColumnInfoOfSelect();
        this.insertColumnAtIndexSet(new NSIndexSet(array[2], array[3]), actionType);
    }

    public void deleteColumnFromSelectedCells(CSTableHeader.TABLEACTION actionType){
        int[] array = this.rowColumnInfoOfSelect();
        // After the delete, the header is told, with the range {-1,0,-1,0}, that no row or column
        // is selected.
        this.deleteColumnAtIndexSet(new NSIndexSet(array[2], array[3]));

        CSTable table = (CSTable)this.getParent();
        CSTableHeader.onTableMessage(table.tableHeader, CSObject.N_ROWCOLUMNISSELECTED, 0, 0, table, new int[]{-1,0,-1,0});
    }

    public void insertRowFromSelectedCells(CSTableHeader.TABLEACTION actionType){
        int[] array = this.rowColumnInfoOfSelect();
        this.insertRowAtIndexSet(new NSIndexSet(array[0], array[1]), actionType);
    }

    public void deleteRowFromSelectedCells(CSTableHeader.TABLEACTION actionType){
        int[] array = this.rowColumnInfoOfSelect();
        this.deleteRowAtIndexSet(new NSIndexSet(array[0], array[1]));

        CSTable table = (CSTable)this.getParent();
        CSTableHeader.onTableMessage(table.tableHeader, CSObject.N_ROWCOLUMNISSELECTED, 0, 0, table, new int[]{-1,0,-1,0});
    }

    /**
     * Paints every cell in the selection's bounding rectangle, including unselected cells inside
     * it. Any overlay over those cells gets the same colour.
     */
    public void fillSelectedCells(CSTableHeader.TABLEACTION actionType, int color) {
        if (this._selectedCells.size() <= 0)
            return ;

        int[] rangeInfo = this.rowColumnInfoOfSelect();
        if (actionType == CSTableHeader.TABLEACTION.TABLEACTION_NOFILL)
            color = Color.TRANSPARENT;

        for (int j = rangeInfo[0]; j < rangeInfo[0] + rangeInfo[1]; j++) {
            for (int i = rangeInfo[2]; i < rangeInfo[2] + rangeInfo[3]; i++) {
                CSTableCell cell = this._cells.get(this.column * j + i);
                cell.setBackgroundColor(color);
                if (cell.owner instanceof CSMergedTableCell) {
                    ((CSMergedTableCell) cell.owner).setBackgroundColor(color);
                }
            }
        }

        this.invalidate();
    }

    /**
     * Sets every cell's background, and every overlay's, to one colour. NOFILL makes them
     * transparent.
     */
    public void fillWholeTable(CSTableHeader.TABLEACTION actionType, int color) {
        if (actionType == CSTableHeader.TABLEACTION.TABLEACTION_NOFILL)
            color = Color.TRANSPARENT;

        for (int j = 0; j < this.row; j++) {
            for (int i = 0; i < this.column; i++) {
                CSTableCell cell = this._cells.get(this.column * j + i);
                cell.setBackgroundColor(color);
                if (cell.owner instanceof CSMergedTableCell) {
                    ((CSMergedTableCell) cell.owner).setBackgroundColor(color);
                }
            }
        }

        this.invalidate();
    }

    /**
     * The frame is in this view's coordinates, the same space used by the layout methods.
     */
    public CGRect rectOfCell(CSTableCell cell){
        return cell.frame();
    }

	// selected cells
	public void clearSelection(boolean forEditing){
		// forEditing true keeps the text views' focus and selection so an edit in progress is not
		// disturbed. Otherwise each selected cell and its overlay lose their text selection and
		// focus. The list is emptied either way.
		if (forEditing == false){
            for (CSTableCell cell: this._selectedCells){
                cell.textView.setSelection(0, 0);
                cell.textView.setFocusable(false);
                cell.textView.setTextIsSelectable(false);
                if (cell.owner instanceof CSMergedTableCell) {
                    ((CSMergedTableCell)cell.owner).textView.setSelection(0, 0);
                    ((CSMergedTableCell)cell.owner).textView.setFocusable(false);
                    ((CSMergedTableCell)cell.owner).textView.setTextIsSelectable(false);
                }
			}
		}
	
		this._selectedCells.clear();
	}
	
	public void clearSelectedCellsText(){
        // Overlay text is cleared as well, because a covered cell's visible text lives in its
        // overlay.
        for (CSTableCell cell: this._selectedCells){
            cell.textView.setText("");

            if (cell.owner instanceof CSMergedTableCell){
                ((CSMergedTableCell)cell.owner).textView.setText("");
            }
        }
	}
	
	public void addSelectedCell(CSTableCell cell){
		// An overlay is expanded into every grid cell it covers, skipping cells already listed, so
		// the selection holds only grid cells.
		if (cell instanceof CSMergedTableCell){
			for (int j=cell.row; j<cell.row+((CSMergedTableCell)cell).rowSpan; j++){
				for (int i=cell.column; i<cell.column+((CSMergedTableCell)cell).columnSpan; i++){
                    CSTableCell cell1 = this._cells.get(j*this.column+i);
					boolean find = false;
                    for (CSTableCell cell2: this._selectedCells){
						if (cell2 == cell1){
							find = true;
							break;
                        }
					}
					if (find == false)
                        this._selectedCells.add(cell1);
				}
			}
			return ;
		}

        // A plain cell is added once; a repeated add is ignored by reference.
        for (CSTableCell cell1: this._selectedCells){
			if (cell1 == cell)
				return ;
		}
        this._selectedCells.add(cell);
	}
	
	public void addSelectedCellsAtColumn(int column){
		// No duplicate check is made, so adding the same column twice lists its cells twice.
		for (int j=0; j<this.row; j++){
            CSTableCell cell = this._cells.get(j*this.column+column);
            this._selectedCells.add(cell);
		}
	}
	
	public void addSelectedCellsAtRow(int row){
		for (int i=0; i<this.column; i++){
            CSTableCell cell = this._cells.get(row*this.column+i);
            this._selectedCells.add(cell);
		}
	}
	
	public void removeSelectedCell(CSTableCell cell){
		// ArrayList.remove removes only the first match, so a cell listed twice keeps one entry.
		this._selectedCells.remove(cell);
	}
	
	public void removeSelectedCellsAtColumn(int column){
		for (int j=0; j<this.row; j++){
			// Uses the current column count, so callers must run this before changing the grid's
			// shape.
			CSTableCell cell = this._cells.get(j*this.column+column);
            this._selectedCells.remove(cell);
		}
	}
	
	public void removeSelectedCellsAtRow(int row){
		for (int i=0; i<this.column; i++){
            CSTableCell cell = this._cells.get(row*this.column+i);
            this._selectedCells.remove(cell);
		}
	}

    public void selectCellsInPoints(CGPoint point1, CGPoint point2){
        // Replaces the selection with every cell touched by the rectangle between the two points,
        // then grows it to whole overlays and finally to a full rectangle. For example, dragging
        // over cell (0,1) when it sits inside a 2×2 overlay at (0,0) selects (0,0), (0,1), (1,0)
        // and (1,1).
        this.clearSelection(true);

        CGRect rect = CGRect.CGRectZero();
        rect.origin.x = point1.x;
        rect.origin.y = point1.y;
        if (rect.origin.x > point2.x)
            rect.origin.x = point2.x;
        if (rect.origin.y > point2.y)
            rect.origin.y = point2.y;
        rect.size.width = point1.x>point2.x ? point1.x-point2.x : point2.x-point1.x;
        rect.size.height = point1.y>point2.y ? point1.y-point2.y : point2.y-point1.y;
        // A zero-size rectangle becomes 1 unit wide or tall, so a tap with equal points still hits
        // the cell under it.
        if (rect.size.width <= 0)
            rect.size.width = 1.0f;
        if (rect.size.height <= 0)
            rect.size.height = 1.0f;

        // A cell is included if its frame intersects the drag rectangle, contains it, or lies
        // inside it.
        for (CSTableCell cell: this._cells){
            if (CGRect.CGRectIntersectsRect(rect, cell.frame())){
                this._selectedCells.add(cell);
            }
            else if (CGRect.CGRectContainsRect(rect, cell.frame())){
                this._selectedCells.add(cell);
            }
            else if (CGRect.CGRectContainsRect(cell.frame(), rect)){
                this._selectedCells.add(cell);
            }
        }

        // Covered cells are gathered in a separate list first, because adding to _selectedCells
        // while iterating it would break the loop.
        ArrayList<CSTableCell> redundancySelectedCells = new ArrayList<CSTableCell>();
        for (CSTableCell cell: this._selectedCells){
            if (cell.owner instanceof CSMergedTableCell){
                CSMergedTableCell mergedCell = (CSMergedTableCell)cell.owner;

                for (int j=mergedCell.row; j<mergedCell.row+mergedCell.rowSpan; j++)
                    for (int i=mergedCell.column; i<mergedCell.column+mergedCell.columnSpan; i++){
                        CSTableCell tempCell = this._cells.get(j*this.column+i);
                        redundancySelectedCells.add(tempCell);
                    }
            }
        }

        for (CSTableCell cell: redundancySelectedCells){
            boolean find = false;
            for (CSTableCell testCell: this._selectedCells){
                if (cell == testCell){
                    find = true;
                    break;
                }
            }
            if (find == false)
                this._selectedCells.add(cell);
        }
        redundancySelectedCells.clear();

        if (this._selectedCells.size() <= 0)
            return ;

        // With no cells selected, the method already returned above, so reading the first cell
        // here is valid.
        int minRow, minColumn;
        minRow = this._selectedCells.get(0).row;
        minColumn = this._selectedCells.get(0).column;
        int maxRow, maxColumn;
        maxRow = this._selectedCells.get(0).row;
        maxColumn = this._selectedCells.get(0).column;
        for (CSTableCell cell: this._selectedCells){
            if (minRow > cell.row)
                minRow = cell.row;
            if (maxRow < cell.row)
                maxRow = cell.row;
            if (minColumn > cell.column)
                minColumn = cell.column;
            if (maxColumn < cell.column)
                maxColumn = cell.column;
        }
        // Every cell inside the row and column bounds is added, so the selection always ends as a
        // full rectangle of grid cells.
        for (int j=minRow; j<=maxRow; j++){
            for (int i=minColumn; i<=maxColumn; i++){
                CSTableCell cell = this._cells.get(j*this.column+i);
                boolean find = false;
                for (CSTableCell cell1: this._selectedCells){
                    if (cell == cell1){
                        find = true;
                        break;
                    }
                }
                if (find == false)
                    this._selectedCells.add(cell);
            }
        }
    }

    /**
     * The origin is the smallest x and y of the selected frames. The width sums the cells in the
     * first cell's row and the height sums those in its column, so the result is correct for a
     * rectangular selection. For a 2×2 selection with widths 40 and 50 and heights 20 and 30, it
     * is 90 by 50. An empty selection gives a zero rectangle.
     */
    public CGRect boundsOfSelection(){
        CGRect bounds = CGRect.CGRectZero();

        CSTableCell firstCell = null;
        for (int index=0; index<this._selectedCells.size(); index++){
            CSTableCell cell = this._selectedCells.get(index);
            CGRect frame = cell.frame();
            if (index == 0){
                bounds.origin = frame.origin;
            }
            else{
                if (bounds.origin.x > frame.origin.x)
                    bounds.origin.x = frame.origin.x;
                if (bounds.origin.y > frame.origin.y)
                    bounds.origin.y = frame.origin.y;
            }

            if (index == 0){
                bounds.size.width += frame.size.width;
                bounds.size.height += frame.size.height;

                firstCell = cell;
            }
            else{
                if (cell.row == firstCell.row){
                    bounds.size.width += frame.size.width;
                }
                if (cell.column == firstCell.column){
                    bounds.size.height += frame.size.height;
                }
            }
        }

        return bounds;
    }

    public int[] rowColumnInfoOfSelect(){
        // Returns {minRow, rowCount, minColumn, columnCount}. Rows 2–3 in column 1 give {2,2,1,1}.
        // An empty selection leaves every bound at -1 and returns {-1,1,-1,1}.
        int[] array = new int[4];
        Arrays.fill(array, 0);

        int minRow, minColumn;
        int maxRow, maxColumn;
        minRow = maxRow = -1;
        minColumn = maxColumn = -1;
        for (CSTableCell cell: this._selectedCells){
            if (minRow == -1)
                minRow = cell.row;
            if (maxRow == -1)
                maxRow = cell.row;
            if (minColumn == -1)
                minColumn = cell.column;
            if (maxColumn == -1)
                maxColumn = cell.column;

            if (minRow > cell.row)
                minRow = cell.row;
            if (maxRow < cell.row)
                maxRow = cell.row;
            if (minColumn > cell.column)
                minColumn = cell.column;
            if (maxColumn < cell.column)
                maxColumn = cell.column;
        }

        array[0] = minRow;
        array[1] = maxRow-minRow+1;
        array[2] = minColumn;
        array[3] = maxColumn-minColumn+1;

        return array;
    }

	public void enalbeCellsEdit(boolean yesOrNo){
        // Turns text editing on or off for every cell and overlay. Turning it off also ends
        // editing: editingCell is cleared, the outline is hidden and the soft keyboard is
        // dismissed through this view's window token.
        for (CSTableCell cell: this._cells){
            cell.textView.setTextIsSelectable(yesOrNo);
            cell.textView.setFocusable(yesOrNo);
            if (cell.owner instanceof CSMergedTableCell) {
                ((CSMergedTableCell)cell.owner).textView.setTextIsSelectable(yesOrNo);
                ((CSMergedTableCell)cell.owner).textView.setFocusable(yesOrNo);
            }
        }

        if (yesOrNo == false){
            this.editingCell = null;
            if (_imageView4Editing.isShown()){
                _imageView4Editing.setVisibility(INVISIBLE);
            }

            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
	}

	public CSMergedTableCell mergedCellFromSelection(){
        // Requires a non-empty selection whose first cell is covered by an overlay; plain cells
        // are owned by this view, not an overlay.
        CSTableCell cell = this._selectedCells.get(0);
		return (CSMergedTableCell)cell.owner;
	}

    public CSTableCell cellOfTable(int row, int column){
        // Looks up a grid cell in row-major order. A covered cell is returned even though its
        // overlay is what shows.
        return this._cells.get(row*this.column+column);
    }

    public CSTableCell mergedCellOfTable(int row, int column){
        // Returns the overlay covering the position, or null for a plain cell.
        CSTableCell cell = this.cellOfTable(row, column);
        if(cell.owner instanceof CSMergedTableCell)
            return (CSTableCell)cell.owner;
        else
            return null;
    }

    public void doSelectEditingBounds(){
        // Draws the editing outline into a bitmap the size of the outline view. The frame must be
        // at least one pixel each way, because Bitmap.createBitmap rejects zero sizes. The
        // rectangle is inset by half the line width so the whole stroke fits. For a 100×40 frame
        // with width 2, the rectangle is (1,1) and 98×38.
        CGRect frame = CSFrame.frame(_imageView4Editing);
        Bitmap bitmap = Bitmap.createBitmap((int)frame.size.width, (int)frame.size.height, Bitmap.Config.ARGB_8888);
        CGRect rect = CGRect.CGRectZero();
        rect.origin.x += CSTableView.SELECTCELL_LINEWIDTH/2.0f;
        rect.origin.y += CSTableView.SELECTCELL_LINEWIDTH/2.0f;
        rect.size.width = frame.size.width-CSTableView.SELECTCELL_LINEWIDTH;
        rect.size.height = frame.size.height-CSTableView.SELECTCELL_LINEWIDTH;

        Canvas context = new Canvas(bitmap);
        Path path = new Path();
        path.addRect(CGRect.CGRect2RectF(rect), Path.Direction.CW);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(CSTableView.SELECTCELL_LINEWIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(0xff, 0x30, 0x92, 0xfa));
        context.drawPath(path, paint);

        _imageView4Editing.setImageBitmap(bitmap);
    }

    public void duplicateContentWithTable(CSTableView tableView){
        // Copies into this table from the tableView argument, despite the names cellSrc and
        // cellDst. Each of this table's cells takes the other table's fill and text, the other
        // table's merges are replayed with their overlay text, and its border values are copied.
        // The other table must have at least this table's rows and columns.
        for (int j=0; j<this.row; j++){
            for (int i = 0; i < this.column; i++){
                CSTableCell cellSrc = this.cellOfTable(j, i);
                CSTableCell cellDst = tableView.cellOfTable(j, i);

                cellSrc.fill.duplicate(cellDst.fill);
                Editable editable = Editable.Factory.getInstance().newEditable(cellDst.textView.getEditableText());
                cellSrc.textView.setText(editable);
            }
        }
        for (CSMergedTableCell mergedCell : tableView._mergedCells){
            // The text is passed explicitly, so the merge keeps the covered cells' own text
            // instead of collecting it.
            this.mergeCellsWithSpannableString(mergedCell.row, mergedCell.rowSpan, mergedCell.column, mergedCell.columnSpan, new SpannableString(mergedCell.textView.getEditableText()));
        }

        // Each preset's border is looked up in this table too; both tables hold all six presets
        // from initWithNeededParam.
        for (TABLEPRESETS preset: tableView.borders.keySet()){
            CSBorder border = this.borders.get(preset);
            CSBorder border1 = tableView.borders.get(preset);
            border.duplicate(border1);
        }
    }

    // get cell with position
    public CSTableCell cellAtPoint(CGPoint point){
        // Returns the first grid cell whose frame contains the point, or null outside the grid.
        // Overlays are not consulted, so a point inside a merged area yields the covered cell
        // there.
        for (CSTableCell cell: this._cells){
            if (CGRect.CGRectContainsPoint(cell.frame(), point))
                return cell;
        }
        return null;
    }

    // get selected cell information
    public TABLESELECTION tableSelection(){
        // Editing takes precedence over selection. An edited cell owned by an overlay reports one
        // merged cell. When the edited cell is an overlay itself, its owner is this view, so it
        // reports one cell.
        if (this.editingCell != null){
            if (this.editingCell.owner instanceof CSTableCell){
                return TABLESELECTION.TABLESELECTION_INONEMERGEDCELL;
            }

            return TABLESELECTION.TABLESELECTION_INONECELL;
        }

        // selection
        CSTable table = (CSTable)this.getParent();
        // Without editing, the parent CSTable's own selected state decides. An unselected table
        // reports NONE, and a selected table with no selected cells reports the whole table.
        if (table.isSelected() == true){
            if (this._selectedCells.size() <= 0){
                return TABLESELECTION.TABLESELECTION_INWHOLETABLE;
            }
            else{
                if (_selectedCells.size() == 1)
                    return TABLESELECTION.TABLESELECTION_INONECELL;

                // The first selected cell found under an overlay decides the answer. It is one
                // merged cell only if every selected cell shares that same overlay; otherwise it
                // is multiple cells.
                boolean find = false;
                for (int index=0; index<this._selectedCells.size(); index++){
                    CSTableCell cell = this._selectedCells.get(index);
                    if (cell.owner instanceof CSTableCell){
                        find = true;

                        CSTableCell owner = (CSTableCell)cell.owner;
                        for (CSTableCell cell1: this._selectedCells){
                            if (cell1.owner != owner){
                                find = false;
                                break;
                            }
                        }

                        if (find == true)
                            return TABLESELECTION.TABLESELECTION_INONEMERGEDCELL;
                        else
                            return TABLESELECTION.TABLESELECTION_INMULTICELLS;
                    }
                }
        
                CSTableCell startCell = this._selectedCells.get(0);
                // Exactly column cells all in one row count as a whole row. Exactly row cells all
                // in one column count as a whole column.
                if (_selectedCells.size() == this.column){
                    int row = startCell.row;
                    
                    find = true;
                    for (CSTableCell cell1: this._selectedCells){
                        if (cell1.row != row)
                            find = false;
                    }
                    if (find == true)
                        return TABLESELECTION.TABLESELECTION_INROW;
                }

                if (_selectedCells.size() == this.row){
                    int column = startCell.column;

                    find = true;
                    for (CSTableCell cell1: this._selectedCells){
                        if (cell1.column != column)
                            find = false;
                    }
                    if (find == true)
                        return TABLESELECTION.TABLESELECTION_INCOLUMN;
                }

                return TABLESELECTION.TABLESELECTION_INMULTICELLS;
            }
        }

        return TABLESELECTION.TABLESELECTION_NONE;
    }

    /**
     * Returns the only selected cell. When several are selected and all share one overlay, it
     * returns that overlay. Otherwise it returns null.
     */
    public CSTableCell onlyOneSelectedCell(){
        if (this._selectedCells.size()<=0)
            return null;
        else if (this._selectedCells.size() == 1){
            return this._selectedCells.get(0);
        }
        else{
            // is there one merged cell 
            boolean owner = false;
            for (CSTableCell cell: this._selectedCells){
                if (cell.owner instanceof CSTableCell){
                    owner = true;
                    break;
                }
            }
            if (owner == false)
                return null;
        
            // are all cells in one owner
            CSTableCell nOwner = (CSTableCell)this._selectedCells.get(0).owner;
            boolean oneOwner = true;
            for (CSTableCell cell: this._selectedCells){
                if (nOwner != cell.owner){
                    oneOwner = false;
                    break;
                }
            }
            if (oneOwner == false)
                return null;

            return nOwner;
        }
    }

    public int fillColorOfSelection(){
        // Reads the first selected cell's background, or the first grid cell's when nothing is
        // selected. That background must be a ColorDrawable, which setBackgroundColor installs.
        int color;
        if (this._selectedCells.size() <= 0){
            ColorDrawable colorDrawable = (ColorDrawable)this._cells.get(0).getBackground();
            color = colorDrawable.getColor();
        }
        else{
            CSTableCell cell = this._selectedCells.get(0);
            ColorDrawable colorDrawable = (ColorDrawable)cell.getBackground();
            color = colorDrawable.getColor();
        }

        return color;
    }

    public void setBorder(TABLEPRESETS borderPreset, CSBorder border){
        // Copies the values into the existing border object instead of replacing it. A preset not
        // in the map is ignored.
        for (TABLEPRESETS preset: this.borders.keySet()){
            if (preset == borderPreset){
                CSBorder p = this.borders.get(preset);
                p.duplicate(border);
                break;
            }
        }
    }

    public int numberOfBorder(){
        return this.borders.size();
    }

    public CSBorder borderAtIndex(int index){
        // The index follows value order: 0 is HT, 1 HM, 2 HB, 3 VL, 4 VM, 5 VR. A sorted copy of
        // the map is rebuilt on every call.
        TABLEPRESETS preset = this.presetAtIndex(index);
        return this.borders.get(preset);
    }

    public TABLEPRESETS presetAtIndex(int index){
        Map<TABLEPRESETS, CSBorder> sortMap = new TreeMap<TABLEPRESETS, CSBorder>(new MapKeyComparator());
        sortMap.putAll(this.borders);
        return (TABLEPRESETS)sortMap.keySet().toArray()[index];
    }

    private final class MapKeyComparator implements Comparator<TABLEPRESETS> {
        /**
         * Orders presets by ascending value.
         */
        @Override
        public int compare(TABLEPRESETS key1, TABLEPRESETS key2) {
            if (key1.value < key2.value) {
                return -1;
            } else if (key1.value > key2.value) {
                return 1;
            } else
                return 0;
        }
    }

    public CSBorder borderOfPreset(TABLEPRESETS key){
        // Returns null for a preset that has no entry.
        if (this.borders.containsKey(key)){
            return this.borders.get(key);
        }

        return null;
    }

    public boolean findLineBorderOfPreset(){
        // True if any preset is a line border. The map's iteration order is used, not
        // presetAtIndex's sorted order.
        for (Object object : this.borders.values().toArray()) {
            CSBorder border = (CSBorder)object;
            if (border.borderType == CSObject.BORDERTYPE.LINEBORDER.ordinal())
                return true;
        }

        return false;
    }

    public int getLineTypeOfPreset(){
        // Returns the line type of the first line border met in the map's iteration order. When no
        // border is a line border, it falls back to solid.
        for (Object object : this.borders.values().toArray()) {
            CSBorder border = (CSBorder)object;
            if (border.borderType == CSObject.BORDERTYPE.LINEBORDER.ordinal())
                return border.lineType;
        }

        return CSObject.LINETYPE.MSPUB_DS_SOLID.ordinal();
    }

    public int getLineColorOfPreset(){
        // Returns the first line border's colour in the map's iteration order, or 0 when none is a
        // line border.
        for (Object object : this.borders.values().toArray()) {
            CSBorder border = (CSBorder)object;
            if (border.borderType == CSObject.BORDERTYPE.LINEBORDER.ordinal())
                return border.lineColor;
        }

        return 0;
    }

    public float getLineWidthOfPreset(){
        // Returns the first line border's width in the map's iteration order, or 0 when none is a
        // line border.
        for (Object object : this.borders.values().toArray()) {
            CSBorder border = (CSBorder)object;
            if (border.borderType == CSObject.BORDERTYPE.LINEBORDER.ordinal())
                return border.lineWidth;
        }

        return 0.0f;
    }

    public float lineWidthOfPreset(TABLEPRESETS preset){
        // Reads the width straight from the preset's border, so the preset must be present in the
        // map.
        CSBorder border = this.borderOfPreset(preset);
        return border.lineWidth;
    }

    public float lineWidthOfLeftBorder(CSTableCell cell){
        // A null cell, as drawGrid passes, or a cell in the first column takes the outer VL width.
        // Any other cell takes the inner VM width.
        if (cell==null || cell.column==0)
            return this.lineWidthOfPreset(TABLEPRESETS.TABLEPRESET_VL);
        else 
            return this.lineWidthOfPreset(TABLEPRESETS.TABLEPRESET_VM);
    }

    public float lineWidthOfVertMiddleBorder(){
        return this.lineWidthOfPreset(TABLEPRESETS.TABLEPRESET_VM);
    }

    public float lineWidthOfRightBorder(CSTableCell cell){
        // An outer edge is reached when column plus columnSpan equals the column count. For
        // example, with 4 columns, an overlay at column 2 spanning 2 gets the VR width. A null
        // cell also gets VR.
        if (cell == null || cell.column+cell.columnSpan == this.column)
            return this.lineWidthOfPreset(TABLEPRESETS.TABLEPRESET_VR);
        else
            return this.lineWidthOfPreset(TABLEPRESETS.TABLEPRESET_VM);
    }

    public float lineWidthOfTopBorder(CSTableCell cell){
        // A null cell or one in row 0 takes the outer HT width; any other cell takes the inner HM
        // width.
        if(cell==null || cell.row==0)
            return this.lineWidthOfPreset(TABLEPRESETS.TABLEPRESET_HT);
        else
            return this.lineWidthOfPreset(TABLEPRESETS.TABLEPRESET_HM);
    }

    public float lineWidthOfHornMiddleBorder(){
        return this.lineWidthOfPreset(TABLEPRESETS.TABLEPRESET_HM);
    }

    public float lineWidthOfBottomBorder(CSTableCell cell){
        // A cell whose row plus rowSpan equals the row count, or a null cell, takes the outer HB
        // width; any other cell takes HM.
        if (cell==null || cell.row+cell.rowSpan==this.row)
            return this.lineWidthOfPreset(TABLEPRESETS.TABLEPRESET_HB);
        else
            return this.lineWidthOfPreset(TABLEPRESETS.TABLEPRESET_HM);
    }

}
