package com.eltenia.simplemobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
