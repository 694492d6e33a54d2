/*
 * Tests MyTouchListener's click rule and Util.dp2px. A touch that ends within the scaled touch
 * slop of where it began counts as one click. dp values scale by the screen density.
 */
package com.daldevel.ad;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MyTouchListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int clicks;

    private void touch(View view, float upX, float upY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    @Test
    public void aReleaseWithinTheTouchSlopClicksALongerMoveDoesNot() {
        View view = new View(app);
        view.setOnTouchListener(new MyTouchListener() {
            @Override
            protected void onClick(View v) {
                clicks++;
            }
        });
        int slop = ViewConfiguration.get(app).getScaledTouchSlop();
        // Moving exactly slop on both axes still clicks, so the limit is inclusive and checked per
        // axis, not on the diagonal distance.
        touch(view, 100 + slop, 100 - slop);
        assertEquals(1, clicks);
        touch(view, 100, 100 + slop + 1);
        // One pixel past slop on either axis alone cancels the click, so the count stays 1.
        touch(view, 100 + slop + 1, 100);
        assertEquals(1, clicks);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dp2pxUsesTheDensity() {
        // xhdpi has density 2, so 10 dp gives 20 px.
        assertEquals(20f, Util.dp2px(app, 10), 0.001f);
    }
}
