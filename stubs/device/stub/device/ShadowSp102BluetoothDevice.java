/*
 * Part of the SP-102 fetal Doppler stand-in: a Robolectric shadow of android.bluetooth.BluetoothDevice
 * that wires the app's RFCOMM sockets to the Sp102Device with the same MAC address.
 */
package stub.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Name it in {@code @Config(shadows = ShadowSp102BluetoothDevice.class)}. Every
 * createRfcommSocketToServiceRecord gives a new socket: connected to the Sp102Device at that
 * address, or one whose connect() fails when no such device is in range or it refuses.
 */
@Implements(BluetoothDevice.class)
public class ShadowSp102BluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return Sp102Device.openSocket(realDevice.getAddress(), uuid);
    }
}
