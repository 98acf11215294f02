/*
 * Drives the tracker singleton against Collector and checks each beacon's query text: page views,
 * heartbeats, ids, retry after a 500, drops after a 404 and a bad URL, the 2000-character cut,
 * crash reports and orders. The tracker, TrackerUtils' statics and Collector all live for the
 * whole JVM. start therefore runs setup again before each test, then clears the queue and counters
 * after calling start so that nothing from earlier tests leaks in.
 */
package com.alnonia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * An array so the handler lambda can store into it; the crash test reads what the earlier
     * default handler received.
     */
    private final Throwable[] previousHandlerGot = new Throwable[1];
    private Application application;

    @Before
    public void start() throws Exception {
        application = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("123456");
        // Installed before tracker.start; the crash test expects this handler to get the thrown
        // exception after the tracker has reported it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerGot[0] = e);
        AlnoniaWebDissector tracker = AlnoniaWebDissector.getInstance();
        // Beacons go to each URL. The second has a scheme that cannot be opened, which
        // malformedUrlIsDroppedNotRetried relies on.
        tracker.setUrls(Collector.url(), "nohttp://127.0.0.1/pixel.gif");
        // The space is expected as %20 in gsuid.
        tracker.setUserId("user 1");
        tracker.start(application);
        Collector.beacons.clear();
        Collector.failures.set(0);
        Collector.rejections.set(0);
    }

    @Test
    public void resumeSendsPageViewAndPauseSendsHeartbeat() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        controller.get().setTitle("My cart");
        // resume is expected to send the page view and pause the heartbeat; the title set after
        // create is the one sent.
        controller.start().resume().pause();

        String pageView = Collector.next();
        // gsvid and gssid must be 16 word characters each, and gsdid follows from the device id
        // set in start being hashed by md5.
        assertTrue(pageView, pageView.matches("gsdelay=\\d+&gstype=pageview&gsvid=\\w{16}&gssid=\\w{16}"
                + "&gsuid=user%201&gsdid=E10ADC3949BA59ABBE56E057F20F883E"
                + "&gspage=android.app.Activity&gstitle=My%20cart"));
        String heartbeat = Collector.next();
        assertTrue(heartbeat, heartbeat.matches("gsdelay=\\d+&gstype=heartbeat&.*&gspage=android.app.Activity"));
    }

    @Test
    public void visitorIdIsKeptAcrossStartsAndSessionIdIsNot() throws Exception {
        String visitorId = TrackerUtils.visitorId;
        String sessionId = TrackerUtils.sessionId;
        AlnoniaWebDissector.getInstance().start(application);
        assertEquals(visitorId, TrackerUtils.visitorId);
        // A second start keeps the stored visitor id but makes a new session id.
        assertNotEquals(sessionId, TrackerUtils.sessionId);
        // Play services are absent under Robolectric, so the advertising id is empty.
        for (int i = 0; i < 50 && TrackerUtils.advertisingId == null; i++)
            Thread.sleep(100);
        assertEquals("", TrackerUtils.advertisingId);
    }

    @Test
    public void failedBeaconIsSentAgainUntil200() throws Exception {
        // One 500 and then 200, so the same beacon must arrive twice, differing at most in
        // gsdelay.
        Collector.failures.set(1);
        AlnoniaWebDissector.getInstance().trackHeartBeat();
        String first = Collector.next();
        String second = Collector.next();
        assertEquals(first.replaceFirst("gsdelay=\\d+", ""), second.replaceFirst("gsdelay=\\d+", ""));
    }

    @Test
    public void rejectedBeaconIsDroppedAndTheNextIsSent() throws Exception {
        // The first beacon gets a 404 and must not come again, so the next one seen is the second.
        Collector.rejections.set(1);
        AlnoniaWebDissector.getInstance().trackException("first", new Exception(), 0);
        AlnoniaWebDissector.getInstance().trackException("second", new Exception(), 0);
        assertTrue(Collector.next().contains("&gsdesc=first&"));
        assertTrue(Collector.next().contains("&gsdesc=second&"));
    }

    @Test
    public void malformedUrlIsDroppedNotRetried() throws Exception {
        ShadowLog.clear();
        AlnoniaWebDissector.getInstance().trackHeartBeat();
        Collector.next();
        // 2.5 seconds gives any retry of the bad URL time to log a second URL ERROR.
        Thread.sleep(2500);
        long errors = ShadowLog.getLogsForTag("TRACKER").stream().filter(log -> log.msg.equals("URL ERROR")).count();
        assertEquals(1, errors);
    }

    @Test
    public void longBeaconIsCutAt2000Characters() throws Exception {
        AlnoniaWebDissector.getInstance().trackException(null, new Exception("x".repeat(3000)), 0);
        // The whole URL is the collector address, "?" and the query, and it must total exactly
        // 2000 characters once the 3000-character message makes it too long.
        assertEquals(2000, Collector.url().length() + 1 + Collector.next().length());
    }

    @Test
    public void uncaughtExceptionSendsInnermostCauseAndReachesPreviousHandler() throws Exception {
        // The beacon must carry the innermost cause with number 0, while the previous handler gets
        // the outer RuntimeException itself.
        RuntimeException thrown = new RuntimeException(new IllegalStateException("boom"));
        Thread thread = new Thread(() -> {
            throw thrown;
        });
        thread.start();
        // join returns only after the dying thread has run the uncaught-exception handlers, so
        // previousHandlerGot is set by then.
        thread.join();

        assertTrue(Collector.next().matches("gsdelay=\\d+&gstype=exception&.*"
                + "&gsexception=java.lang.IllegalStateException&gsmessage=boom&gsnumber=0"));
        assertSame(thrown, previousHandlerGot[0]);
    }

    @Test
    public void trackedExceptionCarriesDescriptionAndNumber() throws Exception {
        AlnoniaWebDissector.getInstance().trackException("checkout", new IllegalArgumentException("no stock"), 2);
        assertTrue(Collector.next().matches(".*&gsdesc=checkout&gsexception=java.lang.IllegalArgumentException"
                + "&gsmessage=no%20stock&gsnumber=2"));
    }

    @Test
    public void orderWithoutTotalSumsProducts() throws Exception {
        // total stays 0, so it is summed: 2 × 2.5 = 5.0 plus 1 × 4.0 = 4.0 gives 9.0. The gift has
        // no price and quantity, so it adds to neither gstotal nor gsquan 3, and its "&" is sent
        // as %26.
        AlnoniaOrder order = order();
        AlnoniaProduct gift = new AlnoniaProduct();
        gift.name = "gift & card";
        order.products.add(gift);
        AlnoniaWebDissector.getInstance().trackOrder(order);
        assertTrue(Collector.next().matches("gsdelay=\\d+&gstype=order&.*&gsorderid=A-17&gstotal=9.0&gsquan=3&gscur=EUR"
                + "&gsproducts=orderid::A-17,,sku::sku1,,quantity::2,,unitPrice::2.5,,price::5.0,,currency::EUR"
                + ";;orderid::A-17,,sku::sku2,,quantity::1,,unitPrice::4.0,,price::4.0,,category::shoes,,currency::EUR"
                + ";;orderid::A-17,,name::gift%20%26%20card"));
    }

    @Test
    public void orderTotalIsSentAsGivenAndProductWithoutQuantityOrPriceHasNoneOfTheirFields() throws Exception {
        AlnoniaOrder order = order();
        // A positive total is sent as given, 20.0, although the products sum to 9.0.
        order.total = 20;
        AlnoniaProduct gift = new AlnoniaProduct();
        gift.name = "gift";
        order.products.add(gift);
        AlnoniaWebDissector.getInstance().trackOrder(order);
        assertTrue(Collector.next().matches(".*&gsorderid=A-17&gstotal=20.0&gsquan=3&gscur=EUR&gsproducts=.*"
                + ",,currency::EUR;;orderid::A-17,,name::gift"));
    }

    /**
     * A two-product EUR order, A-17, with no total set: 2 × 2.5 without a category and 1 × 4.0 in
     * shoes.
     */
    private static AlnoniaOrder order() {
        AlnoniaOrder order = new AlnoniaOrder();
        order.orderId = "A-17";
        order.currency = "EUR";
        order.products.add(product("sku1", 2, 2.5, null));
        order.products.add(product("sku2", 1, 4.0, "shoes"));
        return order;
    }

    private static AlnoniaProduct product(String sku, int quantity, double unitPrice, String category) {
        AlnoniaProduct product = new AlnoniaProduct();
        product.sku = sku;
        product.quantity = quantity;
        product.unitPrice = unitPrice;
        product.category = category;
        product.currency = "EUR";
        return product;
    }
}
