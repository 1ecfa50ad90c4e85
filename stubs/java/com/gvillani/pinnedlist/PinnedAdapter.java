// Stand-in for the com.gvillani.pinnedlist library (a list with pinned group headers), written from
// its callers in com.ixroren.ui.countrypicker.
package com.gvillani.pinnedlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adapter over a GroupListWrapper; each row shows its group's title above it when it is the first
 * row of the group.
 */
public abstract class PinnedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final String HEADER_TAG = "pinnedlist_group_header";

    protected GroupListWrapper mListWrapper;
    protected final PinnedListLayout mLayout;

    public PinnedAdapter(GroupListWrapper listWrapper, PinnedListLayout layout) {
        mListWrapper = listWrapper;
        mLayout = layout;
    }

    @Override
    public int getItemCount() {
        return mListWrapper.getCount();
    }

    public String getGroupTitle(int position) {
        return mListWrapper.getGroupTitle(position);
    }

    /** Wraps a row view so that it has a group header above it; give the result to a PinnedViewHolder. */
    public View getRowLayout(View row) {
        LinearLayout rowLayout = new LinearLayout(row.getContext());
        rowLayout.setOrientation(LinearLayout.VERTICAL);
        TextView header = mLayout.createHeaderView();
        header.setTag(HEADER_TAG);
        rowLayout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return rowLayout;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PinnedViewHolder) {
            TextView header = ((PinnedViewHolder) holder).getHeaderView();
            if (header != null) {
                header.setText(mListWrapper.getGroupTitle(position));
                header.setVisibility(mListWrapper.isGroupStart(position) ? View.VISIBLE : View.GONE);
            }
        }
    }
}
