/*
 * Wipes the stored session id, username and role by writing empty strings, then opens the sign-in
 * screen at the root of a fresh task and finishes itself.
 */
package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eltenia.simplemobile.helper.PreferencesHelper;

/**
 * Clears the stored session and goes back to the sign-in form.
 */
public class LogoutActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PreferencesHelper.putSessionId(this, "");
		PreferencesHelper.putSessionUsername(this, "");
		PreferencesHelper.putRole(this, "");

		Intent intent = new Intent(this, LoginActivity.class);
		// NEW_TASK together with CLEAR_TASK drops every screen beneath, so back cannot return to a
		// signed-in screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
