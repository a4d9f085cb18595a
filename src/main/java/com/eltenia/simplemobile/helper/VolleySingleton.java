package com.eltenia.simplemobile.helper;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one request queue.
 */
public class VolleySingleton {

    private static RequestQueue mQueue;

    public static synchronized RequestQueue getInstance(Context context) {

        if (mQueue == null) {
            // The application context keeps the queue from holding on to whichever activity asked
            // for it first.
            mQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mQueue;
    }

    /**
     * No retries, so a slow POST is never sent twice.
     */
    public static RetryPolicy getDefaultRetryPolicy() {

        // Each request times out after 30000 ms. With 0 retries, the backoff multiplier never
        // takes effect.
        return new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }
}
