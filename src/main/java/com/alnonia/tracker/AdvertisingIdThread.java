package com.alnonia.tracker;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Helper class to invoke Advertising ID getting method.
 * Make sure Google Play Service exists then store the Advertising ID,
 * or an empty string if it fails.
 */
final class AdvertisingIdThread extends Thread {
    private Context context;

    AdvertisingIdThread(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            // Throws when the Play services client is absent, which leaves an empty id instead of
            // failing the thread.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            TrackerUtils.advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            TrackerUtils.advertisingId = "";
        }
    }
}
