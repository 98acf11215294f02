/*
 * Runs the tracker with debug mode on and phone-state permission denied. It checks that the page
 * view beacon is logged under TRACKER as a full URL, that the device-id failure is logged with its
 * SecurityException, and that nothing reaches the collector.
 */
package com.alnonia.tracker;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

/**
 * Debug mode holds from the first beacon on, so it has a test class, and so a JVM, of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugModeTest {
    @Test
    public void beaconsAreLoggedNotSentAndDeviceIdErrorIsReported() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // With the permission denied, the test expects getDeviceId to throw SecurityException,
        // which newBundle reports as "getDeviceId".
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        AlnoniaWebDissector tracker = AlnoniaWebDissector.getInstance();
        String url = Collector.url();
        tracker.setUrls(url);
        // Set before start and before the activity exists, since debug mode only holds when set
        // before the first beacon.
        tracker.setDebugMode(true);
        tracker.start(application);
        Robolectric.buildActivity(Activity.class).setup();

        boolean logged = false;
        // Polls for up to 50 × 100 ms = 5 seconds, as the log line may come after setup returns.
        for (int i = 0; i < 50 && !logged; i++) {
            Thread.sleep(100);
            logged = ShadowLog.getLogsForTag("TRACKER").stream().anyMatch(log -> log.msg.startsWith(url + "?gsdelay=")
                     && log.msg.contains("&gstype=pageview&"));
        }
        assertTrue(logged);
        assertTrue(ShadowLog.getLogsForTag("TRACKER").stream()
                .anyMatch(log -> log.msg.equals("getDeviceId") && log.throwable instanceof SecurityException));
        // One second with no beacon shows the URL was logged instead of sent.
        assertNull(Collector.beacons.poll(1, TimeUnit.SECONDS));
    }
}
