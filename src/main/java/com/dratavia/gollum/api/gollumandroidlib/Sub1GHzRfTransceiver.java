/*
 * Concrete transceiver over the socket base class: the chip-name callback stores the name in the
 * inherited chipName field, the RSSI callback only writes a debug log, and both return 0.
 */
package com.dratavia.gollum.api.gollumandroidlib;

import android.util.Log;

/**
 * The transceiver an app creates. The native side calls the two callbacks; an app overrides them
 * to receive the values.
 */
public class Sub1GHzRfTransceiver extends Sub1GHzRfTransceiverSocket {

    private static final String TAG = "Sub1GHzRfTransceiver";

    @Override
    public int receiveChipName(String chipName) {
        this.chipName = chipName;
        return 0;
    }

    @Override
    public int receivePowerMeasRssi(int rssi) {
        Log.d(TAG, "receivePowerMeasRssi: " + rssi);
        return 0;
    }
}
