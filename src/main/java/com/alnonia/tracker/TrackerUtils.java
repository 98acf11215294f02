/*
 * Keeps shared tracking state and helpers: static identifiers for session, visitor, user, device
 * and advertising, random id generation, MAC lookup and MD5 hashing. The instance side fans each
 * hit out to one BeaconSender per entry in urls, creating the senders lazily on the first track
 * call.
 */
package com.alnonia.tracker;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;

final class TrackerUtils {
    static String sessionId;
    static String visitorId;
    static String userId;
    static String macAddress;
    static String advertisingId;
    static String version;
    private static String deviceId;

    /**
     * Each character comes from a 36-character alphabet, picked by rounding a random value in [0,
     * 35] to an index.
     */
    static String randomString(int length) {
        String result = "";
        String randomMatrix = "abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < length; i++) {
            result += randomMatrix.charAt((int) Math.round(Math.random() * 35));
        }
        return result;
    }

    /**
     * Generate a random id by combining a string of timestamp and a random number string.
     * ATTENTION: The timestamp is truncated to seconds.
     *
     * @return random id
     */
    static String generateId() {
        String s = String.valueOf(System.currentTimeMillis());
        // Dropping the last three digits turns milliseconds into seconds; e.g. "1234567890123"
        // becomes "1234567890" before six random characters are added.
        s = s.substring(0, s.length() - 3);
        return s + randomString(6);
    }

    /**
     * Returns the telephony device id, cached after the first lookup.
     */
    static String getDeviceId(Context context) {
        // Only a non-null id is cached, so a null result from the telephony service is looked up
        // again on the next call.
        if (deviceId == null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
        return deviceId;
    }

    /**
     * Get MAC address of the first wlan interface, without and with colons.
     * A pair of empty strings will be returned if none is found or any error occurs.
     */
    static Pair<String, String> getMacAddress() {
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (nets.hasMoreElements()) {
                NetworkInterface netInterface = nets.nextElement();
                byte[] macBytes = netInterface.getHardwareAddress();
                int wlanIndex = netInterface.getName().indexOf("wlan");
                // Interfaces without a hardware address, such as loopback, are skipped.
                if (macBytes == null || macBytes.length == 0) {
                    continue;
                }

                StringBuilder macbuf = new StringBuilder();
                StringBuilder colonMacBuf = new StringBuilder();
                for (byte b : macBytes) {
                    macbuf.append(String.format("%02X", b));
                    colonMacBuf.append(String.format("%02X:", b));
                }
                if (colonMacBuf.length() > 0) {
                    // Removes the trailing colon, so bytes 0A 1B give "0A1B" and "0A:1B".
                    colonMacBuf.deleteCharAt(colonMacBuf.length() - 1);
                }
                // Only an interface whose name contains "wlan" is returned; earlier non-wlan
                // interfaces are formatted and then passed over.
                if (wlanIndex != -1)
                    return new Pair(macbuf.toString(), colonMacBuf.toString());
            }
        } catch (Exception e) {
            AlnoniaWebDissector.getInstance().reportError("getMAC", e);
        }
        return new Pair("", "");
    }

    /**
     * Generate MD5 by a input String
     *
     * @param str: String to be encoded
     * @return md5 result
     */
    static String md5(String str) {
        if (str == null || str.equals(""))
            return str;
        char hexDigits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F',
        };
        try {
            // getBytes uses the platform default charset, so the hash depends on that encoding.
            byte[] btInput = str.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            char[] strs = new char[md.length * 2];
            int k = 0;
            for (byte byte0 : md) {
                // Each digest byte becomes two uppercase hex digits, high nibble first; masking
                // with 0xf after the shift keeps the index in 0..15 for negative bytes, giving 32
                // characters for the 16-byte digest.
                strs[k++] = hexDigits[byte0 >>> 4 & 0xf];
                strs[k++] = hexDigits[byte0 & 0xf];
            }

            return new String(strs);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean started = false;
    /**
     * Read only when the senders are created, so it must be set before the first track call.
     */
    boolean debugMode = false;

    String[] urls = new String[]{
            "http://recv.collector-a.example/pixel.gif",
            "http://www.collector-b.example/recv/pixel.gif"
    };

    private BeaconSender[] senders;

    /**
     * Each sender has its own queue and thread, so every hit is queued once per URL and delivered
     * to every collector independently.
     */
    public void track(String string, long time) {
        if (!started) {
            int length = urls.length;
            senders = new BeaconSender[length];
            for (int i = 0; i < length; i++) {
                senders[i] = new BeaconSender(urls[i], debugMode);
            }
            started = true;
        }
        for (int i = 0; i < urls.length; i++) {
            senders[i].enqueue(string, time);
        }
    }
}
