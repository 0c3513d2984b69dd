/*
 * Stand-in for the SP-102 fetal Doppler, the Bluetooth serial-port (SPP) device the app discovers,
 * binds and monitors. It runs on Robolectric's Bluetooth shadows; tests name
 * ShadowSp102BluetoothDevice in @Config(shadows = ...) so the app's sockets reach it.
 */
package stub.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One SP-102 Doppler in range of the phone.
 * <p>
 * Byte protocol (device to app), frames {@code 01 ... FF}:
 * <ul>
 * <li>on every connect: the firmware-version frame {@code 01 <major+1> <minor+1> FF} and then the
 * handshake {@code 01 03 FF} (the version comes first: the bind screen closes the link on the
 * handshake and saves "(a-1).(b-1)" = "major.minor");</li>
 * <li>data frame, 25 bytes: {@code 01}, 20 sound bytes (signed 8-bit PCM at 4000 Hz, here a
 * 250 Hz sine tone), movement byte ({@code 0x10} = a movement, else 0), heart-rate byte
 * ({@link #NO_RATE} = none), battery byte (the level in %, 2..9 raise the app's low-battery
 * alarm), {@code FF}. No payload byte may be 1 or 255 (the frame bytes), so such rates and
 * levels cannot be sent;</li>
 * <li>charging frame {@code 01 04 FF}.</li>
 * </ul>
 * App to device: the auto-shutdown command {@code 01 05 <minutes+1> FF} (see BtSppManager.shutdown).
 * <p>
 * Usage:
 * <pre>
 * &#64;Config(shadows = ShadowSp102BluetoothDevice.class)
 * shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
 * Sp102Device device = new Sp102Device("SP-102 0001", "00:11:22:33:44:55", 1, 2);
 * // the app starts discovery, then:
 * device.found(); Sp102Device.finishDiscovery(); shadowOf(getMainLooper()).idle();
 * // the app connects: it gets state 4 and the version + handshake frames
 * device.sendFrames(new int[]{140, 141, Sp102Device.NO_RATE, 142}, 1); // movement in frame 1
 * device.setBattery(5); device.sendFrames(new int[]{143});             // low battery
 * device.sendCharging();  or  device.dropLink();                       // app: state 5
 * device.shutdownMinutes();                                            // 2 after shutdown(120)
 * device.setChunkSize(1);                                              // each byte read on its own
 * </pre>
 * setRefuseConnect(true) makes connects fail (app: state 3); so does connecting to a MAC no
 * Sp102Device has. Send from a test thread once the app is connected (isConnected()); each send
 * returns when the app has read the bytes (at most 5 s).
 */
public class Sp102Device {

    /** Heart-rate byte meaning "no value". */
    public static final int NO_RATE = 0xFE;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int FRAME_SIZE = 25;
    private static final Map<String, Sp102Device> DEVICES = new ConcurrentHashMap<>();

    private final String name;
    private final String mac;
    private final int major;
    private final int minor;
    /** The device's sending thread; it outlives each link, as the app's piped input stream needs. */
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SP-102 radio");
        thread.setDaemon(true);
        return thread;
    });
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile BluetoothSocket link;
    private volatile boolean refuseConnect;
    private volatile int battery = 100;
    private volatile int chunkSize;
    private int sample;

    /** A device in range with this name, MAC and firmware version major.minor (0..253 each). */
    public Sp102Device(String name, String mac, int major, int minor) {
        this.name = name;
        this.mac = mac;
        this.major = major;
        this.minor = minor;
        DEVICES.put(mac, this);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return mac;
    }

    /** Reports this device to a running discovery (ACTION_FOUND); false if the phone isn't scanning. */
    public boolean found() {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return false;
        }
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, name));
        return true;
    }

    /** Ends the phone's discovery as the system does: ACTION_DISCOVERY_FINISHED. */
    public static void finishDiscovery() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** While true, connects to this device fail. */
    public void setRefuseConnect(boolean refuseConnect) {
        this.refuseConnect = refuseConnect;
    }

    /** Battery level in % carried by the following data frames (default 100). */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * From now on every send, and the answer to a connect, reaches the app in pieces of at most
     * size bytes, each read before the next is sent, as radio packets may cut a frame anywhere;
     * 0 (the default) sends each whole.
     */
    public void setChunkSize(int size) {
        chunkSize = size;
    }

    /** True while the app holds a connected socket to this device. */
    public boolean isConnected() {
        BluetoothSocket socket = link;
        return socket != null && socket.isConnected();
    }

    /** Streams one data frame per rate (NO_RATE = none); frames at the movementAt indices carry a movement. */
    public void sendFrames(int[] rates, int... movementAt) {
        byte[] bytes = new byte[rates.length * FRAME_SIZE];
        for (int i = 0; i < rates.length; i++) {
            int base = i * FRAME_SIZE;
            bytes[base] = 0x01;
            for (int k = 1; k <= 20; k++) {
                bytes[base + k] = nextSound();
            }
            for (int index : movementAt) {
                if (index == i) {
                    bytes[base + 21] = 0x10;
                }
            }
            bytes[base + 22] = (byte) rates[i];
            bytes[base + 23] = (byte) battery;
            bytes[base + 24] = (byte) 0xFF;
        }
        send(bytes);
    }

    /** Sends the charging frame 01 04 FF. */
    public void sendCharging() {
        send(new byte[]{0x01, 0x04, (byte) 0xFF});
    }

    /** Breaks the link from the device side: the app's next read fails (end of stream). */
    public void dropLink() {
        BluetoothSocket socket = link;
        link = null;
        if (socket != null) {
            run(() -> feeder(socket).close());
        }
    }

    /** Every byte the app has written to this device, over all links. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Minutes of the last auto-shutdown command {@code 01 05 <minutes+1> FF} received, or -1. */
    public int shutdownMinutes() {
        byte[] bytes = received();
        int minutes = -1;
        for (int i = 0; i + 3 < bytes.length; i++) {
            if (bytes[i] == 0x01 && bytes[i + 1] == 0x05 && bytes[i + 3] == (byte) 0xFF) {
                minutes = (bytes[i + 2] & 0xFF) - 1;
            }
        }
        return minutes;
    }

    /** Called by ShadowSp102BluetoothDevice: the app's RFCOMM socket to the device at this address. */
    static BluetoothSocket openSocket(String address, UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Sp102Device device = DEVICES.get(address);
        if (device == null || device.refuseConnect || !SPP_UUID.equals(uuid)) {
            // the shadow throws this from connect() once the socket is closed
            shadow.setConnectException(new IOException("read failed, socket might closed or timeout"));
            socket.close();
            return socket;
        }
        shadow.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                synchronized (device.received) {
                    device.received.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (device.received) {
                    device.received.write(b, off, len);
                }
            }
        });
        device.link = socket;
        // answer the connect once the app is connected: version, then handshake
        byte[] answer = {0x01, (byte) (device.major + 1), (byte) (device.minor + 1), (byte) 0xFF,
                0x01, 0x03, (byte) 0xFF};
        device.radio.submit(() -> {
            long end = System.currentTimeMillis() + 5000;
            while (!socket.isConnected() && device.link == socket && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            device.deliver(socket, answer);
            return null;
        });
        return socket;
    }

    private byte nextSound() {
        int s = (int) Math.round(40 * Math.sin(2 * Math.PI * sample++ / 16));
        return (byte) (s == 1 || s == -1 ? 0 : s);
    }

    private static PipedOutputStream feeder(BluetoothSocket socket) {
        return ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
    }

    /** Sends on the radio thread; returns when the app has read everything (at most 5 s a piece). */
    private void send(byte[] bytes) {
        BluetoothSocket socket = link;
        if (socket != null) {
            run(() -> deliver(socket, bytes));
        }
    }

    /** On the radio thread: writes the bytes whole or in pieces, each once the app has read the last. */
    private void deliver(BluetoothSocket socket, byte[] bytes) throws IOException {
        int size = chunkSize > 0 ? chunkSize : bytes.length;
        for (int off = 0; off < bytes.length; off += size) {
            feeder(socket).write(bytes, off, Math.min(size, bytes.length - off));
            feeder(socket).flush();
            try {
                long end = System.currentTimeMillis() + 5000;
                while (socket.isConnected() && socket.getInputStream().available() > 0
                        && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private interface Io {
        void run() throws IOException;
    }

    private void run(Io io) {
        try {
            radio.submit(() -> {
                io.run();
                return null;
            }).get();
        } catch (ExecutionException e) {
            // the app closed the link: what the device sends is lost
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
