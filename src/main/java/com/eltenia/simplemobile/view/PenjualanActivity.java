/*
 * Base for a two-page swipe screen for one sale, with the detail fragment on page 0 and the item
 * list fragment on page 1. Subclasses must assign both fragment fields, because getItem returns
 * them directly and the menu and result handlers call them. Menu selections and activity results
 * go to both fragments, and any page change makes the detail fragment collect its input.
 */
package com.eltenia.simplemobile.view;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.Toast;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.model.PenjualanModel;
import com.eltenia.swipeview.LazySwipeViewCollectionActivity;

public abstract class PenjualanActivity extends LazySwipeViewCollectionActivity implements ViewPager.OnPageChangeListener
{
	protected PenjualanModel mPenjualan;

	protected PenjualanFragment mPenjualanFragment;
	protected ListItemPenjualanFragment mListItemPenjualanFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_background));

		getViewPager().setOnPageChangeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		// Saving is refused while the item list view has fewer than two rows, and neither fragment
		// sees the selection.
		if(item.getItemId() == R.id.action_save && mListItemPenjualanFragment.getListView().getCount() < 2)
		{
			Toast.makeText(this, getString(R.string.text_no_item_error), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Both fragments are always asked, because the results are computed before the OR; if
			// either handles the item, the pager returns to the detail page.
			boolean handledByPenjualan = mPenjualanFragment.onOptionsItemSelected(item);
			boolean handledByItem = mListItemPenjualanFragment.onOptionsItemSelected(item);

			if(handledByPenjualan || handledByItem)
			{
				getViewPager().setCurrentItem(0);
				result = true;
			}
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each result is forwarded to both fragments, and each one decides whether the request
		// code is its own. The item list's edit screen is started from the activity, so its
		// result comes here.
		mPenjualanFragment.onActivityResult(requestCode, resultCode, data);
		mListItemPenjualanFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Fragment getItem(int position)
	{
		// Positions map to the fragments in the same order as the titles below.
		switch(position)
		{
		case 0:
			return mPenjualanFragment;
		case 1:
			return mListItemPenjualanFragment;
		default:
			return null;
		}
	}

	@Override
	public String getPageTitle(int position)
	{
		switch(position)
		{
		case 0:
			return "Detail";
		case 1:
			return "Item";
		default:
			return null;
		}
	}

	@Override
	public int getCount()
	{
		// Must match the cases in getItem and getPageTitle.
		return 2;//2 halaman
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.activity_penjualan;
	}

	@Override
	public void onPageSelected(int position)
	{
		// Switching in either direction makes the detail fragment gather its form data.
		mPenjualanFragment.collectData();
	}

	//not used
	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
}
