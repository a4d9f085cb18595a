package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.eltenia.asyncvolley.Parallel;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.SQLHelper;
import com.eltenia.simplemobile.model.FiturModel;
import com.eltenia.simplemobile.model.GudangModel;
import com.eltenia.simplemobile.model.MenuModel;
import com.eltenia.simplemobile.model.PelangganModel;
import com.eltenia.simplemobile.model.SatuanModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads master data in parallel, replaces the local cache table by table, then opens the sales
 * entry screen.
 */
public class LoadMasterDataActivity extends Activity
{
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_load_master_data);
		//load master data
		//disimpan di DB lokal
		loadMasterData();
	}

	private void loadMasterData()
	{
		// Opening and closing a helper once before the requests lets the database be created or
		// upgraded up front.
		SQLHelper sql = new SQLHelper(this);
		sql.close();

		//ambil data master dari server
		//disimpan dalam DB lokal untuk cache
		final Activity activity = this;

		final String role = PreferencesHelper.getRole(this);
		
		mQueue = Volley.newRequestQueue(this);
		Parallel asyncParallel = new Parallel(mQueue);
			
		asyncParallel.addJob(new PelangganModel.Get(this));//load master data pelanggan
		asyncParallel.addJob(new GudangModel.Get(this));
		asyncParallel.addJob(new SatuanModel.Get(this));
		asyncParallel.addJob(new MenuModel.Get(this));
		asyncParallel.addJob(new FiturModel.Get(this, role));

		asyncParallel.run(new Parallel.OnFinishedListener()
		{
			@Override
			public void onFinished(Object[] results)
			{
				// Results come back in the order the jobs were added, so indexes 0 to 4 must match
				// the addJob calls above.
				List<PelangganModel> pelangganList = (List<PelangganModel>)results[0];
				List<GudangModel> gudangList = (List<GudangModel>)results[1];
				List<SatuanModel> satuanList = (List<SatuanModel>)results[2];
				List<MenuModel> menuList = (List<MenuModel>)results[3];
				List<FiturModel> fiturList = (List<FiturModel>)results[4];
				
				SQLHelper sql = new SQLHelper(activity);

				// A null list leaves that table's old cache untouched; only a received list, even
				// an empty one, wipes and refills it.
				if(pelangganList != null)
				{
					PelangganModel.deleteAll(sql);

					//simpan tiap pelanggan ke db lokal
					for(PelangganModel pelanggan : pelangganList)
					{
						pelanggan.insert(sql);
					}
				}
				
				if(gudangList != null)
				{
					GudangModel.deleteAll(sql);
					
					//simpan tiap gudang ke db lokal
					for(GudangModel gudang : gudangList)
					{
						gudang.insert(sql);
					}
				}
				
				if(satuanList != null)
				{
					SatuanModel.deleteAll(sql);
					
					//simpan tiap satuan ke db lokal
					for(SatuanModel satuan : satuanList)
					{
						satuan.insert(sql);
					}
				}
				
				if(menuList != null)
				{
					MenuModel.deleteAll(sql);
					
					//simpan tiap menu ke db lokal
					for(MenuModel menu : menuList)
					{
						menu.insert(sql);
					}
				}
				
				if(fiturList != null)
				{
					FiturModel.deleteAll(sql);
					
					//simpan tiap fitur ke db lokal
					for(FiturModel fitur : fiturList)
					{
						fitur.insert(sql);
					}
				}
				
				sql.close();

				Intent intent = new Intent(LoadMasterDataActivity.this, TambahPenjualanActivity.class);
				// Clearing the task means Back from the next screen cannot return here or to
				// login.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				LoadMasterDataActivity.this.startActivity(intent);
			}

			@Override
			public void onError(VolleyError error)
			{
				Toast.makeText(activity, R.string.text_connection_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// The jobs run on this screen's own queue, so leaving it cancels only its own requests,
		// not the next screen's in the shared queue.
		mQueue.cancelAll(new RequestQueue.RequestFilter()
		{
			@Override
			public boolean apply(Request<?> request)
			{
				return true;
			}
		});

		super.onDestroy();
	}
}
