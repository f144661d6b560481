/*
 * Makes one table cell stand for a rectangular block of cells in its owning CSTableView: a
 * top-left row and column plus row and column spans pick the covered cells out of the table's flat
 * row-major list, and the cell's frame is sized to cover them. merge collects the block once the
 * owner is set, reset later drops cells that left the table, rebuilds the block from what remains,
 * hides and re-owns the covered cells and resizes this cell, while resetFrame only recomputes the
 * frame. Every lookup uses row * table.column + col, so the spans must stay inside the table's
 * grid.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class CSMergedTableCell extends CSTableCell {
	public ArrayList<CSTableCell> cells;
	
	public CSMergedTableCell(Context context) {
		super(context);
	}
	@Override
	public void initWithFrame(CGRect rect) {
		super.initWithFrame(rect);
		
		// Plain init leaves the list null; merge and reset expect the list that
		// initWithFrameAndInfo creates.
		cells = null;
	}
	public void initWithFrameAndInfo(CGRect rect, int row, int rowSpan, int col, int colSpan) {
		super.initWithFrameAndInfo(rect, row, col);
		this.rowSpan = rowSpan;
		this.columnSpan = colSpan;
		cells = new ArrayList<CSTableCell>();
	}
	public void merge() {
		if (!(owner instanceof CSTableView)) {
			return;
		}
		CSTableView table = (CSTableView)owner;
		// Collects the block row by row; e.g. row 1, rowSpan 2, column 0, columnSpan 2 in a
		// 3-column table takes indices 3, 4, 6 and 7.
		for (int row = this.row; row < (this.row + this.rowSpan); row++) {
			for (int col = this.column; col < (this.column + this.columnSpan); col++) {
				cells.add(table.cells().get(row * table.column + col));
			}
		}
	}
	public void reset() {
		if (cells.size() <= 0) {
			return ;
		}
		if (!(owner instanceof CSTableView)) {
			return ;
		}
		CSTableView table = (CSTableView)owner;
		ArrayList<CSTableCell> delete = new ArrayList<CSTableCell>();
		// Compares by identity, so only the very cell objects still held by the table survive.
		for (CSTableCell tableCell : cells) {
			boolean inTable = false;
			for (CSTableCell myCell : table.cells()) {
				if (tableCell == myCell) {
					inTable = true;
					break;
				}
			}
			if (!inTable) {
				delete.add(tableCell);
			}
		}
		for (int i = 0; i < delete.size(); i++) {
			cells.remove(delete.get(i));
		}
		delete.clear();
		// With no cell left the merged cell is marked unplaced with row and column -1 and zero
		// spans.
		if (cells.size() <= 0) {
			this.row = -1;
			this.rowSpan = 0;
			this.column = -1;
			this.columnSpan = 0;
			return ;
		}
		int minRow = cells.get(0).row;
		int maxRow = cells.get(0).row;
		int minCol = cells.get(0).column;
		int maxCol = cells.get(0).column;
		for (CSTableCell tableCell : cells) {
			if (minRow > tableCell.row)
				minRow = tableCell.row;
			if (maxRow < tableCell.row)
				maxRow = tableCell.row;
			if (minCol > tableCell.column)
				minCol = tableCell.column;
			if (maxCol < tableCell.column)
				maxCol = tableCell.column;
		}
		// Keeps the bounding block of the remaining cells; e.g. cells at (2,1) and (3,2) give row
		// 2, rowSpan 2, column 1, columnSpan 2, and the refill then takes all four cells of that
		// block.
		this.row = minRow;
		this.rowSpan = (maxRow - minRow) + 1;
		this.column = minCol;
		this.columnSpan = (maxCol - minCol) + 1;
		cells.clear();
		for (int row = this.row; row < (this.row + this.rowSpan); row++) {
			for (int col = this.column; col < (this.column + this.columnSpan); col++) {
				cells.add(table.cells().get(row * table.column + col));
			}
		}
		if (cells.size() <= 0) {
			return ;
		}
		for (CSTableCell tableCell : cells) {
			// Covered cells become owned by this cell, stop taking text focus and are hidden so
			// only the merged cell shows.
			tableCell.owner = this;
			tableCell.textView.setFocusable(false);
			tableCell.textView.setTextIsSelectable(false);
			if (tableCell.getVisibility() == View.VISIBLE) {
				tableCell.setVisibility(View.INVISIBLE);
			}
		}
		// Origin comes from the top-left cell; width sums the top row's cells and height sums the
		// left column's cells.
		CGRect frame = CGRect.CGRectZero();
		CGRect cellFrame = table.cells().get(this.row * table.column + this.column).frame();
		frame.origin.x = cellFrame.origin.x;
		frame.origin.y = cellFrame.origin.y;
		for (int col = this.column; col < (this.column + this.columnSpan); col++) {
			frame.size.width += table.cells().get(this.row * table.column + col).frame().size.width;
		}
		for (int row = this.row + this.rowSpan - 1; row >= this.row; row--) {
			frame.size.height += table.cells().get(row * table.column + this.column).frame().size.height;
		}
		this.setFrame(frame);
	}
	public void resetFrame() {
		// Casts without a check, so the owner must already be a CSTableView.
		CSTableView table = (CSTableView)this.owner;
		CGRect frame = CGRect.CGRectZero();
		CGRect cellFrame = table.cells().get(this.row * table.column + this.column).frame();
		frame.origin.x = cellFrame.origin.x;
		frame.origin.y = cellFrame.origin.y;
		for (int col = this.column; col < (this.column + this.columnSpan); col++) {
			frame.size.width += table.cells().get(this.row * table.column + col).frame().size.width;
		}
		for (int row = this.row + this.rowSpan - 1; row >= this.row; row--) {
			frame.size.height += table.cells().get(row * table.column + this.column).frame().size.height;
		}
		this.setFrame(frame);
	}
}
