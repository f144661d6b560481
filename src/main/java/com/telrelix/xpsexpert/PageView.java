/*
 * Hosts child views at the frames CSFrame gives them, paints an optional background and then a
 * foreground layer under those children, and turns touches into touch-down and click messages
 * through CSObject.sendMessage. When the shared static PASTEDOBJECT is non-null, a long press also
 * sends a click and opens a floating action menu that shows only the paste item. The point
 * recorded on each touch-down is shared state: it anchors the floating menu and is what
 * clickedPoint returns. Each new touch-down closes any open menu.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telrelix.csobject.CGPoint;
import com.telrelix.csobject.CGRect;
import com.telrelix.csobject.CSBackground;
import com.telrelix.csobject.CSFill;
import com.telrelix.csobject.CSFrame;
import com.telrelix.csobject.CSObject;

/**
 * PageView
 * 容器视图的画布支持粘贴模式，有待粘贴对象时长按容器视图后出现上下文菜单，只显示粘贴项。
 */
public class PageView extends ViewGroup {
    /**
     * Static, so it is shared by every PageView; the long-press menu opens only while it is
     * non-null, and nothing in this class sets or clears it.
     */
    static public Object PASTEDOBJECT = null;// 准备要在画布上粘贴的对象
    public final static int N_PAGEVIEWTOUCHDOWN = 9400;        //用户按下手指，有可能后续会拖动，也有可能立刻拿开手指
    public final static int N_PAGEVIEWCLICKED = 9401;        //单击一次的事件
    /**
     * With a limit of 3, a touch with up to three ACTION_MOVE events before release still counts
     * as a click, while four or more count as a drag.
     */
    private final int MIN_MOVING_COUNT = 3;// 过滤最小的移动次数
    private int _numberOfMoving;
    private Point _clickPoint = new Point(0, 0);
    /**
     * Non-null only while the floating menu is shown; it is cleared by an item click, by
     * onDestroyActionMode and by hideMenu.
     */
    private ActionMode _actionMode=null;
    private ActionMode.Callback2 _callback2;// 弹跳式菜单回调

    private CSBackground _background = null;// 准备在画布上托底的
    private CSBackground _foreground = null;// 准备在画布上托表面的
    private CSFill _filling = null;// 填充方式

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param resId   弹跳菜单的菜单资源
     */
    public PageView(Context context, final int resId) {
        super(context);
        // Lets the framework detect the long press in super.onTouchEvent and call the listener
        // registered below.
        setLongClickable(true);

        // ActionMode弹跳式菜单
        _callback2 = new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode am, Menu menu) {// 创建弹跳式菜单
                MenuInflater menuInflater = am.getMenuInflater();
                // Returning false cancels the action mode, so no menu appears.
                if (menuInflater == null)
                    return false;
                menuInflater.inflate(resId, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode am, Menu menu) { //简化上下文菜单，只留粘贴
                // Walks every inflated item and keeps visible only those whose id maps to
                // OBJECT_PASTE.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    int actionId = CSObject.objectActionId(menuItem.getItemId());
                    if (actionId == CSObject.OBJECT_PASTE)// 2：粘贴
                        menuItem.setVisible(true);
                    else
                        menuItem.setVisible(false);
                }
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                // Forwards the chosen item's mapped action id as the first message argument, with
                // this callback as the sender.
                CSObject.sendMessage(CSObject.N_KEYOBJECTACTION, CSObject.objectActionId(item.getItemId()), 0, this, null, true);
                actionMode.finish();  //关闭ActionMode菜单
                // Cleared here as well so a later hideMenu does not finish the same mode again.
                _actionMode = null;
                return true;//消息已被处理则返回true，否则false；该方法是选项按钮的反应方法
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                _actionMode = null;
            }

            @Override
            public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                // Uses the touch-down point stored by onTouchEvent, in this view's coordinates.
                outRect.left = _clickPoint.x;
                // With a touch at y=100, the menu anchor spans top 40 to bottom 160, from x to
                // x+200, so the menu keeps clear of the finger above or below.
                outRect.top = _clickPoint.y - 60;
                outRect.right = outRect.left + 200;
                outRect.bottom = _clickPoint.y + 60;
            }
        };
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (PageView.PASTEDOBJECT != null) {
                    //发送单击消息
                    CSObject.sendMessage(PageView.N_PAGEVIEWCLICKED, 0, 0, null, null, true);
                    _actionMode = startActionMode(_callback2, ActionMode.TYPE_FLOATING); //弹出ActionMode菜单
                }
                // Returning false reports the long press as not handled to the framework.
                return false;// 不消费长按事件
            }
        });
    }

    /**
     * 按各子视图的frame布局所有子视图。
     *
     * @param changed 位置和大小是否变更
     * @param left    左上角原点位置，不一定是（0,0）
     * @param top
     * @param right
     * @param bottom
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int cntChild = getChildCount();
        for (int i = 0; i < cntChild; i++) {// 依次布局子控件
            View childView = getChildAt(i);
            // For example, origin.x 10.7 and width 20.6 give left (int)10.7 = 10 and right
            // (int)31.3 = 31, because each edge is truncated separately.
            CGRect rctElementFrame = CSFrame.frame(childView);// frame不加上superFrame.origin原点偏差
            childView.layout((int) (rctElementFrame.origin.x), (int) (rctElementFrame.origin.y), (int) (rctElementFrame.origin.x + rctElementFrame.size.width), (int) (rctElementFrame.origin.y + rctElementFrame.size.height));
        }
    }

    /**
     * 记录按下的点并统计移动次数，松开时移动次数不超过MIN_MOVING_COUNT则发送单击消息。
     *
     * @param ev
     * @return 父类的处理结果
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            _clickPoint.x = (int) ev.getX();
            _clickPoint.y = (int) ev.getY();
            _numberOfMoving = 0;
            CSObject.sendMessage(N_PAGEVIEWTOUCHDOWN, 0, 0, ev, null, true);//用户按下手指，有可能后续会拖动、放大缩小，也有可能松开手指
            // Any new touch dismisses an open paste menu.
            hideMenu();
         } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            _numberOfMoving++;
        }else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Releasing after two moves sends a click; releasing after five sends nothing.
            if (_numberOfMoving <= MIN_MOVING_COUNT) {
                CSObject.sendMessage(N_PAGEVIEWCLICKED, 0, 0, null, null, true);//发送命令：单击
            }
            _numberOfMoving = 0;
        }
        // The superclass still runs so that long-press detection and click handling keep working.
        return super.onTouchEvent(ev);
    }

    /**
     * 先绘制托底和托表面，再绘制子视图。
     *
     * @param canvas
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The background is drawn first so the foreground covers it; both span the whole view and
        // share the same _filling.
        if (_background != null) {
            CGRect layerRect = new CGRect(0, 0, getWidth(), getHeight());//记录有效绘制区域
            _background.draw(canvas, layerRect, _filling);//托底图形/图片和颜色
        }
        if (_foreground != null) {
            CGRect layerRect = new CGRect(0, 0, getWidth(), getHeight());//记录有效绘制区域
            _foreground.draw(canvas, layerRect, _filling);//托表面图形/图片和颜色
        }
        // Children are drawn last, so they appear above both layers.
        super.dispatchDraw(canvas);//最顶层绘制所有子视图内容
    }

    /**
     * 隐藏上下文菜单。
     */
    public void hideMenu() {
        if (_actionMode != null) {
            // finish also leads to onDestroyActionMode, which clears the field again.
            _actionMode.finish();
            _actionMode=null;
        }
    }

    /**
     * 在画布上使用指定的背景进行填充画布
     *
     * @param foreground 托表面的背景
     * @param filling    填充类型
     */
    public void useBackground(CSBackground foreground, CSFill filling) {
        // The two-argument form keeps the current _background.
        _foreground = foreground;
        _filling = filling;
        // Schedules a redraw, so dispatchDraw paints the new layers.
        invalidate();
    }

    /**
     * 在画布上使用指定的背景进行填充画布
     *
     * @param background 托底的背景
     * @param foreground 托表面的背景
     * @param filling    填充类型
     */
    public void useBackground(CSBackground background, CSBackground foreground, CSFill filling) {
        _background = background;
        _foreground = foreground;
        _filling = filling;
        invalidate();
    }

    /**
     * 获取单击的点
     *
     * @return 单击点的坐标
     */
    public CGPoint clickedPoint() {
        // Returns a new point holding the last touch-down position, not the release position; it
        // is (0,0) until the first touch.
        return new CGPoint(_clickPoint.x, _clickPoint.y);
    }
}
