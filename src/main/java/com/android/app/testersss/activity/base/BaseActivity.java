package com.android.app.testersss.activity.base;

import android.app.Activity;

/**
 * Root of the app's activities.
 */
public abstract class BaseActivity extends Activity {
}
