package com.bribera.laguindia.populer;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks, so a screen holds whichever one runs in one field and
 * cancels it from there. A cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
