/*
 * Keeps an FB auth token read from a content provider of the package HORIZON_PACKAGE_NAME.
 * getInstance must run first: its private constructor fills the static resolver, package manager
 * and verifier fields and registers an observer on the account URI, and the query depends on those
 * fields. Each query checks the package through the verifier, then stores the accesstoken value of
 * the first row in sFbAuthToken. getFbAuthToken serves that cached value and queries again only
 * while it is null or empty, and the observer re-queries whenever the provider reports a change.
 */
package com.lorletix.cinema;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lorletix.cinema.analytics.OculusCinemaAnalyticsHelper;
import com.lorletix.cinema.trustedpackages.OculusVideoPackageVerifier;

/**
 * Helper class that fetches the FB auth token from Horizon's content provider
 * and checks whether Horizon offers the FB connect link activity
 * ({@link #HORIZON_FB_CONNECT_ACTION_LINK}).
 */
public class FbConnectHelper {
    // Package name for horizon app.
    protected static final String HORIZON_PACKAGE_NAME = "com.lorletix.horizon";

    // Protocol version category for horizon linked applications
    protected static final String HORIZON_CATEGORY_PROTOCOL_VER_20160302 =
            "com.lorletix.horizon.category.protocol.20160302";

    /**
     * Intent action of Horizon's FB connect link activity.
     */
    private static final String HORIZON_FB_CONNECT_ACTION_LINK =
            "com.lorletix.horizon.fbconnect.action.LINK";

    private static final Uri HORIZON_CONTENT_URI = Uri
            .parse("content://com.lorletix.horizon.fbconnect/account");

    private static final String PROJECTION_ACCESS_TOKEN = "accesstoken";

    private static FbConnectHelper sFbConnectHelper;
    private static String sFbAuthToken;
    /**
     * Although these fields are static, the instance constructor sets them, so they stay null
     * until getInstance first runs.
     */
    private static ContentResolver mContentResolver;
    private static PackageManager sPackageManager;
    private static ContentObserver mContentObserver;
    private static OculusVideoPackageVerifier mOculusVideoPackageVerifier;

    private FbConnectHelper(Context context) {
        mContentResolver = context.getContentResolver();
        sPackageManager = context.getPackageManager();
        mOculusVideoPackageVerifier = new OculusVideoPackageVerifier(context);
        registerContentObserver();
    }

    /**
     * The first context passed wins; later calls ignore their argument and return the existing
     * helper.
     */
    public static FbConnectHelper getInstance(Context context) {
        if (sFbConnectHelper == null) {
            sFbConnectHelper = new FbConnectHelper(context);
        }
        return sFbConnectHelper;
    }

    /**
     * Fire off a cursor query to the horizon content provider to get the FB auth token
     */
    protected static void queryFbAuthTokenFromHorizon() {

        // When the check fails, the method returns before touching sFbAuthToken, so any earlier
        // token stays cached.
        if (!mOculusVideoPackageVerifier.isManagedFirstPartyPackage(
                HORIZON_PACKAGE_NAME)) {
            Log.e("FbConnectHelper", "Horizon is not verified.");
            OculusCinemaAnalyticsHelper.reportFbConnectContentProviderErrorEvent(
                    "Horizon is not verified, build certificate doesn't match.");
            return;
        }

        String[] projection = new String[] {
                PROJECTION_ACCESS_TOKEN
        };

        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    HORIZON_CONTENT_URI,
                    projection,
                    null,//selection,
                    null,//selectionArgs,
                    null);//sortOrder
            if (cursor != null) {
                int colIdx = cursor.getColumnIndex(PROJECTION_ACCESS_TOKEN);
                // Only the first row is read; an empty cursor leaves sFbAuthToken unchanged and
                // reports neither success nor error.
                if (cursor.moveToNext()) {
                    sFbAuthToken = cursor.getString(colIdx);
                    OculusCinemaAnalyticsHelper.reportFbConnectContentProviderSuccessEvent();
                }
            } else {
                OculusCinemaAnalyticsHelper.reportFbConnectContentProviderErrorEvent(
                        "Horizon content provider cursor is null.");
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text null for the log line.
            Log.e("FbConnectHelper", String.valueOf(e.getMessage()));
            OculusCinemaAnalyticsHelper.reportFbConnectContentProviderErrorEvent(e.getMessage());
        } finally {
            // Closed in finally so the cursor is released on success, on an empty result and when
            // the query throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    protected static boolean hasValidFbUserAuthToken() {
        return sFbAuthToken != null && !TextUtils.isEmpty(sFbAuthToken);
    }

    protected static String getFbAuthToken() {
        // The provider is queried again at most once per call; if it still has no token, the
        // caller gets null or an empty string.
        boolean needQueryContentProvider = !hasValidFbUserAuthToken();
        if (!needQueryContentProvider) {
            return sFbAuthToken;
        }
        queryFbAuthTokenFromHorizon();
        // return whatever the query stored, possibly still null
        return sFbAuthToken;
    }

    protected static void unregisterContentObserver() {
        if (mContentObserver != null) {
            mContentResolver.unregisterContentObserver(mContentObserver);
        }
    }

    private static void registerContentObserver() {
        // The observer's handler uses the main looper, so change callbacks, and the provider query
        // inside them, run on the main thread.
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                queryFbAuthTokenFromHorizon();
            }
        };
        // With notifyForDescendants false, only changes reported for this exact URI trigger a
        // re-query.
        mContentResolver.registerContentObserver(HORIZON_CONTENT_URI, false, mContentObserver);
    }

    /**
     * True only when an activity inside HORIZON_PACKAGE_NAME handles the link action with both
     * categories.
     */
    protected boolean doesHorizonSupportFbConnect() {
        return getHorizonFbConnectResolve() != null;
    }

    protected Intent getIntentForCategoryAppSupport() {
        Intent intent = new Intent(HORIZON_FB_CONNECT_ACTION_LINK, null);
        // Needed because resolveActivity is called with MATCH_DEFAULT_ONLY, which only matches
        // activities that declare the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Protocol version category the target activity has to declare
        intent.addCategory(HORIZON_CATEGORY_PROTOCOL_VER_20160302);
        // Constrain the intent to the horizon package
        intent.setPackage(HORIZON_PACKAGE_NAME);
        return intent;
    }

    private ResolveInfo getHorizonFbConnectResolve() {
        Intent intent = getIntentForCategoryAppSupport();
        return sPackageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }
}
