/*
 * Builds and manages the decoration around one table view: a column header strip above it, a row
 * header strip to its left, three image handlers (move at top left, column at top right, row at
 * bottom left) and a stepper popup that adds or removes a row or column. holdTable must run first,
 * because it attaches the table, creates each view once inside the table's parent ViewGroup and
 * places everything around the table's content rect; the other methods use those views without
 * null checks. Events go through the static onTableMessage, which packs its arguments into a
 * Message and calls the matching handler at once, and the header strips and the stepper call back
 * into it when a label is tapped or the value changes. The header strips rebuild their label and
 * split views from the table's row and column counts and size them from its row heights and column
 * widths.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Locale;

public class CSTableHeader {
	///////////////////////////////////////////////////////////////////////////////////////////////
	//内建常量
	public final static int MIN_ROWORCOLUMN = 1;
	/**
	 * The stepper popup is always given this 1 to 100 range, in holdTable, onColumnHandler and
	 * onRowHandler.
	 */
	public final static int MAX_ROWORCOLUMN = 100;
	/**
	 * The stroke width and the gray levels below are shared by both header strips' drawHeader: the
	 * fill fades from gray 234 to 255 and the outline is gray 172.
	 */
	public final static float	 HEADER_STROKE_LINEWIDTH	= 1.0f;
	public final static int     HEADER_STROKE_GRAY			= 172;
	public final static int     HEADER_GRADIENT_GRAY1		= 234;
	public final static int     HEADER_GRADIENT_GRAY2		= 255;
	/**
	 * Highlight colour for selected header labels: fully opaque with white text for a header
	 * selection, alpha 0xb2 with black text when the selection comes from the table content.
	 */
	public final static int     HEADER_SELECTED_COLOR_R		= 48;
	public final static int     HEADER_SELECTED_COLOR_G		= 146;
	public final static int     HEADER_SELECTED_COLOR_B		= 250;
	
	/**
	 * Tags are stored as decimal strings through setTag(Integer.toString(...)), not as Integer
	 * objects.
	 */
	public final static int     IMAGEVIEW_MOVEHANDLER_TAG   = 200;
	public final static int     IMAGEVIEW_COLUMNHANDLER_TAG = 201;
	public final static int     IMAGEVIEW_ROWHANDLER_TAG    = 202;
	/**
	 * Split views are tagged base plus index, so column split 5 gets "305" and row split 5 gets
	 * "405"; the column and row ranges stay apart while there are at most 100 columns.
	 */
	public final static int     IMAGEVIEW_COLUMNSPLIT_BASETAG = 300;
	public final static int     IMAGEVIEW_ROWSPLIT_BASETAG  = 400;
	public final static int     IMAGEVIEW_MAXSPLIT_BASETAG  = 500;
	///////////////////////////////////////////////////////////////////////////////////////////////
	//内建参数
	public static int COLUMNHEADER_HEIGHT              = 18;     //>> 列标签头高度
	/**
	 * These layout values are static and change when initBuiltInParams scales them, so every
	 * header object shares them.
	 */
	public static int ROWHEADER_WIDTH                  = 18;     //>> 行标签头宽度
	
	public static int HORN_SPACE                       = 10;     //>> 左右间距 
	public static int VERT_SPACE                       = 10;     //>> 上下间距
	
	public static int HANDLER_WIDTH                    = 22;     //>> 表头操作按钮宽度
	public static int HANDLER_HEIGHT                   = 22;     //>> 表头操作按钮高度
	
	public static int COLUMNSPLIT_WIDTH                = 20;     //>> 列标签头分隔条宽度
	public static int COLUMNSPLIT_HEIGHT               = 32;     //>> 列标签头分隔条高度
	public static int ROWSPLIT_WIDTH                   = 32;     //>> 行标签头分隔条宽度
	public static int ROWSPLIT_HEIGHT                  = 20;     //>> 行标签头分隔条高度
	
	public static int MENU_HANDLER_WIDTH               = 8;		 //>> 标签头菜单标识宽度
	public static int MENU_HANDLER_HEIGHT              = 8;      //>> 标签头菜单标识高度
	public static int MENU_HANDLER_RIGHT_SPACE         = 6;      //>> 标签头菜单标识右间距
	public static int MENU_HANDLER_RIGHT_SPACE2        = 2;      //>> 标签头菜单标识右间距
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static final int MIN_ROWORCOLUMN_SIZE       = 10;
	///////////////////////////////////////////////////////////////////////////////////////////////
	//按比例缩放内建参数
	public static void initBuiltInParams(float scale) {
		// Each compound assignment multiplies in float and casts back to int, which truncates:
		// with scale 1.5 a height of 18 becomes 27 and a spacing of 2 becomes 3, while with scale
		// 1.3 a spacing of 2 becomes 2 (2.6 truncated). Nothing resets the fields, so every call
		// scales the values already scaled.
		COLUMNHEADER_HEIGHT   *= scale;
		ROWHEADER_WIDTH       *= scale;
		HORN_SPACE            *= scale;
		VERT_SPACE            *= scale;	
		HANDLER_WIDTH         *= scale;
		HANDLER_HEIGHT        *= scale;
		COLUMNSPLIT_WIDTH     *= scale;
		COLUMNSPLIT_HEIGHT    *= scale;
		ROWSPLIT_WIDTH        *= scale;
		ROWSPLIT_HEIGHT       *= scale;	
		MENU_HANDLER_WIDTH    *= scale;
		MENU_HANDLER_HEIGHT   *= scale;
		MENU_HANDLER_RIGHT_SPACE *= scale;
		MENU_HANDLER_RIGHT_SPACE2 *= scale;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	private Context          _context;
	//////////////////////////////////////////////////////////////////////////////////////////////
	//表格头部 及 四个边上按钮
	private CSColumnHeader  _columnHeader;           //列头标
    private CSRowHeader     _rowHeader;              //行头标
    private CSImageView     _moveHandler;            //移动按钮    (移动整个表格)
    private CSImageView     _columnHandler;          //列操作按钮  (添加，删除列)
	private CSImageView     _rowHandler;             //行操作按钮  (添加，删除行)
	/**
	 * Popup holding the stepper; it is shown by onColumnHandler or onRowHandler and hidden by most
	 * other actions.
	 */
	private CSAddMinusHandler _addMinusHandler;      //添加删除行操作按钮
	/**
	 * Popup width returned by bestSizeOfAddMinusHandler; the stepper inside it is 180 wide at x 3.
	 */
	private final int ADDMINUSHANDLER_WIDTH = 200;
	//////////////////////////////////////////////////////////////////////////////////////////////
	private CSTable                 _table;	
	/**
	 * Set by onColumnHandler (true) or onRowHandler (false) before the popup opens;
	 * onAddMinusRowColumn reads it to decide whether the stepper value is a column count or a row
	 * count.
	 */
	boolean                   _addMinusIsFromColumn; //是否是添加列，否则一定是行
	//////////////////////////////////////////////////////////////////////////////////////////////
	public CSRowHeader rowHeader() {
		return _rowHeader;
	}
	public CSColumnHeader columnHeader() {
		return _columnHeader;
	}	
	
	public CSTableHeader(Context cxt) {
		// Only the context is kept here. Every view stays null until holdTable, so ptInHeader,
		// show, onMove and the message handlers all require holdTable to have run.
		_context = cxt;
		
		_columnHeader     = null;
		_rowHeader        = null;
		_moveHandler      = null;
		_columnHandler    = null;
		_rowHandler       = null;
		
		_table            = null;
		_addMinusHandler  = null;
		_addMinusIsFromColumn = true;
	}
	//添加删除行列的步进栏
	private class CSAddMinusHandler extends ViewGroup {
		/**
		 * Inside the 200 by 50 popup the stepper sits at (3, 6) with this 180 by 40 size.
		 */
		private final int STEPPER_SPACE = 5;
		private final int STEPPER_WIDTH = 180;
		private final int STEPPER_HEIGHT= 40;
		
		public CSStepper stepper;
		
		public CSAddMinusHandler(Context cxt) {
			super(cxt);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The l, t, r, b arguments are ignored; each child is placed at the frame CSFrame
			// holds for it.
			int count = getChildCount();
			for (int i=0; i< count; i++) {
				View child = getChildAt(i);
				CGRect rect = CSFrame.frame(child);
				child.layout((int) rect.origin.x, (int) rect.origin.y, (int) (rect.origin.x + rect.size.width), (int) (rect.origin.y + rect.size.height));
			}
		}
		
		public void initWithFrameWithValues(CGRect frame, int value0, int minimumValue, int maximumValue, int stepValue) {
			setBackgroundColor(Color.TRANSPARENT);			
			// The copy is only a rect to write into; its origin and size are all replaced, so the
			// frame argument has no effect on the stepper.
			CGRect rect = new CGRect(frame);
			rect.origin.x  = 3;
			rect.origin.y  = 6;
			rect.size.width  = STEPPER_WIDTH;
			rect.size.height = STEPPER_HEIGHT;
			
			stepper = new CSStepper(getContext());
			stepper.minimumValue = minimumValue;
			stepper.maximumValue = maximumValue;
			stepper.value        = value0;
			stepper.stepValue    = stepValue;
			
			addView(stepper);
			CSFrame.setFrame(stepper, rect);
			
			// The listener only acts in afterValueChanged; valuesChanged is left empty.
			stepper.setValueChangedlistener(new CSStepper.CSStepperListener() {

				@Override
				public void afterValueChanged(CSStepper stepper, int tag) {
					//每次只允许变化1, 否则恢复原值
					if (((stepper.value - _lastValue) != 1) && ((stepper.value - _lastValue) != -1)) { 
						// _lastValue is the last accepted value, so any jump other than one step
						// is undone: from 5, a report of 6 or 4 is accepted, a report of 7 resets
						// the stepper to 5 and sends nothing.
						stepper.value = _lastValue;
						return;
					}
					// The accepted value goes out as both arg1 and arg2, and the stepper's parent,
					// this popup, goes as obj because onAddMinusRowColumn ignores any other
					// sender.
					_lastValue = stepper.value;
					
					//9206: 添加删除行列
					onTableMessage(CSTableHeader.this, CSObject.N_ADDMINUS_ROWCOLUMN, _lastValue, _lastValue, stepper.getParent(), null);
				}

				@Override
				public void valuesChanged(CSStepper stepper, int tag) {
				}
				
			});
		}
		
		/**
		 * Called just before the popup opens so that the stepper starts at the table's current
		 * count and the one-step check in the listener compares against that count, e.g. 4 columns
		 * lets the next press report 5 or 3.
		 */
		public void resetValue(int value0, int minimumValue, int maximumValue, int stepValue) {
			stepper.value        = value0;
			stepper.minimumValue = minimumValue;
			stepper.maximumValue = maximumValue;
			stepper.stepValue    = stepValue;
			
			_lastValue = value0;
		}
		
		/**
		 * Not set by initWithFrameWithValues, so it is 0 until resetValue runs; onColumnHandler
		 * and onRowHandler both call resetValue before showing the popup.
		 */
		private int _lastValue;
	}	
	////////////////////////////////////////////////////////////////////////////////////////////
	private CGSize  bestSizeOfAddMinusHandler() {
		// Fixed popup size of 200 by 50, independent of the scaled constants.
		CGSize minSz = CGSize.CGSizeZero();
		minSz.width  = ADDMINUSHANDLER_WIDTH;
		minSz.height = 50;
		return minSz;
	}
	//公开
	public CSTable getTable() {
		return _table;
	}
	////////////////////////////////////////////////////////////////////////////////////////////
	public boolean ptInHeader(MotionEvent event) {
		////////////////////////////////////////////////////////////////////////
		//行头标
		int x=0, y=0;
		// Hit test in raw screen coordinates against each header view in turn, edges inclusive.
		// Visibility is checked only for the add/delete popup, so its area counts as a hit only
		// while it is shown. All six views must exist, i.e. holdTable has run.
		int[] location = new int[2];
		location[0]    = 0;
		location[1]    = 0;
		
		// getLocationOnScreen writes the view's top left corner in screen pixels, the same space
		// as getRawX and getRawY, so the views can sit in any parent.
		_rowHeader.getLocationOnScreen(location);
		x = location[0];
		y = location[1];
			
		if ((event.getRawX() >=x) && (event.getRawX() <= (x + _rowHeader.getWidth()))) {
			if ((event.getRawY() >= y) && (event.getRawY() <= (y + _rowHeader.getHeight()))) {
				return true;
			}
		}
		////////////////////////////////////////////////////////////////////////
		//列头标		
		location[0] = 0;
		location[1] = 0;
		_columnHeader.getLocationOnScreen(location);
		x = location[0];
		y = location[1];
		
		if ((event.getRawX() >=x) && (event.getRawX() <= (x + _columnHeader.getWidth()))) {
			if ((event.getRawY() >= y) && (event.getRawY() <= (y + _columnHeader.getHeight()))) {
				return true;
			}
		}
		////////////////////////////////////////////////////////////////////////
		//列按钮
		location[0]=0;
		location[1]=0;
		
		_columnHandler.getLocationOnScreen(location);
		x = location[0];
		y = location[1];
		
		if ((event.getRawX() >=x) && (event.getRawX() <= (x + _columnHandler.getWidth()))) {
			if ((event.getRawY() >= y) && (event.getRawY() <= (y +_columnHandler.getHeight()))) {
				return true;
			}
		}
		////////////////////////////////////////////////////////////////////////
		//行按钮		
		location[0]=0;
		location[1]=0;
		
		_rowHandler.getLocationOnScreen(location);	
		x = location[0];
		y = location[1];
		
		if ((event.getRawX() >=x) && (event.getRawX() <= (x+_rowHandler.getWidth()))) {
			if ((event.getRawY() >= y) && (event.getRawY() <= (y+ _rowHandler.getHeight()))) {
				return true;
			}
		}
		////////////////////////////////////////////////////////////////////////
		//移动按钮
		location[0]=0;
		location[1]=0;
		
		_moveHandler.getLocationOnScreen(location);
		x = location[0];
		y = location[1];
			
		if ((event.getRawX() >=x) && (event.getRawX() <= (x+_moveHandler.getWidth()))) {
			if ((event.getRawY() >= y) && (event.getRawY() <= (y+_moveHandler.getHeight()))) {
				return true;
			}
		}
		////////////////////////////////////////////////////////////////////////
		//添加删除栏		
		location[0]=0;
		location[1]=0;
		
		_addMinusHandler.getLocationOnScreen(location);
		x = location[0];
		y = location[1];
			
		if (_addMinusHandler.isShown() && (event.getRawX() >=x) && (event.getRawX() <= (x+_addMinusHandler.getWidth()))) {
			if ((event.getRawY() >= y) && (event.getRawY() <= (y+_addMinusHandler.getHeight()))) {
				return true;
			}
		}
		////////////////////////////////////////////////////////////////////////		
		return false;
	}
	
	/**
	 * The Message comes from the pool but is never sent to a Handler; the matching handler runs at
	 * once on the caller's thread, and an unknown id does nothing.
	 */
	public static void onTableMessage(CSTableHeader tblHeader, int msgId, int arg1, int arg2, Object obj, Object obj3) {
		Message msg = Message.obtain();
		msg.what    = msgId;
		msg.arg1    = arg1;
		msg.arg2    = arg2;
		msg.obj     = obj;
		// userInfo3 is overwritten whenever obj is a CSObject, even with null; this is how
		// onRowColumnIsSelected receives the selected cell range from the table.
		if (obj instanceof CSObject) {
			((CSObject)obj).userInfo3 = obj3;
		}
		
		switch (msgId) {
			case CSObject.N_ROWCOLUMNISSELECTED:	//行列被选中
				tblHeader.onRowColumnIsSelected(msg);
			break;
			
			case CSObject.N_TABLEISRESIZED:	//表格尺寸改变
				tblHeader.onTableIsResized(msg);
			break;
			
		    case CSObject.N_TABLECOLUMNISCHANGED:	//列改变
		    	tblHeader.onTableColumnIsChanged(msg);
		    break;
		    
		    case CSObject.N_TABLEROWISCHANGED:	//行改变
		    	tblHeader.onTableRowIsChanged(msg);
		    break;
			
			case CSObject.N_COLUMNISSELECTED:	//列头标选中
				tblHeader.onColumnIsSelected(msg);
			break;
			
			case CSObject.N_ROWISSELECTED:	//行头标选中
				tblHeader.onRowIsSelected(msg);
			break;
			
			case CSObject.N_ADDMINUS_ROWCOLUMN:	//添加删除行列
				tblHeader.onAddMinusRowColumn(msg);
			break;
			
			///////////////////////
			default:
			break;
		}
	}	
	public void onRowColumnIsSelected(Message msg) {
		// A content selection closes the popup first, whichever table sent it.
		if (_addMinusHandler.isShown()) {
			_addMinusHandler.setVisibility(View.INVISIBLE);
		}
		
		// Messages from a table other than the one held are ignored after the popup is closed.
		if (msg.obj != _table) {
			return;
		}
		
		// The array holds row index, row count, column index, column count; for example {2, 3, 1,
		// 2} highlights rows labelled 3 to 5 and columns B and C in the lighter content-selection
		// colour.
		int[] cells = (int[]) ((CSTable)msg.obj).userInfo3;
		//选列
		int x = cells[2];
		int y = cells[3];
		_columnHeader.selectColAtIndex(x, y, true);
		_columnHeader.invalidate();
		
		//选行
		x = cells[0];
		y = cells[1];
		_rowHeader.selectRowAtIndex(x, y, true);
		_rowHeader.invalidate();
	}	
	public void onTableIsResized(Message msg) {
		// Recomputes every header, handler and popup frame from the table's current content rect.
		resizeFromTable();
	}	
	public void onTableColumnIsChanged(Message msg) {
		// Rebuilds the column labels and splits to match the table's column count.
		changeColumnFromTable();
	}	
	public void onTableRowIsChanged(Message msg) {
		changeRowFromTable();
	}	
	public void onColumnIsSelected(Message msg) {		
		// Any column header tap closes the popup, and then, only when this column header is the
		// sender, clears the row header so row and column header selections never both stay
		// highlighted.
		if (_addMinusHandler.isShown()) {
			_addMinusHandler.setVisibility(View.INVISIBLE);
		}
		if (msg.obj != _columnHeader) {
			return;
		}
		//取消行头标的选择
		if ((_rowHeader.indexOfSelectedRow != -1) && (_rowHeader.countOfSelectedRow != 0)) {
			_rowHeader.selectRowAtIndex(-1, 0, false); //指定选中下标 -1（表示不选中），0 （表示不选中)
		}
	}
	public void onRowIsSelected(Message msg) {		
		// Mirror of onColumnIsSelected: a row header tap clears any column header selection.
		if (_addMinusHandler.isShown()) {
			_addMinusHandler.setVisibility(View.INVISIBLE);
		}
		if (msg.obj != _rowHeader) {
			return;
		}
		//取消列头标的选择
		if ((_columnHeader.indexOfSelectedCol != -1) && (_columnHeader.countOfSelectedCol != 0)) {
			_columnHeader.selectColAtIndex(-1, 0, false); //指定选中下标 -1（表示不选中），0 （表示不选中)
		}
	}
	//添加删除列 ，添加、删除行
	public void onAddMinusRowColumn(Message msg) {
		// Only the popup's own stepper message is handled; the popup then closes after each single
		// step.
		if (msg.obj != _addMinusHandler) {
			return;
		}
		_addMinusHandler.setVisibility(View.INVISIBLE);
		
		// The stepper only moves one step at a time, so this is the current count plus or minus
		// one and each message adds or deletes exactly one row or column at the end.
		int dstValue = msg.arg1;
		//判断是行 还是 列
		if (_addMinusIsFromColumn) {
			//取消选择行头标
			if (_rowHeader.indexOfSelectedRow != 0) {
				_rowHeader.selectRowAtIndex(-1, 0, false);
			}
			// A value above the current count adds one column after the last, any other value (an
			// equal one included) deletes the last column; the count is read again after the table
			// action, so the new selection lands on whatever column is last by then.
			if (dstValue > _table.tableView.column) {	//添加
				//选择最后一列
				_table.onColumnAction(_table.tableView.column-1, TABLEACTION.TABLEACTION_ADDAFTER);
				_columnHeader.selectColAtIndex(_table.tableView.column-1, 1, false);
				
				// After the header label is highlighted, the table selects that column's content
				// and the row header is cleared.
				_table.onColumnAction(_table.tableView.column-1, TABLEACTION.TABLEACTION_SELECTED);
				_rowHeader.selectRowAtIndex(-1, 0, false);
				
			} else {									//删除
				//选择最后一列
				_table.onColumnAction(_table.tableView.column-1, TABLEACTION.TABLEACTION_DELETECOLUMN);
				_columnHeader.selectColAtIndex(_table.tableView.column-1, 1, false);
				
				_table.onColumnAction(_table.tableView.column-1, TABLEACTION.TABLEACTION_SELECTED);
				_rowHeader.selectRowAtIndex(-1, 0, false);
			}
			
		} else {
			//取消选择列头标
			if (_columnHeader.indexOfSelectedCol != 0) {
				_columnHeader.selectColAtIndex(-1, 0, false);
			}
			// Same rule for rows: a larger value adds a row below the last one, otherwise the last
			// row is deleted, and the new last row is selected.
			if (dstValue > _table.tableView.row) {   //添加
				 //选择最后一行
				_table.onRowAction(_table.tableView.row-1, TABLEACTION.TABLEACTION_ADDBELOW);
				_rowHeader.selectRowAtIndex(_table.tableView.row-1, 1, false);
				
				_table.onRowAction(_table.tableView.row-1, TABLEACTION.TABLEACTION_SELECTED);
				_columnHeader.selectColAtIndex(-1, 0, false);
			} else {                                 //删除
				//选择最后一行
				_table.onRowAction(_table.tableView.row-1, TABLEACTION.TABLEACTION_DELETEROW);
				_rowHeader.selectRowAtIndex(_table.tableView.row-1, 1, false);
				
				_table.onRowAction(_table.tableView.row-1, TABLEACTION.TABLEACTION_SELECTED);
				_columnHeader.selectColAtIndex(-1, 0, false);
			}
		}
	}
	////////////////////////////////////////////////////////////////////////////
	private void resizeFromTable() {
		//表格视图位置尺寸
		CGRect frame; 

		// rectOfContent is fetched again before each view because the frame object is changed in
		// place. With the default constants the move handler starts 10 + 18 + (22 - 18) / 2 = 30
		// left of and 30 above the content, so its centre is 19 from both edges, the same as the
		// centres of the row and column header strips, placing it at their corner.
		frame  = _table.rectOfContent();		
		//左上角 移动按钮
		frame.origin.x   -= (HORN_SPACE + ROWHEADER_WIDTH + (HANDLER_WIDTH-ROWHEADER_WIDTH)/2);
		frame.origin.y   -= VERT_SPACE;
		frame.origin.y   -= COLUMNHEADER_HEIGHT;
		frame.origin.y   -= (HANDLER_HEIGHT - COLUMNHEADER_HEIGHT)/2;
		frame.size.width  = HANDLER_WIDTH;
		frame.size.height = HANDLER_HEIGHT;
		
		CSFrame.setFrame(_moveHandler, frame);
		
		//右上角 列操作按钮
		frame  = _table.rectOfContent();
		// The column handler sits HORN_SPACE right of the content and at the move handler's
		// height.
		frame.origin.x   += (frame.size.width  + HORN_SPACE);
		frame.origin.y   -= VERT_SPACE;
		frame.origin.y   -= COLUMNHEADER_HEIGHT;
		frame.origin.y   -= (HANDLER_HEIGHT - COLUMNHEADER_HEIGHT)/2;
		frame.size.width  = HANDLER_WIDTH;
		frame.size.height = HANDLER_HEIGHT;
		
		CSFrame.setFrame(_columnHandler, frame);
		
		//左下角 行操作按钮
		frame  = _table.rectOfContent();
		frame.origin.x   -= (HORN_SPACE + ROWHEADER_WIDTH + (HANDLER_WIDTH-ROWHEADER_WIDTH)/2);
		// The row handler starts VERT_SPACE below the content's bottom edge, with no centring
		// offset.
		frame.origin.y   += frame.size.height;
		frame.origin.y   += VERT_SPACE;
		frame.size.width  = HANDLER_WIDTH;
		frame.size.height = HANDLER_HEIGHT;
		
		CSFrame.setFrame(_rowHandler, frame);
		
		//列头标位置尺寸
		frame  = _table.rectOfContent();
		// The column header spans the content width and ends VERT_SPACE above it.
		frame.origin.y   -= VERT_SPACE;
		frame.origin.y   -= COLUMNHEADER_HEIGHT; 
		frame.size.height = COLUMNHEADER_HEIGHT;
		CSFrame.setFrame(_columnHeader, frame);
		 
		//行头标位置尺寸
		frame  = _table.rectOfContent();
		// The row header's horizontal gap uses VERT_SPACE while the handlers use HORN_SPACE; the
		// handlers stay centred on the strip only while the two values are equal, as with the
		// defaults.
		frame.origin.x -= (ROWHEADER_WIDTH + VERT_SPACE);
		frame.size.width  = ROWHEADER_WIDTH;
	
		CSFrame.setFrame(_rowHeader, frame);
		
		//位置尺寸
		frame.size = bestSizeOfAddMinusHandler(); //宽度200, 高度50
		
		// The popup is centred over the column handler and moved 6 right: with a 22-wide handler
		// at x 400 it starts at 400 - (200 - 22) / 2 + 6 = 317, and its bottom edge touches the
		// handler's top. The rect reused here still holds the row header frame, but both origin
		// values are replaced.
		CGRect rcColumnHl = _columnHandler.frame();
		frame.origin.x  =  rcColumnHl.origin.x - (frame.size.width - rcColumnHl.size.width)/2.0f + 6; //居中于列按钮, 加6的偏移
		frame.origin.y  =  rcColumnHl.origin.y - frame.size.height;

		CSFrame.setFrame(_addMinusHandler, frame);
		
		//////////////////////////////////////////////////////////////////////////
		//刷新选择边框位置尺寸
		_table.doSelectBounds();
	}
	
	public void changeColumnFromTable() {
		// Drops and rebuilds all column labels and splits; labels then show no selection because
		// new labels start plain.
		_columnHeader.resetColumn();
		_columnHeader.invalidate();
	}	
	public void changeRowFromTable() {
		_rowHeader.resetRow();
		_rowHeader.invalidate();
	}
	//////////////////////////////////////////////////////////////////////////
	public void holdTable(CSTable tbl) {
		// Holding the same table again returns early, so nothing is repositioned by that call.
		if (_table == tbl) {
			return;
		}
		if (_table != null) {
			// The previous table's content selection is cleared with index -1, as the other
			// deselect paths in this class do.
			_table.onColumnAction(-1, TABLEACTION.TABLEACTION_SELECTED);
		}
		
		_table = tbl;
		// The table gets a back reference so it can reach this header.
		_table.tableHeader = this;		
		///////////////////////////////////////////////////////////////////////////		
		//表格视图位置尺寸
		CGRect frame; 
		
		frame = _table.rectOfContent();		
		//左上角 移动按钮
		frame.origin.x   -= (HORN_SPACE + ROWHEADER_WIDTH + (HANDLER_WIDTH-ROWHEADER_WIDTH)/2);
		frame.origin.y   -= VERT_SPACE;
		frame.origin.y   -= COLUMNHEADER_HEIGHT;
		frame.origin.y   -= (HANDLER_HEIGHT - COLUMNHEADER_HEIGHT)/2;
		frame.size.width  = HANDLER_WIDTH;
		frame.size.height = HANDLER_HEIGHT;
		// Each view is created only on the first call and added to the parent of the table held
		// then; later calls, even for another table, only move the existing views.
		if (_moveHandler== null) {
			_moveHandler = new CSImageView(_context);
			_moveHandler.setScaleType(ImageView.ScaleType.CENTER);
			_moveHandler.setImageResource(CSObject.THMOVEHANDLER_RESID); 
			_moveHandler.setTag(Integer.toString(IMAGEVIEW_MOVEHANDLER_TAG));
			_moveHandler.setVisibility(View.VISIBLE);
			_moveHandler.owner = this;
			
			ViewGroup vGroup = (ViewGroup) _table.getParent();
			vGroup.addView(_moveHandler);
		}
		_moveHandler.setFrame(frame);
		// Keeps the handler above the table in the parent's drawing order.
		_moveHandler.bringToFront();
		
		//右上角 列操作按钮
		frame = _table.rectOfContent();
		frame.origin.x   += (frame.size.width  + HORN_SPACE);
		frame.origin.y   -= VERT_SPACE;
		frame.origin.y   -= COLUMNHEADER_HEIGHT;
		frame.origin.y   -= (HANDLER_HEIGHT - COLUMNHEADER_HEIGHT)/2;
		frame.size.width  = HANDLER_WIDTH;
		frame.size.height = HANDLER_HEIGHT;
		if (_columnHandler== null) {
			_columnHandler = new CSImageView(_context);
			_columnHandler.setScaleType(ImageView.ScaleType.CENTER);
			_columnHandler.setImageResource(CSObject.THCOLUMNHANDLER_RESID); 
			_columnHandler.setTag(Integer.toString(IMAGEVIEW_COLUMNHANDLER_TAG));
			_columnHandler.setVisibility(View.VISIBLE);
			_columnHandler.owner = this;
			
			ViewGroup vGroup = (ViewGroup) _table.getParent();
			vGroup.addView(_columnHandler);
		}
		_columnHandler.setFrame(frame);
		_columnHandler.bringToFront();
		
		
		//左下角 行操作按钮
		frame = _table.rectOfContent();
		frame.origin.x   -= (HORN_SPACE + ROWHEADER_WIDTH + (HANDLER_WIDTH-ROWHEADER_WIDTH)/2);
		frame.origin.y   += frame.size.height;
		frame.origin.y   += VERT_SPACE;
		frame.size.width  = HANDLER_WIDTH;
		frame.size.height = HANDLER_HEIGHT;
		if (_rowHandler== null) {
			_rowHandler = new CSImageView(_context);
			_rowHandler.setScaleType(ImageView.ScaleType.CENTER);
			_rowHandler.setImageResource(CSObject.THROWHANDLER_RESID); 
			_rowHandler.setTag(Integer.toString(IMAGEVIEW_ROWHANDLER_TAG));
			_rowHandler.setVisibility(View.VISIBLE);
			_rowHandler.owner = this;
			
			ViewGroup vGroup = (ViewGroup) _table.getParent();
			vGroup.addView(_rowHandler);
		}
		_rowHandler.setFrame(frame);
		_rowHandler.bringToFront();
		//////////////////////////////////////////////////////////////////////////
		//列头标位置尺寸
		frame = _table.rectOfContent();
		frame.origin.y   -= VERT_SPACE;
		frame.origin.y   -= COLUMNHEADER_HEIGHT; 
		frame.size.height = COLUMNHEADER_HEIGHT;
		if (_columnHeader == null) {
			_columnHeader = new CSColumnHeader(_context);
			ViewGroup vGroup = (ViewGroup) _table.getParent();
			vGroup.addView(_columnHeader);
			// initWithFrameWithTable resets the lists to null and stores the table, so it must
			// come before holdTable, which builds the labels from that table.
			_columnHeader.initWithFrameWithTable(frame, _table);
		}
		CSFrame.setFrame(_columnHeader, frame);
		// Runs on every call, rebuilding the labels for the newly held table.
		_columnHeader.holdTable(_table);
		_columnHeader.bringToFront();
		 
		//////////////////////////////////////////////////////////////////////////
		//行头标位置尺寸
		frame = _table.rectOfContent();
		frame.origin.x -= (ROWHEADER_WIDTH + VERT_SPACE);
		frame.size.width  = ROWHEADER_WIDTH;
		if (_rowHeader == null) {
			_rowHeader = new CSRowHeader(_context);
			ViewGroup vGroup = (ViewGroup) _table.getParent();
			vGroup.addView(_rowHeader);
			_rowHeader.initWithFrameWithTable(frame, _table);
		}
		CSFrame.setFrame(_rowHeader, frame);
		_rowHeader.holdTable(_table);
		_rowHeader.bringToFront();
		
		//////////////////////////////////////////////////
		//添加或删除列
		//位置尺寸
		frame.size = bestSizeOfAddMinusHandler(); //宽度200, 高度50
		
		CGRect rcColumnHl = _columnHandler.frame();
		frame.origin.x  =  rcColumnHl.origin.x - (frame.size.width - rcColumnHl.size.width)/2.0f + 6; //居中于列按钮, 加6的偏移
		frame.origin.y  =  rcColumnHl.origin.y - frame.size.height;
		
		if (_addMinusHandler == null) {
			_addMinusHandler = new CSAddMinusHandler(_context);
			ViewGroup vGroup = (ViewGroup) _table.getParent();
			vGroup.addView(_addMinusHandler);
			// Starts at value 1 with step 1 in the 1 to 100 range; resetValue replaces the value
			// before each opening.
			_addMinusHandler.initWithFrameWithValues(frame, 1, MIN_ROWORCOLUMN, MAX_ROWORCOLUMN, 1);
		}
		CSFrame.setFrame(_addMinusHandler, frame);
		_addMinusHandler.bringToFront();
		// The popup stays hidden until a column or row handler is tapped.
		_addMinusHandler.setVisibility(View.INVISIBLE);
	}
	
	public void show(boolean isShow) {
		if (!isShow) {
			// On hiding, any header selection and the matching table content selection are cleared
			// first so no highlight remains behind the hidden headers.
			if (_columnHeader.indexOfSelectedCol >= 0 && _columnHeader.countOfSelectedCol > 0) {
				_columnHeader.selectColAtIndex(-1, 0, false);
				//取消内容选择
				_table.onColumnAction(-1, TABLEACTION.TABLEACTION_SELECTED);
			}
		}
		if (!isShow) {
			if (_rowHeader.indexOfSelectedRow >= 0 && _rowHeader.countOfSelectedRow > 0) {
				_rowHeader.selectRowAtIndex(-1, 0, false);
				//取消内容选择
				_table.onRowAction(-1, TABLEACTION.TABLEACTION_SELECTED);
			}
		}
		
		// Only the five permanent views follow isShow; the popup is never shown here, only hidden.
		if (isShow) {
			_columnHeader.setVisibility(View.VISIBLE);
			_rowHeader.setVisibility(View.VISIBLE);
			_moveHandler.setVisibility(View.VISIBLE);
			_columnHandler.setVisibility(View.VISIBLE);
			_rowHandler.setVisibility(View.VISIBLE);
		} else {
			_columnHeader.setVisibility(View.INVISIBLE);
			_rowHeader.setVisibility(View.INVISIBLE);
			_moveHandler.setVisibility(View.INVISIBLE);
			_columnHandler.setVisibility(View.INVISIBLE);
			_rowHandler.setVisibility(View.INVISIBLE);
		}
		if (!isShow) {
			_addMinusHandler.setVisibility(View.INVISIBLE);
		}
	}
	public void resetFrame() {
		//表格视图位置尺寸
		CGRect frame; 
		
		// Same geometry as resizeFromTable for the three handlers and two strips, but the popup is
		// not moved and doSelectBounds is not called; the strips are invalidated so they redraw at
		// the new place.
		frame = _table.rectOfContent();
		frame.origin.x   -= (HORN_SPACE + ROWHEADER_WIDTH + (HANDLER_WIDTH-ROWHEADER_WIDTH)/2);
		frame.origin.y   -= VERT_SPACE;
		frame.origin.y   -= COLUMNHEADER_HEIGHT;
		frame.origin.y   -= (HANDLER_HEIGHT - COLUMNHEADER_HEIGHT)/2;
		frame.size.width  = HANDLER_WIDTH;
		frame.size.height = HANDLER_HEIGHT;
		_moveHandler.setFrame(frame);
		
		frame = _table.rectOfContent();
		frame.origin.x   += (frame.size.width  + HORN_SPACE);
		frame.origin.y   -= VERT_SPACE;
		frame.origin.y   -= COLUMNHEADER_HEIGHT;
		frame.origin.y   -= (HANDLER_HEIGHT - COLUMNHEADER_HEIGHT)/2;
		frame.size.width  = HANDLER_WIDTH;
		frame.size.height = HANDLER_HEIGHT;
		_columnHandler.setFrame(frame);
		
		frame = _table.rectOfContent();
		frame.origin.x   -= (HORN_SPACE + ROWHEADER_WIDTH + (HANDLER_WIDTH-ROWHEADER_WIDTH)/2);
		frame.origin.y   += frame.size.height;
		frame.origin.y   += VERT_SPACE;
		frame.size.width  = HANDLER_WIDTH;
		frame.size.height = HANDLER_HEIGHT;
		_rowHandler.setFrame(frame);
		///////////////////////////////////////////////////////////////////////////////////////////
		//列头标位置尺寸
		frame = _table.rectOfContent();
		frame.origin.y   -= VERT_SPACE;
		frame.origin.y   -= COLUMNHEADER_HEIGHT; 
		frame.size.height = COLUMNHEADER_HEIGHT;
		CSFrame.setFrame(_columnHeader, frame);
		_columnHeader.invalidate();
		//////////////////////////////////////////////////////////////////////////
		//行头标位置尺寸
		frame = _table.rectOfContent();
		frame.origin.x -= (ROWHEADER_WIDTH + VERT_SPACE);
		frame.size.width  = ROWHEADER_WIDTH;
		CSFrame.setFrame(_rowHeader, frame);
		_rowHeader.invalidate();
	}
	
	public void onMove(float offx, float offy) {
		//添加删除按钮不可见
		if (_addMinusHandler.isShown()) {
			_addMinusHandler.setVisibility(View.INVISIBLE);
		}
		///////////////////////////////////////////////////////////////////////////////////////////////
		CGRect rect = _table.frame();
		// Shifts the table by the drag offset; rect is the table's own frame, not its content
		// rect.
		rect.origin.x += offx;
		rect.origin.y += offy;
		
		_table.resetFrame(rect);
		
		// pt0 is the centre relative to the rect's own origin, e.g. (150, 100) for a 300 by 200
		// table, and goes with the new rect to the table's handler.
		CGPoint pt0 = CGPoint.CGPointZero();
		pt0.x += rect.size.width/2.0f;
		pt0.y += rect.size.height/2.0f;	
		
		_table.handler.move(rect, pt0);
		
		///////////////////////////////////////////////////////////////////////////////////////////////
		//调整边框
		resetFrame();
	}
	//移动按钮
	public void onMoveHandler() {
		//添加删除按钮不可见
		if (_addMinusHandler.isShown()) {
			// The move handler tap closes the popup, clears the content selection and both header
			// selections, then asks the table to select again.
			_addMinusHandler.setVisibility(View.INVISIBLE);
		}
		//取消列选择
		_table.onColumnAction(-1, TABLEACTION.TABLEACTION_SELECTED);
		//取消行列选择
		_columnHeader.selectColAtIndex(-1, 0, false);
		_rowHeader.selectRowAtIndex(-1, 0, false);	
		//重新选择
		_table.onSeletedAgain();
	}
	public void onColumnHandler() {
		CGRect frame;
		//位置尺寸
		frame =  CSFrame.frame(_addMinusHandler);
		
		CGRect rcColumnHl = _columnHandler.frame();
		frame.origin.x  =  rcColumnHl.origin.x - (frame.size.width - rcColumnHl.size.width)/2.0f + 6; //居中于列按钮, 加6的偏移
		frame.origin.y  =  rcColumnHl.origin.y - frame.size.height;
		
		_addMinusHandler.bringToFront();
		CSFrame.setFrame(_addMinusHandler, frame);
		// The stepper starts at the current column count, so one press reports count plus or minus
		// one as onAddMinusRowColumn expects.
		_addMinusHandler.resetValue(_table.tableView.column, MIN_ROWORCOLUMN, MAX_ROWORCOLUMN, 1);
		_addMinusIsFromColumn = true;
		_addMinusHandler.setVisibility(View.VISIBLE); 
		// Any table menu is hidden while the popup is open.
		_table.showMenu(false);
	}
	
	public void onRowHandler() {
		CGRect frame;
		//位置尺寸
		frame =  CSFrame.frame(_addMinusHandler);
		
		CGRect rcRowHl = _rowHandler.frame();
		frame.origin.x  =  rcRowHl.origin.x - (frame.size.width - rcRowHl.size.width)/2.0f + 6;
		// For rows the popup opens below the row handler: its top is the handler's bottom edge.
		frame.origin.y  =  rcRowHl.origin.y;
		frame.origin.y +=  rcRowHl.size.height;
		_addMinusHandler.bringToFront();
		CSFrame.setFrame(_addMinusHandler, frame);
		
		_addMinusHandler.resetValue(_table.tableView.row, MIN_ROWORCOLUMN, MAX_ROWORCOLUMN, 1);
		_addMinusIsFromColumn = false;
		_addMinusHandler.setVisibility(View.VISIBLE); 
		_table.showMenu(false);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//行头标
	public class CSRowHeader extends ViewGroup {
		/**
		 * -1 with count 0 means no row selected; set only through selectRowAtIndex after
		 * initialisation.
		 */
		public int indexOfSelectedRow;
		public int countOfSelectedRow;
		
		/**
		 * Parallel lists: entry i of each belongs to row i, and split i sits on the bottom edge of
		 * row i.
		 */
		private ArrayList<CSVertLabel> _titles;
		private ArrayList<CSImageView> _splits;
		/**
		 * This field belongs to the strip and is set by initWithFrameWithTable and holdTable,
		 * separately from the outer class's table field.
		 */
		private CSTable   _table;
		
		public CSRowHeader(Context cxt){
			super(cxt);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) { 
			// Child frames are recomputed from the current row heights before each layout, so a
			// row resize only needs a new layout pass; onResetFrame does not read the rect built
			// from l, t, r, b.
			onResetFrame(new CGRect(l, t, r, b));
			int count = getChildCount();
			for (int i=0; i< count; i++) {
				View child = getChildAt(i);
				CGRect rect = CSFrame.frame(child);
				child.layout((int) rect.origin.x, (int) rect.origin.y, (int) (rect.origin.x + rect.size.width), (int) (rect.origin.y + rect.size.height));
			}
		}
		
		/**
		 * The frame argument is unused; the lists stay null until holdTable calls resetRow.
		 */
		public void initWithFrameWithTable(CGRect frame, CSTable table) {
			setBackgroundColor(Color.TRANSPARENT);	
			_table           = table;
			indexOfSelectedRow  = -1;
			countOfSelectedRow  =  0;
			_titles  = null;
			_splits  = null;
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			// Draws in local coordinates, so the origin is reset to zero before drawing.
			CGRect rcClient = CSFrame.frame(this);
			rcClient.origin = CGPoint.CGPointZero();
			drawHeader(canvas, rcClient);
		}
		
		private void drawHeader(Canvas canvas, CGRect rect) {
			// A half-pixel inset on each side keeps the 1-pixel outline inside the view; the shape
			// is a rounded rect with radius 12.
			rect.origin.x += 0.5f;
			rect.origin.y += 0.5f;
			rect.size.width -= 1.0f;
			rect.size.height -= 1.0f;
			
			Path path = new Path(); 
			path.addRoundRect(
					CGRect.CGRect2RectF(rect), 
					12.0f, 12.0f, Path.Direction.CW);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setAntiAlias(true);	

			paint.setStyle(Paint.Style.FILL);
			
			float pivotX = rect.origin.x + rect.size.width / 2.0f;
			float pivotY = rect.origin.y + rect.size.height/ 2.0f; 			
			double radian = 0.0;
			// With angle 0, cos is 1 and sin is 0, so the gradient runs horizontally from the left
			// edge (gray 234) to the right edge (white).
			float deltaX =  rect.size.width/2.0f  * (float) Math.cos(radian); 
			float deltaY =  rect.size.height/2.0f * (float) Math.sin(radian);

			int colStart = Color.argb(0xff, HEADER_GRADIENT_GRAY1, HEADER_GRADIENT_GRAY1, HEADER_GRADIENT_GRAY1);
			int colEnd   = Color.argb(0xff, HEADER_GRADIENT_GRAY2, HEADER_GRADIENT_GRAY2, HEADER_GRADIENT_GRAY2);

			Shader shader = new LinearGradient(pivotX - deltaX, pivotY - deltaY, pivotX + deltaX, pivotY + deltaY,
					colStart, colEnd, Shader.TileMode.CLAMP);

			paint.setShader(shader);
			
			// The path is filled with the gradient, then drawn again as an outline after the
			// shader is removed so the solid stroke colour applies.
			canvas.drawPath(path, paint);
				//打印轮廓线
				paint.setStyle(Paint.Style.STROKE);		
				paint.setStrokeWidth(HEADER_STROKE_LINEWIDTH);
	
				int colStroke = Color.argb(0xff, HEADER_STROKE_GRAY, HEADER_STROKE_GRAY, HEADER_STROKE_GRAY);
				paint.setShader(null);
				paint.setColor(colStroke);
				canvas.drawPath(path, paint);
		}
		//////////////////////////////////////////
		//公开接口
		public void holdTable(CSTable table) {
			// Rebuilds all labels and splits for the given table and redraws.
			_table = table;
			resetRow();
			invalidate();
		}
		public void resetFrame(CGRect frame) {
			// Moves the strip; the label frames change only at the next layout.
			CSFrame.setFrame(this, frame);
			invalidate();
		}
		//////////////////////////////////////
		//根据表格 及 标签单元格数量 调整子视图尺寸
		private void onResetFrame(CGRect frame) {
			// Requires resetRow to have run since the row count last changed, since _titles and
			// _splits are read up to that count. Heights 30 and 40 put labels at y 0 to 30 and 30
			// to 70, and with a split height of 20 the splits span 20 to 40 and 60 to 80, centred
			// on each row's bottom edge.
			int count =_table.tableView.row;
			// Only used as a rect to write into; every field is overwritten in the loops.
			CGRect rect = _table.tableView.frame();
			//置各标签单元格尺寸
			float offset = 0.0f;
			for (int i=0; i<count; i++) {
				rect.origin.x = 0;
				rect.origin.y = offset;
				rect.size.width = ROWHEADER_WIDTH;
				rect.size.height = _table.tableView.rowHeightAtIndex(i);
				
				CSVertLabel title = _titles.get(i);
				CSFrame.setFrame(title, rect);
				title.invalidate();
				
				offset = rect.origin.y + rect.size.height;
			}
			//置各分隔条尺寸 与 标签单元格
			for (int i=0; i<count; i++) {
				CGRect titleRc =  CSFrame.frame(_titles.get(i));
				rect.origin.x = 1;
				rect.origin.y = titleRc.origin.y + titleRc.size.height - ROWSPLIT_HEIGHT/2;
				rect.size.width = ROWHEADER_WIDTH - 2;
				rect.size.height = ROWSPLIT_HEIGHT;
				
				CSImageView split = _splits.get(i);
				CSFrame.setFrame(split, rect);
			}
		}		
		//根据表格 数量 置其尺寸
		private void resetRow() {
			//清空旧单元格、旧分隔线
			if (_titles != null) {
				for (CSVertLabel cell : _titles) {
					if (cell.getParent() == this) {
						removeView(cell);
					}
				}
				_titles.clear();
				_titles = null;
			}
			//移除旧分隔线
			if (_splits != null) {
				for (CSImageView split : _splits) {
					if (split.getParent() == this) {
						removeView(split);
					}
				}
				_splits.clear();
				_splits = null;
			}
			
			///////////////////////////////////////////////////////////
			int nCount = _table.tableView.row;
			CGRect rect = _table.tableView.frame();
			//置各标签单元格尺寸
			float offset = 0.0f;
			_titles = new ArrayList<CSVertLabel>(nCount);
			for (int i=0; i<nCount; i++) {
				rect.origin.x = 0;
				rect.origin.y = offset;
				rect.size.width = ROWHEADER_WIDTH;
				rect.size.height = _table.tableView.rowHeightAtIndex(i);
				
				CSVertLabel title = new CSVertLabel(getContext());
				title.initWithFrame(rect);
				// Rows are labelled from 1, so index 0 shows "1".
				title.setLabelTitle(String.format(Locale.ENGLISH, "%d", i+1));
				addView(title);
				CSFrame.setFrame(title, rect);
				// Laid out at once so the new label has bounds before the next layout pass.
				title.layout((int) rect.origin.x, (int) rect.origin.y, (int) (rect.origin.x + rect.size.width), (int) (rect.origin.y + rect.size.height));
				_titles.add(title);
				
				offset = rect.origin.y + rect.size.height;
			}
			//置各分隔条尺寸 与 标签单元格
			_splits = new ArrayList<CSImageView>(nCount);
			for (int i=0; i<nCount; i++) {
				CGRect titleRc =  CSFrame.frame(_titles.get(i));
				rect.origin.x = 1;
				rect.origin.y = titleRc.origin.y + titleRc.size.height - ROWSPLIT_HEIGHT/2;
				rect.size.width = ROWHEADER_WIDTH - 2;
				rect.size.height = ROWSPLIT_HEIGHT;
				
				CSImageView split = new CSImageView(getContext());
				split.setBackgroundColor(Color.TRANSPARENT);
				split.setScaleType(ImageView.ScaleType.CENTER);
				// The last split gets its own image; all others share one.
				if (i==(nCount-1)) {
					split.setImageResource(CSObject.THROWENDSPLITHANDLER_RESID); 
				} else {
					split.setImageResource(CSObject.THROWSPLITHANDLER_RESID); 
				}
				split.setTag(Integer.toString(IMAGEVIEW_ROWSPLIT_BASETAG + i));
				split.setVisibility(View.VISIBLE);
				// The split's owner is this strip, so a drag on it can be routed back to
				// onResizeAtSplit.
				split.owner = this;
				
				addView(split);
				split.setFrame(rect);
				split.layout((int) rect.origin.x, (int) rect.origin.y, (int) (rect.origin.x + rect.size.width), (int) (rect.origin.y + rect.size.height));
				_splits.add(split);
			}
		}
		//菜单选择后操作
		public void onMenuAction(TABLEACTION action) {
			// The table action runs first, then a label is chosen to select: the same index after
			// adding above, the next index after adding below, and after a delete the same index,
			// or the one before it when the deleted row was the last (row 4 of 5 deleted leaves 4
			// rows, so label 3). Any other action gives null and nothing is selected.
			_table.onRowAction(indexOfSelectedRow, action);
			CSVertLabel labelSeled = action == TABLEACTION.TABLEACTION_ADDABOVE  ? _titles.get(indexOfSelectedRow     ) :
				                     action == TABLEACTION.TABLEACTION_ADDBELOW  ? _titles.get(indexOfSelectedRow+1   ) :
				                     action == TABLEACTION.TABLEACTION_DELETEROW ? 
				                    	(indexOfSelectedRow == _table.tableView.row ? _titles.get(indexOfSelectedRow-1) 
										:_titles.get(indexOfSelectedRow)) : null;
		    onSelectAtLabel(labelSeled);
		}
		//选中指定行范围, isContentSelection 为真时为表格内容选择的浅色显示
		public void selectRowAtIndex(int index, int count, boolean isContentSelection) {
			// Highlights rows from index up to index + count - 1, e.g. 2 and 3 give rows 2, 3 and
			// 4; index -1 with count 0 matches no row and clears all highlights.
			indexOfSelectedRow = index;
  			countOfSelectedRow = count;	

			for (int i=0; i<_titles.size(); i++) {
				CSVertLabel label = _titles.get(i);
				if (i >= indexOfSelectedRow && i < (indexOfSelectedRow +countOfSelectedRow)) {			
					// Content selection uses the translucent colour with black text, a header
					// selection the opaque colour with white text.
					if ( isContentSelection) {
						label.setTextColor(Color.BLACK);
						label.setBackgroundColor(Color.argb(0xb2, HEADER_SELECTED_COLOR_R, HEADER_SELECTED_COLOR_G, HEADER_SELECTED_COLOR_B));
					} else {
						label.setTextColor(Color.WHITE);
						label.setBackgroundColor(Color.argb(0xff, HEADER_SELECTED_COLOR_R, HEADER_SELECTED_COLOR_G, HEADER_SELECTED_COLOR_B));
					}
					label.invalidate();
				} else {
					label.setTextColor(Color.BLACK);
					label.setBackgroundColor(Color.TRANSPARENT);
					label.invalidate();
				}
			}
		}

		private void onSelectAtLabel(CSVertLabel label) {
			// A null or foreign label matches nothing and leaves the selection unchanged.
			for (int i=0; i<_titles.size(); i++) {
				if (label == _titles.get(i)) {
					selectRowAtIndex(i, 1, false);
					// The table selects the row's content, and the message that follows clears any
					// column header selection.
					_table.onRowAction(i, TABLEACTION.TABLEACTION_SELECTED);
					//通知表头行头标已选中 (9205), 取消列头标的选择
					onTableMessage(CSTableHeader.this, CSObject.N_ROWISSELECTED, 0, 0, this, null);
					return;
				}
			}
		}

		public void onResizeAtSplit(CSImageView split, float deltaH) {
			for (int i=0; i<_splits.size(); i++) {
				if (split == _splits.get(i)) {
					// Split i resizes row i; a change that would leave the row under 10 is
					// dropped, not clamped: height 30 with -25 is ignored, with -20 it becomes 10.
					if ((_table.tableView.rowHeightAtIndex(i) + deltaH) >= MIN_ROWORCOLUMN_SIZE) {
						_table.onResizeRowHeight(i, deltaH);
					}
					return;
				}
			}
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private class CSVertLabel extends AppCompatTextView {
		private String _labelTitle;
		private boolean _isSelected;
		
		public CSVertLabel(Context cxt) {
			super(cxt);
		}
		
		public String getLabelTitle() {
			return _labelTitle;
		}
		
		public void setLabelTitle(String title) {
			// The TextView's own text is cleared so only the title drawn in onDraw shows.
			setText("");
			_labelTitle = title;
			invalidate();
		}
		
		public void initWithFrame(CGRect frame) {
			_isSelected    = false;
			// The title is null here and onDraw reads its length, so setLabelTitle must follow
			// before the first draw, as resetRow does.
			_labelTitle    = null;
			setBackgroundColor(Color.TRANSPARENT);
			setTypeface(null);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			setTextColor(Color.BLACK);
			getPaint().setFakeBoldText(true);
			setGravity(Gravity.CENTER);

			setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// A touch down on a label not marked selected selects its row through the
						// parent strip; the listener returns false, so the event is not consumed.
						if (!_isSelected) {
							((CSRowHeader) getParent()).onSelectAtLabel(CSVertLabel.this);
						}
					}
					return false;
				}
			});
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (_labelTitle.length() > 0) {
				CGRect rcClient = CSFrame.frame(CSVertLabel.this);			
				rcClient.origin = CGPoint.CGPointZero();		
				// drawText takes a baseline, so the text sits above the label's vertical centre;
				// the 14 set below is not read afterwards.
				rcClient.origin.y  = rcClient.size.height/2.0f;
				rcClient.size.height = 14;

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.FILL);
				paint.setTypeface(null);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(getCurrentTextColor());
				// Text size is 12 dp in pixels rounded up by 0.5, e.g. 24.5 pixels at density 2;
				// _context is the outer header's context.
				paint.setTextSize(12.0f * _context.getResources().getDisplayMetrics().density + 0.5f);
				paint.setFakeBoldText(true);
				canvas.drawText(_labelTitle, rcClient.size.width/2.0f, rcClient.origin.y, paint);
			}
		}
		
		public void select(boolean isSeled) {
			// Only a change of state triggers a redraw.
			if (_isSelected != isSeled) {
				_isSelected = isSeled;
				invalidate();
			}
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public class CSColumnHeader extends ViewGroup {
		public int indexOfSelectedCol;
		public int countOfSelectedCol;
		
		private ArrayList<CSHornLabel> _titles;
		private ArrayList<CSImageView> _splits;
		private CSTable _table;
				
		public CSColumnHeader(Context cxt){
			super(cxt);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) { 
			// Child frames are recomputed from the current column widths before each layout; the
			// rect built from l, t, r, b is not read.
			onResetFrame(new CGRect(l, t, r, b));
			int count = getChildCount();
			for (int i=0; i< count; i++) {
				View child = getChildAt(i);
				CGRect rect = CSFrame.frame(child);
				child.layout((int) rect.origin.x, (int) rect.origin.y, (int) (rect.origin.x + rect.size.width), (int) (rect.origin.y + rect.size.height));
			}
		}
		
		/**
		 * The frame argument is unused; the lists stay null until holdTable calls resetColumn.
		 */
		public void initWithFrameWithTable(CGRect frame0, CSTable table) {
			setBackgroundColor(Color.TRANSPARENT);	
			_table           = table;
			indexOfSelectedCol  = -1;
			countOfSelectedCol  = 0;
			_titles  = null;
			_splits  = null;
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			CGRect rcClient = CSFrame.frame(this);
			rcClient.origin = CGPoint.CGPointZero();
			drawHeader(canvas, rcClient);
		}
		
		private void drawHeader(Canvas canvas, CGRect rect) {
			rect.origin.x += 0.5f;
			rect.origin.y += 0.5f;
			rect.size.width -= 1.0f;
			rect.size.height -= 1.0f;
			
			Path path = new Path(); 
			path.addRoundRect(
					CGRect.CGRect2RectF(rect), 
					12.0f, 12.0f, Path.Direction.CW);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setAntiAlias(true);			
			paint.setStyle(Paint.Style.FILL);
			
			float pivotX = rect.origin.x + rect.size.width / 2.0f;
			float pivotY = rect.origin.y + rect.size.height/ 2.0f; 			
			// At 3π/2, cos is about 0 and sin is -1, so the gradient runs vertically from the
			// bottom (gray 234) up to the top (white).
			double radian = Math.PI * 3.0 / 2.0;
			float deltaX =  rect.size.width/2.0f  * (float) Math.cos(radian); 
			float deltaY =  rect.size.height/2.0f * (float) Math.sin(radian);

			int colStart = Color.argb(0xff, HEADER_GRADIENT_GRAY1, HEADER_GRADIENT_GRAY1, HEADER_GRADIENT_GRAY1);
			int colEnd   = Color.argb(0xff, HEADER_GRADIENT_GRAY2, HEADER_GRADIENT_GRAY2, HEADER_GRADIENT_GRAY2);

			Shader shader = new LinearGradient(pivotX - deltaX, pivotY - deltaY, pivotX + deltaX, pivotY + deltaY,
					colStart, colEnd, Shader.TileMode.CLAMP);

			paint.setShader(shader);
			
			canvas.drawPath(path, paint);
				//打印轮廓线
				paint.setStyle(Paint.Style.STROKE);		
				paint.setStrokeWidth(HEADER_STROKE_LINEWIDTH);
	
				int colStroke = Color.argb(0xff, HEADER_STROKE_GRAY, HEADER_STROKE_GRAY, HEADER_STROKE_GRAY);
				paint.setShader(null);
				paint.setColor(colStroke);
				canvas.drawPath(path, paint);
		}
		//////////////////////////////////////////
		//公开接口
		public void holdTable(CSTable table) {
			_table = table;
			resetColumn();
			invalidate();
		}
		public void resetFrame(CGRect frame) {
			CSFrame.setFrame(this, frame);
			invalidate();
		}
		//////////////////////////////////////
		//根据表格 及 标签单元格数量 调整子视图尺寸
		private void onResetFrame(CGRect frame) {
			// Requires resetColumn to have run since the column count last changed. Widths 80 and
			// 60 put labels at x 0 to 80 and 80 to 140, and with a split width of 20 the splits
			// span 70 to 90 and 130 to 150, centred on each column's right edge.
			int count = _table.tableView.column;
			CGRect rect = _table.tableView.frame();
			//置各标签单元格尺寸
			float offset = 0.0f;
			for (int i=0; i<count; i++) {
				rect.origin.x = offset;
				rect.origin.y = 0;
				rect.size.width = _table.tableView.columnWidthAtIndex(i);
				rect.size.height = COLUMNHEADER_HEIGHT;
				
				CSHornLabel title = _titles.get(i);
				CSFrame.setFrame(title, rect);
				
				offset = rect.origin.x + rect.size.width;
			}
			//置各分隔条尺寸 与 标签单元格
			for (int i=0; i<count; i++) {
				CGRect titleRc = CSFrame.frame(_titles.get(i));
				rect.origin.x = titleRc.origin.x + titleRc.size.width - COLUMNSPLIT_WIDTH/2;
				rect.origin.y = 1;
				rect.size.width = COLUMNSPLIT_WIDTH;
				rect.size.height = COLUMNHEADER_HEIGHT - 2;
				
				CSImageView split = _splits.get(i);
				CSFrame.setFrame(split, rect);
			}
		}
		
		//根据表格 数量 置其尺寸
		private void resetColumn() {
			//清空旧单元格、旧分隔线
			if (_titles != null) {
				for (CSHornLabel cell : _titles) {
					if (cell.getParent() == this) {
						removeView(cell);
					}
				}
				_titles.clear();
				_titles = null;
			}
			//移除旧分隔线
			if (_splits != null) {
				for (CSImageView split : _splits) {
					if (split.getParent() == this) {
						removeView(split);
					}
				}
				_splits.clear();
				_splits = null;
			}
			
			///////////////////////////////////////////////////////////
			int nCount = _table.tableView.column;
			CGRect rect = _table.tableView.frame();
			//置各标签单元格尺寸
			float offset = 0.0f;
			_titles = new ArrayList<CSHornLabel>(nCount);
			for (int i=0; i<nCount; i++) {
				rect.origin.x = offset;
				rect.origin.y = 0;
				rect.size.width = _table.tableView.columnWidthAtIndex(i);
				rect.size.height = COLUMNHEADER_HEIGHT;
				
				CSHornLabel title = new CSHornLabel(getContext());
				title.initWithFrame(rect);
				// Indexes 0 to 25 give A to Z; from 26 on, two letters from (i - 26) / 26 and (i -
				// 26) % 26, so 26 is "AA", 51 is "AZ", 52 is "BA" and 99 is "CV".
				if (i < 26) {
					title.setLabelTitle(String.format(Locale.ENGLISH, "%c", 'A' + i));
				} else {
				    title.setLabelTitle(String.format(Locale.ENGLISH, "%c%c", 'A'+(i-26)/26, 'A'+(i-26)%26));
				}			
				addView(title);
				CSFrame.setFrame(title, rect);
				title.layout((int) rect.origin.x, (int) rect.origin.y, (int) (rect.origin.x + rect.size.width), (int) (rect.origin.y + rect.size.height));
				_titles.add(title);
				
				offset = rect.origin.x + rect.size.width;
			}
			//置各分隔条尺寸 与 标签单元格
			_splits = new ArrayList<CSImageView>(nCount);
			for (int i=0; i<nCount; i++) {
				CGRect titleRc = CSFrame.frame(_titles.get(i));
				rect.origin.x = titleRc.origin.x + titleRc.size.width - COLUMNSPLIT_WIDTH/2;
				rect.origin.y = 1;
				rect.size.width = COLUMNSPLIT_WIDTH;
				rect.size.height = COLUMNHEADER_HEIGHT - 2;
				
				CSImageView split = new CSImageView(getContext());
				split.setBackgroundColor(Color.TRANSPARENT);
				split.setScaleType(ImageView.ScaleType.CENTER);
				// The last split gets its own image; all others share one.
				if (i==(nCount-1)) {
					split.setImageResource(CSObject.THCOLUMNENDSPLITHANDLER_RESID); 
				} else {
					split.setImageResource(CSObject.THCOLUMNSPLITHANDLER_RESID); 
				}
				split.setTag(Integer.toString(IMAGEVIEW_COLUMNSPLIT_BASETAG + i));
				split.setVisibility(View.VISIBLE);
				split.owner = this;
				
				addView(split);
				split.setFrame(rect);
				split.layout((int) rect.origin.x, (int) rect.origin.y, (int) (rect.origin.x + rect.size.width), (int) (rect.origin.y + rect.size.height));
				_splits.add(split);
			}
		}

		////////////////////////////////////////////
		//菜单操作
		public void onMenuAction(TABLEACTION action) {
			// Same selection rule as the row strip: the same index after adding before, the next
			// after adding after, and after a delete the same index or the one before it when the
			// last column was removed; other actions select nothing.
			_table.onColumnAction(indexOfSelectedCol, action);
			//调整选择
			CSHornLabel labelSeled = action == TABLEACTION.TABLEACTION_ADDBEFORE  ? _titles.get(indexOfSelectedCol     ) :
                                     action == TABLEACTION.TABLEACTION_ADDAFTER   ? _titles.get(indexOfSelectedCol+1   ) :
		            			     action == TABLEACTION.TABLEACTION_DELETECOLUMN ? 
		            			    	(indexOfSelectedCol == _table.tableView.column ? _titles.get(indexOfSelectedCol-1)
		            			    	:_titles.get(indexOfSelectedCol)) : null;
		    onSelectAtLabel(labelSeled);
		}
		
		//选中指定列范围, isContentSelection 为真时为表格内容选择的浅色显示
		public void selectColAtIndex(int index, int count, boolean isContentSelection) {
			// Highlights columns from index up to index + count - 1; -1 with 0 clears all.
			indexOfSelectedCol = index;
  			countOfSelectedCol = count;	

			for (int i=0; i<_titles.size(); i++) {
				CSHornLabel col = _titles.get(i);
				if (i >= indexOfSelectedCol && i < (indexOfSelectedCol +countOfSelectedCol)) {			
					if ( isContentSelection) {
						col.setTextColor(Color.BLACK);
						col.setBackgroundColor(Color.argb(0xb2, HEADER_SELECTED_COLOR_R, HEADER_SELECTED_COLOR_G, HEADER_SELECTED_COLOR_B));
					} else {
						col.setTextColor(Color.WHITE);
						col.setBackgroundColor(Color.argb(0xff, HEADER_SELECTED_COLOR_R, HEADER_SELECTED_COLOR_G, HEADER_SELECTED_COLOR_B));
					}
					// Only a header selection changes the labels' selected state, so a content
					// selection leaves it as it was; a label marked selected ignores further taps
					// until a header-level call clears it.
					if (!isContentSelection) {
						col.select(true);
					}
					col.invalidate();
				} else {
					col.setTextColor(Color.BLACK);
					col.setBackgroundColor(Color.TRANSPARENT);
					if (!isContentSelection) {
						col.select(false);
					}
					col.invalidate();
				}
			}

		}

		private void onSelectAtLabel(CSHornLabel label) {
			for (int i=0; i<_titles.size(); i++) {
				if (label == _titles.get(i)) {
					// The table selects the column's content, and the message that follows clears
					// any row header selection.
					selectColAtIndex(i, 1, false);
					_table.onColumnAction(i, TABLEACTION.TABLEACTION_SELECTED);
					//通知表头列头标已选中 (9204), 取消行头标的选择
					onTableMessage(CSTableHeader.this, CSObject.N_COLUMNISSELECTED, 0, 0, this, null);
					return;
				}
			}
		}
	
	    public void onResizeAtSplit(CSImageView split, float deltaW) {
	    	// Split i sits on the right edge of column i and resizes that column.
	    	for (int i=0; i<_splits.size(); i++) {
	    		if (split == _splits.get(i)) {
	    			// The same minimum as for rows. A too-small width is rejected, not clamped.
	    			if ((_table.tableView.columnWidthAtIndex(i) + deltaW) >= MIN_ROWORCOLUMN_SIZE) {
	    				_table.onResizeColumnWidth(i, deltaW);
	    			}
	    			return;
	    		}
			}
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class CSHornLabel extends AppCompatTextView {
		private String _labelTitle;
		private boolean _isSelected;
		
		public CSHornLabel(Context cxt) {
			super(cxt);
		}
		
		public String getLabelTitle() {
			return _labelTitle;
		}
		
		public void setLabelTitle(String title) {
			setText("");
			_labelTitle = title;
			invalidate();
		}
		
		public void initWithFrame(CGRect frame) {
			_isSelected    = false;
			setBackgroundColor(Color.TRANSPARENT);
			setTypeface(null);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			setTextColor(Color.BLACK);
			getPaint().setFakeBoldText(true);
			setGravity(Gravity.CENTER);
			
			setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Taps on a label marked selected are ignored, so re-tapping the selected
						// column does nothing.
						if (!_isSelected) {
							((CSColumnHeader)getParent()).onSelectAtLabel(CSHornLabel.this);
						}
					}
					// Returns true, consuming the touch, while row labels return false.
					return true;
				}
			});
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (_labelTitle.length() > 0) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.FILL);
				paint.setTypeface(null);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(getCurrentTextColor());
				paint.setTextSize(12.0f * _context.getResources().getDisplayMetrics().density + 0.5f);
				paint.setFakeBoldText(true);
				float textWidth = paint.measureText(_labelTitle);
				
				CGRect rc = CSFrame.frame(CSHornLabel.this);
				rc.origin = CGPoint.CGPointZero();
				// Centred by the measured text width; the baseline is (height - 14) / 2 + 14, so
				// an 18-high label puts it at 16.
				rc.origin.x = (rc.size.width - textWidth)/2.0f;
				rc.origin.y = (rc.size.height - 14)/2.0f;
				rc.origin.y += 14;
				///////////////////////////////////////////////////////////////////////////
				canvas.drawText(_labelTitle, rc.origin.x, rc.origin.y, paint);
			}
		}
		
		public void select(boolean isSeled) {
			// Only a change of state triggers a redraw.
			if (_isSelected != isSeled) {
				_isSelected = isSeled;
				invalidate();
			}
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public enum TABLEACTION {
		TABLEACTION_SELECTED,        //表格选择某行列
		TABLEACTION_ADDABOVE,        //在之上添加行
		TABLEACTION_ADDBELOW,        //在之下添加行
		TABLEACTION_DELETEROW,       //删除选择行
		
		TABLEACTION_ADDBEFORE,       //在之前添加列
		TABLEACTION_ADDAFTER,        //在之后添加列
		TABLEACTION_DELETECOLUMN,    //删除列
		
		TABLEACTION_MERGECELLS,      //合并单元格
		TABLEACTION_UNMERGECELLS,    //取消合并
		
		TABLEACTION_NOFILL,          //无填充色
		TABLEACTION_COLORFILL,       //填充色
		
		TABLEACTION_STYLE,           //风格
		TABLEACTION_CLEARTEXT        //清除单元格内容
	}
}
