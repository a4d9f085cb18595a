/*
 * Keeps one uploader per PenjualanModel in a process-wide static list and sends that model's
 * header or item lines, reporting through an OnUploadPenjualanCallback. post() sends the header or
 * every item as new. put() updates the header; for items it updates those marked EDIT and posts
 * the rest, marking each one EDIT once the post succeeds.
 */
package com.eltenia.simplemobile.helper;

import com.eltenia.simplemobile.model.Alterable;
import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.PenjualanModel;

import java.util.ArrayList;
import java.util.List;

public class UploadHelper {

    public enum UploadSection {
        HEADER,
        ITEM
    }

    private static List<UploadHelper> mInstances = new ArrayList<>();

    private PenjualanModel mPenjualan;

    public static UploadHelper getInstance(PenjualanModel penjualan) {

        // Search an existing instance whose model is equal to the given one.
        for (UploadHelper member : mInstances) {

            // Matching uses PenjualanModel.equals, so which models share an uploader depends on
            // how that method is defined; the scan is linear in the list size.
            if (member.getPenjualan().equals(penjualan)) {

                return member;
            }
        }

        // If no item matches, then create and add it.
        UploadHelper newborn = new UploadHelper(penjualan);
        mInstances.add(newborn);
        return newborn;
    }

    public UploadHelper(PenjualanModel penjualan) {
        mPenjualan = penjualan;
    }

    public PenjualanModel getPenjualan() {
        return mPenjualan;
    }

    /**
     * The same callback is handed to every item, so it may report once per item, and it is never
     * used for ITEM when getItems() is empty.
     */
    public synchronized void post(UploadSection section, OnUploadPenjualanCallback callback) {

        switch (section) {

            case HEADER:
                mPenjualan.post(callback);
                break;

            case ITEM:
                for (ItemPenjualanModel item : mPenjualan.getItems()) {
                    item.post(mPenjualan.getId(), mPenjualan.getIdGudang(), callback);
                }
                break;

            default:
                break;
        }
    }

    public synchronized void put(UploadSection section, final OnUploadPenjualanCallback callback) {

        switch (section) {

            case HEADER:
                mPenjualan.put(callback);
                break;

            case ITEM:
                for (final ItemPenjualanModel item : mPenjualan.getItems()) {

                    // Items marked EDIT are already stored and are updated; an item with any other
                    // status is posted as new.
                    if (item.getStatus() == Alterable.DataStatus.EDIT) {
                        item.put(mPenjualan.getIdGudang(), callback);
                    } else {
                        // Once stored, the line is an EDIT line, so a later save updates it.
                        item.post(mPenjualan.getId(), mPenjualan.getIdGudang(), new OnUploadPenjualanCallback(callback.getContext()) {
                            // The status changes to EDIT before the caller hears of success, so a
                            // later put() updates this line instead of posting it again; on error
                            // the status stays unchanged, so the next put() posts it again.
                            @Override
                            public void onResponse() {
                                item.setStatus(Alterable.DataStatus.EDIT);
                                callback.onResponse();
                            }

                            @Override
                            public void onError(String error) {
                                callback.onError(error);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }
}
