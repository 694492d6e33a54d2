/*
 * Shows a full-screen splash ad from the AdvertData in the intent, with a countdown label in the
 * top-right corner, then either finishes or launches a given package and class. start passes a
 * target component and finishes the calling activity. startForResult returns to the caller and can
 * ask ADView to dismiss after a click. The countdown ends after the config's showDuration, or
 * earlier when the user taps the label, and both paths go through skip. A missing config skips at
 * once.
 */
package com.daldevel.ad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 开屏广告 显示广告 >> 跳到指定的activity
 *
 */
public class SplashActivity extends Activity {
    private ADView mAdView;
    private CountDownTimer mAdCountDownTimer;
    private TextView mCountDown;
    public static final int REQUEST_SPLASH = 110;
    private FrameLayout mContentView;

    /**
     * pkg and clz name the component that skip launches, and both must be non-null or the splash
     * only finishes. The caller is finished only when the context is an Activity.
     */
    public static void start(Context context, AdvertData conf, String skipPkg, String skipClz) {
        Intent i = new Intent();
        i.putExtra("pkg", skipPkg);
        i.putExtra("clz", skipClz);
        i.putExtra("conf", conf);
        i.setClass(context, SplashActivity.class);
        context.startActivity(i);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static void startForResult(Activity activity, AdvertData conf) {
        startForResult(activity, conf, false);
    }

    /**
     * The result arrives under REQUEST_SPLASH. isDismissAfterClick is passed on to
     * ADView.setDismissAfterClick.
     */
    public static void startForResult(Activity activity, AdvertData conf, boolean isDismissAfterClick) {
        Intent i = new Intent();
        i.putExtra("conf", conf);
        i.putExtra("isDismissAfterClick", isDismissAfterClick);
        i.setClass(activity, SplashActivity.class);
        activity.startActivityForResult(i, REQUEST_SPLASH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RESULT_OK is set before anything else, so every exit path, including a missing config or
        // the back button, reports OK.
        setResult(Activity.RESULT_OK);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContentView = new FrameLayout(this);
        mContentView.setBackgroundColor(Color.WHITE);
        mContentView.setLayoutParams(vlp);
        setContentView(mContentView);
        AdvertData config = (AdvertData) getIntent().getSerializableExtra("conf");
        if (config == null) {
            skip();
        } else {
            mAdView = new ADView(this);
            mAdView.setDismissAfterClick(getIntent().getBooleanExtra("isDismissAfterClick", false));
            mContentView.addView(mAdView);
            mAdView.show(config);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Margins and padding are raw pixels, not dp, so their visual size changes with screen
            // density.
            flp.topMargin = 20;
            flp.rightMargin = 20;
            flp.gravity = Gravity.TOP | Gravity.RIGHT;

            mCountDown = new TextView(this);
            mCountDown.setLayoutParams(flp);
            mCountDown.setTextColor(Color.WHITE);
            mCountDown.setPadding(30, 15, 30, 15);
            mCountDown.setBackground(getResources().getDrawable(R.drawable.bg_ad_count_down));
            mContentView.addView(mCountDown);
            // showDuration is the total time in milliseconds, with a tick every second.
            // millisUntilFinished is truncated to whole seconds, so 2950 ms shows 2. onFinish then
            // shows 0 and calls skip.
            mAdCountDownTimer = new CountDownTimer(config.showDuration, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long c = millisUntilFinished / 1000;
                    mCountDown.setText(getString(R.string.skip, c));
                }

                @Override
                public void onFinish() {
                    mAdCountDownTimer.cancel();
                    mCountDown.setText(getString(R.string.skip, 0));
                    skip();
                }
            }.start();
            mAdCountDownTimer.start();
            // Cancelling the timer before skip keeps onFinish from calling skip a second time.
            mCountDown.setOnClickListener(view -> {
                mAdCountDownTimer.cancel();
                skip();
            });
        }
    }

    /**
     * Launches the pkg/clz component when both extras are present and finishes in either case.
     * With startForResult neither extra is set, so it only finishes and returns to the caller.
     */
    public void skip() {
        String pkg = getIntent().getStringExtra("pkg");
        String clz = getIntent().getStringExtra("clz");
        if (pkg != null && clz != null) {
            ComponentName cp = new ComponentName(pkg, clz);
            Intent i = new Intent();
            i.setComponent(cp);
            startActivity(i);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so a screen closed early does not skip() again later.
        if (mAdCountDownTimer != null) {
            mAdCountDownTimer.cancel();
        }
    }
}
