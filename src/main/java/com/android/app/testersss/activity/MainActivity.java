/*
 * Shows the settings screen: a PreferenceFragment inflated from R.xml.preferences fills the
 * content view. The activity listens to the default SharedPreferences, so a change to any key
 * reruns ServiceManagerEngine.checkAndAutoStart. The listener is registered in onCreate and
 * removed in onDestroy, which ties it to the activity's lifetime.
 */
package com.android.app.testersss.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.android.app.testersss.R;
import com.android.app.testersss.activity.base.BaseActivityNoActionBar;
import com.android.app.testersss.engine.ServiceManagerEngine;

/**
 * 主界面：服务设置，改动后重新检查服务
 */
public class MainActivity extends BaseActivityNoActionBar
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace removes any fragment already in the content container, so a recreated activity
        // does not stack a second settings fragment over a restored one.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // The changed key is not inspected; the whole service check runs again on every preference
        // change.
        ServiceManagerEngine.checkAndAutoStart(this);
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
