/*
 * Stores and reads four string settings in app-private SharedPreferences: the server address, the
 * session id and username, and the role. Each put/get pair shares a preference file name and key
 * constant. Every getter returns "" when nothing is stored. Every putter writes with commit(), so
 * a read right after a put sees the new value.
 */
package com.eltenia.simplemobile.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

    /**
     * Three preference files are used: this one holds both session keys, and the server and the
     * role each sit in a file of their own.
     */
    public static final String PREF_NAME_SESSION_INFO = "PreferencesHelper.SESSION_INFO";
    public static final String PREF_KEY_SESSION_ID = "PreferencesHelper.SESSION_ID";
    public static final String PREF_KEY_SESSION_USERNAME = "PreferencesHelper.SESSION_USERNAME";

    public static final String PREF_NAME_CONNECTION_INFO = "PreferencesHelper.CONNECTION_INFO";
    public static final String PREF_KEY_SERVER = "PreferencesHelper.API_SERVER";

    public static final String PREF_NAME_ROLE_INFO = "PreferencesHelper.ROLE_INFO";
    public static final String PREF_KEY_ROLE = "PreferencesHelper.ROLE";

    public static void putServer(Context context, String ipAddress) {

        SharedPreferences connectionInfo =
                context.getSharedPreferences(PREF_NAME_CONNECTION_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = connectionInfo.edit();
        editor.putString(PREF_KEY_SERVER, ipAddress);
        // commit() finishes the write before returning, so a following getServer returns the new
        // value; its boolean result is not checked here.
        editor.commit();
    }

    public static String getServer(Context context) {

        return context
                .getSharedPreferences(PREF_NAME_CONNECTION_INFO, Context.MODE_PRIVATE)
                .getString(PREF_KEY_SERVER, "");
    }

    public static String getFullServer(Context context) {

        return "http://" + getServer(context);
    }

    public static void putSessionId(Context context, String id) {

        SharedPreferences connectionInfo =
                context.getSharedPreferences(PREF_NAME_SESSION_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = connectionInfo.edit();
        editor.putString(PREF_KEY_SESSION_ID, id);
        editor.commit();
    }

    public static String getSessionId(Context context) {

        return context
                .getSharedPreferences(PREF_NAME_SESSION_INFO, Context.MODE_PRIVATE)
                .getString(PREF_KEY_SESSION_ID, "");
    }

    public static void putSessionUsername(Context context, String session) {

        SharedPreferences connectionInfo =
                context.getSharedPreferences(PREF_NAME_SESSION_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = connectionInfo.edit();
        editor.putString(PREF_KEY_SESSION_USERNAME, session);
        editor.commit();
    }

    public static String getSessionUsername(Context context) {

        return context
                .getSharedPreferences(PREF_NAME_SESSION_INFO, Context.MODE_PRIVATE)
                .getString(PREF_KEY_SESSION_USERNAME, "");
    }

    public static void putRole(Context context, String role) {

        SharedPreferences connectionInfo =
                context.getSharedPreferences(PREF_NAME_ROLE_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = connectionInfo.edit();
        editor.putString(PREF_KEY_ROLE, role);
        editor.commit();
    }

    /**
     * Returns "" when no role has been stored, so callers must tell that apart from a real role.
     */
    public static String getRole(Context context) {

        return context
                .getSharedPreferences(PREF_NAME_ROLE_INFO, Context.MODE_PRIVATE)
                .getString(PREF_KEY_ROLE, "");
    }
}
