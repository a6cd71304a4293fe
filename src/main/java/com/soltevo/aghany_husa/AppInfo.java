/*
 * Static helpers that read the resource id of the manifest label and turn a resource id into text;
 * the private constructor keeps the class from being instantiated.
 */
package com.soltevo.aghany_husa;

import android.content.Context;

/**
 * The app's name, for texts that name the app.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's name, the manifest's label.
     */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from the resource that getNameResId gives.
     */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
