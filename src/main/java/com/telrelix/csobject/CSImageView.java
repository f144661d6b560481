/*
 * Turns raw touches on an image child of a CSObject, a CSObjectHandler or a table header into
 * select, drag, resize and double-tap actions. The action is chosen from an integer held as a
 * String in the view's tag. The touch listener splits each gesture into down, move and up
 * handlers, and a separate click listener handles selection. A press (or double tap) records a raw
 * start point in _point. Each move applies the change since that point and then advances it, and
 * the up handler ends any drag that _isMoved flags.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;

public class CSImageView extends android.support.v7.widget.AppCompatImageView {
    /**
     * Target for table-header tags: a CSTableHeader for the move, column and row handler tags, a
     * CSColumnHeader for column splits, a CSRowHeader for row splits, or the casts fail.
     */
    public Object owner;

    /**
     * Milliseconds allowed between two presses for the second one to count as a double tap.
     */
    private final int DOUBLE_TAP_TIMEOUT = 200;
    /**
     * Copies made with MotionEvent.obtain, because the system recycles the events it hands to
     * listeners.
     */
    private MotionEvent _currentDownEvent = null;
    private MotionEvent _previousUpEvent = null;

    /**
     * Set only by a move that gets past the guards, and tells onTouchUp whether a drag must be
     * stopped.
     */
    private boolean _isMoved = false;
    /**
     * Raw screen position of the last handled touch; raw coordinates stay fixed while the view
     * itself is dragged, unlike getX/getY.
     */
    private CGPoint _point = CGPoint.CGPointZero();

    public CSImageView (Context context) {
        super(context);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        _currentDownEvent = MotionEvent.obtain(motionEvent);
                        // The up event's getDownTime is the press that began it, so this compares
                        // two press times. Presses at 1000 and 1150 ms give 150 ≤ 200, a double
                        // tap; at 1250 ms the gap is 250, a normal press.
                        boolean isDoubleTap = _previousUpEvent != null && _currentDownEvent.getDownTime() - _previousUpEvent.getDownTime() <= DOUBLE_TAP_TIMEOUT;
                        if (isDoubleTap) {
                            // A double tap takes the place of onTouchDown, so no N_OBJECTWANTOMOVE
                            // is sent for it.
                            onTouchDoubleClick(motionEvent);
                        }
                        else {
                            onTouchDown(motionEvent);
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        onTouchMove(motionEvent);

                        break;
                    case MotionEvent.ACTION_UP:
                        _previousUpEvent = MotionEvent.obtain(motionEvent);

                        onTouchUp(motionEvent);

                        break;
                }
                // Returning false leaves the event to the view's own handling, which is what
                // delivers onClick below.
                return false;
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClicked(view);
            }
        });
    }

    private void onClicked(View view) {
        // While the parent still has to show its master tip, a click only asks for it.
        if (getParent() instanceof CSObject && ((CSObject) getParent()).needShowMasterTip) {
            CSObject.sendMessage(CSObject.N_NEEDSHOWMASTERTIP, 0, 0, getParent(), null, true);
            return;
        }

        // The tag must be a String holding an integer, or the cast or parseInt throws.
        int tag = Integer.parseInt((String)getTag());
        // The first click selects the parent; a click on an already selected parent goes to
        // onSelectedClickAgain.
        if (tag == CSObject.IMAGEVIEW_USEDTAG) {
            if (! ((CSObject) getParent()).isSelected()) {
                ((CSObject) getParent()).select(true);

            }
            else {
                ((CSObject) getParent()).onSelectedClickAgain();
            }

        }

    }

    private void onTouchDown(MotionEvent motionEvent) {
        _isMoved = false;

        _point.x = motionEvent.getRawX();
        _point.y = motionEvent.getRawY();

        // Sent for every press, whatever the tag.
        CSObject.sendMessage(CSObject.N_OBJECTWANTOMOVE, 0, 0, getParent(), motionEvent, true);

        int tag = Integer.parseInt((String)getTag());
        if (tag == CSObject.IMAGEVIEW_USEDTAG && getParent() instanceof CSTable) {
            if (((CSObject) getParent()).isSelected())
                ((CSTable) getParent()).onBeginSelectCell(motionEvent);

        }

    }

    private void onTouchMove(MotionEvent motionEvent) {
        // An unselected object, or one waiting to show its tip, ignores the drag and _point is not
        // advanced.
        if (getParent() instanceof CSObject) {
            if (((CSObject) getParent()).needShowMasterTip)
                return;

            if (! ((CSObject) getParent()).isSelected())
                return;

        }

        _isMoved = true;

        CGPoint ptNew = new CGPoint(motionEvent.getRawX(), motionEvent.getRawY()); // 绝对坐标

        int tag = Integer.parseInt((String)getTag());
        if (tag == CSObject.IMAGEVIEW_USEDTAG) {
            CSObject obj = (CSObject) getParent();
            if (obj.isEditing())
                return;


            // The object is held at angle 0 while its frame is read and moved, then turned back.
            if (obj.angle != 0)
                obj.rotate(0);

            if (getParent() instanceof CSTable) {
                ((CSTable) obj).onSelectCell(motionEvent);

            }
            else {
                CGRect r = CSFrame.frame(obj);

                // Example: _point (100, 200) and a move to (110, 195) shift the frame origin by
                // (+10, -5).
                r.origin.x += ptNew.x - _point.x;
                r.origin.y += ptNew.y - _point.y;

                CGPoint ptCurrent = new CGPoint(motionEvent.getX(), motionEvent.getY());

                obj.handler.move(r, ptCurrent);
            }

            if (obj.angle != 0)
                obj.rotate(obj.angle);

        }
        else if (tag >= CSObjectHandler.BOX_LEFTTOP && tag <= CSObjectHandler.BOX_RIGHTBOTTOM) {
            CGPoint ptCurrent = new CGPoint(motionEvent.getX(), motionEvent.getY());

            ((CSObjectHandler) getParent()).changePos(this, ptNew.x - _point.x, ptNew.y - _point.y, ptCurrent);

        }
        else if (tag == CSTableHeader.IMAGEVIEW_MOVEHANDLER_TAG) {
            // 拖动并点击
            if (ptNew.x != _point.x || ptNew.y != _point.y)
                ((CSTableHeader) owner).onMove(ptNew.x - _point.x, ptNew.y - _point.y);

        }
        else if (tag >= CSTableHeader.IMAGEVIEW_COLUMNSPLIT_BASETAG && tag < CSTableHeader.IMAGEVIEW_ROWSPLIT_BASETAG) {
            // Column splits react only to horizontal motion, row splits only to vertical.
            if (ptNew.x != _point.x)
                ((CSTableHeader.CSColumnHeader) owner).onResizeAtSplit(this, ptNew.x - _point.x);

        }
        else if (tag >= CSTableHeader.IMAGEVIEW_ROWSPLIT_BASETAG && tag < CSTableHeader.IMAGEVIEW_MAXSPLIT_BASETAG) {
            if (ptNew.y != _point.y)
                ((CSTableHeader.CSRowHeader) owner).onResizeAtSplit(this, ptNew.y - _point.y);

        }

        // Advancing the reference makes each later move report only its own step.
        _point = new CGPoint(ptNew);
    }

    private void onTouchUp(MotionEvent motionEvent) {

        if (getParent() instanceof CSObject) {
            if (((CSObject) getParent()).needShowMasterTip)
                return;

            if (! ((CSObject) getParent()).isSelected())
                return;

        }

        int tag = Integer.parseInt((String)getTag());

        // A plain tap on the table's move handle calls onMoveHandler; after a drag, the table's
        // handler first stops the move.
        if (tag == CSTableHeader.IMAGEVIEW_MOVEHANDLER_TAG) {
            if (! _isMoved)
                ((CSTableHeader) owner).onMoveHandler();

            else {
                ((CSTableHeader) owner).getTable().handler.stopMove();
                ((CSTableHeader) owner).onMoveHandler();

            }
        }

        if (tag == CSTableHeader.IMAGEVIEW_COLUMNHANDLER_TAG) {
            ((CSTableHeader) owner).onColumnHandler();

        }

        if (tag == CSTableHeader.IMAGEVIEW_ROWHANDLER_TAG) {
            ((CSTableHeader) owner).onRowHandler();

        }

        // Stops the drag only if one happened, then ends any table cell selection.
        if (tag == CSObject.IMAGEVIEW_USEDTAG) {
            if (_isMoved)
                ((CSObject) getParent()).handler.stopMove();

            if (getParent() instanceof CSTable)
                ((CSTable) getParent()).onEndSelectCell(motionEvent);

        }

        if (tag >= CSObjectHandler.BOX_LEFTTOP && tag <= CSObjectHandler.BOX_RIGHTBOTTOM) {
            if (_isMoved)
                ((CSObjectHandler) getParent()).stopChangePos();

        }

    }

    private void onTouchDoubleClick(MotionEvent motionEvent) {
        if (getParent() instanceof CSObject && ((CSObject) getParent()).needShowMasterTip) {
            CSObject.sendMessage(CSObject.N_NEEDSHOWMASTERTIP, 0, 0, getParent(), motionEvent, true);
            return;
        }

        // Resets drag state as onTouchDown does, so a drag after a double tap starts from this
        // press.
        _isMoved = false;

        _point.x = motionEvent.getRawX();
        _point.y = motionEvent.getRawY();

        int tag = Integer.parseInt((String)getTag());
        if (tag == CSObject.IMAGEVIEW_USEDTAG && ((CSObject) getParent()).isSelected()) {
            ((CSObject) getParent()).onDoubleClickAgain(motionEvent);

        }

    }

    public CGRect frame() {
        return CSFrame.frame(this);
    }

    public void setFrame(CGRect value) {
        CSFrame.setFrame(this, value);
    }

}
