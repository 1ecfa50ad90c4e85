// Stand-in for the com.gvillani.pinnedlist library (a list with pinned group headers), written from
// its callers in com.ixroren.ui.countrypicker.
package com.gvillani.pinnedlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/** Holder of a row made by PinnedAdapter.getRowLayout: the row with its group header above it. */
public class PinnedViewHolder extends RecyclerView.ViewHolder {

    public PinnedViewHolder(View itemView) {
        super(itemView);
    }

    /** The group header of the row, or null when the row was not made by getRowLayout. */
    public TextView getHeaderView() {
        return (TextView) itemView.findViewWithTag(PinnedAdapter.HEADER_TAG);
    }
}
