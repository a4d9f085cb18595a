/*
 * Sends a login request to the server's /api/login endpoint, with nama and password in a JSON
 * body, and reports the result through LoginCallback. On success the callback passes the server's
 * id_pengguna and role to onResponse. A reply with msg "error" passes its err text to onError, and
 * any Volley failure passes a connection-error string instead.
 */
package com.eltenia.simplemobile.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class PenggunaModel
{
    private String id;
    private String nama;
    private String password;

    public PenggunaModel(String nama, String password)
    {
        this.nama = nama;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public void login(LoginCallback callback)
    {
        RequestQueue req = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/login";

        // The keys are fixed non-null strings. org.json leaves a key out when its value is null,
        // so a null nama or password is simply absent from the body.
        JSONObject params = new JSONObject();
        try {
            params.put("nama_pengguna", nama);
            params.put("password", password);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // With POST, the params object is sent as the JSON request body. The callback serves as
        // both the success listener and the error listener.
        JsonObjectRequest jsonObjectRequest =
            new JsonObjectRequest(Request.Method.POST, url, params, callback, callback);
        jsonObjectRequest.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        req.add(jsonObjectRequest);
    }

    public static abstract class LoginCallback implements Response.Listener<JSONObject>,
            Response.ErrorListener
    {
        private Context mContext;

        public LoginCallback(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public void onResponse(JSONObject response) {
            // A missing msg reads as "" and is treated as a successful login.
            if(response.optString("msg").equals("error")) {
                onError(response.optString("err"));
            }
            else {
                // The user id and role come from the result object, and each becomes "" if its key
                // is missing.
                JSONObject resultJson = response.optJSONObject("result");
                onResponse(resultJson.optString("id_pengguna"), resultJson.optString("role"));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Every Volley failure, including an HTTP error status, becomes the same
            // connection-error string.
            onError(mContext.getString(R.string.text_connection_error));
        }

        public abstract void onResponse(String idPengguna, String role);

        public abstract void onError(String message);
    }


}
