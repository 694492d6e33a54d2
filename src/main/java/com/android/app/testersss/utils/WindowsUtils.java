/*
 * Adjusts an activity's window: it hides the action bar when one exists and sets the fullscreen
 * flag.
 */
package com.android.app.testersss.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.view.WindowManager;

public class WindowsUtils {
    private WindowsUtils() {
    }

    /**
     * Hides the window's action bar when it has one.
     */
    public static void hideActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public static void setFullScreen(Activity activity) {
        // Flag and mask are both FLAG_FULLSCREEN, so only that bit is set and the other window
        // flags keep their values.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
