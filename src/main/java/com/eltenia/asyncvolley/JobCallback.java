/*
 * Joins Volley's success and error listeners so one object serves both.
 */
package com.eltenia.asyncvolley;

import com.android.volley.Response;

import org.json.JSONObject;

public interface JobCallback extends Response.Listener<JSONObject>, Response.ErrorListener
{
}
