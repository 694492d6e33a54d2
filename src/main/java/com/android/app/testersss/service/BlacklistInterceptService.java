/*
 * Declares a started-only service: onBind returns null, so clients cannot bind.
 */
package com.android.app.testersss.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BlacklistInterceptService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
