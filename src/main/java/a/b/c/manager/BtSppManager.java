package a.b.c.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth serial-port (SPP, RFCOMM) link to the fetal Doppler, shared by the screens that
 * discover, bind and monitor it.
 * <p>
 * States (getState() and StateCallback): 0 idle, 2 connecting, 3 the connection attempt failed,
 * 4 connected, 5 a live connection was lost. stop() returns to 0 without a callback.
 * <p>
 * Every callback may arrive off the UI thread: state and data come from the link's own thread,
 * discovery results from the broadcast receiver.
 */
public class BtSppManager {

    /** The standard Serial Port Profile service UUID. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BtSppManager instance;

    private final Context context;
    private volatile int state;
    private volatile Link link;
    private int createCount;

    private volatile StateCallback stateCallback;
    private volatile DataCallback dataCallback;
    private volatile DiscoveryCallback discoveryCallback;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DiscoveryCallback callback = discoveryCallback;
            if (callback == null) {
                return;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    callback.device(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                callback.finished();
            }
        }
    };

    private BtSppManager(Context context) {
        this.context = context;
    }

    /** The one instance of the application; it holds the application context only. */
    public static synchronized BtSppManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.stop();
            }
            instance = new BtSppManager(app);
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    /**
     * Registers the discovery receiver. Each onCreate is paired with an onDestroy; the receiver
     * stays registered while any caller still holds it.
     */
    public synchronized void onCreate(Bundle savedInstanceState) {
        if (createCount++ == 0) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(discoveryReceiver, filter);
        }
    }

    /** Unregisters the discovery receiver once the last caller has left; the instance stays usable. */
    public synchronized void onDestroy() {
        if (createCount > 0 && --createCount == 0) {
            context.unregisterReceiver(discoveryReceiver);
        }
    }

    public void setStateCallback(StateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public void setDiscoveryCallback(DiscoveryCallback discoveryCallback) {
        this.discoveryCallback = discoveryCallback;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Returns true when Bluetooth is on. When it is off, asks the user to turn it on (system
     * dialog) and returns false; the caller tries again later.
     */
    public boolean openBluetooth() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            return false;
        }
        if (adapter.isEnabled()) {
            return true;
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return false;
    }

    /** Makes the manager ready for a discovery or a connect: an earlier link is closed, state 0. */
    public void start() {
        stop();
    }

    /** Closes the link (socket and reader thread) and returns to state 0, without a callback. */
    public void stop() {
        Link old = link;
        link = null;
        if (old != null) {
            old.close();
        }
        state = 0;
    }

    public void startDiscovery() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null) {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            adapter.startDiscovery();
        }
    }

    public void stopDiscovery() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * Connects to the device on a worker thread (state 2, then 4 or 3). Once connected, every
     * chunk read is handed to the DataCallback as it came; a link that breaks gives state 5.
     */
    public void connect(BluetoothDevice device) {
        stop();
        Link newLink = new Link(device);
        link = newLink;
        setState(newLink, 2);
        newLink.start();
    }

    /**
     * Sends the device's auto-shutdown command: the device switches itself off after the given
     * time without a connection. Frame: {@code 01 05 <minutes + 1> FF}, minutes = seconds / 60
     * rounded up (1..253). The payload is offset by one like the firmware-version frame
     * {@code 01 a b FF}, so it never holds the frame bytes 0x01 or 0xFF. Ignored without a link.
     */
    public void shutdown(int seconds) {
        int minutes = (seconds + 59) / 60;
        Link current = link;
        if (current != null) {
            current.write(new byte[]{0x01, 0x05, (byte) (minutes + 1), (byte) 0xFF});
        }
    }

    private void setState(Link from, int newState) {
        if (from != link) {
            return;     // a link that was replaced or stopped reports nothing
        }
        state = newState;
        StateCallback callback = stateCallback;
        if (callback != null) {
            callback.state(newState);
        }
    }

    /** One connection: connects, then reads until it is closed or breaks. */
    private class Link extends Thread {
        private final BluetoothDevice device;
        private volatile BluetoothSocket socket;
        private volatile OutputStream out;
        private volatile boolean closed;

        Link(BluetoothDevice device) {
            super("BtSppManager-link");
            this.device = device;
        }

        @Override
        public void run() {
            InputStream in;
            try {
                BluetoothAdapter adapter = getBluetoothAdapter();
                if (adapter != null) {
                    adapter.cancelDiscovery();     // discovery slows a connection down
                }
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException | SecurityException e) {
                closeSocket();
                setState(this, 3);
                return;
            }
            setState(this, 4);
            byte[] buffer = new byte[1024];
            try {
                int size;
                while (!closed && (size = in.read(buffer)) != -1) {
                    DataCallback callback = dataCallback;
                    if (callback != null && !closed) {
                        callback.data(size, buffer);
                    }
                }
            } catch (IOException e) {
                // the link broke, or close() ended the read
            }
            if (!closed) {
                closeSocket();
                setState(this, 5);
            }
        }

        synchronized void write(byte[] bytes) {
            if (out == null || closed) {
                return;
            }
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void close() {
            closed = true;
            interrupt();
            closeSocket();
        }

        private void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public interface StateCallback {
        void state(int state);
    }

    public interface DataCallback {
        /** Only the first size bytes of bytes are valid. */
        void data(int size, byte[] bytes);
    }

    public interface DiscoveryCallback {
        void device(BluetoothDevice bluetoothDevice);

        void finished();
    }
}
