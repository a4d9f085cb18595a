/*
 * Edits an existing sale. It fills the inherited form from the sale being edited, checks the input
 * when Save is chosen, and then saves it through UploadHelper. The save runs as a chain of
 * callbacks. The header upload goes first. Only when it succeeds does the fragment upload the
 * items, delete the items the user removed, and ask whether to print a receipt. Every path through
 * that dialog except cancelling returns RESULT_OK with the updated sale and closes the activity.
 */
package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.eltenia.asyncvolley.Parallel;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.adapter.ListItemPenjualanAdapter;
import com.eltenia.simplemobile.helper.OnUploadPenjualanCallback;
import com.eltenia.simplemobile.helper.UploadHelper;
import com.eltenia.simplemobile.model.Alterable;
import com.eltenia.simplemobile.model.FiturModel;
import com.eltenia.simplemobile.model.GudangModel;
import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.KamusBarangGudangModel;
import com.eltenia.simplemobile.model.PelangganModel;
import com.eltenia.simplemobile.model.PenjualanModel;

import java.util.List;
import java.util.Map;

public class UbahPenjualanFragment extends PenjualanFragment
{
    /**
     * Hands the sale being edited and the item-list fragment to the parent. putNow later reads
     * that fragment's adapter to find removed items.
     */
    public UbahPenjualanFragment(PenjualanModel penjualan, ListItemPenjualanFragment listItemFragment)
    {
        super(penjualan, listItemFragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The parent's setup runs first. The lines below then overwrite its empty form with the
        // stored values of mPenjualan.
        super.onViewCreated(view, savedInstanceState);

        // The customer id and the drop-ship id are both looked up in the same customer list, so
        // the drop-ship target is resolved as a customer too. The warehouse id is looked up in the
        // warehouse list.
        int pelangganIndex = PelangganModel.binarySearch(mListPelanggan, mPenjualan.getIdPelanggan());
        int dropShipIndex = PelangganModel.binarySearch(mListPelanggan, mPenjualan.getDropShip());
        int gudangIndex = GudangModel.binarySearch(mListGudang, mPenjualan.getIdGudang());

        mCheckBoxLunas.setChecked(mPenjualan.getLunas());
        mEditIdPenjualan.setText(mPenjualan.getId());
        mEditTanggalLunas.setText(mPenjualan.getTanggalLunas());
        mEditTanggalPenjualan.setText(mPenjualan.getTanggalPenjualan());
        // A negative search result means no match. The shop-name field is then left empty instead
        // of indexing the list.
        mEditNamaToko.setText(pelangganIndex >= 0 ? mListPelanggan.get(pelangganIndex).getNamaToko() : "");
        mSpinnerNamaGudang.setSelection(gudangIndex);
        mEditDropShip.setText(dropShipIndex >= 0 ? mListPelanggan.get(dropShipIndex).getNamaToko() : "");
        // The drop-ship box is ticked only when the sale carries a non-empty drop-ship id. For
        // example, "" leaves it unchecked.
        mCheckBoxDropShip.setChecked(!mPenjualan.getDropShip().equals(""));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays false when validation fails. The Save selection is then reported as unhandled even
        // though a toast was shown.
        boolean handled = false;

        if(item.getItemId() == R.id.action_save)
        {
            // The form input is gathered first, so checkError judges the sale as just edited
            // rather than its earlier values.
            collectData();

            // On a validation error, only a short message appears. Nothing is uploaded and the
            // screen stays open.
            if(mPenjualan.checkError()) Toast.makeText(mActivity, R.string.text_penjualan_error, Toast.LENGTH_SHORT).show();
            else
            {
                putNow();
                handled = true;
            }
        }
        else handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkStockAvailabilityAndPut()
    {
        final Map<String, Integer> sum = summarizeItem();
        Parallel parallel = new Parallel(mActivity);

        for(String kodeBarang : sum.keySet())
            parallel.addJob(new KamusBarangGudangModel.GetStockJob(mActivity, kodeBarang));

        parallel.run(new Parallel.OnFinishedListener()
        {
            @Override
            public void onFinished(Object[] results)
            {
                int i = 0;
                for(String kodeBarang : sum.keySet())
                {
                    int stockAvailable = (Integer) results[i];
                    int requested = sum.get(kodeBarang);

                    // Insufficient stock is only allowed for users authorized for feature 102
                    if(stockAvailable < requested)
                    {
                        if(!FiturModel.authorizationCheck(mActivity, FiturModel.ID_MENU_PENJUALAN_STOCK_0))
                        {
                            return;
                        }
                    }

                    i++;
                }

                putNow();
            }

            @Override
            public void onError(VolleyError error) { Toast.makeText(mActivity, R.string.text_connection_error, Toast.LENGTH_SHORT).show(); }
        });
    }

    private void putNow()
    {
        // Step one of the save. Only the header section is sent here, and everything else waits
        // for its success callback.
        UploadHelper uploadHelper = UploadHelper.getInstance(mPenjualan);

        uploadHelper.put(UploadHelper.UploadSection.HEADER, new OnUploadPenjualanCallback(mActivity)
        {
            @Override
            public void onResponse()
            {
                // Reached only after the server accepts the header, so the user is told the data
                // is saved before the items and deletions are sent.
                Toast.makeText(mActivity, R.string.text_data_saved, Toast.LENGTH_SHORT).show();

                UploadHelper uploadHelper = UploadHelper.getInstance(mPenjualan);
                // The item upload is started but not waited on. Its success does nothing, a
                // failure only shows a toast, and the deletions and dialog below proceed either
                // way.
                uploadHelper.put(UploadHelper.UploadSection.ITEM, new OnUploadPenjualanCallback(mActivity)
                {
                    @Override
                    public void onResponse() {}

                    @Override
                    public void onError(String message) { Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show(); }
                });

                // The cast assumes the item list is backed by a ListItemPenjualanAdapter, which is
                // what tracks the rows removed during editing.
                ListItemPenjualanAdapter adapter = (ListItemPenjualanAdapter) mListItemFragment.getListAdapter();
                // Stored items the user removed in the adapter are deleted one by one against the
                // sale's warehouse, independently of the item upload.
                List<ItemPenjualanModel> deletedList = adapter.getDeletedList();

                for(ItemPenjualanModel item : deletedList)
                {
                    // Only removed items whose status is EDIT are deleted. Any other status is
                    // skipped.
                    if(item.getStatus() != Alterable.DataStatus.EDIT) continue;
                    // Each deletion is an independent request. A failure shows its message but
                    // neither stops the loop nor blocks the dialog.
                    item.delete(mPenjualan.getIdGudang(), new ItemPenjualanModel.DeleteCallback(mActivity)
                    {
                        @Override
                        public void onResponse() {}

                        @Override
                        public void onError(String message) { Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show(); }
                    });
                }

                // Asks whether to print a receipt. Yes and No both end by returning RESULT_OK with
                // the sale under the key "PenjualanModel" and finishing the activity. Cancelling
                // does neither, so the user stays on the already saved screen.
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.text_confirmation))
                        .setMessage(getString(R.string.text_print_receipt))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The receipt is printed only after the user confirms. The
                                // activity closes from inside the print callback, not right after
                                // this call.
                                mPenjualan.print(new PenjualanModel.PrintCallback(mActivity)
                                {
                                    @Override
                                    public void onResponse()
                                    {
                                        // Puts the updated sale in the result, so the calling
                                        // screen receives the edited data rather than reloading
                                        // it.
                                        Intent data = new Intent();
                                        data.putExtra("PenjualanModel", mPenjualan);
                                        mActivity.setResult(Activity.RESULT_OK, data);
                                        mActivity.finish();
                                    }

                                    @Override
                                    public void onError(String message)
                                    {
                                        // A print failure is reported but still finishes with
                                        // RESULT_OK, because the sale itself was already saved.
                                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

                                        Intent data = new Intent();
                                        data.putExtra("PenjualanModel", mPenjualan);
                                        mActivity.setResult(Activity.RESULT_OK, data);
                                        mActivity.finish();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Declining to print skips printing and returns the same result as
                                // a successful print.
                                Intent data = new Intent();
                                data.putExtra("PenjualanModel", mPenjualan);
                                mActivity.setResult(Activity.RESULT_OK, data);
                                mActivity.finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {}
                        })
                        .show();
            }

            @Override
            public void onError(String message)
            {
                // A header failure stops the whole chain. The items are not uploaded, removed
                // items are not deleted, and no dialog appears, so the user can try saving again.
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
