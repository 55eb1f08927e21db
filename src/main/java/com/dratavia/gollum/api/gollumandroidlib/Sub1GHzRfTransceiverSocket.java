package com.dratavia.gollum.api.gollumandroidlib;

import android.util.Log;

/**
 * Java side of a JNI bridge to a local transceiver server: every public call connects lazily, then
 * forwards socketHandle to a native method and returns its int status, where negative means
 * failure and -1 is also used when no valid socket could be obtained.
 */
abstract class Sub1GHzRfTransceiverSocket {

    /**
     * Default endpoint handed to native_server_connect on first use; changing these after a
     * successful connect has no effect, because socketHandle is reused while positive.
     */
    protected String serverHost = "127.0.0.1";
    protected int serverPort = 4611;
    /**
     * Zero or a failed (negative) connect means "not connected yet", so the next call connects
     * again; any positive value is treated as a live handle.
     */
    protected int socketHandle = 0;
    protected String deviceId;
    protected String chipName;
    protected String firmwareVersion;

    private final static String LIBRARY_NAME = "rfsub1g_jni";
    private static final String TAG = "Sub1GHzRfTransceiverSocket";

    // Load Libraries
    static {
        // Loaded once when the class is initialised, before any native method can be called; a
        // load failure is rethrown, so the class can't be used with its native methods unbound.
        try {
            System.loadLibrary(LIBRARY_NAME);
            System.out.println("rfsub1g_jni library loaded\n");
        }

        catch (UnsatisfiedLinkError ule) {
            System.out.println("Couldn't load the rfsub1g_jni library");
            System.out.println(ule.getMessage());
            throw ule;
        }
    }

    /**
     * Takes a status and always returns 0; nothing in this class calls it, so removing or renaming
     * it may break a native caller.
     */
    private static int updateStatus(int status) {
        Log.d(TAG, "updateStatus");
        return 0;
    }

    /**
     * Implemented by subclasses; the native side calls them with the chip name and the
     * power-measurement RSSI values.
     */
    abstract public int receiveChipName(String chipName);
    abstract public int receivePowerMeasRssi(int rssi);

    public Sub1GHzRfTransceiverSocket() {
    }

    //**************************************************************************
    // RX thread methods
    //**************************************************************************
    private native int native_rxThreadInit(int socketHandle);
    private native int native_rxThreadClose(int socketHandle);

    //**************************************************************************
    // rfOpen, rfClose and some non-trx methods
    //**************************************************************************
    private native int native_server_connect(String serverHost, int serverPort);
    private native int native_rfOpen(int socketHandle);
    private native int native_rfClose(int socketHandle);

    private native int native_softResetChip(int socketHandle);
    private native int native_hardResetChip(int socketHandle);
    private native int native_powerChip(int socketHandle, boolean powerOn);
	
    private native int native_setRfConfigPredefined(int socketHandle, int config);

    private native int native_setFrequency(int socketHandle, int freq);
    private native int native_setOutputPower(int socketHandle, int picoDbm);
    private native int native_setBitRate(int socketHandle, int bitRate);
    private native int native_setModulation(int socketHandle, int modssk);
    private native int native_setFilterBandwidth(int socketHandle, int bandwidth);

    private native int native_send0(int socketHandle, int duration);
    private native int native_send1(int socketHandle, int duration);
    private native int native_sendByte(int socketHandle, byte data, int duration);
    private native int native_sendStream(int socketHandle, byte[] data, int length);
    private native int native_sendJsFile(int socketHandle, String jsFile);

    private native int native_txFlush(int socketHandle);
    private native int native_rxFlush(int socketHandle);
    private native int native_getTrxInfo(int socketHandle);

    private native int native_PowerMeasStart(int socketHandle, int channel);
    private native int native_PowerMeasStop(int socketHandle);

    //**************************************************************************
    // Some constants for opcodes
    //**************************************************************************
    private final static int OPCODE_0 = 0;
    private final static int OPCODE_1 = 1;
    private final static int OPCODE_2 = 2;
    private final static int OPCODE_3 = 3;
    private final static int OPCODE_4 = 4;
    private final static int OPCODE_5 = 5;
    private final static int OPCODE_6 = 6;
    private final static int OPCODE_7 = 7;
    private final static int OPCODE_8 = 8;
    private final static int OPCODE_9 = 9;
    private final static int OPCODE_10 = 10;
    private final static int OPCODE_11 = 11;
    private final static int OPCODE_12 = 12;
    private final static int OPCODE_13 = 13;
    private final static int OPCODE_14 = 14;
    private final static int OPCODE_15 = 15;
    private final static int OPCODE_16 = 16;
    private final static int OPCODE_17 = 17;

    /**
     * Starts the receive thread before opening the radio, so data arriving right after the open
     * has a reader; if the thread fails to start, the radio is never opened, and if the radio
     * fails to open, the thread is closed again; either negative status is returned as is.
     */
    public int rfOpen() {
        int status;

        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        // Init RX thread first
        if((status = native_rxThreadInit(socketHandle)) < 0)
            return status;
		
        // Then rfOpen
        if((status = native_rfOpen(socketHandle)) < 0) {
            native_rxThreadClose(socketHandle);
            return status;
        }

        // Non-negative here means both native steps succeeded; the value is whatever native_rfOpen
        // returned.
        return status;
    }

    /**
     * Reverses rfOpen: the receive thread is stopped before the radio is closed. The thread-close
     * result is ignored, so the radio is closed even if stopping the thread fails. socketHandle is
     * left unchanged, so later calls reuse the same handle.
     */
    public int rfClose() {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        // Close RX thread first
        native_rxThreadClose(socketHandle);
		
        // Then close
        return native_rfClose(socketHandle);
    }

    public int softResetChip() {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_softResetChip(socketHandle);
    }

    public int hardResetChip() {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_hardResetChip(socketHandle);
    }

	/**
	 * powerOn is passed straight through; the meaning of the returned status is set by the native
	 * side.
	 */
	public int powerChip(boolean powerOn) {
		// Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

		return native_powerChip(socketHandle, powerOn);
	}
	
    public int setRfConfigPredefined(int config) {
		// Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

		return native_setRfConfigPredefined(socketHandle, config);
	}

    public int setFrequency(int freq) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_setFrequency(socketHandle, freq);
    }

    /**
     * Power is given as an int in the unit the name states, so fractional dBm values are carried
     * without floating point; the range the native side accepts is not enforced here.
     */
    public int setOutputPower(int picoDbm) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_setOutputPower(socketHandle, picoDbm);
    }

    public int setBitRate(int bitRate) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_setBitRate(socketHandle, bitRate);
    }

    public int setModulation(int modssk) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_setModulation(socketHandle, modssk);
    }

    public int setFilterBandwidth(int bandwidth) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_setFilterBandwidth(socketHandle, bandwidth);
    }

    public int send_0(int duration) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_send0(socketHandle, duration);
    }

    public int send_1(int duration) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_send1(socketHandle, duration);
    }

    public int sendByte(byte data, int duration) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_sendByte(socketHandle, data, duration);
    }

    /**
     * length goes to native_sendStream unchanged; data is not checked for null or against that
     * length here.
     */
    public int sendStream(byte[] data, int length) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_sendStream(socketHandle, data, length);
    }

    /**
     * jsFile is passed unchanged to the native side; it is not checked for null or for existence
     * here.
     */
    public int sendJsFile(String jsFile) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_sendJsFile(socketHandle, jsFile);
    }

    public int txFlush() {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_txFlush(socketHandle);
    }

    public int rxFlush() {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_rxFlush(socketHandle);
    }

    public int getTrxInfo() {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_getTrxInfo(socketHandle);
    }

    /**
     * Starts a power measurement on the given channel; results are expected through
     * receivePowerMeasRssi, and powerMeasStop ends it.
     */
    public int powerMeasStart(int channel) {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_PowerMeasStart(socketHandle, channel);
    }

    public int powerMeasStop() {
        // Connect to the server
        if(socketHandle <= 0)
            socketHandle = native_server_connect(serverHost, serverPort);

        if(socketHandle <= 0) {
            Log.e(TAG, "Can't get valid socket");
            return -1;
        }

        return native_PowerMeasStop(socketHandle);
    }
}
