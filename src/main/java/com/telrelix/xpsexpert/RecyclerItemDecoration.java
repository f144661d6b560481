/*
 * Adds spacing around RecyclerView grid items by splitting one gap value across the columns,
 * either padding the outer edges too or leaving gaps only between items.
 */
package com.telrelix.xpsexpert;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerItemDecoration extends RecyclerView.ItemDecoration {
    private int _space;
    private int _column;
    private boolean _includeEdge;

    public void setSpace(int space) { _space = space; }

    public void setColumn(int column) {
        _column = column;
    }

    public RecyclerItemDecoration(int space, int column, boolean includeEdge) {
        _space = space;
        _column = column;
        _includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example with space 30 and 3 columns: with edges, columns 0, 1 and 2 get left/right of
        // 30/10, 20/20 and 10/30; without edges, 0/20, 10/10 and 20/0. With one column and no
        // edges, as the purchases list uses, only rows after the first get top space.
        int position = parent.getChildAdapterPosition(view);
        int column = position % _column;

        if( _includeEdge ) {
            outRect.left = _space - column * _space / _column;
            outRect.right = (column + 1) * _space/ _column;
            if( position < _column) {
                outRect.top = _space;
            }
            outRect.bottom = _space;
        }else {
            outRect.left = column * _space/ _column;
            outRect.right = _space - (column + 1) * _space/ _column;
            if( position >= _column) {
                outRect.top = _space;
            }
        }
    }
}
