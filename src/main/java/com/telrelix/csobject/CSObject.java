/*
 * Provides the base ViewGroup for drawable document objects: it keeps a border and fill style,
 * paints them under its children, keeps an optional mask image view laid over its bounds, runs a
 * floating action-mode menu and posts notifications through a static CSHandler. initWithFrame sets
 * the frame, records initFrame and creates the mask, and onLayout and becomeEditable use that mask
 * afterwards. Drawing runs dispatchDraw, then drawStyleOntoCanvas, then the fill and border
 * painters, which take their outline from the overridable onPath. Selecting or tapping opens the
 * menu, onPrepareActionMode filters its items by object type or table selection, and a chosen item
 * is posted as N_KEYOBJECTACTION. Static sizes and widths are scaled once by
 * initObjectBuiltInParams.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telrelix.xpsexpert.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Base view of the drawable document objects.
 */

public class CSObject extends ViewGroup {
    /**
     * Guard for initObjectBuiltInParams; the scaling there multiplies the current values, so a
     * second pass would compound the rate.
     */
    public static boolean builtInParamsWasInit;
    /**
     * Stroke width of the dashed light-gray placeholder outline; not final because
     * initObjectBuiltInParams multiplies it by the rate, e.g. rate 2 gives 1.0.
     */
    public static float NOFILLNOBORDER_LINE_WIDHT = 0.5f;
    public static final int NOFILLNOBORDER_COLOR_R = 220; //lightgray
    public static final int NOFILLNOBORDER_COLOR_G = 220; //lightgray
    public static final int NOFILLNOBORDER_COLOR_B = 220; //lightgray
    public static final int NOFILLNOBORDER_COLOR_A = 255;

    /**
     * Scaled by initObjectBuiltInParams the same way as the placeholder width.
     */
    public static float DEFAULT_LINE_WIDHT = 1;
    public static final int DEFAULT_COLOR_R = 0;
    public static final int DEFAULT_COLOR_G = 0;
    public static final int DEFAULT_COLOR_B = 0;
    public static final int DEFAULT_COLOR_A = 255;

    /**
     * Used as a divisor, so x / FLOATHALF is half of x; the painters use it to inset rects by half
     * a stroke.
     */
    public static final float FLOATHALF = 2.0f; // 1/2

    /**
     * Matched by ordinal against fill.gradientStyle in drawGradientOntoCanvas, so the order of
     * these constants fixes what each stored number means; H styles vary from top to bottom and V
     * styles from left to right.
     */
    public enum GRADIENTSTYLE {
        GRADIENT_H1, GRADIENT_H2, GRADIENT_H3, GRADIENT_H4, GRADIENT_V1, GRADIENT_V2, GRADIENT_V3, GRADIENT_V4
    }

    /**
     * The three ratios add up to 11/11, that is 1.
     */
    public static final float VERT_RATIO_1 = 4.0f / 11; //0.36f
    public static final float VERT_RATIO_2 = 6.0f / 11; //0.54f
    public static final float VERT_RATIO_3 = 1.0f / 11; //0.09f

    /**
     * Each of the two triples adds up to 1.0: 0.03 + 0.94 + 0.03 and 0.2 + 0.6 + 0.2.
     */
    public static final float HORN1_RATIO_1 = 0.03f;
    public static final float HORN1_RATIO_2 = 0.94f;
    public static final float HORN1_RATIO_3 = 0.03f;
    public static final float HORN2_RATIO_1 = 0.2f;
    public static final float HORN2_RATIO_2 = 0.6f;
    public static final float HORN2_RATIO_3 = 0.2f;

    /**
     * Matched by ordinal against border.lineType in drawBorderOntoCanvas; the first value draws
     * solid and each other value picks a dash pattern scaled by the line width.
     */
    public enum LINETYPE {
        MSPUB_DS_SOLID, MSPUB_DOT_SYS1,
        MSPUB_DOT_SYS2, MSPUB_DASH_GEL,
        MSPUB_DASH_DOT_GEL, MSPUB_LONG_DASH_GEL,
        MSPUB_LONG_DASH_DOT_GEL, MSPUB_LONG_DASH_DOT_DOT_GEL
    }

    /**
     * Matched by ordinal against fill.fillType; drawStyleOntoCanvas in this class paints only the
     * COLORFILL and GRADIENTFILL cases.
     */
    public enum FILLTYPE {
        NONEFILL, COLORFILL, GRADIENTFILL, PICTUREFILL
    }

    /**
     * Matched by ordinal against border.borderType; LINEBORDER also makes drawBorderOntoCanvas
     * inset its rect by half the line width.
     */
    public enum BORDERTYPE {
        NOBORDER, LINEBORDER
    }

    /**
     * Values for Message.what passed to sendMessage, running from 9000 to 9006.
     */
    public final static int N_OBJECTSELECTED = 9000;
    public final static int N_OBJECTFRAMECHANGED = N_OBJECTSELECTED + 1;
    public final static int N_KEYOBJECTACTION = N_OBJECTSELECTED + 2; //key object menu command
    public final static int N_OBJECTCHECKPASTE = N_OBJECTSELECTED + 3;
    public final static int N_TABLESHOULDBEREMOVED = N_OBJECTSELECTED + 4;
    public final static int N_OBJECTWANTOMOVE = N_OBJECTSELECTED + 5;
    public final static int N_OBJECTWANTTOEDIT = N_OBJECTSELECTED + 6;

    /**
     * Same value as N_KEYOBJECTACTION (9002), so handlers that test either name receive menu
     * commands.
     */
    public final static int N_OBJECTACTION = N_KEYOBJECTACTION;

    /**
     * Table notification codes form their own block from 9200 to 9209.
     */
    public final static int N_ROWCOLUMNISSELECTED = 9200;
    public final static int N_TABLEISRESIZED = 9201;
    public final static int N_TABLECOLUMNISCHANGED = 9202;
    public final static int N_TABLEROWISCHANGED = 9203;
    public final static int N_COLUMNISSELECTED = 9204;
    public final static int N_ROWISSELECTED = 9205;

    public final static int N_ADDMINUS_ROWCOLUMN = 9206;
    public final static int N_WILLSHOWCELLMENU = 9207;
    public final static int N_TABLESTYLE = 9208;
    public final static int N_SELECTMYSELF = 9209;

    public final static int N_NEEDSHOWMASTERTIP = 9300;

    /**
     * Resource ids stay -1 until assigned; createSubviews loads MASK_RESID into the mask and
     * onCreateActionMode inflates MENU_RESID, so both must be set before objects are created or
     * menus shown.
     */
    public static int MASK_RESID = -1;
    public static int CBOX_RESID = -1;
    public static int CURSOR_RESID = -1;
    public static int THMOVEHANDLER_RESID = -1;

    public static int THCOLUMNENDSPLITHANDLER_RESID = -1;
    public static int THCOLUMNHANDLER_RESID = -1;
    public static int THCOLUMNSPLITHANDLER_RESID = -1;
    public static int THROWENDSPLITHANDLER_RESID = -1;
    public static int THROWHANDLER_RESID = -1;
    public static int THROWSPLITHANDLER_RESID = -1;

    public static int SELECTHANDLE_RESID = -1;
    public static int MENU_RESID = -1;
    public static int MASTERTIP_RESID = -1;

    /**
     * Receiver of every sendMessage call; while it is null, sendMessage does nothing.
     */
    public static CSHandler msgHandler = null;

    /**
     * Stored on the mask as the string "100", not as an Integer, so lookups by tag must compare
     * strings.
     */
    public static final int IMAGEVIEW_USEDTAG = 100; //tag of the mask image view

    public static String USED_TEXT_FONTNAME = "Times New Roman";
    public static float USED_TEXT_FONTSIZE = 12f;
    public static Typeface USED_TEXT_TYPEFACE = null;
    public static boolean USE_TEXT_CHANGED_LISTENER = false;

    /**
     * Read only by createSubviews, after the onWillCreateMask hook, so a subclass can change it in
     * that hook to decide whether a mask is built.
     */
    protected boolean _isEnableMask;
    protected boolean _isSelected;
    /**
     * Stays null when the mask was disabled at creation time.
     */
    protected CSImageView _imageViewMask;
    protected boolean _isEditing;
    /**
     * Non-null while the floating menu is open; showMenu toggles on it, and the callbacks and
     * select clear it when the menu closes.
     */
    protected ActionMode _actionMode;
    public CSBorder border = new CSBorder();
    public CSFill fill = new CSFill();

    public CSObjectHandler handler;

    /**
     * initWithFrame resets owner, userInfo and userInfo2 to -1, userInfo3 to null and the two
     * flags to false; token is not reset there. sendMessage overwrites userInfo3 with its target
     * argument.
     */
    public int owner;
    public int token;
    public int userInfo;
    public int userInfo2;
    public Object userInfo3;
    public boolean userInfo4;
    public boolean userInfo5;

    public int angle;


    /**
     * Copy of the frame last passed to resetFrame or initWithFrame.
     */
    public CGRect initFrame = null;

    public boolean editable = true;
    public boolean needShowMasterTip;

    /**
     * Size limits for decodeFile: an image larger than either limit is decoded with a power-of-two
     * sample size; initObjectBuiltInParams scales both limits.
     */
    public static int MAX_BITMAP_WIDTH = 1024;
    public static int MAX_BITMAP_HEIGHT = 1024;

    public static final int DEFAULTBORDER_FACTOR = 3;

    /**
     * Action codes returned by objectActionId and posted as arg1 with N_KEYOBJECTACTION; the menu
     * filters compare item ids against them.
     */
    public final static int OBJECT_CUT = 0,
            OBJECT_COPY = 1,
            OBJECT_PASTE = 2,
            OBJECT_SELECT = 3,
            OBJECT_DELETE = 4,
            OBJECT_EDIT = 5,
            OBJECT_BORDER = 6,
            OBJECT_FILL = 7,
            OBJECT_ROTATE = 8,
            OBJECT_EXPORT = 9,
            OBJECT_INSERT = 10,
            OBJECT_MERGE = 11,
            OBJECT_UNMERGE = 12,
            OBJECT_MOVE = 13,
            OBJECT_BRINGTOFRONT = 14,
            OBJECT_SENDTOBACK = 15;


    /**
     * Used by doGradientFill to turn degrees into radians.
     */
    public static final double M_PI = 3.141592653589793;

    /**
     * Callback for the floating menu of this object, shared by showMenu and select.
     */
    protected ActionMode.Callback2 _callback2 = new ActionMode.Callback2() {
        // Returning false when there is no inflater makes the system cancel the action mode, so no
        // empty menu appears.
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();

            if (inflater == null) {
                return false;
            }
            inflater.inflate(MENU_RESID, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int itemid;
            MenuItem mi;


            // Images, texts and shapes lose paste, insert, merge, unmerge, move and select; export
            // is also hidden for texts and shapes, edit for images and shapes, fill for lines and
            // scribbles, and rotate for shapes. Cut, copy, delete, border and the two ordering
            // items are never hidden in this branch.
            if (CSObject.this instanceof CSImage || CSObject.this instanceof CSText || CSObject.this instanceof CSShape) {
                for (int i = 0; i < menu.size(); i++) {
                    mi = menu.getItem(i);
                    itemid = CSObject.objectActionId(mi.getItemId());
                    if (itemid == CSObject.OBJECT_PASTE ||
                            itemid == CSObject.OBJECT_INSERT ||
                            itemid == CSObject.OBJECT_MERGE ||
                            itemid == CSObject.OBJECT_UNMERGE ||
                            itemid == CSObject.OBJECT_MOVE ||
                            itemid == CSObject.OBJECT_SELECT
                            ) {
                        mi.setVisible(false);
                    } else if (itemid == CSObject.OBJECT_EXPORT) {
                        if (CSObject.this instanceof CSText || CSObject.this instanceof CSShape)
                            mi.setVisible(false);
                    } else if (itemid == CSObject.OBJECT_EDIT) {
                        if (CSObject.this instanceof CSImage || CSObject.this instanceof CSShape)
                            mi.setVisible(false);
                    } else if (itemid == CSObject.OBJECT_FILL) {
                        if (CSObject.this instanceof CSLine || CSObject.this instanceof CSScribble)
                            mi.setVisible(false);
                    } else if (itemid == OBJECT_ROTATE) {
                        if (CSObject.this instanceof CSShape)
                            mi.setVisible(false);
                    }
                }
            }
            else if (CSObject.this instanceof CSTable) {

                // Tables get a visibility set that depends on the current cell, row or column
                // selection.
                hideSomeMenuItems(menu);
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The mode is finished and the field cleared before posting, so the handler sees no
            // open menu; the blocking message carries the action code as arg1 and this object as
            // obj, and its null target clears userInfo3.
            mode.finish();
            _actionMode = null;
            CSObject.sendMessage(N_KEYOBJECTACTION,
                    CSObject.objectActionId(item.getItemId()), 0, CSObject.this, null, true);
            return true;
        }

        // Clearing the field here also covers menus dismissed by the system, so the next showMenu
        // starts a new mode instead of toggling a dead one.
        public void onDestroyActionMode(ActionMode mode) {
            _actionMode = null;

        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            super.onGetContentRect(mode, view, outRect);
        }


    };

    /**
     * Places the mask at local origin with the object's size, calls the onResetFrame hook with the
     * layout rect, then lays out every child from the frame CSFrame keeps for it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {

        CGRect cRect;
        View child;

        cRect = new CGRect(left, top, right, bottom);

        //Layout mask
        CGRect tmpRect = new CGRect(cRect);
        tmpRect.origin = CGPoint.CGPointZero();
        CSFrame.setFrame(_imageViewMask, tmpRect);
        _imageViewMask.layout((int) cRect.origin.x, (int) cRect.origin.y,
                (int) cRect.size.width,
                (int) (cRect.size.height));
        //onLayout sub view
        onResetFrame(cRect);

        // Children are laid out from their stored frames, converted to right and bottom edges: a
        // frame at (10, 20) sized 30 by 40 becomes layout(10, 20, 40, 60).
        int count = getChildCount();
        for (int i = 0; i < count; i++) {

            child = getChildAt(i);

            cRect = CSFrame.frame(child);
            child.layout((int) cRect.origin.x, (int) cRect.origin.y,
                    (int) (cRect.origin.x + cRect.size.width),
                    (int) (cRect.origin.y + cRect.size.height));
        }
    }

    /**
     * Multiplies the static sizes by rate exactly once and lets the table header, table view and
     * object info classes scale theirs. With rate 2, the placeholder width 0.5 becomes 1.0 and
     * SHAPE_WIDTH 100 becomes 200; the int fields truncate, so with rate 1.3 the corner radius 6
     * becomes 7.8, stored as 7.
     */
    public static void initObjectBuiltInParams(float rate) {
        if (CSObject.builtInParamsWasInit)
            return;

        CSObject.builtInParamsWasInit = true;
        CSObject.NOFILLNOBORDER_LINE_WIDHT = CSObject.NOFILLNOBORDER_LINE_WIDHT * rate;
        CSObject.DEFAULT_LINE_WIDHT = CSObject.DEFAULT_LINE_WIDHT * rate;

        CSObject.ROUNDRECTANGE_ANGLE_X = (int) (CSObject.ROUNDRECTANGE_ANGLE_X * rate);
        CSObject.ROUNDRECTANGE_ANGLE_Y = (int) (CSObject.ROUNDRECTANGE_ANGLE_Y * rate);

        //shape params
        CSObject.SHAPE_WIDTH = (int) (CSObject.SHAPE_WIDTH * rate);
        CSObject.SHAPE_HEIGHT = (int) (CSObject.SHAPE_HEIGHT * rate);
        CSObject.SHAPE_WIDTH2 = (int) (CSObject.SHAPE_WIDTH2 * rate);
        CSObject.SHAPE_HEIGHT2 = (int) (CSObject.SHAPE_HEIGHT2 * rate);
        CSObject.SHAPE_WIDTH3 = (int) (CSObject.SHAPE_WIDTH3 * rate);
        CSObject.SHAPE_HEIGHT3 = (int) (CSObject.SHAPE_HEIGHT3 * rate);
        CSObject.SHAPE_WIDTH5 = (int) (CSObject.SHAPE_WIDTH5 * rate);
        CSObject.SHAPE_HEIGHT5 = (int) (CSObject.SHAPE_HEIGHT5 * rate);

        CSTableHeader.initBuiltInParams(rate);
        CSTableView.initBuiltInParams(rate);
        CSObjectInfo.initBuiltInParams(rate);

        CSObject.MAX_BITMAP_WIDTH = (int) (CSObject.MAX_BITMAP_WIDTH * rate);
        CSObject.MAX_BITMAP_HEIGHT = (int) (CSObject.MAX_BITMAP_HEIGHT * rate);
    }

    public float maxLineWidth() {
        return 0;
    }


    /**
     * Paints the object's own fill and border before the children, so children draw on top of
     * them; both rects are the whole canvas at origin zero.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        CGRect curRect = CGRect.CGRectZero();
        curRect.size.width = canvas.getWidth();
        curRect.size.height = canvas.getHeight();


        this.drawStyleOntoCanvas(canvas, curRect, curRect, false);

        //errors while drawing the children are ignored
        try {
            super.dispatchDraw(canvas);
        } catch (RuntimeException e) {

        }
    }


    public CSObject(Context context) {

        super(context);

    }

    /**
     * The onWillCreateMask hook runs first so a subclass can switch the mask off; when it stays
     * on, a stretched image view showing MASK_RESID is added as a child, tagged, linked back to
     * this object and sized to the frame at local origin.
     */
    private void createSubviews(CGRect curRect) {

        onWillCreateMask();
        if (_isEnableMask) {
            _imageViewMask = new CSImageView(getContext());
            _imageViewMask.setScaleType(ImageView.ScaleType.FIT_XY);
            _imageViewMask.setVisibility(View.VISIBLE);
            _imageViewMask.setTag(Integer.toString(IMAGEVIEW_USEDTAG));
            _imageViewMask.owner = this;

            _imageViewMask.setImageResource(MASK_RESID);
            addView(_imageViewMask);
            CGRect _cRect = CGRect.CGRectZero();
            _cRect.size.width = curRect.size.width;
            _cRect.size.height = curRect.size.height;
            _imageViewMask.setFrame(_cRect);
        }

    }

    public void onWillCreateBox() {


    }

    protected void onWillCreateMask() {

    }

    public void initWithFrame(CGRect frame) {
        initWithFrame(frame, true);
    }

    /**
     * The frame is set before the mask is created so the mask can be sized from it; all per-object
     * fields are reset first, so calling this again on a reused object starts it fresh.
     */
    protected void initWithFrame(CGRect frame, boolean enableMask) {

        this._isEnableMask = enableMask;
        this._isSelected = false;
        this._imageViewMask = null;
        handler = null;
        owner = -1;
        userInfo = -1;
        userInfo2 = -1;
        userInfo3 = null;
        userInfo4 = false;
        userInfo5 = false;
        angle = 0;
        needShowMasterTip = false;

        this.resetFrame(frame);
        this.createSubviews(frame);
        this.initFrame = new CGRect(frame);

    }

    public boolean canDrawBorderInsideFrame() {
        return true;
    }


    public boolean isEditing() {
        return _isEditing;
    }


    public void redrawStyle() {

        onRedrawStyle();
    }

    public CGRect rectOfContent() {
        return CSFrame.frame(this);
    }

    public CGRect rectOfHandler() {

        return this.rectOfContent();
    }

    public void setHandler(CSObjectHandler hanlder) {
        this.handler = hanlder;
    }

    /**
     * Does nothing without msgHandler. Takes a pooled Message; when obj is a CSObject, objTarget
     * is stored in its userInfo3 rather than in the message, replacing any earlier value even with
     * null. Blocking sends go through handleBlockedMessage, others through the normal Handler
     * queue.
     */
    public static void sendMessage(int what, int arg1, int arg2, Object obj,
                                   Object objTarget, boolean bSendBlockedEvent) {

        if (msgHandler != null) {

            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            if (obj instanceof CSObject) {
                CSObject obj1 = (CSObject) obj;
                obj1.userInfo3 = objTarget;
            }
            if (bSendBlockedEvent) {
                msgHandler.handleBlockedMessage(msg);
            } else {
                msgHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Toggles the floating menu: closes it when open, opens it otherwise.
     */
    public void showMenu() {


        if (_actionMode != null) {
            showMenu(false);
        } else {
            showMenu(true);
        }

    }

    /**
     * Table selection seen when the menu was last filtered; showMenu(true) compares it with the
     * current selection to decide whether the open menu must be rebuilt.
     */
    private CSTableView.TABLESELECTION _oldTableSelection;

    /**
     * Opening is skipped while editing. A table anchors its menu to the column header view rather
     * than to itself. If a table's menu is already open but its selection changed, the menu is
     * closed and reopened so onPrepareActionMode filters it again; for other objects an open menu
     * is left as it is.
     */
    public void showMenu(boolean isShown) {

        if (isShown) {

            //not to show menu
            if (_isEditing)
                return;

            if (_actionMode == null) {
                if (this instanceof CSTable) {
                    _actionMode = ((CSTable) this).tableHeader.columnHeader().startActionMode(this._callback2, ActionMode.TYPE_FLOATING);
                } else {
                    _actionMode = startActionMode(this._callback2, ActionMode.TYPE_FLOATING);
                }

            } else {
                if (this instanceof CSTable) {
                    CSTableView.TABLESELECTION selection = ((CSTable) this).tableView.tableSelection();
                    if (_oldTableSelection != selection) {
                        // showMenu(false) clears _actionMode first, so the following call takes
                        // the branch that starts a new mode.
                        showMenu(false);
                        showMenu(true);
                    }
                }
            }

        } else {
            if (_actionMode != null) {
                _actionMode.finish();
                _actionMode = null;
            }
        }
    }


    /**
     * LINE_ANGLE is passed as the phase of every DashPathEffect, so each dash pattern starts at
     * its first interval; the DASHED_RATIO values multiply the line width to size dashes and gaps.
     */
    public static final int LINE_ANGLE = 0;
    public static final int DASHED_RATIO_0 = 0;
    public static final int DASHED_RATIO_1 = 1;
    public static final int DASHED_RATIO_2 = 2;
    public static final int DASHED_RATIO_3 = 3;
    public static final int DASHED_RATIO_4 = 4;
    public static final int DASHED_RATIO_8 = 8;

    /**
     * Every item is made visible first so that items hidden for a previous selection come back.
     * Delete and fill are never hidden by this method.
     */
    private void hideSomeMenuItems(Menu menu) {
        int itemid;
        MenuItem mi;

        for (int i = 0; i < menu.size(); i++) {
            mi = menu.getItem(i);
            mi.setVisible(true);
        }


        //Table object
        if (this instanceof CSTable) {
            CSTable tbob = (CSTable) this;

            _oldTableSelection = tbob.tableView.tableSelection();
            // With the whole table selected, only cut, copy, delete, border, fill and the two
            // ordering commands remain.
            if (_oldTableSelection == CSTableView.TABLESELECTION.TABLESELECTION_INWHOLETABLE) {
                for (int i = 0; i < menu.size(); i++) {
                    mi = menu.getItem(i);
                    itemid = CSObject.objectActionId(mi.getItemId());

                    if (itemid == OBJECT_PASTE ||
                            itemid == OBJECT_INSERT ||
                            itemid == OBJECT_MERGE ||
                            itemid == OBJECT_UNMERGE ||
                            itemid == OBJECT_MOVE ||
                            itemid == OBJECT_EXPORT ||
                            itemid == OBJECT_ROTATE ||
                            itemid == OBJECT_SELECT ||
                            itemid == OBJECT_EDIT) {
                        mi.setVisible(false);
                    }
                }


            } else {
                // For any partial selection, cut, copy, paste, rotate, export, the ordering
                // commands, border and insert are hidden; the checks below then remove more items
                // by selection kind, and select stays.
                for (int i = 0; i < menu.size(); i++) {
                    mi = menu.getItem(i);
                    itemid = CSObject.objectActionId(mi.getItemId());
                    //not supported
                    if (itemid == OBJECT_COPY ||
                            itemid == OBJECT_CUT ||
                            itemid == OBJECT_PASTE ||
                            itemid == OBJECT_ROTATE ||
                            itemid == OBJECT_EXPORT ||
                            itemid == OBJECT_BRINGTOFRONT ||
                            itemid == OBJECT_SENDTOBACK ||
                            itemid == OBJECT_BORDER ||

                            itemid == OBJECT_INSERT) {
                        mi.setVisible(false);
                    }
                    // Row or column selections also lose move, merge, unmerge and edit; several
                    // cells keep merge but lose unmerge and edit; one merged cell keeps unmerge; a
                    // single cell loses both merge and unmerge.
                    if (_oldTableSelection == CSTableView.TABLESELECTION.TABLESELECTION_INROW ||
                            _oldTableSelection == CSTableView.TABLESELECTION.TABLESELECTION_INCOLUMN) {
                        if (itemid == OBJECT_MOVE ||
                                itemid == OBJECT_MERGE ||
                                itemid == OBJECT_UNMERGE ||
                                itemid == OBJECT_EDIT ||
                                itemid == OBJECT_BORDER) {
                            mi.setVisible(false);
                        }
                    } else if (_oldTableSelection == CSTableView.TABLESELECTION.TABLESELECTION_INMULTICELLS) {
                        if (itemid == OBJECT_UNMERGE ||
                                itemid == OBJECT_EDIT ||
                                itemid == OBJECT_BORDER) {
                            mi.setVisible(false);
                        }
                    } else if (_oldTableSelection == CSTableView.TABLESELECTION.TABLESELECTION_INONEMERGEDCELL) {
                        if (itemid == OBJECT_MERGE ||
                                itemid == OBJECT_BORDER) {
                            mi.setVisible(false);
                        }
                    } else if (_oldTableSelection == CSTableView.TABLESELECTION.TABLESELECTION_INONECELL) {
                        if (itemid == OBJECT_MERGE ||
                                itemid == OBJECT_UNMERGE ||
                                itemid == OBJECT_BORDER) {
                            mi.setVisible(false);
                        }
                    }
                    //move stays only when the table lies within the header area
                    if (itemid == CSObject.OBJECT_MOVE) {
                        // Move keeps the visibility set above only when the table's origin x is
                        // less than the row header width or its origin y is less than the column
                        // header height; otherwise it is hidden. It is never made visible here.
                        CGRect cRect = CSFrame.frame(tbob);
                        if (cRect.origin.x < CSTableHeader.ROWHEADER_WIDTH || cRect.origin.y < CSTableHeader.COLUMNHEADER_HEIGHT)
                            ;
                        else
                            mi.setVisible(false);
                    }
                }
            }
        }
    }

    public static final int ROTATE_ANGLE_0 = 0;
    public static final int ROTATE_ANGLE_1 = 90;
    public static final int ROTATE_ANGLE_2 = 180;
    public static final int ROTATE_ANGLE_3 = 270;
    public static final int ROTATE_ANGLE_4 = 360;

    /**
     * Corner radii and default shape sizes are in unscaled units until initObjectBuiltInParams
     * multiplies them.
     */
    public static int ROUNDRECTANGE_ANGLE_X = 6;
    public static int ROUNDRECTANGE_ANGLE_Y = 6;
    //shape params
    public static int SHAPE_WIDTH = 100;
    public static int SHAPE_HEIGHT = 100;
    public static int SHAPE_WIDTH2 = 110;
    public static int SHAPE_HEIGHT2 = 100;

    public static int SHAPE_WIDTH3 = 110;
    public static int SHAPE_HEIGHT3 = 110;
    public static int SHAPE_WIDTH5 = 140;
    public static int SHAPE_HEIGHT5 = 100;

    /**
     * Sets the flag, makes the mask visible either way, closes an open menu on deselect, posts a
     * blocking N_OBJECTSELECTED with arg1 1 on select, runs the onSelect hook, and then opens the
     * floating menu, anchored to the column header for tables.
     */
    public void select(boolean bSelect) {

        _isSelected = bSelect;

        if (_imageViewMask != null)
            _imageViewMask.setVisibility(View.VISIBLE);
        // Finishing the mode triggers onDestroyActionMode, which clears _actionMode.
        if (!bSelect && _actionMode != null) {

            _actionMode.finish();
        }


        if (bSelect) {
            sendMessage(N_OBJECTSELECTED, 1, 0, this, null, true);
        }

        onSelect(bSelect);

        if (bSelect) {
            if (this instanceof CSTable) {
                _actionMode = ((CSTable) this).tableHeader.columnHeader()
                        .startActionMode(_callback2, ActionMode.TYPE_FLOATING);
            } else {
                _actionMode = startActionMode(_callback2, ActionMode.TYPE_FLOATING);
            }
        }
    }

    protected void onSelect(boolean bSelect) {

    }


    /**
     * Only changes the visibility of a mask that already exists; the flag is read only when the
     * mask is created, so enabling here does not create a missing mask.
     */
    public void enableMask(boolean isEnabled) {
        _isEnableMask = isEnabled;
        if (_imageViewMask != null) {
            if (isEnabled)
                _imageViewMask.setVisibility(View.VISIBLE);
            else
                _imageViewMask.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public boolean isSelected() {
        return _isSelected;
    }

    public CGRect frame() {
        return CSFrame.frame(this);
    }


    /**
     * Keeps initFrame in step with every frame set through this method, including those set by
     * move.
     */
    public void resetFrame(CGRect rect) {
        CSFrame.setFrame(this, rect);
        initFrame = new CGRect(rect);

    }


    /**
     * View.setRotation takes degrees and turns the view around its pivot, which by default is its
     * center.
     */
    public void rotate(float angle) {

        setRotation(angle);
    }


    /**
     * Expects the mask view to exist, as it does when the mask was enabled at initWithFrame. The
     * mask is hidden while editing and shown again afterwards.
     */
    public void becomeEditable(View editView, boolean bEditable) {

        _isEditing = bEditable;
        if (_isEditing) {

            _imageViewMask.setVisibility(View.INVISIBLE);
            if (this instanceof CSTable) {
                if ((editView.getParent()) instanceof CSTableCell) {
                    CSTableCell tc = (CSTableCell) (editView.getParent());
                    CSTable tb = (CSTable) this;
                    // The table is told about the cell only when it differs from the cell already
                    // being edited, so repeated calls for the same cell do not restart editing.
                    if (tb.tableView.editingCell != tc)
                        tb.tableView.onCellEditing(tc);
                }
            }
        } else
            _imageViewMask.setVisibility(View.VISIBLE);


    }


    /**
     * The frame and initFrame are updated before the onMove hook runs, so the hook sees the new
     * frame.
     */
    public void move(CGRect to) {
        resetFrame(to);
        onMove(to);
    }


    /**
     * A second tap on a selected object toggles its menu.
     */
    public void onSelectedClickAgain() {

        showMenu();


    }


    public void onDoubleClickAgain(MotionEvent ev) {

    }


    public void onChangePos(CSImageView imgMark, float offsetX, float offsetY) {
    }


    public void onRemove(boolean busertouch) {
    }

    public void onShow(boolean bShow) {

    }

    /**
     * Base objects cannot be duplicated and return null.
     */
    public CSObject duplicate(CGPoint point) {
        return null;
    }

    public void onMove(CGRect frame) {


    }

    public void onResetFrame(CGRect rect) {

    }

    public void onRedrawStyle() {

    }

    public void onEdit() {

    }

    /**
     * Default outline is the rect itself, drawn clockwise; fills and borders take their shape from
     * here, so overriding this one method reshapes all of them.
     */
    protected Path onPath(CGRect rect) {
        Path path = new Path();
        path.addRect(CGRect.CGRect2RectF(rect), Path.Direction.CW);//for default
        return path;
    }

    public boolean useHandleBorder() {
        return true;
    }

    /**
     * Draws the light-gray dashed placeholder along onPath. The rect is inset by half the stroke
     * so the centered stroke stays inside it: for a 100 by 50 rect and width 0.5, the path runs
     * from 0.25 to 99.75 and the stroke covers 0 to 100.
     */
    protected void drawNoFillAndNoBorderOntoCanvas(Canvas canvas, CGRect rect) {
        CGRect borderRect = new CGRect(rect);
        borderRect.origin.x += NOFILLNOBORDER_LINE_WIDHT / FLOATHALF;
        borderRect.origin.y += NOFILLNOBORDER_LINE_WIDHT / FLOATHALF;
        borderRect.size.width -= NOFILLNOBORDER_LINE_WIDHT;
        borderRect.size.height -= NOFILLNOBORDER_LINE_WIDHT;

        Path path = this.onPath(borderRect); //size directly from params which received...
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setAntiAlias(true);
        paint.setColor(Color.argb(NOFILLNOBORDER_COLOR_A, NOFILLNOBORDER_COLOR_R,
                NOFILLNOBORDER_COLOR_G, NOFILLNOBORDER_COLOR_B));

        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(NOFILLNOBORDER_LINE_WIDHT);
        // Dash and gap are both three times the width: 1.5 on, 1.5 off for width 0.5.
        paint.setPathEffect(new DashPathEffect(new float[]{NOFILLNOBORDER_LINE_WIDHT * DASHED_RATIO_3, NOFILLNOBORDER_LINE_WIDHT * DASHED_RATIO_3}, LINE_ANGLE));
        paint.setStrokeCap(Paint.Cap.BUTT); // value "BUTT"
        canvas.drawPath(path, paint);
    }


    /**
     * Same placeholder as above, but always a plain rectangle that ignores onPath.
     */
    protected void drawNoBorderOntoCanvas(Canvas canvas, CGRect rect) {
        CGRect borderRect = new CGRect(rect);
        borderRect.origin.x += NOFILLNOBORDER_LINE_WIDHT / FLOATHALF;
        borderRect.origin.y += NOFILLNOBORDER_LINE_WIDHT / FLOATHALF;
        borderRect.size.width -= NOFILLNOBORDER_LINE_WIDHT;
        borderRect.size.height -= NOFILLNOBORDER_LINE_WIDHT;

        Path path = new Path();
        path.addRect(CGRect.CGRect2RectF(borderRect), Path.Direction.CW);//for default
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setAntiAlias(true);
        paint.setColor(Color.argb(NOFILLNOBORDER_COLOR_A, NOFILLNOBORDER_COLOR_R,
                NOFILLNOBORDER_COLOR_G, NOFILLNOBORDER_COLOR_B));

        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(NOFILLNOBORDER_LINE_WIDHT);
        paint.setPathEffect(new DashPathEffect(new float[]{NOFILLNOBORDER_LINE_WIDHT * DASHED_RATIO_3, NOFILLNOBORDER_LINE_WIDHT * DASHED_RATIO_3}, LINE_ANGLE));
        paint.setStrokeCap(Paint.Cap.BUTT); // value "BUTT"
        canvas.drawPath(path, paint);
    }


    /**
     * Solid fill of the onPath outline with fill.fillColor.
     */
    protected void drawColorFillOntoCanvas(Canvas canvas, CGRect rect, CSFill fill) {

        Path path = onPath(rect);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fill.fillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);


    }

    /**
     * Fills the onPath outline with a linear gradient through the rect's center whose direction is
     * given in degrees, from fillColor2 at the start point to fillColor at the end point, clamped
     * past the ends.
     */
    protected void doGradientFill(Canvas canvas, CGRect rect,
                                  float degree, CSFill fill) {
        Path path = onPath(rect);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The formulas below offset the start and end from the center by cos times half the width
        // and sin times half the height.
        double piDegree = degree * M_PI / 180;


        //the length
        float deltaWidth = rect.size.width / 2;
        float deltaHeight = rect.size.height / 2;
        float midX = rect.origin.x + rect.size.width / 2;
        float midY = rect.origin.y + rect.size.height / 2;
        // For a 0,0,100,50 rect: 0 degrees gives start (0,25) and end (100,25), left to right; 90
        // gives (50,0) to (50,50), top to bottom since y grows downward; 270 runs bottom to top;
        // 180 runs right to left.
        float startX = midX - (float) Math.cos(piDegree) * deltaWidth;
        float startY = midY - (float) Math.sin(piDegree) * deltaHeight;

        float endX = midX + (float) Math.cos(piDegree) * deltaWidth;
        float endY = midY + (float) Math.sin(piDegree) * deltaHeight;

        Shader mshader = new LinearGradient(startX, startY, endX, endY, fill.fillColor2, fill.fillColor, Shader.TileMode.CLAMP);

        paint.setShader(mshader);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    /**
     * Maps the gradient style to directions: H1 puts fillColor2 at the bottom and H2 at the top;
     * V1 puts it at the left and V2 at the right. Any other style value paints nothing.
     */
    protected void drawGradientOntoCanvas(Canvas canvas, CGRect rect2, CSFill fill) {


        if (fill.gradientStyle == GRADIENTSTYLE.GRADIENT_H1.ordinal()) {
            doGradientFill(canvas, rect2, 270, fill);
        } else if (fill.gradientStyle == GRADIENTSTYLE.GRADIENT_H2.ordinal()) {
            doGradientFill(canvas, rect2, 90, fill);
        } else if (fill.gradientStyle == GRADIENTSTYLE.GRADIENT_H3.ordinal() ||
                fill.gradientStyle == GRADIENTSTYLE.GRADIENT_H4.ordinal()) {
            // H3 and H4 split the rect into top and bottom halves with opposite directions: H3
            // puts fillColor2 along the middle line and fillColor at both edges, H4 the reverse. A
            // height of 50 gives halves from 0 to 25 and from 25 to 50.
            int degree0, degree1;
            degree0 = fill.gradientStyle == GRADIENTSTYLE.GRADIENT_H3.ordinal() ? 270 : 90;
            //lay top
            CGRect _tmpRect = new CGRect(rect2);
            _tmpRect.size.height = rect2.size.height / 2;
            doGradientFill(canvas, _tmpRect, degree0, fill);
            //lay bottom
            _tmpRect = new CGRect(rect2);
            _tmpRect.origin.y += rect2.size.height / 2;
            _tmpRect.size.height = rect2.size.height / 2;
            degree1 = fill.gradientStyle == GRADIENTSTYLE.GRADIENT_H3.ordinal() ? 90 : 270;
            doGradientFill(canvas, _tmpRect, degree1, fill);
        } else if (fill.gradientStyle == GRADIENTSTYLE.GRADIENT_V1.ordinal()) {
            doGradientFill(canvas, rect2, 0, fill);
        } else if (fill.gradientStyle == GRADIENTSTYLE.GRADIENT_V2.ordinal()) {
            doGradientFill(canvas, rect2, 180, fill);
        } else if (fill.gradientStyle == GRADIENTSTYLE.GRADIENT_V3.ordinal() ||
                fill.gradientStyle == GRADIENTSTYLE.GRADIENT_V4.ordinal()) {
            int degree0, degree1;
            // V3 puts fillColor2 at the left and right edges with fillColor in the middle; V4 puts
            // fillColor2 in the middle and fillColor at the edges.
            degree0 = fill.gradientStyle == GRADIENTSTYLE.GRADIENT_V3.ordinal() ? 0 : 180;
            //lay left
            CGRect _tmpRect = new CGRect(rect2);
            _tmpRect.size.width = rect2.size.width / 2;
            doGradientFill(canvas, _tmpRect, degree0, fill);
            //lay right
            _tmpRect = new CGRect(rect2);
            _tmpRect.origin.x += rect2.size.width / 2;
            _tmpRect.size.width = rect2.size.width / 2;
            degree1 = fill.gradientStyle == GRADIENTSTYLE.GRADIENT_V3.ordinal() ? 180 : 0;
            doGradientFill(canvas, _tmpRect, degree1, fill);
        }


    }

    public static final int LINE_NOBORDER_COLOR_R = 208; //lightgray
    public static final int LINE_NOBORDER_COLOR_G = 208; //lightgray
    public static final int LINE_NOBORDER_COLOR_B = 208; //lightgray

    /**
     * Strokes the onPath outline with the border color and width. Only LINEBORDER insets the rect
     * by half the width, so the stroke stays inside the frame; the line type picks the dash
     * pattern.
     */
    protected void drawBorderOntoCanvas(Canvas canvas, CGRect rect

    ) {


        CGRect _tmpRect = new CGRect(rect);
        if (this.border.borderType == BORDERTYPE.LINEBORDER.ordinal()) {
            _tmpRect.origin.x += this.border.lineWidth / FLOATHALF;
            _tmpRect.origin.y += this.border.lineWidth / FLOATHALF;

            _tmpRect.size.width -= this.border.lineWidth;
            _tmpRect.size.height -= this.border.lineWidth;
        }

        Path path = onPath(_tmpRect); //size directly from params which received...
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setAntiAlias(true);
        paint.setColor(this.border.lineColor);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(this.border.lineWidth);

        canvas.save();

        // With lineWidth 4: SYS1 is 0 on, 4 off with round caps, drawing dots; SYS2 is 2 on, 2
        // off; DASH is 8 on, 6 off; DASH_DOT is 8, 6, 2, 6; the LONG variants start with a 16 dash
        // instead of 8. Solid and unknown values use no path effect.
        if (this.border.lineType != LINETYPE.MSPUB_DS_SOLID.ordinal()) {
            if (this.border.lineType == LINETYPE.MSPUB_DOT_SYS1.ordinal()) {
                // A zero-length dash draws nothing by itself; the round cap turns each one into a
                // dot as wide as the line.
                paint.setPathEffect(new DashPathEffect(new float[]{0, this.border.lineWidth * DASHED_RATIO_2 / FLOATHALF}, LINE_ANGLE));
                paint.setStrokeCap(Paint.Cap.ROUND);
            } else if (this.border.lineType == LINETYPE.MSPUB_DOT_SYS2.ordinal()) {
                paint.setPathEffect(new DashPathEffect(new float[]{this.border.lineWidth * DASHED_RATIO_1 / FLOATHALF,
                        this.border.lineWidth * DASHED_RATIO_1 / FLOATHALF}, LINE_ANGLE));
                paint.setStrokeCap(Paint.Cap.BUTT); // value "BUTT"
            } else if (this.border.lineType == LINETYPE.MSPUB_DASH_GEL.ordinal()) {
                paint.setPathEffect(new DashPathEffect(new float[]{this.border.lineWidth * DASHED_RATIO_4 / FLOATHALF,
                        this.border.lineWidth * DASHED_RATIO_3 / FLOATHALF}, LINE_ANGLE));
                paint.setStrokeCap(Paint.Cap.BUTT); // value "BUTT"
            } else if (this.border.lineType == LINETYPE.MSPUB_DASH_DOT_GEL.ordinal()) {
                paint.setPathEffect(new DashPathEffect(new float[]{
                        this.border.lineWidth * DASHED_RATIO_4 / FLOATHALF,
                        this.border.lineWidth * DASHED_RATIO_3 / FLOATHALF,
                        this.border.lineWidth * DASHED_RATIO_1 / FLOATHALF,
                        this.border.lineWidth * DASHED_RATIO_3 / FLOATHALF},
                        LINE_ANGLE));
                paint.setStrokeCap(Paint.Cap.BUTT); // value "BUTT"

            } else if (this.border.lineType == LINETYPE.MSPUB_LONG_DASH_GEL.ordinal()) {
                paint.setPathEffect(new DashPathEffect(new float[]{this.border.lineWidth * DASHED_RATIO_8 / FLOATHALF, this.border.lineWidth * DASHED_RATIO_3 / FLOATHALF}, LINE_ANGLE));
                paint.setStrokeCap(Paint.Cap.BUTT); // value "BUTT"
            } else if (this.border.lineType == LINETYPE.MSPUB_LONG_DASH_DOT_GEL.ordinal()) {
                paint.setPathEffect(new DashPathEffect(new float[]{this.border.lineWidth * DASHED_RATIO_8 / FLOATHALF, this.border.lineWidth * DASHED_RATIO_3 / FLOATHALF,
                        this.border.lineWidth * DASHED_RATIO_1 / FLOATHALF, this.border.lineWidth * DASHED_RATIO_3 / FLOATHALF}, LINE_ANGLE));
                paint.setStrokeCap(Paint.Cap.BUTT); // value "BUTT"
            } else if (this.border.lineType == LINETYPE.MSPUB_LONG_DASH_DOT_DOT_GEL.ordinal()) {
                paint.setPathEffect(new DashPathEffect(new float[]{this.border.lineWidth * DASHED_RATIO_8 / FLOATHALF, this.border.lineWidth * DASHED_RATIO_3 / FLOATHALF,
                        this.border.lineWidth * DASHED_RATIO_1 / FLOATHALF, this.border.lineWidth * DASHED_RATIO_3 / FLOATHALF,
                        this.border.lineWidth * DASHED_RATIO_1 / FLOATHALF, this.border.lineWidth * DASHED_RATIO_3 / FLOATHALF}, LINE_ANGLE));
                paint.setStrokeCap(Paint.Cap.BUTT); // value "BUTT"
            }

        }

        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Paints the fill inside rect2 and then the border along rect, so the border lies over the
     * fill. Either step is skipped when its rect equals the zero rect, and tables are skipped
     * entirely.
     */
    public void drawStyleOntoCanvas(Canvas canvas, CGRect rect, CGRect rect2, boolean isRedrawStyle

    ) {
        if (this instanceof CSTable) {
            //don't perform table object
            return;
        }

        if (this.fill.fillType != FILLTYPE.NONEFILL.ordinal()) {
            if (this.fill.fillType == FILLTYPE.COLORFILL.ordinal()) {
                if (!CGRect.CGEqualRects(rect2, CGRect.CGRectZero())) {
                    //fill inside specific frame
                    drawColorFillOntoCanvas(canvas, rect2, this.fill);
                }


            } else if (this.fill.fillType == FILLTYPE.GRADIENTFILL.ordinal()) {
                if (!CGRect.CGEqualRects(rect2, CGRect.CGRectZero())) {
                    drawGradientOntoCanvas(canvas, rect2, this.fill);
                }


            }
        }

        if (this.fill.fillType == FILLTYPE.NONEFILL.ordinal() && this.border.borderType == BORDERTYPE.NOBORDER.ordinal()) {
            if (!CGRect.CGEqualRects(rect, CGRect.CGRectZero())) {
            }
        }


        if (!CGRect.CGEqualRects(rect, CGRect.CGRectZero())) {
            if (this instanceof CSShape && !(this instanceof CSLine)
                    && !(this instanceof CSScribble)) {
                if (this instanceof CSRectangle) {
                } else {

                }
            }
        }


        // The border is drawn for any border type other than NOBORDER.
        if (this.border.borderType != BORDERTYPE.NOBORDER.ordinal()) {
            if (!CGRect.CGEqualRects(rect, CGRect.CGRectZero())) {
                this.drawBorderOntoCanvas(canvas, rect);
            }
        }


    }

    /**
     * Loads a bitmap from a path, downsampling large images. Returns null when the file is missing
     * or reading fails, and the null from BitmapFactory when the data cannot be decoded.
     */
    public static Bitmap decodeFile(String f) {
        Bitmap b = null;

        try {
            //Decode image size
            File file = new File(f);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the dimensions into o, without allocating pixels.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            // Only images larger than a limit are sampled, so a 1024 by 1024 image with 1024
            // limits is decoded at full size.
            if (o.outWidth > CSObject.MAX_BITMAP_WIDTH || o.outHeight > CSObject.MAX_BITMAP_HEIGHT) {
                int scale = 1;


                // The loop doubles the scale while either size divided by it is still at least the
                // limit. For 3000 by 2000 with 1024 limits, scale goes 1, 2, 4 and stops at 750 by
                // 500; for 2048 wide it reaches 4, because 2048 / 2 equals the limit.
                while (true) {
                    if (o.outWidth / scale >= CSObject.MAX_BITMAP_WIDTH ||
                            o.outHeight / scale >= CSObject.MAX_BITMAP_HEIGHT) {
                        scale *= 2;
                    } else
                        break;
                }


                //Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // inSampleSize 4 decodes roughly every fourth pixel in each direction, giving
                // about 750 by 500 for the 3000 by 2000 case.
                o2.inSampleSize = scale;
                fis = new FileInputStream(file);

                b = BitmapFactory.decodeStream(fis, null, o2);
                fis.close();
            } else {
                fis = new FileInputStream(file);
                b = BitmapFactory.decodeStream(fis);
                fis.close();

            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        return b;
    }

    /**
     * Maps a menu item id to an OBJECT_ action code by comparing it with each known menu resource
     * id in turn.
     */
    public static final int objectActionId(int menuId) {

        if (menuId == R.id.menu_cut)
            return OBJECT_CUT; //cut
        else if (menuId == R.id.menu_copy)
            return OBJECT_COPY;//copy
        else if (menuId == R.id.menu_paste)
            return OBJECT_PASTE; //paste
        else if (menuId == R.id.menu_select)
            return OBJECT_SELECT; //select
        else if (menuId == R.id.menu_delete)
            return OBJECT_DELETE; //delete
        else if (menuId == R.id.menu_rotate)
            return OBJECT_ROTATE; //rotate
        else if (menuId == R.id.menu_edit)
            return OBJECT_EDIT; //edit
        else if (menuId == R.id.menu_border)
            return OBJECT_BORDER; //border
        else if (menuId == R.id.menu_fill)
            return OBJECT_FILL; //fill
        else if (menuId == R.id.menu_save)
            return OBJECT_EXPORT; //save
        else if (menuId == R.id.menu_insert)
            return OBJECT_INSERT; //insert
        else if (menuId == R.id.menu_merge)
            return OBJECT_MERGE; //merge
        else if (menuId == R.id.menu_unmerge)
            return OBJECT_UNMERGE; //un-merge
        else if (menuId == R.id.menu_move)
            return OBJECT_MOVE;//move
        else if (menuId == R.id.menu_bringtofrong)
            return OBJECT_BRINGTOFRONT;
        else if (menuId == R.id.menu_sendtoback)
            return OBJECT_SENDTOBACK;


        // Unknown ids give -1, which matches no action code, so the menu filters leave such items
        // as they are.
        return -1;

    }


}
