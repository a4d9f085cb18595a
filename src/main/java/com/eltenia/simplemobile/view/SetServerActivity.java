/*
 * Screen for setting the server address kept by PreferencesHelper. The activity hosts one fragment
 * that shows the stored value, checks the typed address on OK, then saves it and closes the
 * screen, or reports a format error and stays open.
 */
package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.PreferencesHelper;

/**
 * Activity owner, digunakan untuk mengatur alamat IP server.
 * 
 */
public class SetServerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_server);
		// After recreation the fragment manager restores the earlier fragment, so adding another
		// only on first creation avoids a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.set_server, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is reported as handled but does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements
			View.OnClickListener {

		private EditText mEditServerAddress;
		private Button mButtonOk;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_set_server,
					container, false);

			mEditServerAddress = (EditText) rootView
					.findViewById(R.id.editServerAddress);
			mButtonOk = (Button) rootView.findViewById(R.id.buttonOk);
			return rootView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			// Prefills the field so OK without edits saves the current value back.
			mEditServerAddress.setText(PreferencesHelper
					.getServer(getActivity()));
			mButtonOk.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			String ipAddress = mEditServerAddress.getText().toString();
			// A valid address is saved and the activity finishes, returning to the previous
			// screen; an invalid one leaves the screen open with the text unchanged.
			if (checkIpFormat(ipAddress)) {
				PreferencesHelper.putServer(getActivity(),
						mEditServerAddress.getText().toString());
				Toast.makeText(getActivity(), R.string.text_data_saved,
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
			} else {
				Toast.makeText(getActivity(), R.string.text_format_error,
						Toast.LENGTH_SHORT).show();
			}
		}
		
		private boolean checkIpFormat(String ipAddress) {
			String IPADDRESS_PATTERN = "[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+:[0-9]+";
			return ipAddress.matches(IPADDRESS_PATTERN);
		}
	}

}
