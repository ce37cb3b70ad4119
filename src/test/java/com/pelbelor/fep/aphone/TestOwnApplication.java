package com.pelbelor.fep.aphone;

import android.content.Context;

/**
 * The app as Robolectric starts it for each test (Robolectric takes "Test" + the manifest's application when the tests
 * hold one): the real OwnApplication, started on the device AppDriver.device() sets up, as a phone's app starts on a
 * phone that is already there.
 */
public class TestOwnApplication extends OwnApplication {

    @Override
    protected void attachBaseContext(Context base) {
        // The device is set up before super.attachBaseContext, so the application finds it from
        // its very first step.
        AppDriver.device();
        super.attachBaseContext(base);
    }
}
