/*
 * Builds and logs analytics events for video outcomes: GraphQL load errors, API errors,
 * account-link launches and content-provider results. Every public method goes through
 * createEvent, which makes an event with "event" and "result" extras and an optional "exception"
 * extra, and then logs it at once. The launch reports also log a second account-link event, so one
 * call logs two events. All methods are static and keep no state.
 */
package com.lorletix.cinema.analytics;

import android.text.TextUtils;

import libraries.marauder.analytics.AnalyticsEvent;

public class OculusCinemaAnalyticsHelper {
    private static final String EVENT_NAME_KEY = "event";

    private static final String EXCEPTION_TYPE_KEY = "exception";
    private static final String GRAPHQL_QUERY_ID_KEY = "graphqlQueryId";
    private static final String OCULUS_CINEMA_EVENT_NAME = "oculus_cinema_events";
    private static final String OCULUS_CINEMA_MODULE_NAME = "oculus_videos";
    private static final String RESULT_TYPE_KEY = "result";

    public static void reportGraphQLErrorEvent(String graphQlQueryId, String exceptionType) {
        // The joined strings give event "GraphQLLoading" with result "GraphQLError".
        AnalyticsEvent event = createEvent(
                "GraphQL" + "Loading",
                "GraphQL" + "Error",
                exceptionType);
        // The query id is added after createEvent returns, so it must be set before log() is
        // called.
        event.addExtra(GRAPHQL_QUERY_ID_KEY, graphQlQueryId);
        event.log();
    }

    public static void reportFacebookAPIErrorEvent(String resultType, String exceptionType) {
        createEvent("FacebookAPI", resultType, exceptionType).log();
    }

    public static void reportFbConnectLaunchHorizonSuccessEvent(String uniqueId) {
        createEvent("FbConnectHorizonLaunchEvent", "success", null)
                .log();
        createMoonlightEvent()
                .addExtra("account_link_event", "launch_from_video")
                .addExtra("account_link_external_session_id", uniqueId)
                .log();
    }

    public static void reportFbConnectLaunchHorizonErrorEvent(String exceptionType) {
        createEvent("FbConnectHorizonLaunchEvent", "error", null)
                .log();
        // The first event passed null and carries only result "error", so the cause is recorded
        // only on this second event.
        createMoonlightEvent()
                .addExtra("account_link_event", "launch_from_video_failed")
                .addExtra("exception", exceptionType)
                .log();
    }

    public static void reportFbConnectContentProviderSuccessEvent() {
        reportFbConnectContentProviderEvent("success", null);
    }

    public static void reportFbConnectContentProviderErrorEvent(String exceptionType) {
        reportFbConnectContentProviderEvent("error", exceptionType);
    }

    private static void reportFbConnectContentProviderEvent(String resultType, String exceptionType) {
        createEvent("FbConnectContentProvider",
                resultType, exceptionType).log();
    }

    private static AnalyticsEvent createEvent(String eventName, String resultType, String exceptionType) {
        AnalyticsEvent event = new AnalyticsEvent(OCULUS_CINEMA_EVENT_NAME, OCULUS_CINEMA_MODULE_NAME)
                .addExtra(EVENT_NAME_KEY, eventName)
                .addExtra(RESULT_TYPE_KEY, resultType);
        // Both null and "" leave the extra out, so the success paths get only "event" and
        // "result".
        if (!TextUtils.isEmpty(exceptionType)) {
            event.addExtra(EXCEPTION_TYPE_KEY, exceptionType);
        }
        return event;
    }

    private static AnalyticsEvent createMoonlightEvent() {
        // Uses the one-argument constructor, unlike createEvent, and every such event starts with
        // the same "account_link_type" extra.
        return new AnalyticsEvent("moonlight_account_link")
                .addExtra("account_link_type", "link_account_facebook");
    }
}
