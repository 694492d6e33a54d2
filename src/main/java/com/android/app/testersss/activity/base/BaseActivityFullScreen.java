/*
 * Base for activities that, on every start, hide the action bar and go full screen.
 */
package com.android.app.testersss.activity.base;

import com.android.app.testersss.utils.WindowsUtils;

public abstract class BaseActivityFullScreen extends BaseActivity {

    @Override
    protected void onStart() {
        super.onStart();
        WindowsUtils.hideActionBar(this);
        WindowsUtils.setFullScreen(this);
    }
}
