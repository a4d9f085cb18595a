/*
 * Turns a Volley JSON request's two callbacks into one success/error pair: a reply whose "msg" is
 * "error" goes to onError with its "err" text, any other reply goes to onResponse(), and a network
 * failure goes to onError with a localized connection message.
 */
package com.eltenia.simplemobile.helper;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.eltenia.simplemobile.R;

import org.json.JSONObject;

/** Sebuah abstract error digunakan untuk mempermudah implementasi response atau error. */
public abstract class OnUploadPenjualanCallback
        implements Response.Listener<JSONObject>, Response.ErrorListener {

    private Context context;

    public OnUploadPenjualanCallback(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    @Override
    public final void onResponse(JSONObject response) {

        // optString gives "" for a missing field, so a reply with no "msg" counts as success.
        if (response.optString("msg").equals("error")) {
            onError(response.optString("err"));
        } else {
            onResponse();
        }
    }

    public abstract void onResponse();

    public abstract void onError(String error);

    @Override
    public final void onErrorResponse(VolleyError error) {
        onError(context.getString(R.string.text_connection_error));
    }
}
