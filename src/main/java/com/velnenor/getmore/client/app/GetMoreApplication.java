/*
 * Starts app-wide services when the process launches, but only if AppEnabledChecker reports the
 * app enabled; tag-manager tracking starts only when the analytics_enable resource flag is true,
 * while AnalyticsCore is initialized regardless of that flag.
 */
package com.velnenor.getmore.client.app;

import android.app.Application;
import android.util.Log;

import com.velnenor.getmore.analytics.TagManagerTracker;
import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.analytics.AnalyticsCore;
import com.velnenor.getmore.client.network.ServiceUrls;
import com.velnenor.getmore.util.AppEnabledChecker;

/**
 * Application class for the GetMore client.
 */
public class GetMoreApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Skipping this branch leaves both analytics components uninitialized for the process.
        if (AppEnabledChecker.isEnabled(getApplicationContext())) {
            Log.v("GetMoreApplication", "Starting, version: " + ServiceUrls.VALUE_APP_VERSION);
            if (getResources().getBoolean(R.bool.analytics_enable)) {
                TagManagerTracker.initialize(this);
            }
            AnalyticsCore.init(this);
        }
    }
}
