/*
 * Bound-only service that creates one DubbingBinder, returns it to every client and calls stopAll
 * on destroy, so its worker threads end.
 */
package com.pelbelor.fep.aphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DubbingService extends Service {
    private DubbingBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DubbingBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binder.stopAll();
    }
}
