/*
 * Chains jobs through runSeries, which starts job n and, from that job's callback, recurses with n
 * + 1, so each request is queued only after the previous one answers. The return value of the
 * listener's onError decides whether a failure stops the chain or continues it with null as the
 * carried value.
 */
package com.eltenia.asyncvolley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs jobs one after another; each job's onResponse gets its response and the value the previous
 * job returned, and the last value goes to onFinished.
 */
public class Series
{
    private RequestQueue mQueue;

    private List<Job<?>> mJobList;

    public Series(Context context)
    {
        this(Volley.newRequestQueue(context));
    }

    public Series(RequestQueue queue)
    {
        mQueue = queue;
        mJobList = new ArrayList<>();
    }

    public void addJob(Job<?> job)
    {
        mJobList.add(job);
    }

    public void run(OnFinishedListener onFinishedListener)
    {
        // With no jobs, runSeries goes straight to onFinished with null.
        runSeries(0, mJobList.size(), null, onFinishedListener);
    }

    /**
     * n is the job to run, size is fixed at the job count when run began, and prevResult is what
     * job n - 1 returned, or null for the first job.
     */
    private void runSeries(final int n, final int size, final Object prevResult, final OnFinishedListener onFinishedListener)
    {
        if (n < size)
        {
            mJobList.get(n).run(mQueue, new JobCallback()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    // The job gets its own JSON response and the previous job's result.
                    runSeries(n + 1, size, mJobList.get(n).onResponse(response, prevResult), onFinishedListener);
                }

                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Returning false ends the series here, and onFinished is then never called.
                    if (onFinishedListener.onError(error))
                    {
                        runSeries(n + 1, size, null, onFinishedListener);
                    }
                }
            });
        }
        else
        {
            onFinishedListener.onFinished(prevResult);
        }
    }

    public interface OnFinishedListener
    {
        void onFinished(Object result);

        boolean onError(VolleyError error);
    }

    public static abstract class Job<T> extends AsyncJob<T>
    {
        public Job(int method, String url, JSONObject body)
        {
            super(method, url, body);
        }

        public abstract T onResponse(JSONObject response, Object result);
    }
}
