/*
 * Holds one JSON request's method, URL, body and optional retry policy, and run turns them into a
 * Volley JsonObjectRequest added to the given queue. One callback object takes both the success
 * and the error, so Parallel and Series each pass one JobCallback per job.
 */
package com.eltenia.asyncvolley;

import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public abstract class AsyncJob<T>
{
    private int mMethod;

    private String mUrl;

    private JSONObject mBody;

    private RetryPolicy mRetryPolicy;

    public AsyncJob(int method, String url, JSONObject body)
    {
        this(method, url, body, null);
    }

    public AsyncJob(int method, String url, JSONObject body, RetryPolicy retryPolicy)
    {
        mMethod = method;
        mUrl = url;
        mBody = body;
        mRetryPolicy = retryPolicy;
    }

    public void run(RequestQueue queue, JobCallback callback)
    {
        JsonObjectRequest request = new JsonObjectRequest(mMethod, mUrl, mBody, callback, callback);
        // With a null policy the request keeps Volley's own default retry policy.
        if (mRetryPolicy != null)
        {
            request.setRetryPolicy(mRetryPolicy);
        }
        queue.add(request);
    }
}
