package com.bribera.laguindia.populer;

import android.content.Context;

/** The app's name, as the share text falls back to it. */
public class AppInfo {
    /** Resource id of the app's label; 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
