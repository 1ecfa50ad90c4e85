// Stand-in for the com.gvillani.pinnedlist library (a list with pinned group headers), written from
// its callers in com.ixroren.ui.countrypicker.
package com.gvillani.pinnedlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A RecyclerView with the group title of its topmost visible row pinned above it. Set a PinnedAdapter
 * and a LinearLayoutManager on getRecyclerView().
 */
public class PinnedListLayout extends FrameLayout {

    private final RecyclerView recyclerView;
    private final TextView pinnedHeader;

    public PinnedListLayout(Context context) {
        this(context, null);
    }

    public PinnedListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pinnedHeader = createHeaderView();
        pinnedHeader.setVisibility(GONE);
        addView(pinnedHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                updatePinnedHeader();
            }
        });
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updatePinnedHeader();
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    TextView createHeaderView() {
        TextView header = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        header.setPadding(2 * padding, padding / 2, 2 * padding, padding / 2);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(Color.DKGRAY);
        header.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        return header;
    }

    private void updatePinnedHeader() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int position = layoutManager instanceof LinearLayoutManager
                ? ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition()
                : RecyclerView.NO_POSITION;
        if (adapter instanceof PinnedAdapter && position != RecyclerView.NO_POSITION && position < adapter.getItemCount()) {
            String title = ((PinnedAdapter) adapter).getGroupTitle(position);
            if (!title.contentEquals(pinnedHeader.getText())) {
                pinnedHeader.setText(title);
            }
            if (pinnedHeader.getVisibility() != VISIBLE) {
                pinnedHeader.setVisibility(VISIBLE);
            }
        } else if (pinnedHeader.getVisibility() != GONE) {
            pinnedHeader.setVisibility(GONE);
        }
    }
}
