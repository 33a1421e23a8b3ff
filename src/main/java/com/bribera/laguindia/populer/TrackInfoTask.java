package com.bribera.laguindia.populer;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks, so a screen holds whichever one runs in one field, starts
 * it through that field and cancels it there. The parameter type is Object so a task started
 * through the base type gets its String or AssetFileDescriptor. A cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<R> extends AsyncTask<Object, Void, R> {
}
