/*
 * An abstract list fragment that shows the items of the PenjualanModel given to its constructor,
 * with a header row and an add button. Subclasses install an adapter over mPenjualan.getItems() in
 * setAdapter, so every in-place change to that list is followed by notifyDataSetChanged. The add
 * button opens TambahItemPenjualanActivity for a result. onActivityResult appends a new item with
 * the next sequence number, or replaces an edited item matched by getNoUrut.
 */
package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.eltenia.quickreturnlist.QuickReturnListFragment;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.adapter.ListItemPenjualanAdapter;
import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.PenjualanModel;

public abstract class ListItemPenjualanFragment extends QuickReturnListFragment
        implements View.OnClickListener {
    public static final int REQUEST_CODE_ADD = 0;
    public static final int REQUEST_CODE_EDIT = 1;

    protected PenjualanModel mPenjualan;
    protected View mHeaderView;
    protected Activity mActivity;
    private ImageView mButtonAddItemPenjualan;

    public ListItemPenjualanFragment(PenjualanModel penjualan) {
        mPenjualan = penjualan;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The header is inflated without a parent because the list view adopts it later as a
        // header row.
        mHeaderView = inflater.inflate(R.layout.cell_list_item_header, null);
        View rootView = inflater.inflate(R.layout.fragment_list_item_penjualan, container, false);

        mButtonAddItemPenjualan = (ImageView) rootView.findViewById(R.id.buttonAddItemPenjualan);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mActivity = getActivity();

        mButtonAddItemPenjualan.setOnClickListener(this);
        // The header is added before setAdapter, because older Android versions reject
        // addHeaderView once an adapter is set.
        getListView().addHeaderView(mHeaderView);
        setAdapter();
        ((ListItemPenjualanAdapter) getListAdapter()).notifyDataSetChanged();
    }

    protected abstract void setAdapter();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_new:
                initializeView();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    public void initializeView() {
        // Clears the shared list in place, so the adapter, which holds the same list, shows it
        // empty after the notify.
        mPenjualan.getItems().clear();
        ((ListItemPenjualanAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and data is only read when the result is
        // RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD) {
                ItemPenjualanModel item = data.getParcelableExtra("ItemPenjualan");
                // The sequence number is one past the highest in the list, so it never repeats a
                // line's number after a removal.
                item.setNoUrut(mPenjualan.getNextNoUrut());
                mPenjualan.getItems().add(item);
                ((ListItemPenjualanAdapter) getListAdapter()).notifyDataSetChanged();
            } else if (requestCode == REQUEST_CODE_EDIT) {
                ItemPenjualanModel item = data.getParcelableExtra("ItemPenjualan");
                // A linear search by getNoUrut finds the edited line, and the returned item
                // replaces it at the same position so the order is kept.
                int itemIndex = 0;
                int length = mPenjualan.getItems().size();
                while (itemIndex < length &&
                        item.getNoUrut() != mPenjualan.getItems().get(itemIndex).getNoUrut()) {
                    itemIndex++;
                }
                mPenjualan.getItems().remove(itemIndex);
                mPenjualan.getItems().add(itemIndex, item);
                ((ListItemPenjualanAdapter) getListAdapter()).notifyDataSetChanged();
            }
            ((ListItemPenjualanAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonAddItemPenjualan:
                // When checkError reports a problem with the sale, only a toast is shown and no
                // item screen opens.
                if (mPenjualan.checkError()) {
                    Toast.makeText(mActivity, R.string.text_penjualan_error,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent(getActivity(), TambahItemPenjualanActivity.class);
                intent.putExtra("PenjualanModel", mPenjualan);
                // The new item comes back through onActivityResult under the "ItemPenjualan" extra
                // with REQUEST_CODE_ADD.
                startActivityForResult(intent, REQUEST_CODE_ADD);
                break;
        }
    }

    @Override
    public View getQuickReturnHeader() {
        return null;
    }

    /**
     * Only the add button is given as the quick-return view; the header slot is left null.
     */
    @Override
    public View getQuickReturnFooter() {
        return mButtonAddItemPenjualan;
    }
}
