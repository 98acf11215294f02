/*
 * Delivers tracking hits to one collector URL through a bounded queue drained by a dedicated
 * background thread. The enqueue method only adds to the queue, and the worker thread started in
 * the constructor takes items one at a time and sends each as a GET request. An item that fails to
 * send is kept in the current field and retried every second until send reports it may be dropped,
 * so items go out in enqueue order.
 */
package com.alnonia.tracker;

import android.util.Log;
import android.util.Pair;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;

final class BeaconSender {

    /**
     * Sentinel meaning no item is in progress; the worker checks for its empty text before taking
     * the next item.
     */
    private static final Pair<String, Long> emptyItem = new Pair<>("", 0L);

    /**
     * Holds at most 1000 pending hits; offer does not block, so hits enqueued while the queue is
     * full are discarded.
     */
    private ArrayBlockingQueue<Pair<String, Long>> queue = new ArrayBlockingQueue<>(1000);
    private boolean debug;
    private String url;
    /**
     * Written and read only by the worker thread, and holds the item being retried across loop
     * passes.
     */
    private Pair<String, Long> current;

    public BeaconSender(String url, boolean isDebug) {
        this.url = url;
        this.debug = isDebug;
        this.current = emptyItem;

        new Thread() {
            @Override
            public final void run() {
                // Exceptions, including an interrupted sleep or take, are swallowed so the loop
                // keeps running for the life of the process.
                while (true) {
                    try {
                        if (current.first.equals(""))
                            current = queue.take();
                        if (send(current))
                            current = emptyItem;
                        else
                            sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
    }

    /**
     * 放置数据
     */
    protected final void enqueue(String string, long time) {
        // The enqueue time is stored so send can report how long the hit waited.
        queue.offer(new Pair<String, Long>(string, time));
    }

    /**
     * Sends one queued item; returns true when the item should be dropped from the queue.
     */
    private boolean send(Pair<String, Long> pair) {
        // gsdelay is the wait in milliseconds; e.g. an item enqueued 3000 ms ago gives
        // "?gsdelay=3000" followed by its query text.
        String s = url + "?gsdelay=" + (System.currentTimeMillis() - pair.second) + pair.first;
        // Long URLs are cut to their first 2000 characters, which can drop trailing parameters.
        if (s.length() > 2000) {
            s = s.substring(0, 2000);
        }
        // In debug mode nothing goes over the network; the URL is logged and the item counts as
        // sent.
        if (debug) {
            Log.i("TRACKER", s);
            return true;
        } else {
            URL url;
            try {
                url = new URL(s);
            } catch (MalformedURLException e) {
                Log.e("TRACKER", "URL ERROR", e);
                return true;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                int statusCode = connection.getResponseCode();
                if (statusCode < 400)
                    connection.getInputStream().close();
                // Server errors (5xx) and exceptions cause a retry; any other status, such as a
                // client error, would come again, so it removes the item.
                return statusCode < 500;
            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached only when the connection or response read throws, so the worker sleeps and
        // retries the same item.
        return false;
    }

}
