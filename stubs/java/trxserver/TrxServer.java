/*
 * Stand-in for the local transceiver server that drives the Sub-1 GHz chip; no radio is behind it.
 * Each connection keeps its own radio state and answers each text line with "= <status>".
 * Run: java -cp target/classes trxserver.TrxServer [port]   (4611 when none; 0 takes any free port)
 */
package trxserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TrxServer {

    static final int UNKNOWN_COMMAND = -1;
    static final int NOT_OPEN = -2;
    static final int FILE_UNREADABLE = -3;

    public static void main(String[] args) throws IOException {
        ServerSocket server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4611);
        System.out.println("TrxServer listening on 127.0.0.1:" + server.getLocalPort());
    }

    /** Listens on 127.0.0.1 and serves each connection on its own thread until the socket is closed. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Thread radio = new Thread(new Radio(server.accept()));
                    radio.setDaemon(true);
                    radio.start();
                }
            } catch (IOException closed) {
                // the server socket was closed
            }
        }).start();
        return server;
    }

    static class Radio implements Runnable {
        private final Socket socket;
        private PrintWriter out;
        private boolean open, powered;
        private int config, frequency, outputPower, bitRate, modulation, bandwidth;
        private Thread powerMeas;

        Radio(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket;
                 BufferedReader in = new BufferedReader(
                         new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                String line;
                while ((line = in.readLine()) != null) {
                    int status;
                    try {
                        status = answer(line);
                    } catch (RuntimeException badArguments) {
                        status = UNKNOWN_COMMAND;
                    }
                    write("= " + status);
                }
            } catch (IOException closed) {
                // the connection ended
            } finally {
                stopPowerMeas();
            }
        }

        private void write(String line) {
            out.print(line + "\n");
            out.flush();
        }

        private int answer(String line) {
            String[] a = line.split(" ");
            switch (a[0].toLowerCase()) {
                case "rfopen": open = true; return 0;
                case "rfclose": stopPowerMeas(); open = false; return 0;
                case "softresetchip":
                case "hardresetchip":
                    stopPowerMeas();
                    config = frequency = outputPower = bitRate = modulation = bandwidth = 0;
                    return 0;
                case "powerchip": powered = a[1].equals("1"); return 0;
                case "setrfconfigpredefined": config = Integer.parseInt(a[1]); return 0;
                case "setfrequency": frequency = Integer.parseInt(a[1]); return 0;
                case "setoutputpower": outputPower = Integer.parseInt(a[1]); return 0;
                case "setbitrate": bitRate = Integer.parseInt(a[1]); return 0;
                case "setmodulation": modulation = Integer.parseInt(a[1]); return 0;
                case "setfilterbandwidth": bandwidth = Integer.parseInt(a[1]); return 0;
                case "gettrxinfo": write("chip CC1111"); return 0;
                case "send0":
                case "send1":
                case "sendbyte":
                case "txflush":
                case "rxflush":
                    return open ? 0 : NOT_OPEN;
                case "sendstream":
                    return open ? a[1].length() / 2 : NOT_OPEN;
                case "sendjsfile":
                    if (!open) return NOT_OPEN;
                    try {
                        Files.readAllBytes(Paths.get(line.substring(a[0].length() + 1)));
                        return 0;
                    } catch (IOException unreadable) {
                        return FILE_UNREADABLE;
                    }
                case "powermeasstart":
                    if (!open) return NOT_OPEN;
                    startPowerMeas(Integer.parseInt(a[1]));
                    return 0;
                case "powermeasstop": stopPowerMeas(); return 0;
                default: return UNKNOWN_COMMAND;
            }
        }

        /** Writes an RSSI line about every 50 ms: the output power set, in dBm, less a loss that grows with the channel. */
        private void startPowerMeas(int channel) {
            stopPowerMeas();
            final int rssi = outputPower / 1000000000 - 60 - channel - (powered ? 0 : 40);
            powerMeas = new Thread(() -> {
                try {
                    while (true) {
                        write("rssi " + rssi);
                        Thread.sleep(50);
                    }
                } catch (InterruptedException stopped) {
                    // powerMeasStop, rfClose or the end of the connection
                }
            });
            powerMeas.setDaemon(true);
            powerMeas.start();
        }

        private void stopPowerMeas() {
            if (powerMeas == null) return;
            powerMeas.interrupt();
            try {
                powerMeas.join();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            powerMeas = null;
        }
    }
}
