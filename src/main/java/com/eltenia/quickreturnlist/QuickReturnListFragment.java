package com.eltenia.quickreturnlist;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

/**
 * A list whose footer (and header, when there is one) slides out of sight while the list scrolls
 * down and comes back as soon as it scrolls up.
 */
public abstract class QuickReturnListFragment extends ListFragment implements AbsListView.OnScrollListener
{
    private int mLastFirstVisibleItem;

    private int mLastTop;

    public abstract View getQuickReturnHeader();

    public abstract View getQuickReturnFooter();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // AbsListView keeps a single scroll listener, so any later setOnScrollListener on this
        // list replaces this one and the header and footer stop sliding.
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        View firstChild = view.getChildAt(0);
        // An empty list has no first child, so its position counts as top 0.
        int top = firstChild == null ? 0 : firstChild.getTop();

        // Scrolling down moves the first row up, or past it to a later one.
        if (firstVisibleItem > mLastFirstVisibleItem || (firstVisibleItem == mLastFirstVisibleItem && top < mLastTop))
        {
            slide(false);
        }
        else if (firstVisibleItem < mLastFirstVisibleItem || top > mLastTop)
        {
            slide(true);
        }
        // The position is kept even when neither branch ran, so the next call compares with this
        // one.
        mLastFirstVisibleItem = firstVisibleItem;
        mLastTop = top;
    }

    private void slide(boolean show)
    {
        View header = getQuickReturnHeader();
        View footer = getQuickReturnFooter();
        if (header != null)
        {
            // Moving the header up by its bottom edge puts it fully above its parent's top.
            header.animate().translationY(show ? 0 : -header.getBottom());
        }
        if (footer != null)
        {
            // The footer moves down by the gap between its top and its parent's bottom. For
            // example, a parent 800 high with the footer's top at 700 moves it 100, just out of
            // view.
            footer.animate().translationY(show ? 0 : ((View) footer.getParent()).getHeight() - footer.getTop());
        }
    }
}
