// Stand-in for the Sonar5 sounder, a device that is not rebuilt here. It speaks the sounder's UDP
// messages as the decoders in de.dorvoria.rayconnect.sonar5 read them, on the stand-in Wi-Fi of
// stubs/wifi: it announces itself on 224.0.0.1:5800, streams data messages to its data group and
// keeps what the plugin sends to its control socket, so that the example and the tests can read it.
package standin;

import de.dorvoria.rayconnect.networking.NetworkingHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Sonar5StandIn {
    public static final String DATA_GROUP = "231.1.224.32";
    public static final int DATA_PORT = 5802;
    public static final int SERIAL = 0x5A0501;
    public static final int SPOKE_SAMPLES = 2000;
    public static final int RANGE_DEPTH_CM = 2000;
    public static final int BOTTOM_DEPTH_CM = 1250;
    public static final short WATER_TEMP = 1875;

    static final int ID_BEGIN = 0x002A0100;
    static final int ID_SPOKE = ID_BEGIN + 1;
    static final int ID_PING_PARAMETERS = ID_BEGIN + 2;
    static final int ID_SOUNDER_MODE = ID_BEGIN + 9;
    static final int ID_MASTER_BOTTOM = ID_BEGIN + 16;
    /** The message kinds a client waits for before it has a full picture (Sonar5.HasFullRx). */
    static final int KINDS_SENT = 0x762FC;

    private final InetAddress address;
    private final Map<Integer, Boolean> configs = new TreeMap<>();
    private volatile boolean running;
    private MulticastSocket out;
    private DatagramSocket control;
    private int spokeSeq, pingSeq, paramsSeq;

    private volatile int sounderMode = 0;
    private volatile int heartbeatState = -1;
    private volatile int heartbeats = 0;
    private volatile int sounderModesReceived = 0;
    private volatile int pingParametersReceived = 0;

    /** Ping configs 1 and 26, both active; the control port is a new one for each stand-in. */
    public Sonar5StandIn() {
        address = NetworkingHelper.getAddressByPrefix((byte) -64);
        configs.put(1, true);
        configs.put(26, true);
    }

    public void start() throws IOException {
        out = new MulticastSocket(new InetSocketAddress(address, 0));
        out.setNetworkInterface(NetworkInterface.getByInetAddress(address));
        out.setTimeToLive(1);
        control = new DatagramSocket(new InetSocketAddress(address, 0));
        control.setSoTimeout(200);
        running = true;
        new Thread(this::stream, "standin-stream").start();
        new Thread(this::listen, "standin-control").start();
    }

    public void stop() {
        running = false;
        out.close();
        control.close();
    }

    public int sounderMode() { return sounderMode; }
    public int heartbeatState() { return heartbeatState; }
    public int heartbeats() { return heartbeats; }
    public int sounderModesReceived() { return sounderModesReceived; }
    public int pingParametersReceived() { return pingParametersReceived; }

    public synchronized List<Integer> activeConfigs() {
        List<Integer> active = new ArrayList<>();
        configs.forEach((index, on) -> { if (on) active.add(index); });
        return active;
    }

    @Override
    public String toString() {
        return "stand-in sounder: heartbeats " + heartbeats + " (state " + heartbeatState + "), sounder mode "
                + sounderMode + ", ping parameters received " + pingParametersReceived + ", active configs " + activeConfigs();
    }

    private void stream() {
        try {
            for (int tick = 0; running; tick++) {
                if (tick % 10 == 0) {
                    send(unitInfo(address), "224.0.0.1", 5800);
                    send(serviceInfo(address, control.getLocalPort()), "224.0.0.1", 5800);
                    for (int kind = 0; kind < 32; kind++) {
                        int id = ID_BEGIN + kind;
                        if ((KINDS_SENT & (1 << kind)) != 0 && id != ID_PING_PARAMETERS) {
                            send(id == ID_SOUNDER_MODE ? sounderModeMessage() : message(id), DATA_GROUP, DATA_PORT);
                        }
                    }
                    for (Map.Entry<Integer, Boolean> config : snapshot().entrySet()) {
                        send(pingParameters(config.getKey(), config.getValue(), paramsSeq++), DATA_GROUP, DATA_PORT);
                    }
                }
                for (int index : activeConfigs()) {
                    send(spoke(index, SPOKE_SAMPLES, spokeSeq++, pingSeq, RANGE_DEPTH_CM), DATA_GROUP, DATA_PORT);
                }
                pingSeq++;
                Thread.sleep(30);
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    private synchronized Map<Integer, Boolean> snapshot() {
        return new TreeMap<>(configs);
    }

    private void send(byte[] data, String group, int port) throws IOException {
        out.send(new DatagramPacket(data, data.length, InetAddress.getByName(group), port));
    }

    private void listen() {
        byte[] buffer = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                control.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                return;
            }
            ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            int id = in.getInt(0);
            if (id == ID_BEGIN && packet.getLength() == 54) {
                heartbeatState = in.get(16);
                heartbeats++;
            } else if (id == ID_SOUNDER_MODE && packet.getLength() == 17) {
                sounderMode = in.get(16);
                sounderModesReceived++;
            } else if (id == ID_PING_PARAMETERS && packet.getLength() == 91) {
                synchronized (this) {
                    configs.put((int) in.get(20), in.get(55) != 0);
                }
                pingParametersReceived++;
            }
        }
    }

    /** A data message of the given kind: the 16-byte header (id, size, version, serial) alone. */
    public static byte[] message(int id) {
        return id == ID_MASTER_BOTTOM ? masterBottom(36, 2, 1, WATER_TEMP) : header(id, 16).array();
    }

    /** The 17-byte sounder mode message, carrying the mode last received. */
    byte[] sounderModeMessage() {
        ByteBuffer b = header(ID_SOUNDER_MODE, 17);
        b.put(16, (byte) sounderMode);
        return b.array();
    }

    static ByteBuffer header(int id, int size) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, id).putInt(4, size).putInt(8, 0xd0).putInt(12, SERIAL);
        return b;
    }

    /** Unit info as SonarUnitInfo reads it; unit type 79 names a Sonar5. */
    public static byte[] unitInfo(InetAddress address) {
        ByteBuffer b = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 1).putInt(4, 79).putInt(8, SERIAL).putInt(12, 1234);
        byte[] ip = address.getAddress();
        for (int i = 0; i < 4; i++) {
            b.put(19 - i, ip[i]);
        }
        byte[] name = "Sonar5 stand-in".getBytes(StandardCharsets.US_ASCII);
        b.position(20);
        b.put(name);
        return b.array();
    }

    /** Service info as SonarServiceInfo reads it: service '*', data group and port, control address and port. */
    public static byte[] serviceInfo(InetAddress address, int controlPort) throws IOException {
        byte[] path = "/sonar5".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(38 + path.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(8, '*');
        b.position(20);
        b.put(InetAddress.getByName(DATA_GROUP).getAddress());
        b.putInt(DATA_PORT);
        b.put(address.getAddress());
        b.putInt(controlPort);
        b.putShort((short) path.length);
        b.put(path);
        return b.array();
    }

    /** One 91-byte ping parameters message for a ping config. */
    public static byte[] pingParameters(int index, boolean active, int sequence) {
        ByteBuffer b = header(ID_PING_PARAMETERS, 91);
        b.putInt(16, sequence).put(20, (byte) index);
        b.position(21);
        b.put(("Ping " + index).getBytes(StandardCharsets.US_ASCII));
        b.put(53, (byte) 1).put(55, (byte) (active ? 1 : 0)).putInt(67, RANGE_DEPTH_CM).putInt(87, index);
        return b.array();
    }

    /** The 36-byte master bottom record. */
    public static byte[] masterBottom(int size, int bottomState, int datum, short waterTemp) {
        ByteBuffer b = header(ID_MASTER_BOTTOM, size);
        b.put(16, (byte) bottomState).putInt(17, BOTTOM_DEPTH_CM).put(21, (byte) datum).put(22, (byte) 3);
        b.putShort(23, (short) 25).putShort(25, waterTemp);
        return b.array();
    }

    /**
     * A cone-vision spoke (type 8): the 420-byte header, then samples of a low noise floor with
     * an echo at the bottom depth. The colour gain level is 1, so the gains leave the samples as
     * they are.
     */
    public static byte[] spoke(int pingIndex, int samples, int spokeSeq, int pingSeq, int rangeDepth) {
        ByteBuffer b = header(ID_SPOKE, 420 + samples);
        b.put(16, (byte) 8).putInt(17, spokeSeq).putInt(21, pingSeq).put(29, (byte) pingIndex);
        b.putInt(108, 0).putInt(112, rangeDepth).putInt(116, BOTTOM_DEPTH_CM);
        b.putShort(139, (short) samples).putFloat(209, 1.0f);
        int echo = (int) ((long) samples * BOTTOM_DEPTH_CM / rangeDepth);
        for (int i = 0; i < samples; i++) {
            b.put(420 + i, (byte) (Math.abs(i - echo) < samples / 50 ? 220 : 10 + i % 7));
        }
        return b.array();
    }
}
