package com.eltenia.simplemobile.view;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.eltenia.simplemobile.R;

/**
 * Base of the item screens; the subclass adds its fragment to R.id.container.
 */
public abstract class ItemPenjualanActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_penjualan);
	}
}
