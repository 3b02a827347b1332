/*
 * Stand-in for the Google Analytics for Android SDK's GoogleAnalyticsTracker: one process-wide
 * tracker whose session queues page views until dispatch() hands them out (to the log) and
 * empties the queue. Nothing is sent over the network and there is no periodic dispatch.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    private static GoogleAnalyticsTracker sInstance;

    private String mAccountId;
    private final List<String> mQueue = new ArrayList<String>();

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    /**
     * The dispatch period (seconds) of the real SDK is not used: hits wait for dispatch().
     */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        startNewSession(accountId, context);
    }

    public synchronized void startNewSession(String accountId, Context context) {
        mAccountId = accountId;
    }

    public synchronized void trackPageView(String pageUrl) {
        if (mAccountId == null) {
            throw new IllegalStateException("Must call startNewSession first");
        }
        mQueue.add(pageUrl);
    }

    /**
     * Hands out every queued page view and empties the queue. Returns false when nothing was
     * queued.
     */
    public synchronized boolean dispatch() {
        if (mQueue.isEmpty()) {
            return false;
        }
        for (String page : mQueue) {
            Log.i(TAG, "dispatch " + mAccountId + " " + page);
        }
        mQueue.clear();
        return true;
    }

    /**
     * Ends the session; queued page views stay until the next dispatch().
     */
    public synchronized void stopSession() {
        mAccountId = null;
    }
}
