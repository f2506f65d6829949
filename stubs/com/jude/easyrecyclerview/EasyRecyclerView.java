/*
 * Stand-in for the EasyRecyclerView library, which the registries here do not serve: a small
 * working list over the support RecyclerView and SwipeRefreshLayout with progress, empty and list
 * states. Only the members the app calls are here.
 */
package com.jude.easyrecyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class EasyRecyclerView extends FrameLayout {
    private final SwipeRefreshLayout mSwipe;
    private final RecyclerView mRecycler;
    private final ProgressBar mProgress;
    private final TextView mEmpty;

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwipe = new SwipeRefreshLayout(context);
        mRecycler = new RecyclerView(context);
        mSwipe.addView(mRecycler);
        mProgress = new ProgressBar(context);
        mEmpty = new TextView(context);
        mEmpty.setText("Nothing to show");
        addView(mSwipe);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        addView(mEmpty, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        show(mSwipe);
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        mRecycler.setLayoutManager(manager);
    }

    /** As in the library: after each change of the adapter's data the list shows, or the empty view when it has none. */
    public void setAdapter(final RecyclerView.Adapter adapter) {
        mRecycler.setAdapter(adapter);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (adapter.getItemCount() == 0) {
                    showEmpty();
                } else {
                    show(mSwipe);
                }
            }
        });
        show(mSwipe);
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipe.setOnRefreshListener(listener);
    }

    public void setRefreshingColorResources(int... colorRes) {
        mSwipe.setColorSchemeResources(colorRes);
    }

    public void setRefreshing(boolean refreshing) {
        mSwipe.setRefreshing(refreshing);
    }

    public void showProgress() {
        show(mProgress);
    }

    public void showEmpty() {
        show(mEmpty);
    }

    private void show(View view) {
        mSwipe.setVisibility(view == mSwipe ? VISIBLE : GONE);
        mProgress.setVisibility(view == mProgress ? VISIBLE : GONE);
        mEmpty.setVisibility(view == mEmpty ? VISIBLE : GONE);
    }
}
