/*
 * Runs the library end to end the way an app would, as a Robolectric test against a transceiver
 * server that is already running. It first initializes the GollumFirebase singleton with the
 * application context and logs two custom events. It then opens a transceiver, tunes it, asks for
 * chip info, measures power for a while, sends three bytes and closes. The transceiver is an
 * anonymous subclass whose RSSI callback prints each value and then defers to the base callback.
 */
package com.dratavia.gollum.api.gollumandroidlib;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it. Start the transceiver server first (see README), then run
 * mvn -q test -Dtest=GollumExample
 */
@RunWith(RobolectricTestRunner.class)
public class GollumExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        GollumFirebase firebase = GollumFirebase.getInstance();
        firebase.initialize(context);
        firebase.logCustomEvent("pd_cc1111_register_read_success", "reg", "0x1F");
        firebase.logCustomEvent("pd_example_score", 42);
        System.out.println("GollumFirebase initialized, two custom events logged");

        Sub1GHzRfTransceiver trx = new Sub1GHzRfTransceiver() {
            @Override
            public int receivePowerMeasRssi(int rssi) {
                System.out.println("RSSI: " + rssi);
                return super.receivePowerMeasRssi(rssi);
            }
        };
        System.out.println("rfOpen: " + trx.rfOpen());
        System.out.println("setFrequency: " + trx.setFrequency(433920000));
        System.out.println("getTrxInfo: " + trx.getTrxInfo() + ", chip name: " + trx.chipName);
        System.out.println("powerMeasStart: " + trx.powerMeasStart(0));
        // The measurement keeps running during the sleep, so RSSI callbacks have time to arrive
        // and print before powerMeasStop.
        Thread.sleep(200);
        System.out.println("powerMeasStop: " + trx.powerMeasStop());
        System.out.println("sendStream: " + trx.sendStream(new byte[]{0x55, 0x2A, 0x7E}, 3));
        System.out.println("rfClose: " + trx.rfClose());
    }
}
