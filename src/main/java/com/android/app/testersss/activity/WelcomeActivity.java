/*
 * Acts as the launch screen: it first runs the service check, then asks the ad server for a splash
 * ad in area 0, type 1, position "splash". On an answer it hands the ad to SplashActivity, naming
 * MainActivity as the screen to open next. On an error it opens MainActivity directly and
 * finishes.
 */
package com.android.app.testersss.activity;

import android.content.Intent;
import android.os.Bundle;

import com.android.app.testersss.activity.base.BaseActivityFullScreen;
import com.android.app.testersss.engine.ServiceManagerEngine;
import com.daldevel.ad.AdvertData;
import com.daldevel.ad.InstantAdTask;
import com.daldevel.ad.SplashActivity;

/**
 * 启动页：开启服务，请求开屏广告，之后进入主界面
 */
public class WelcomeActivity extends BaseActivityFullScreen {
    private static final int AD_AREA = 0;
    private static final int AD_TYPE = 1;
    private static final String AD_POSITION = "splash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceManagerEngine.checkAndAutoStart(this);
        new InstantAdTask(this, AD_AREA, AD_TYPE, AD_POSITION, new InstantAdTask.TaskCallBack() {
            @Override
            public void onResponse(AdvertData config) {
                // AppStartTest reads the package and MainActivity's class name back as the pkg and
                // clz extras of the SplashActivity intent.
                SplashActivity.start(WelcomeActivity.this, config, getPackageName(),
                        MainActivity.class.getName());
            }

            @Override
            public void onResponseError() {
                startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                finish();
            }
        }).execute();
    }
}
