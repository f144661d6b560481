/*
 * Builds a table object whose cells live in a CSTableView inset by SELECTCELL_MARGIN on every
 * side, and turns touches, menu choices and header commands into selection, editing and row/column
 * changes on that view. A drag runs through onBeginSelectCell, which stores _pt4Selection, then
 * onSelectCell, which extends the range from that point, then onEndSelectCell, which opens the
 * menu. After each selection change doSelectBounds redraws the selection outline into the mask
 * bitmap, and the rci array {rowIndex, rowSpan, columnIndex, columnSpan} is reported to
 * tableHeader through CSTableHeader.onTableMessage. initWithNeededParam must run before any other
 * method, because it creates tableView.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

/** CSTable
 *  支援與欄列頭的實體表格物件
 */
public class CSTable extends CSObject
{
	/**
	 * Receives every CSTableHeader.onTableMessage notification sent from here: selection, resize
	 * and removal.
	 */
	public CSTableHeader tableHeader;
	/**
	 * Created only in initWithNeededParam and stays null until then; its row, column, rowHeights
	 * and columnWidths are the size source for tableSize and maxLineWidth.
	 */
	public CSTableView tableView;
	
	/**
	 * Stays null until the first onBeginSelectCell; onSelectCell ignores moves while it is null.
	 */
	private CGPoint _pt4Selection;			// 編輯時正在選取範圍的起始點
	/**
	 * Set to TABLEPRESET_NONE at init and changed only by wantToUsePreset; only maxLineWidth reads
	 * it.
	 */
	private CSTableView.TABLEPRESETS _wantToPreset;	// 用戶規劃的預設樣板
	
	public CSTable(Context context)
	{
		// The object is not usable until initWithNeededParam builds the tableView.
		super(context);
	}
	
	/**
	 * 傳入實體客體的左上起點、列數、欄數、列高度、欄寬度，不能再做調整
	 */
	public void initWithNeededParam(CGPoint origin, int row, int column, int rowHeight, int columnWidth)
	{
		// Expands the uniform sizes into arrays, e.g. row=3 and rowHeight=40 give {40,40,40}.
		int[] rowHeights = new int [row];
		Arrays.fill(rowHeights, rowHeight);
		
		int[] columnWidths = new int [column];
		Arrays.fill(columnWidths, columnWidth);
		
		this.initWithNeededParam(origin, row, column, rowHeights, columnWidths);
	}
	
	/**
	 * 傳入實體客體的左上起點、列數、欄數、各列的高度陣列、各欄寬度陣列，不能再做調整
	 */
	public void initWithNeededParam(CGPoint origin, int row, int column, int[] rowHeights, int[] columnWidths)
	{
		// 以tableFrame計算整個表格客體的位置
		CGRect tableFrame = CGRect.CGRectZero();
		tableFrame.origin = new CGPoint(origin);
		// Only the first column and row entries are summed, so each array needs at least that many
		// entries; e.g. widths {60,80} give 140 before margins.
		for (int i=0;  i<column; i++) { tableFrame.size.width += columnWidths[i]; }
		for (int i=0;  i<row; i++) { tableFrame.size.height += rowHeights[i]; }
		
		// One margin on each side leaves room around the cells for the selection outline drawn by
		// doSelectBounds.
		tableFrame.size.width += CSTableView.SELECTCELL_MARGIN*2;
		tableFrame.size.height += CSTableView.SELECTCELL_MARGIN*2;
		
		// The outer frame, margins included, becomes this object's frame.
		super.initWithFrame(tableFrame);
		
		// 設定內部容器tableView的框
		// 依上、左點起算
		tableFrame.origin.x = CSTableView.SELECTCELL_MARGIN;
		tableFrame.origin.y = CSTableView.SELECTCELL_MARGIN;
		// The same rect is reused for the inner view: origin at the margin relative to this
		// object, size back to the plain cell sum.
		tableFrame.size.width  -= CSTableView.SELECTCELL_MARGIN*2;
		tableFrame.size.height -= CSTableView.SELECTCELL_MARGIN*2;
		
		// This is the only place tableView is created; duplicate calls this method to get a fresh
		// one.
		this.tableView = new CSTableView(this.getContext());
		this.tableView.initWithNeededParam(tableFrame, row, column, rowHeights, columnWidths);
		
		// Index 0 makes tableView the first child, so it is drawn beneath this object's other
		// children.
		this.addView(this.tableView, 0);
		this.tableView.setFrame(tableFrame);
		
		// 設定成無邊界
		this.border.borderType = BORDERTYPE.NOBORDER.ordinal();
		// The border is switched off, matching canDrawBorderInsideFrame returning false.
		this.border.drawBorderInsideFrame = false;
		
		// With no preset, maxLineWidth falls through to half the smaller minimum size.
		this._wantToPreset = CSTableView.TABLEPRESETS.TABLEPRESET_NONE;
		
		return;
	}
	
	/**
	 * 取得表格實體大小，含選取邊距
	 */
	public CGSize tableSize()
	{
		// Recomputes from the tableView arrays with the same formula as init, so the result
		// includes both margins.
		CGSize tableSize = CGSize.CGSizeZero();
		for (int i=0;  i<this.tableView.column; i++)
		{ tableSize.width += this.tableView.columnWidths[i]; }
		for (int i=0;  i<this.tableView.row; i++)
		{ tableSize.height += this.tableView.rowHeights[i]; }
		tableSize.width  += CSTableView.SELECTCELL_MARGIN*2;
		tableSize.height += CSTableView.SELECTCELL_MARGIN*2;
		
		return tableSize;
	}

	/**
	 * 接受於列欄選單，處理新增、刪除列欄、合併與清除文字的功能
	 */
	public void onMenuAction(CSTableHeader.TABLEACTION action)
	{
		// Insert actions redraw the grown selection; delete actions clear the selection and reset
		// the mask, since the selected cells are gone; merge and unmerge reopen the menu.
		switch (action)
		{
			case TABLEACTION_ADDABOVE:
			case TABLEACTION_ADDBELOW:
				
				this.tableView.insertRowFromSelectedCells(action);	// 參數是動作
				this.doSelectBounds();		// 重選新增過後的範圍
				
				break;
				
			case TABLEACTION_DELETEROW:
				
				// Removes the rows covered by the selection, then clears the selection without
				// redrawing a range.
				this.tableView.deleteRowFromSelectedCells(action);
				this.tableView.clearSelection(false);
				// Reset to MASK_RESID, the same image doSelectBounds uses for an empty selection.
				this._imageViewMask.setImageResource(MASK_RESID);
				break;
				
			case TABLEACTION_ADDBEFORE:
			case TABLEACTION_ADDAFTER:
				
				this.tableView.insertColumnFromSelectedCells(action);	// 參數是動作
				this.doSelectBounds();		// 重選新增過後的範圍
				
				break;
				
			case TABLEACTION_DELETECOLUMN:
				
				this.tableView.deleteColumnFromSelectedCells(action);
				this.tableView.clearSelection(false);
				this._imageViewMask.setImageResource(MASK_RESID);
				
				break;
				
			case TABLEACTION_MERGECELLS:
				
				// The selection rectangle is merged as one block from these four values.
				int[] rci = this.tableView.rowColumnInfoOfSelect();	// rci[rowIndex, rowSpan, columnIndex, columnSpan]

				this.tableView.mergeCells(rci[0], rci[1], rci[2], rci[3]);
				this.showMenu(true);
				
				break;
				
			case TABLEACTION_UNMERGECELLS:

				// Unmerges the merged cell that the current selection refers to.
				this.tableView.unmergeCell(this.tableView.mergedCellFromSelection());
				this.showMenu(true);
				
				break;
				
			case TABLEACTION_CLEARTEXT:
				
				// Only the text is cleared; the selection and mask stay as they were.
				this.tableView.clearSelectedCellsText();
				break;
				
			default:
				
				break;
		}
		
		return;
	}
	
	/**
	 * 多形實作的複製客體方法，其它規定類同
	 * @param origin		    指定的起始位置
	 * return					傳回本客體的多形客體
	 */
	@Override
	public CSObject duplicate(CGPoint origin)
	{
		// Builds the same geometry at the new origin, then copies fill and cell contents; init
		// must come first because it creates obj.tableView.
		CSTable obj = new CSTable(this.getContext());
		obj.initWithNeededParam(origin, this.tableView.row, this.tableView.column, this.tableView.rowHeights, this.tableView.columnWidths);
		
		obj.fill.duplicate(this.fill);
		
		// 複製欄列表格內容
		obj.tableView.duplicateContentWithTable(this.tableView);
		
		return obj;

	}

	/**
	 * 移除表格，通知欄列頭
	 */
	public void remove()
	{
		// Only sends N_TABLESHOULDBEREMOVED to the header; nothing is detached from the view tree
		// here.
		CSTableHeader.onTableMessage(this.tableHeader, CSObject.N_TABLESHOULDBEREMOVED, 0, 0, this, null);
		
		return;
	}
	
	/**
	 * 計算可用的框，傳回理想的大小
	 */
	public void usedResetFrame(CGRect f)
	{
		// Spreads the spare space evenly over columns and rows; e.g. 300 usable width, tableView
		// width 250 and 4 columns give (int)(50/4)=12, so the width becomes 250+48 plus margins
		// and the leftover 2 is dropped.
		float width = f.size.width - (CSTableView.SELECTCELL_MARGIN*2);
		float height = f.size.height - (CSTableView.SELECTCELL_MARGIN*2);
		
		// 目前表格的大小
		CGRect tableViewFrame = this.tableView.frame();
		
		// 扣除尚餘空間當作預留空間
		CGSize reserveSize = new CGSize( (int)((width-tableViewFrame.size.width)/this.tableView.column),
										 (int)((height-tableViewFrame.size.height)/this.tableView.row) );
		
		// f is changed in place and is the result; a smaller proposal gives a negative reserve,
		// truncated toward zero, e.g. -10/4 = -2 per column.
		f.size.width = tableViewFrame.size.width + (this.tableView.column*reserveSize.width) + (CSTableView.SELECTCELL_MARGIN*2);
		f.size.height = tableViewFrame.size.height + (this.tableView.row*reserveSize.height) + (CSTableView.SELECTCELL_MARGIN*2);
		
	}

	/**
	 * 覆寫實體表格框的調整框,調整表格容器與表格容器畫布
	 * param			frame 				欲重設的框
	 */
	@Override
	public void onResetFrame(CGRect frame)
	{
		// 表格是向左上對齊，故原點起算不變
		float originX = CSTableView.SELECTCELL_MARGIN;
		float originY = CSTableView.SELECTCELL_MARGIN;

		// tableView在虛線內的呈現
		CGRect tableViewFrame = new CGRect(
				originX, originY,
				(frame.size.width-(CSTableView.SELECTCELL_MARGIN*2))+originX,
				(frame.size.height-(CSTableView.SELECTCELL_MARGIN*2))+originY );

		// tableView stays at the margin, top-left aligned, so only its size follows the new outer
		// frame.
		this.tableView.resetFrame(tableViewFrame);
		
		return;
	}

	@Override
	public boolean canDrawBorderInsideFrame()
	{
		return false;
	}
	
	@Override
	protected void onSelect(boolean b)
	{
		// Cell editing is switched off on any selection change, whatever the value of b.
		this.tableView.enalbeCellsEdit(false);
		return;
	}

	/**
	 * 再度被選時，選單打開
	 */
	public void onSeletedAgain()
	{
		// A second tap on an already selected table only reopens the menu.
		this.showMenu();
		return;
	}
	
	/**
	 * 雙擊文字編輯時選取部分字串
	 * @param me
	 */
	public void doTextSelection(MotionEvent me, CSTableCell cell)
	{
		// Maps the touch y to a text line and x to a character offset on it; the caret goes there
		// as an empty selection, with start equal to end.
		int line = cell.textView.getLayout().getLineForVertical((int)me.getY());
		int offset = cell.textView.getLayout().getOffsetForHorizontal(line, (int)me.getX());
		if (offset >= 0)
		{ cell.textView.setSelection(offset, offset); }
	}

	/**
	 * 覆寫雙擊事件，若是案過文字則表示進入編輯狀態
	 * @param me
	 */
	@Override
	public void onDoubleClickAgain(MotionEvent me)
	{
		// Double taps on an unselected table do nothing here.
		if (this._isSelected)
		{
			// 被選狀態再雙擊進入編輯狀態
			CGPoint point = new CGPoint(me.getX(), me.getY());
			CSTableCell cell = this.tableView.cellAtPoint(point);
			if (cell != null)
			{
				// When the hit cell's owner is a CSTableCell, editing goes to that owner cell.
				if (cell.owner instanceof CSTableCell)	// 有合併表格就用上層物件的cell
					cell = (CSTableCell)cell.owner;
				
				// 雙擊點在選取範圍，就允許編輯狀態，否則就當成重新選取
				CGRect selectionBounds = this.tableView.boundsOfSelection();
				// The cell centre is tested instead of the touch point; e.g. a frame at (100,40)
				// of size 80x30 tests (140,55) against the selection bounds.
				CGPoint cellCenter = CGPoint.CGPointZero();
				CGRect cellFrame = cell.frame();
				cellCenter.x = cellFrame.origin.x + (cellFrame.size.width/2);
				cellCenter.y = cellFrame.origin.y + (cellFrame.size.height/2);
				
				// Editing starts when the cell lies in the selection or a cell is already being
				// edited; otherwise control falls through to reselection below.
				if (CGRect.CGRectContainsPoint(selectionBounds, cellCenter) || this.tableView.editingCell != null)
				{
					// 有文字內容，設定建立外掛控制按鈕等條件事件
					CSObject.sendMessage(CSObject.N_OBJECTWANTTOEDIT, 1, 0, this, null, true);
					// The edit request goes out first; editing stops here if editable is false
					// afterwards.
					if (!this.editable) return;
				
					// 目前編輯格字串停留於其它原生控制項
					this.tableView.onCellEditing(cell);
					this.becomeEditable(cell.textView, true);
					
					// The first branch gives the text view focus and the keyboard; the else branch
					// only moves the caret and calls the base handler.
					if (cell.textView.isInEditMode() == false) {
						// 進入編輯狀態
						this.showMenu(false);
						
						cell.textView.setTextIsSelectable(true);
                        cell.textView.setFocusable(true);
                        cell.textView.setFocusableInTouchMode(true);
						cell.textView.requestFocus();	// 一定要在editText內部要求才有效，不能在外部要求
						
	                    // 顯示鍵盤
	                    InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                    // SHOW_IMPLICIT asks for the keyboard without forcing it.
	                    imm.showSoftInput(cell.textView, InputMethodManager.SHOW_IMPLICIT);
	                    
	                    // 取得點選位移，設定點選範圍
	                    this.doTextSelection(me, cell);
					}
					else {
						this.doTextSelection(me, cell);
						// Calls the base class directly, skipping this class's empty
						// onSelectedClickAgain.
						super.onSelectedClickAgain();
					}
				
					return;
				}

			}
			
			// Otherwise the double tap becomes a fresh one-cell selection, begun and ended at once
			// so the menu opens unless editing.
			this.onBeginSelectCell(me);
			this.onEndSelectCell(me);
		}
	}
	
	/**
	 * 實際觸發調整欄寬度
	 */
	public void onResizeColumnWidth(int columnIndex, float offset)
	{
		// The offset is truncated toward zero, e.g. 12.7 becomes 12, and that integer is used for
		// both frame and column.
		float rightWidth = (int)(offset);
		
		// 實際表格客體要同時擴大
		CGRect frame = CSFrame.frame(this);
		// Only the width grows; the object's origin and height are unchanged.
		frame.size.width += rightWidth;
		
		// 本客體會順便觸發表格動作
		this.resetFrame(frame);
		
		// 參數內的框是點的絕對位置，實際控制點需要0為基準
		this.handler.move(frame, CGPoint.CGPointZero());
		
		// tableView的位置在客體內為向左上對齊
		float originX = CSTableView.SELECTCELL_MARGIN;
		float originY = CSTableView.SELECTCELL_MARGIN;

		CGRect tableViewFrame = new CGRect(
				originX, originY,
				(frame.size.width-(CSTableView.SELECTCELL_MARGIN*2))+originX,
				(frame.size.height-(CSTableView.SELECTCELL_MARGIN*2))+originY );

		// The inner frame is set before the column is resized, so the column change fits inside
		// the new width.
		this.tableView.setFrame(tableViewFrame);
		
		// 重設表格裏面各列欄位
		this.tableView.resetFrameOnColumnResize(columnIndex, rightWidth);
		
		// 調整產生錯位修正,或產生誤差調整,重選框範圍
		this.tableSize();
		// Redraws the outline, since cells to the right of the column have moved.
		this.doSelectBounds();
	}
	
	/**
	 * 實際觸發調整列高度
	 */
	public void onResizeRowHeight(int rowIndex, float offset)
	{
		// Truncated toward zero, like the column width offset.
		float downHeight = (int)(offset);
		
		// 實際表格客體要同時擴大
		CGRect frame = CSFrame.frame(this);
		// Only the height grows; the width and origin stay.
		frame.size.height += downHeight;
		
		// 本客體會順便觸發表格動作
		this.resetFrame(frame);
		
		// 參數內的框是點的絕對位置，實際控制點需要0為基準
		this.handler.move(frame, CGPoint.CGPointZero());
		
		// tableView的位置在客體內為向左上對齊
		float originX = CSTableView.SELECTCELL_MARGIN;
		float originY = CSTableView.SELECTCELL_MARGIN;

		CGRect tableViewFrame = new CGRect(
				originX, originY,
				(frame.size.width-(CSTableView.SELECTCELL_MARGIN*2))+originX,
				(frame.size.height-(CSTableView.SELECTCELL_MARGIN*2))+originY );

		// Same margin-inset inner frame as for columns, now with the new height.
		this.tableView.setFrame(tableViewFrame);
		
		// 重設表格裏面各列欄位
		this.tableView.resetFrameOnRowResize(rowIndex, downHeight);
		
		// 重選框範圍
		this.doSelectBounds();
	}

	@Override
	public boolean useHandleBorder()
	{
		return false;
	}

	/**
	 * 選取範圍的蒙紗校準，並顯示結果，接受tableView的點選狀態通知
	 */
	public void doSelectBounds()
	{
		// A zero rect from boundsOfSelection means nothing is selected.
		CGRect bbRect = this.tableView.boundsOfSelection();
		if (CGRect.CGRectEqualToRect(bbRect, CGRect.CGRectZero()))
		{
			// 沒選擇範圍，遮罩置空
			this._imageViewMask.setImageResource(MASK_RESID);
			return;
		}
		
		CGRect selectionFrame = this.tableView.frame();
		
		// tableView已經擴大到包含必要的點，所以原點要以此擴大後的點為0為進行調整
		bbRect.origin.x += selectionFrame.origin.x;
		bbRect.origin.y += selectionFrame.origin.y;
		
		// 縮放遮罩的大小必須配合frame的大小
		Bitmap mb;
		CGRect maskFrame = this._imageViewMask.frame();
		try {
			// Bitmap.createBitmap throws IllegalArgumentException for a zero or negative size; on
			// that path the old mask image stays.
			mb = Bitmap.createBitmap((int)maskFrame.size.width, (int)maskFrame.size.height, Bitmap.Config.ARGB_8888);
		}
		catch (IllegalArgumentException e)
		{
			// 部分物件被框在框外就會產生此例外
			return;
		}
		
		// frame範圍變動
		bbRect.origin.x -= CSTableView.SELECTCELL_MARGIN;
		bbRect.origin.y -= CSTableView.SELECTCELL_MARGIN;
		bbRect.size.width += CSTableView.SELECTCELL_MARGIN*2;
		bbRect.size.height += CSTableView.SELECTCELL_MARGIN*2;
		
		bbRect.origin.x += CSTableView.SELECTCELL_LINEWIDTH/2;
		bbRect.origin.y += CSTableView.SELECTCELL_LINEWIDTH/2;
		bbRect.size.width -= CSTableView.SELECTCELL_LINEWIDTH;
		bbRect.size.height -= CSTableView.SELECTCELL_LINEWIDTH;
		
		// 計算選取範圍的外框、繪圖畫布與畫筆
		Canvas canvas = new Canvas(mb);

		Path path = new Path();
		// A single stroked rectangle, so the path direction has no visible effect.
		path.addRect(CGRect.CGRect2RectF(bbRect), Path.Direction.CW);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(CSTableView.SELECTCELL_LINEWIDTH);	// 1pt外框，另外比虛線外框要鮮明
        paint.setStyle(Paint.Style.STROKE);

        // Opaque blue, fully replacing the previous mask image.
        paint.setColor(Color.argb(255, 48, 146, 250));
        
        canvas.drawPath(path, paint);

        this._imageViewMask.setImageBitmap(mb);

        return;
	}

	/**
	 * 顯示表格重新選擇選單
	 */
	public void showRowColumnMenu()
	{
		this.showMenu(true);
	}

	/**
     * 接受欄頭的命令
     */
	public void onColumnAction(int columnIndex, CSTableHeader.TABLEACTION action)
	{
		// 接受命令時有避免變動cell
		this.tableView.enalbeCellsEdit(false);

		// Only SELECTED changes the selection and opens the menu; insert and delete change
		// structure without redrawing the mask here.
		if (action == CSTableHeader.TABLEACTION.TABLEACTION_SELECTED)
		{
			// 點選某欄命令
			if (columnIndex == -1)
			{
				// 定義-1為清除選取
				this.tableView.clearSelection(false);
				this._imageViewMask.setImageResource(CSObject.MASK_RESID);
				return;			// 不顯示蒙紗與選單
			}
			this.tableView.clearSelection(false);	// 完成清除已選範圍，再選新範圍
			
			// Selects every cell in that column, then outlines the range and shows the mask if it
			// is hidden.
			this.tableView.addSelectedCellsAtColumn(columnIndex);
			this.doSelectBounds();		// 重選新增過後的範圍
			if (this._imageViewMask.isShown() == false)
			{
				this._imageViewMask.setVisibility(View.VISIBLE);
			}
			this.showRowColumnMenu();

		}
		else if (action == CSTableHeader.TABLEACTION.TABLEACTION_ADDBEFORE || action == CSTableHeader.TABLEACTION.TABLEACTION_ADDAFTER)
		{
			// A one-column index set at columnIndex; action chooses before or after.
			this.tableView.insertColumnAtIndexSet(new CSTableView.NSIndexSet(columnIndex, 1), action);
		}
		else if (action == CSTableHeader.TABLEACTION.TABLEACTION_DELETECOLUMN)
		{
			// Deletes exactly the one column at columnIndex.
			this.tableView.deleteColumnAtIndexSet(new CSTableView.NSIndexSet(columnIndex, 1));
		}
		
	}
	
	/**
     * 接受列頭的命令
     */
	public void onRowAction(int rowIndex, CSTableHeader.TABLEACTION action)
	{
		// 接受命令時有避免變動cell
		this.tableView.enalbeCellsEdit(false);
		
		// Mirrors onColumnAction for rows, with -1 again meaning clear the selection.
		if (action == CSTableHeader.TABLEACTION.TABLEACTION_SELECTED)
		{
			// 點選某列命令
			if (rowIndex == -1)
			{
				// 定義-1為清除選取
				this.tableView.clearSelection(false);
				this._imageViewMask.setImageResource(CSObject.MASK_RESID);
				return;			// 不顯示蒙紗與選單
			}
			this.tableView.clearSelection(false);	// 完成清除已選範圍，再選新範圍
			
			this.tableView.addSelectedCellsAtRow(rowIndex);
			this.doSelectBounds();		// 重選新增過後的範圍
			if (this._imageViewMask.isShown() == false)
			{
				this._imageViewMask.setVisibility(View.VISIBLE);
			}
			this.showRowColumnMenu();

		}
		else if (action == CSTableHeader.TABLEACTION.TABLEACTION_ADDABOVE || action == CSTableHeader.TABLEACTION.TABLEACTION_ADDBELOW)
		{
			// A one-row index set at rowIndex; action chooses above or below.
			this.tableView.insertRowAtIndexSet(new CSTableView.NSIndexSet(rowIndex, 1), action);
		}
		else if (action == CSTableHeader.TABLEACTION.TABLEACTION_DELETEROW)
		{
			// Deletes exactly the one row at rowIndex.
			this.tableView.deleteRowAtIndexSet(new CSTableView.NSIndexSet(rowIndex, 1));
		}
		
	}

	/**
	 * 點選開始，記錄點選點，並選取點中的cell
	 * @param ev
	 */
	public void onBeginSelectCell(MotionEvent ev)
	{
		// 剛開始選範圍表示要去除編輯狀態，並清除舊選取
		this.tableView.clearSelection(false);
		// A new selection ends any cell editing and starts from an empty range.
		this.tableView.enalbeCellsEdit(false);
		
		// Kept as the fixed corner for the drag handled in onSelectCell.
		this._pt4Selection = new CGPoint(ev.getX(), ev.getY());
		CSTableCell cell = this.tableView.cellAtPoint(this._pt4Selection);
		if (cell != null)
		{
			// A touch inside a merged block selects the whole merged cell.
			if (cell.owner instanceof CSMergedTableCell)	// 有合併表格就用上層物件的cell
				cell = (CSMergedTableCell)cell.owner;

			this.tableView.addSelectedCell(cell);
			this.doSelectBounds();
			if (this._imageViewMask.isShown() == false)
			{
				this._imageViewMask.setVisibility(View.VISIBLE);
			}
			
			int [] rci = new int[4];
			// Spans are read from the cell only when it is a CSMergedTableCell; otherwise a 1 by 1
			// selection is reported.
			if (cell instanceof CSMergedTableCell)
			{
				rci[0] = cell.row;
				rci[1] = cell.rowSpan;
				rci[2] = cell.column;	// 0:rowIndex, 1:rowSpan, 2:columnIndex, 3:columnSpan
				rci[3] = cell.columnSpan;
			}
			else
			{
				rci[0] = cell.row;
				rci[1] = 1;
				rci[2] = cell.column;	// 0:rowIndex, 1:rowSpan, 2:columnIndex, 3:columnSpan
				rci[3] = 1;
			}
			
			// The header gets the range, e.g. a plain cell at row 2, column 3 reports {2,1,3,1}.
			CSTableHeader.onTableMessage(this.tableHeader, CSObject.N_ROWCOLUMNISSELECTED, 0, 0, this, rci);
		}
	}
	
	/**
	 * 點選表格cell中並移動中，為選範圍的過程
	 * @param ev
	 */
	public void onSelectCell(MotionEvent ev)
	{
		CGPoint pt = new CGPoint(ev.getX(), ev.getY());
		
		if (this._pt4Selection == null)
		{
			// 沒起始點就不會有選取範圍，一定是多點觸發的錯
			return;
		}
		
		// Selects every cell in the rectangle between the start point and the current touch.
		this.tableView.selectCellsInPoints(this._pt4Selection, pt);
		this.doSelectBounds();
		if (this._imageViewMask.isShown() == false)
		{
			this._imageViewMask.setVisibility(View.VISIBLE);
		}

		// 選取範圍發生變化就通知對應改變
		int[] rci = this.tableView.rowColumnInfoOfSelect();
		// A range with both spans below 1 is not reported to the header.
		if (rci[1] >= 1 || rci[3] >= 1)
		{
			CSTableHeader.onTableMessage(this.tableHeader, CSObject.N_ROWCOLUMNISSELECTED, 0, 0, this, rci);
		}
	}

	/**
	 * 顯示欲要開啟表格編輯時的選單
	 */
	public void showCellMenu()
	{
		// Always opens the menu with true, the same call as showRowColumnMenu.
		this.showMenu(true);
		return;
	}

	/**
     * 點選放開m執行選單
     */
	public void onEndSelectCell(MotionEvent ev)
	{
		// 點選範圍確定，則選定範圍的框需要標上
		if (this._isEditing == false)
			this.showCellMenu();
	}

	/**
	 * 移動客體到適當位置，因表格擴大，所以像欄列頭需要可見
	 */
	public void moveToBestTopPosition()
	{
		// Clamps the origin so the row header on the left and the column header above stay visible
		// in the parent.
		CGRect frame = CSFrame.frame(this);
		// The unchanged size is kept for the centring below.
		CGRect originalFrame = new CGRect(frame);
		
		// 改變距離是否超過內容物，是就移到內容物範圍內
		CGRect contentViewFrame = CSFrame.frame((View)this.getParent());
	
		// 若左右上下有可能是被包到邊界，而可能看不到內容物，此時要重置到各邊包容範圍
		if (frame.origin.x < CSTableHeader.ROWHEADER_WIDTH + CSTableHeader.HORN_SPACE)
		{
			//  右移過頭，在要看到項目處
			frame.origin.x = CSTableHeader.ROWHEADER_WIDTH + CSTableHeader.HORN_SPACE;
		}
		else if (frame.origin.x > contentViewFrame.size.width)
		{
			// 左移過頭，在要看到項目處,置中,再看看是否被看齊
			frame.origin.x = (contentViewFrame.size.width - originalFrame.size.width) / 2;
			// Centring example: content width 800 and table width 300 give x = 250; a result left
			// of the header space is clamped back.
			if (frame.origin.x < CSTableHeader.ROWHEADER_WIDTH + CSTableHeader.HORN_SPACE)
			{
				frame.origin.x = CSTableHeader.ROWHEADER_WIDTH + CSTableHeader.HORN_SPACE;
			}
			
		}
	
		// Either out-of-range case puts the top just below the column header space.
		if (frame.origin.y < CSTableHeader.COLUMNHEADER_HEIGHT + CSTableHeader.VERT_SPACE
				|| frame.origin.y > contentViewFrame.size.height)
		{
			// 上下超出範圍，移到欄頭可見處
			frame.origin.y = CSTableHeader.COLUMNHEADER_HEIGHT + CSTableHeader.VERT_SPACE;
		}
		else if (frame.origin.y > contentViewFrame.size.height)
		{
			// 上移過頭，在要看到項目處,置中,再看看是否被看齊
			frame.origin.y = (contentViewFrame.size.height - originalFrame.size.height) / 2;
			if (frame.origin.y < CSTableHeader.COLUMNHEADER_HEIGHT + CSTableHeader.VERT_SPACE)
			{
				frame.origin.y = CSTableHeader.COLUMNHEADER_HEIGHT + CSTableHeader.VERT_SPACE;
			}
		}
		
		// Applies the new position, then tells the header that the table was resized.
		this.resetFrame(frame);
		
		// 移到最佳位置後，如果有啟動測量尺就要更新，呼叫父層
		CSTableHeader.onTableMessage(this.tableHeader, CSObject.N_TABLEISRESIZED, 0, 0, this, null);
		
    	return;
	}
	
	/**
	 * 取得選取範圍左上cell(或其合併表格)的填滿顏色
	 */
	public CSFill findSelectedCellFill()
	{
		int[] rci = this.tableView.rowColumnInfoOfSelect();	// rci[rowIndex, rowSpan, columnIndex, columnSpan]
		
		// 選取範圍不合法就傳回null
		if (rci[0] < 0 || rci[1] < 1 || rci[2] < 0 || rci[3] < 1)
			return null;
		
		// The top-left cell of the selection decides the result; a merged owner's fill takes
		// precedence over the cell's own fill.
		CSTableCell cell = this.tableView.cellOfTable(rci[0], rci[2]);
		if (cell.owner instanceof CSMergedTableCell)
		{
			return ((CSMergedTableCell)cell.owner).fill;
		}
		
		return cell.fill;
	}
	
	/**
	 * 填上選取範圍內的合併表格或單一cell的填色
	 */
	public void fillSelectedCell(CSFill fill)
	{
		int[] rci = this.tableView.rowColumnInfoOfSelect();	// rci[rowIndex, rowSpan, columnIndex, columnSpan]
		
		CSTableCell cell;
		// Covers rows rci[0] to rci[0]+rci[1]-1 and the same for columns; e.g. {1,2,0,3} gives six
		// cells, and a span of 0 loops zero times.
		for (int row=rci[0]; row<rci[0]+rci[1]; row++) 	// row
		{
			for (int col=rci[2]; col<rci[2]+rci[3]; col++)
			{
				cell = this.tableView.cellOfTable(row, col);
				// Both the cell and any merged owner receive the fill, so the owner is filled once
				// for each cell it covers.
				cell.fill.duplicate(fill);
				
				if (cell.owner instanceof CSMergedTableCell)
					((CSMergedTableCell)cell.owner).fill.duplicate(fill);
			}
	    }
		
	}
	
	/**
	 * 填上所有表格的填色
	 */
	public void fillAllCells(CSFill fill)
	{
		// Applies the fill to every cell in tableView, whatever is selected.
		this.tableView.fillAllCells(fill);
	}
	
	/**
	 * 改寫多型方法，傳回客體內容物的框大小
	 */
	@Override
	public CGRect rectOfContent()
	{
		// Returns the object's frame shifted by the tableView origin and sized like tableView,
		// which leaves the selection margins out.
		CGRect selfFrame = CSFrame.frame(this);
		CGRect contentFrame = this.tableView.frame();
		
		selfFrame.origin.x += contentFrame.origin.x;
		selfFrame.origin.y += contentFrame.origin.y;
		selfFrame.size = contentFrame.size;
		
		return selfFrame;
	}
	
	/**
	 * 改寫多型方法，根據新的物件樣式設定重現回圖
	 */
	@Override
	public void onRedrawStyle()
	{
		// 表格自行調整顏色
		this.tableView.onRedrawStyle();
		// Restyling is left entirely to tableView.
		return;
	}

	@Override
	public void onEdit()
	{
		// 點擊文字编辑時，先通知打開工具列，後點文字會享受工具列的好處
		CSObject.sendMessage(CSObject.N_OBJECTWANTTOEDIT, 1, 0, this, null, true);
		// Edit is requested first; editing stops here if editable is false after that message.
		if (this.editable == false)
			return;

		// 選的cell數要大於零
		if (this.tableView.selectedCells().size() <= 0)
			return;
		
		// 有合併表格就用上層物件的cell當作編輯格
		CSTableCell cell = this.tableView.selectedCells().get(0);
		if (cell.owner instanceof CSMergedTableCell)
			cell = (CSTableCell)cell.owner;
		
		// Recorded so a later double tap in onDoubleClickAgain edits even outside the selection.
		this.tableView.editingCell = cell;

		// 目前編輯格字串停留於其它原生控制項
		this.tableView.onCellEditing(cell);
		this.becomeEditable(cell.textView, true);
		
		if (cell.textView.isInEditMode() == false) {
			// 進入編輯狀態
			this.showMenu(false);
			
			cell.textView.setTextIsSelectable(true);
			cell.textView.setFocusable(true);
			cell.textView.setFocusableInTouchMode(true);
			cell.textView.requestFocus();	// 一定要在editText內部要求才有效，不能在外部要求
			
            // 顯示鍵盤
            InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(cell.textView, InputMethodManager.SHOW_IMPLICIT);
			
            // The caret goes to the end of the text, while a double tap places it at the touch
            // point.
            int len = cell.textView.length();
            cell.textView.setSelection(len, len);
		}
	
		return;
	
	}
	
	/** 
	 * 覆寫表格本身選單的上層字型選單,表格選單本身無字型
	 */
	public void textFont(View v)
	{
		// Left empty: the table menu has no font action.
		return;
	}

	@Override
	public void onSelectedClickAgain()
	{
		// Left empty, so a plain repeated click does nothing for the table.
		return;
	}

	public void textUndo(View v)
	{
		// Text undo does nothing at the table level.
		return;
	}

	public void textRedo(View v)
	{
		// Text redo does nothing at the table level.
		return;
	}

	public void wantToUsePreset(CSTableView.TABLEPRESETS preset)
	{
		// Only maxLineWidth reads the stored preset.
		this._wantToPreset = preset;
	}
	
	/**
	 * 某些表格預設會有限制，傳回表格的成份領域最大寬度限制
	 */
	@Override
	public float maxLineWidth()
	{
		// Four presets return the first or last row height, or the first or last column width.
		if (this._wantToPreset == CSTableView.TABLEPRESETS.TABLEPRESET_HT)		return this.tableView.rowHeights[0];
		if (this._wantToPreset == CSTableView.TABLEPRESETS.TABLEPRESET_HB)		return this.tableView.rowHeights[this.tableView.row-1];
		if (this._wantToPreset == CSTableView.TABLEPRESETS.TABLEPRESET_VL)		return this.tableView.columnWidths[0];
		if (this._wantToPreset == CSTableView.TABLEPRESETS.TABLEPRESET_VR)		return this.tableView.columnWidths[this.tableView.column-1];

		// Assumes at least one row and one column; the scan finds the smallest row height.
		float minRH = this.tableView.rowHeights[0];
		for (int r=0;  r<this.tableView.row; r++)
		{ if (minRH > this.tableView.rowHeights[r]) minRH = this.tableView.rowHeights[r]; }
		
		float minCW = this.tableView.columnWidths[0];
		for (int c=0;  c<this.tableView.column; c++)
		{ if (minCW > this.tableView.columnWidths[c]) minCW = this.tableView.columnWidths[c]; }
		
		// HM and VM return the minimum row height or the minimum column width.
		if (this._wantToPreset == CSTableView.TABLEPRESETS.TABLEPRESET_HM)		return minRH;
		if (this._wantToPreset == CSTableView.TABLEPRESETS.TABLEPRESET_VM)		return minCW;
		
		// Otherwise half the smaller minimum; e.g. minimum row 30 and minimum column 80 give 15.
		return ( (minRH > minCW) ? minCW/2 : minRH/2 );
	}

}
