/*
 * Application entry point that hands startup to the ApplicationLike class named as a string,
 * loaded through the Tinker loader.
 */
package com.pelbelor.fep.aphone;

import android.content.Context;
import android.support.multidex.MultiDex;

import zhl.common.oauth.OauthApplication;

public class OwnApplication extends OauthApplication {

    public OwnApplication() {

        super(7, "com.pelbelor.fep.aphone.OwnApplicationLike",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }

    @Override
    protected void attachBaseContext(final Context base) {

        // Installed before super so that classes in secondary dex files can be loaded during the
        // delegate's startup.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }
}
