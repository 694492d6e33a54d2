/*
 * Base for activities that, on every start, hide the action bar and make the status bar
 * transparent through StatusBarUtil.
 */
package com.android.app.testersss.activity.base;

import com.android.app.testersss.utils.WindowsUtils;
import com.jaeger.library.StatusBarUtil;

public abstract class BaseActivityNoActionBar extends BaseActivity {

    @Override
    protected void onStart() {
        super.onStart();
        WindowsUtils.hideActionBar(this);
        StatusBarUtil.setTransparent(this);
    }
}
