/*
 * Shows a list of sales records with a header that holds their summed total and their count,
 * loading the records and then each record's items through asynchronous callbacks. The activity
 * first runs a feature authorization check and closes itself if access is denied; otherwise it
 * hosts a single list fragment and forwards menu selections and activity results to it. The
 * fragment owns the list that backs the adapter. Each load response or returned edit changes that
 * list, notifies the adapter and recomputes the header through calculateTotal.
 */
package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.adapter.ListPenjualanAdapter;
import com.eltenia.simplemobile.model.FiturModel;
import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.PenjualanModel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ListPenjualanActivity extends ActionBarActivity
{
	/**
	 * Request code that the fragment's onActivityResult matches to recognise a returning edited
	 * sale.
	 */
	public static int REQUEST_CODE_EDIT_PENJUALAN = 0;
	
	/**
	 * Assigned only in the authorized branch of onCreate; menu and result forwarding below both go
	 * through it.
	 */
	private PlaceholderFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_tertiary_background));

		// When access is denied the activity finishes without setting a layout or creating a
		// fragment.
		if(!FiturModel.authorizationCheck(this, FiturModel.ID_MENU_LAPORAN_PENJUALAN))//tidak ada akses
		{
			finish();//tutup activity ini
		}
		else
		{
			setContentView(R.layout.activity_list_penjualan);

			// On a fresh start a new fragment is added; after recreation the framework has already
			// restored it, and adding another would stack a second fragment in the container.
			if (savedInstanceState == null)
			{
				mFragment = new PlaceholderFragment();
				getFragmentManager().beginTransaction().add(R.id.container, mFragment).commit();
			}
			else
			{
				//fragment dipulihkan otomatis setelah activity dibuat ulang
				mFragment = (PlaceholderFragment)getFragmentManager().findFragmentById(R.id.container);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.list_penjualan, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// All menu handling is delegated, and the fragment's answer is returned unchanged.
		return mFragment.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results are forwarded as they are; the fragment itself checks the result and request
		// codes.
		mFragment.onActivityResult(requestCode, resultCode, data);
	}

	public static class PlaceholderFragment extends ListFragment
	{
		/**
		 * Set in onViewCreated and used as the context for the adapter, intents, callbacks and
		 * toasts.
		 */
		Activity mActivity;

		/**
		 * Backing list shared with the adapter; reloads clear and refill it rather than replacing
		 * it, so the adapter keeps seeing the same instance.
		 */
		List<PenjualanModel> mList;

		private View mHeaderView;
		private TextView mTextTotal;
		private TextView mTextTotalFaktur;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_list_penjualan, container, false);

			// Inflated without a parent so it can be attached later as a list header; the two text
			// views are kept for calculateTotal.
			mHeaderView = inflater.inflate(R.layout.cell_list_penjualan_header, null);

			mTextTotal = (TextView)mHeaderView.findViewById(R.id.textTotal);
			mTextTotalFaktur = (TextView)mHeaderView.findViewById(R.id.textTotalFaktur);

			return rootView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			mActivity = getActivity();

			mList = new ArrayList<PenjualanModel>();

			// The header is added before setListAdapter, because older platform versions reject
			// headers added after an adapter is set.
			getListView().addHeaderView(mHeaderView);

			ListPenjualanAdapter adapter = new ListPenjualanAdapter(mActivity, R.layout.cell_list_penjualan, mList, mHeaderView);
			setListAdapter(adapter);
			
			reloadData();
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			boolean result;

			switch(item.getItemId())
			{
			// Goes back to the screen underneath instead of starting a new one.
			case R.id.action_new://back to TambahPenjualan
				mActivity.onBackPressed();
				result = true;
				break;
			// Starts the master-data reload but still returns the superclass result, so this item
			// is not reported as handled.
			case R.id.action_reload_master_data:
				{
					Intent intent = new Intent(mActivity, LoadMasterDataActivity.class);
					startActivity(intent);
				}
				result = super.onOptionsItemSelected(item);
				break;
			case R.id.action_logout:
				{
					Intent intent = new Intent(mActivity, LogoutActivity.class);
	                // The new-task and clear-task flags empty the back stack, which leaves the
	                // logout screen as the only activity.
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                startActivity(intent);
				}
				result = super.onOptionsItemSelected(item);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}

			return result;
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Only OK results are handled; cancelled or failed edits leave the list untouched.
			if(resultCode == Activity.RESULT_OK)
			{
				if(requestCode == REQUEST_CODE_EDIT_PENJUALAN)
				{
					// The edited sale returns under the "PenjualanModel" extra and is located by
					// id; binary search only finds it when mList is in ascending id order.
					PenjualanModel penjualan = data.getParcelableExtra("PenjualanModel");
					int index = Collections.binarySearch(mList, penjualan, new Comparator<PenjualanModel>()
					{
						@Override
						public int compare(PenjualanModel lhs, PenjualanModel rhs)
						{
							return lhs.getId().compareTo(rhs.getId());
						}
					});
					
					// Remove followed by add at the same index swaps in the edited copy, keeping
					// both the list order and its size.
					mList.remove(index);
					mList.add(index, penjualan);//re-insert 
					
					((ListPenjualanAdapter)getListAdapter()).notifyDataSetChanged();
					calculateTotal();
				}
			}
		}

		//helper
		final void calculateTotal()
		{
			// Sums getTotal over every sale and formats it with default-locale grouping. For
			// example, totals of 1500 and 2500 show "Rp. 4,000" in an English locale, with a count
			// of "2". An empty list shows "Rp. 0" and "0".
			double total = 0.0f;

			for(PenjualanModel penjualan : mList)
			{
				total += penjualan.getTotal(mActivity);
			}

			NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(true);
			mTextTotal.setText("Rp. " + nf.format(total));

			mTextTotalFaktur.setText(Integer.toString(mList.size()));
			
			((ListPenjualanAdapter)getListAdapter()).notifyDataSetChanged();
		}

		private void reloadData()
		{
			// Fetches the sale list, then sends one item request per sale. The header is first
			// computed when an item list arrives and is recomputed on each one, so an empty sale
			// list leaves the header as it was.
			PenjualanModel.get(new PenjualanModel.GetCallback(mActivity)//ambil list penjualan
			{	
				@Override
				public void onResponse(List<PenjualanModel> response)
				{
					// Clear followed by addAll keeps the instance that the adapter holds.
					mList.clear();

					mList.addAll(response);
					
					// The loop variable is final so that each inner callback attaches its items to
					// its own sale.
					for(final PenjualanModel penjualan : mList)
					{
						ItemPenjualanModel.get(penjualan.getId(), new ItemPenjualanModel.GetCallback(mActivity)//ambil daftar item tiap penjualan
						{
							@Override
							public void onResponse(List<ItemPenjualanModel> response)
							{
								penjualan.setItems(response);
								
								((ListPenjualanAdapter)getListAdapter()).notifyDataSetChanged();
								calculateTotal();
								
							}
							
							@Override
							public void onError(String message)
							{
								// A failed item load only shows a toast; that sale keeps whatever
								// items it had.
								Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				
				@Override
				public void onError(String message)
				{
					// A failed list load shows a toast and leaves the previous list displayed.
					Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
