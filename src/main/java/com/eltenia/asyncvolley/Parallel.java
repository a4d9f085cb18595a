/*
 * Starts every added job at once on one request queue and gathers their parsed results in the
 * order the jobs were added. Each job's callback writes into the results slot at that job's index
 * and bumps a shared counter. Once the counter reaches the job count, the listener gets the
 * results array. A failed job leaves null in its slot, reports through onError, and still counts
 * toward completion.
 */
package com.eltenia.asyncvolley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Parallel
{
    private RequestQueue mQueue;

    private List<Job<?>> mJobs;

    private List<Object> mResults;

    private int mCounter;

    public Parallel(Context context)
    {
        this(Volley.newRequestQueue(context));
    }

    public Parallel(RequestQueue queue)
    {
        mQueue = queue;
        mJobs = new ArrayList<>();
    }

    public Parallel addJob(Job<?> job)
    {
        mJobs.add(job);
        return this;
    }

    public void run(final OnFinishedListener onFinishedListener)
    {
        // The list is filled with nulls first so set(index) works whatever order responses arrive
        // in; e.g. with three jobs, if the second answers first it fills slot 1 while slots 0 and
        // 2 stay null.
        mResults = new ArrayList<>(mJobs.size());
        for (int i = 0, size = mJobs.size(); i < size; i++)
        {
            mResults.add(null);
        }
        mCounter = 0;
        for (int i = 0, size = mJobs.size(); i < size; i++)
        {
            final int index = i;
            final Job<?> currentJob = mJobs.get(i);
            currentJob.run(mQueue, new JobCallback()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    mCounter++;
                    mResults.set(index, currentJob.onResponse(response));
                    checkParallelFinished(onFinishedListener);
                }

                @Override
                public void onErrorResponse(VolleyError error)
                {
                    mCounter++;
                    mResults.set(index, null);
                    onFinishedListener.onError(error);
                    checkParallelFinished(onFinishedListener);
                }
            });
        }
    }

    private void checkParallelFinished(OnFinishedListener onFinishedListener)
    {
        // Successes and errors both count, so with no jobs added nothing ever calls this and
        // onFinished never fires.
        if (mCounter >= mJobs.size())
        {
            onFinishedListener.onFinished(mResults.toArray());
        }
    }

    public interface OnFinishedListener
    {
        void onFinished(Object[] results);

        void onError(VolleyError error);
    }

    public static abstract class Job<T> extends AsyncJob<T>
    {
        public Job(int method, String url, JSONObject body)
        {
            super(method, url, body);
        }

        public abstract T onResponse(JSONObject response);
    }
}
