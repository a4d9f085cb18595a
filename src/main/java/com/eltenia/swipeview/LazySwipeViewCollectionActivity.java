/*
 * Hosts a ViewPager whose pages are fragments supplied by the abstract getCount, getItem and
 * getPageTitle. onCreate sets the layout, finds the pager and installs an inner PagerAdapter. That
 * adapter gathers the adds, attaches and detaches of one pager update into a single
 * FragmentTransaction and commits it in finishUpdate. Each fragment is tagged with its position,
 * so a page that comes back reuses the fragment already held by the FragmentManager.
 */
package com.eltenia.swipeview;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Swipe pages on a ViewPager (R.id.pager in the subclass's layout). The pages are asked for only
 * when the pager first lays out, so subclasses may create their fragments after super.onCreate.
 */
public abstract class LazySwipeViewCollectionActivity extends ActionBarActivity
{
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new FragmentAdapter());
    }

    public ViewPager getViewPager()
    {
        return mViewPager;
    }

    public abstract int getLayoutResId();

    public abstract int getCount();

    public abstract Fragment getItem(int position);

    public abstract String getPageTitle(int position);

    /**
     * Adds each page's fragment once under a tag of its position, and detaches or attaches it as
     * the pager lets pages go and come back.
     */
    private class FragmentAdapter extends PagerAdapter
    {
        /**
         * This is the open transaction for the current pager update. It is null between updates,
         * is created lazily by instantiateItem or destroyItem, and is cleared in finishUpdate.
         */
        private FragmentTransaction mTransaction;

        @Override
        public int getCount()
        {
            return LazySwipeViewCollectionActivity.this.getCount();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return LazySwipeViewCollectionActivity.this.getPageTitle(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            FragmentManager fragmentManager = getFragmentManager();
            if (mTransaction == null)
            {
                mTransaction = fragmentManager.beginTransaction();
            }
            // The tag ties a fragment to its position; for example, page 2 becomes "swipeview:2".
            // After a detach or a recreation, the same fragment is found again instead of calling
            // getItem.
            String tag = "swipeview:" + position;
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null)
            {
                fragment = getItem(position);
                // The fragment is added under the container's id, so its view is placed inside the
                // pager.
                mTransaction.add(container.getId(), fragment, tag);
            }
            else
            {
                mTransaction.attach(fragment);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            if (mTransaction == null)
            {
                mTransaction = getFragmentManager().beginTransaction();
            }
            // Detach keeps the fragment in the manager but tears down its view, so instantiateItem
            // can attach it again later.
            mTransaction.detach((Fragment) object);
        }

        @Override
        public void finishUpdate(ViewGroup container)
        {
            if (mTransaction != null)
            {
                mTransaction.commitAllowingStateLoss();
                mTransaction = null;
                // Runs the commit at once so that each fragment's view exists before
                // isViewFromObject compares it with the pager's children.
                getFragmentManager().executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return ((Fragment) object).getView() == view;
        }
    }
}
