/*
 * Sets up process-wide services for the app. Crash capture and crash upload start in
 * attachBaseContext, which runs before onCreate, so they cover failures during the rest of
 * startup. onCreate then installs the analytics logger, starts Parse and its push service, and
 * creates the FB connect helper before asking it for the auth token.
 */
package com.lorletix.cinema;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.facebook.acra.ACRA;
import com.facebook.acra.ErrorReporter;
import com.facebook.breakpadmanager.BreakpadManager;
import com.lorletix.crashreporter.OculusCrashReporter;
import com.lorletix.vrmediaplayer.analytics.FacebookAnalyticsHelper;
import com.parse.Parse;
import com.parse.PushService;

import libraries.marauder.analytics.Analytics;
import libraries.marauder.analytics.AnalyticsUploader;
import libraries.marauder.analytics.JNIDefaultAnalyticsLogger;

public class CinemaApplication extends Application {


    public static final String FB_APP_ID = "YOUR_FB_APP_ID";
    private static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
    private static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        initializeCrashHandling();
        initializeCrashReporting();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAnalytics();

        Parse.initialize(this, PARSE_APP_ID, PARSE_CLIENT_KEY);
        PushService.startServiceIfRequired(this);

        FbConnectHelper.getInstance(this);
        // Must follow getInstance, because the query reads the content resolver and package
        // verifier that only the helper's constructor stores in static fields.
        FbConnectHelper.queryFbAuthTokenFromHorizon();
    }

    private void initializeCrashHandling() {
        // Guarded so crash capture is not started a second time when it is already active in this
        // process.
        if (!BreakpadManager.isActive()) {
            BreakpadManager.start(this);
        }
    }

    private void initializeCrashReporting() {
        ErrorReporter acraErrorReporter = ACRA.init(
                new OculusCrashReporter(this),
                OculusCrashReporter.getErrorUploadURI(FB_APP_ID).toString(),
                false);

        acraErrorReporter.putCustomData(
                "app",
                "OculusVideo");
        acraErrorReporter.putCustomData(
                "fb_app_id",
                FB_APP_ID);
    }

    private void initAnalytics() {
        // Fallback values, kept when the package lookup below throws NameNotFoundException.
        String versionName = "1.0";
        String versionCode = "1";

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // versionCode is an int, so concatenating it with an empty string turns it into the
            // String the logger takes.
            versionCode =  ""+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never get here - we're querying our own package
        }
        // ANDROID_ID from secure settings is passed to the logger as its device identifier.
        final String deviceId = Settings.Secure.getString(getApplicationContext()
                        .getContentResolver(),
                Settings.Secure.ANDROID_ID);
        final String deviceName = FacebookAnalyticsHelper.getDeviceName();

        Analytics.setLogger(new JNIDefaultAnalyticsLogger(
                this /* deviceProperties */,
                deviceId,
                versionName,
                versionCode,
                FB_APP_ID /* fbAppId */,
                new AnalyticsUploader(this /* noRedirectContext */,
                        FB_APP_ID,
                        "YOUR_FB_APP_SECRET"),
                null /* oculusUserId */,
                null /* fbUserId */,
                deviceName));
    }
}
