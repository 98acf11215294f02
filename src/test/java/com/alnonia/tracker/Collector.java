/*
 * Gives the tests a local HTTP endpoint for beacons. url starts one server per JVM on a free port
 * and returns its pixel address. Every request's raw query is queued in beacons, and next waits up
 * to 10 seconds for the oldest one. The counters set the reply code and are shared by all tests in
 * the JVM, so each test must reset them.
 */
package com.alnonia.tracker;

import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A collector on 127.0.0.1 that keeps the query of every beacon it gets; it answers 404 while
 * rejections is positive, then 500 while failures is positive, then 200.
 */
final class Collector {
    static final BlockingQueue<String> beacons = new LinkedBlockingQueue<>();
    static final AtomicInteger failures = new AtomicInteger();
    static final AtomicInteger rejections = new AtomicInteger();
    private static String url;

    static synchronized String url() throws IOException {
        if (url == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Queued before replying, so a beacon that gets an error code is still seen.
                beacons.add(exchange.getRequestURI().getRawQuery());
                // getAndDecrement tests the old value, so rejections at 1 gives one 404 and then
                // goes negative, leaving later requests to the failures check.
                exchange.sendResponseHeaders(rejections.getAndDecrement() > 0 ? 404
                        : failures.getAndDecrement() > 0 ? 500 : 200, -1);
                exchange.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pixel.gif";
        }
        return url;
    }

    static String next() throws InterruptedException {
        String beacon = beacons.poll(10, TimeUnit.SECONDS);
        assertNotNull("no beacon reached the collector", beacon);
        return beacon;
    }
}
