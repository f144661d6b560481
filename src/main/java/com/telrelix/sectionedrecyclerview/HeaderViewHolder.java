/*
 * Represents one section header row: the constructor looks up the title TextView by the given id
 * once, and render then writes the header name into that cached view.
 */
package com.telrelix.sectionedrecyclerview;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    protected TextView titleText = null;

    public HeaderViewHolder(View itemView, @IdRes int titleView) {
        super(itemView);
        titleText = itemView.findViewById(titleView);
    }

    public void render(String headerName) {
        titleText.setText(headerName);
    }
}
