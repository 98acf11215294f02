/*
 * Turns app events into beacons and sends them. start registers lifecycle and crash tracking and
 * fills the static ids held in TrackerUtils. Each track method gets the common pairs from
 * newBundle, adds its own, and has QueryBuilder turn them into a query. The query then goes
 * through the synchronized track to the one TrackerUtils instance. newBundle reads the context and
 * ids that start sets, so start must run before any beacon is built. currentPage carries the last
 * page name from page views to heartbeats.
 */
package com.alnonia.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

/**
 * The tracker's entry point: an app calls getInstance().start(application) in
 * Application.onCreate, and every beacon goes out through the one TrackerUtils instance.
 */
public final class AlnoniaWebDissector {
    private static final AlnoniaWebDissector instance = new AlnoniaWebDissector();

    private final TrackerUtils trackerUtils = new TrackerUtils();
    private final TextHolder currentPage = new TextHolder();
    private Context context;

    public static AlnoniaWebDissector getInstance() {
        return instance;
    }

    public void start(Application application) {
        context = application;
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        new UncaughtExceptionTracker();
        // The advertising id is fetched on its own thread, so TrackerUtils.advertisingId may still
        // be unset when the first beacons are built.
        new AdvertisingIdThread(application).start();
        // A new session id on every call, so calling start again begins a new session.
        TrackerUtils.sessionId = TrackerUtils.generateId();
        // The visitor id is made once and kept across starts.
        SharedPreferences preferences = application.getSharedPreferences("alnonia_tracker", Context.MODE_PRIVATE);
        TrackerUtils.visitorId = preferences.getString("visitorId", null);
        if (TrackerUtils.visitorId == null) {
            TrackerUtils.visitorId = TrackerUtils.generateId();
            preferences.edit().putString("visitorId", TrackerUtils.visitorId).apply();
        }
        // Only the first element of the pair that getMacAddress returns is kept.
        TrackerUtils.macAddress = TrackerUtils.getMacAddress().first;
        try {
            TrackerUtils.version = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A failed lookup is only logged; version keeps whatever it held before and start
            // carries on.
            reportError("getVersion", e);
        }
    }

    /**
     * Must be called before the first beacon.
     */
    public void setDebugMode(boolean debugMode) {
        trackerUtils.debugMode = debugMode;
    }

    /**
     * Must be called before the first beacon.
     */
    public void setUrls(String... urls) {
        trackerUtils.urls = urls;
    }

    public void setUserId(String userId) {
        TrackerUtils.userId = userId;
    }

    void trackPageView(Activity activity) {
        // Remembered so trackHeartBeat can report the page last viewed.
        currentPage.text = activity.getClass().getName();
        ArrayList<Pair<String, String>> bundle = newBundle("pageview");
        bundle.add(new Pair<>("gspage", currentPage.text));
        // String.valueOf turns a null title into the text "null" instead of failing.
        bundle.add(new Pair<>("gstitle", String.valueOf(activity.getTitle())));
        track(QueryBuilder.buildQuery(bundle));
    }

    void trackHeartBeat() {
        ArrayList<Pair<String, String>> bundle = newBundle("heartbeat");
        bundle.add(new Pair<>("gspage", currentPage.text));
        track(QueryBuilder.buildQuery(bundle));
    }

    public void trackException(String description, Exception exception, int number) {
        ArrayList<Pair<String, String>> bundle = newBundle("exception");
        bundle.add(new Pair<>("gsdesc", description));
        // A null exception throws here, while a null description or message is passed on as a null
        // value.
        bundle.add(new Pair<>("gsexception", exception.getClass().getName()));
        bundle.add(new Pair<>("gsmessage", exception.getMessage()));
        bundle.add(new Pair<>("gsnumber", String.valueOf(number)));
        track(QueryBuilder.buildQuery(bundle));
    }

    /**
     * Products are joined by ";;" in gsproducts.
     */
    public void trackOrder(AlnoniaOrder order) {
        // The common fields go through buildQuery first; the order and product parts are then
        // appended as raw text after it.
        StringBuilder builder = new StringBuilder(QueryBuilder.buildQuery(newBundle("order")));
        QueryBuilder.appendOrder(builder, order);
        for (int i = 0; i < order.products.size(); i++) {
            // The separator goes only between entries, so a single product gets none and an empty
            // list adds nothing after appendOrder's output.
            if (i > 0)
                builder.append(";;");
            // The order goes along with each product, which is why every entry in the tests
            // repeats orderid::A-17.
            QueryBuilder.appendProduct(builder, order.products.get(i), order);
        }
        track(builder.toString());
    }

    /**
     * Internal failures are logged under the tag TRACKER with the place as the message, which
     * DebugModeTest matches on.
     */
    void reportError(String where, Exception e) {
        Log.e("TRACKER", where, e);
    }

    /**
     * The type and identity fields that every beacon carries.
     */
    private ArrayList<Pair<String, String>> newBundle(String type) {
        // deviceId stays null when the lookup throws, such as a SecurityException without
        // phone-state permission, and the beacon is still built.
        String deviceId = null;
        try {
            deviceId = TrackerUtils.getDeviceId(context);
        } catch (Exception e) {
            reportError("getDeviceId", e);
        }
        ArrayList<Pair<String, String>> bundle = new ArrayList<>();
        // This order fixes the order in the query. The tests' page view match expects gstype,
        // gsvid, gssid, gsuid and then gsdid, with gsadid and gsmac absent.
        bundle.add(new Pair<>("gstype", type));
        bundle.add(new Pair<>("gsvid", TrackerUtils.visitorId));
        bundle.add(new Pair<>("gssid", TrackerUtils.sessionId));
        bundle.add(new Pair<>("gsuid", TrackerUtils.userId));
        bundle.add(new Pair<>("gsadid", TrackerUtils.advertisingId));
        bundle.add(new Pair<>("gsmac", TrackerUtils.md5(TrackerUtils.macAddress)));
        bundle.add(new Pair<>("gsdid", TrackerUtils.md5(deviceId)));
        bundle.add(new Pair<>("gsver", TrackerUtils.version));
        return bundle;
    }

    /**
     * synchronized so that beacons built on different threads, such as the crash path, reach
     * trackerUtils one at a time, each with the time it was queued.
     */
    private synchronized void track(String query) {
        trackerUtils.track(query, System.currentTimeMillis());
    }
}
