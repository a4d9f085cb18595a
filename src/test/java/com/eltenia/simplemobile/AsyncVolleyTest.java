/*
 * Tests the Series job runner against the test server. Three GET jobs run in order, and each one
 * receives its JSON response and the previous job's return value. Every step is recorded in a list
 * for comparison. The first path fails, and the listener's onError answer decides whether the
 * remaining jobs still run.
 */
package com.eltenia.simplemobile;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.eltenia.asyncvolley.Series;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AsyncVolleyTest extends JobTestBase
{
    private final List<String> events = new ArrayList<>();

    private Series.Job<String> job(String path, final String name)
    {
        return new Series.Job<String>(Request.Method.GET, "http://" + serverAddress() + path, null)
        {
            @Override
            public String onResponse(JSONObject response, Object previous)
            {
                events.add(name + " after " + previous);
                // Appends the job name and the length of the response's result array; for example,
                // previous null and gudang with 2 rows give "null+gudang2".
                return previous + "+" + name + response.optJSONArray("result").length();
            }
        };
    }

    private Series series(final boolean goOnAfterError)
    {
        Series series = new Series(app);
        series.addJob(job("/api/image/none", "missing"));
        series.addJob(job("/api/gudang", "gudang"));
        series.addJob(job("/api/satuan", "satuan"));
        series.run(new Series.OnFinishedListener()
        {
            @Override
            public void onFinished(Object result)
            {
                events.add("finished " + result);
            }

            @Override
            public boolean onError(VolleyError error)
            {
                events.add("error");
                return goOnAfterError;
            }
        });
        return series;
    }

    @Test
    public void seriesGivesEachJobItsResponseAndThePreviousResult()
    {
        series(true);
        waitFor(() -> events.size() == 4);
        // The failed job leaves the previous result at null, so gudang starts from null and satuan
        // starts from "null+gudang2".
        assertEquals(Arrays.asList("error", "gudang after null", "satuan after null+gudang2",
            "finished null+gudang2+satuan4"), events);
    }

    @Test
    public void seriesStopsWhenOnErrorSaysSo()
    {
        series(false);
        waitFor(() -> events.size() == 1);
        // Waits on past the single event so that any job wrongly run after the error would have
        // time to add its own entry.
        settle();
        assertEquals(Arrays.asList("error"), events);
    }
}
