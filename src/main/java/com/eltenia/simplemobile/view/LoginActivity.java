/*
 * Runs the login entry point. When a stored session username exists, it goes straight to
 * TambahPenjualanActivity; otherwise it shows a fragment with a username and password form.
 * Submitting the form builds a PenggunaModel and shows a progress overlay. On success the session
 * id, username and role are saved to preferences before LoadMasterDataActivity starts; on error a
 * toast appears and the overlay is hidden.
 */
package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.model.PenggunaModel;

public class LoginActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		String session = PreferencesHelper.getSessionUsername(this);
		// With no stored username the login form is shown; otherwise the user continues to the
		// sales screen.
		if(session.equals(""))//belum di-set
		{
			setContentView(R.layout.activity_login);

			// The fragment is added only on first creation, because the framework restores it
			// after recreation.
			if (savedInstanceState == null)
			{
				getFragmentManager().beginTransaction()
						.add(R.id.container, new PlaceholderFragment())
						.commit();
			}
		}
		else//sudah login
		{
			Toast.makeText(this, "Welcome " + session, Toast.LENGTH_SHORT).show();
			
			//lanjut ke screen tambah penjualan
			Intent intent = new Intent(this, TambahPenjualanActivity.class);
			// Clearing the task keeps the login screen out of the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The settings item is consumed without any action.
		if (item.getItemId() == R.id.action_settings)
		{
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the server settings screen; the View parameter lets it act as a click handler.
	 */
	public void onSetServer(View v)
	{
		Intent intent = new Intent(this, SetServerActivity.class);
		startActivity(intent);
	}

	public static class PlaceholderFragment extends Fragment implements View.OnClickListener
	{
		Activity mActivity;
		
		EditText mEditUsername;
		private EditText mEditPassword;
		private Button mButtonOk;
		private TextView mTextVersion;
		RelativeLayout mLayoutLoginProcess;
		
		public PlaceholderFragment()
		{
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_login, container, false);
			
			// Kept for the login callbacks, which use it as the context for preferences and
			// intents.
			mActivity = getActivity();
			
			mEditUsername = (EditText)rootView.findViewById(R.id.editUsername);
			mEditPassword = (EditText)rootView.findViewById(R.id.editPassword);
			mButtonOk = (Button)rootView.findViewById(R.id.buttonOk);
			mTextVersion = (TextView)rootView.findViewById(R.id.textVersion);
			mLayoutLoginProcess = (RelativeLayout)rootView.findViewById(R.id.layoutLoginProcess);
			
			return rootView;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			mButtonOk.setOnClickListener(this);
			mTextVersion.setText("Version " + getString(R.string.app_version));
		}

		@Override
		public void onClick(View v)
		{
			final PenggunaModel pengguna = new PenggunaModel(mEditUsername.getText().toString(), mEditPassword.getText().toString());
			
			// The overlay is hidden again only in onError; on success it stays visible while the
			// next screen starts.
			mLayoutLoginProcess.setVisibility(View.VISIBLE);
			
			pengguna.login(new PenggunaModel.LoginCallback(mActivity)
			{
				@Override
				public void onResponse(String id, String role)
				{
					//simpan id ini di prefs/shared pref sb session id
					PreferencesHelper.putSessionId(mActivity, id);
					// The username is read from the field again when the response arrives, not
					// taken from the value sent with the request.
					PreferencesHelper.putSessionUsername(mActivity, mEditUsername.getText().toString());
					PreferencesHelper.putRole(mActivity, role);
					
					//lanjut ke screen LoadMasterData
					Intent intent = new Intent(mActivity, LoadMasterDataActivity.class);
					// Unlike the stored-session path, no clear-task flags are set here, so this
					// screen stays in the back stack.
					startActivity(intent);
				}
				
				@Override
				public void onError(String message)
				{
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					mLayoutLoginProcess.setVisibility(View.GONE);
				}
			});
		}
	}
}
