/*
 * Robolectric tests that drive a transceiver against a TrxServer started on a free loopback port
 * for each test. The anonymous subclass records every RSSI callback in a copy-on-write list,
 * because the test polls that list while callbacks may still be arriving. tearDown closes the
 * transceiver before the server, so each test ends with the radio closed.
 */
package com.dratavia.gollum.api.gollumandroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import trxserver.TrxServer;

@RunWith(RobolectricTestRunner.class)
public class Sub1GHzRfTransceiverTest {

    private ServerSocket server;
    private final List<Integer> rssi = new CopyOnWriteArrayList<>();
    private Sub1GHzRfTransceiver trx;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below and given to the
        // transceiver.
        server = TrxServer.start(0);
        trx = new Sub1GHzRfTransceiver() {
            @Override
            public int receivePowerMeasRssi(int value) {
                rssi.add(value);
                return super.receivePowerMeasRssi(value);
            }
        };
        // Set before any call that talks to the server, since the transceiver connects to this
        // port.
        trx.serverPort = server.getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        trx.rfClose();
        server.close();
    }

    @Test
    public void openThenCloseKeepsTheConnection() {
        assertEquals(0, trx.rfOpen());
        int handle = trx.socketHandle;
        assertTrue(handle > 0);
        // rfClose succeeds, yet the handle stays the same and later commands still work, so
        // closing the radio does not end the socket connection.
        assertEquals(0, trx.rfClose());
        assertEquals(0, trx.setFrequency(868300000));
        assertEquals(handle, trx.socketHandle);
    }

    @Test
    public void chipPowerAndResets() {
        // No rfOpen here: power and reset commands are expected to succeed on a radio that was
        // never opened.
        assertEquals(0, trx.powerChip(true));
        assertEquals(0, trx.softResetChip());
        assertEquals(0, trx.hardResetChip());
        assertEquals(0, trx.powerChip(false));
    }

    @Test
    public void configuration() {
        assertEquals(0, trx.rfOpen());
        assertEquals(0, trx.setRfConfigPredefined(2));
        assertEquals(0, trx.setFrequency(433920000));
        assertEquals(0, trx.setOutputPower(1000000000));
        assertEquals(0, trx.setBitRate(4800));
        assertEquals(0, trx.setModulation(1));
        assertEquals(0, trx.setFilterBandwidth(58000));
    }

    @Test
    public void transmit() throws Exception {
        assertEquals(0, trx.rfOpen());
        assertEquals(0, trx.send_0(100));
        assertEquals(0, trx.send_1(100));
        assertEquals(0, trx.sendByte((byte) 0xA5, 100));
        // Only the first 3 of the 4 bytes are to be sent, and the expected 3 follows the count
        // argument, not the array length.
        assertEquals(3, trx.sendStream(new byte[]{1, 2, (byte) 0xFF, 4}, 3));
        File js = File.createTempFile("trx", ".js");
        js.deleteOnExit();
        Files.write(js.toPath(), "send(0x55);\n".getBytes());
        assertEquals(0, trx.sendJsFile(js.getPath()));
        // A path that does not exist makes the server's file read fail, so a negative status is
        // expected.
        assertTrue(trx.sendJsFile(js.getPath() + ".missing") < 0);
    }

    @Test
    public void flushes() {
        assertEquals(0, trx.rfOpen());
        assertEquals(0, trx.txFlush());
        assertEquals(0, trx.rxFlush());
    }

    @Test
    public void trxInfoDeliversTheChipName() {
        assertEquals(0, trx.rfOpen());
        assertEquals(0, trx.getTrxInfo());
        assertEquals("CC1111", trx.chipName);
    }

    @Test
    public void powerMeasurementDeliversRssiUntilStopped() throws Exception {
        assertEquals(0, trx.rfOpen());
        assertEquals(0, trx.powerMeasStart(3));
        // Polls for at most about 2 seconds (100 rounds of 20 ms) until three RSSI values have
        // arrived.
        for (int i = 0; i < 100 && rssi.size() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, trx.powerMeasStop());
        int received = rssi.size();
        assertTrue(received >= 3);
        // 200 ms spans about four of the server's 50 ms intervals, so an unchanged count shows
        // that stop really ended the stream.
        Thread.sleep(200);
        assertEquals(received, rssi.size());
    }

    @Test
    public void openWithNothingListeningFailsThenConnectsOnceTheServerIsUp() throws Exception {
        server.close();
        // Binding port 0 and closing the socket at once yields a port that is most likely free, so
        // rfOpen finds nothing listening there.
        try (ServerSocket unused = new ServerSocket(0)) {
            trx.serverPort = unused.getLocalPort();
        }
        assertEquals(-1, trx.rfOpen());
        server = TrxServer.start(trx.serverPort);
        // A second open on the same object succeeds once a server listens, so a failed open does
        // not leave the transceiver unusable.
        assertEquals(0, trx.rfOpen());
    }
}
