/*
 * Plays the scooter's end of a BLE link through Robolectric's Bluetooth shadows. The constructor
 * makes a device show up in scans. acceptConnection answers the app's newest connectGatt with a
 * service of four characteristics. written, send and ack then read the app's frames and push
 * replies back through the app's own GATT callback. gatt is set only by acceptConnection, so the
 * frame readers and senders need it called first. The BleService under test is held in one static
 * controller shared by all instances, so each startService replaces the previous one.
 */
package com.elrofen.app.bleoverseascontrol;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.elrofen.app.bleoverseascontrol.service.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** The scooter's side for tests, played through Robolectric's Bluetooth shadows. */
public class FakeScooter {
    public final String address;
    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    /**
     * Keyed by the short ids "2c01" to "2c04"; filled by acceptConnection.
     */
    private final Map<String, BluetoothGattCharacteristic> channels = new HashMap<>();
    private BluetoothGatt gatt;
    /**
     * Static so a service left running by an earlier test can still be found and destroyed,
     * because its EventBus registration would otherwise outlive that test.
     */
    private static ServiceController<BleService> running;

    /** Bluetooth on, the scan permission granted, and this scooter advertising under its name. */
    public FakeScooter(String address, String name) {
        Application app = RuntimeEnvironment.getApplication();
        // Both the newer Bluetooth permissions and the location ones are granted, so the app's
        // permission checks pass before scanning and connecting.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        this.address = address;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The scan result carries RSSI -50, no scan record and timestamp 0. The app sees the name
        // set on the device above.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** The app's BleService, running as LogoActivity leaves it (one left by an earlier test is stopped first). */
    public static BleService startService() {
        stopService();
        // startCommand(0, 0) delivers flags 0 and start id 0, after create() has run.
        running = Robolectric.buildService(BleService.class).create().startCommand(0, 0);
        return running.get();
    }

    /** Destroys the service startService started, so it leaves EventBus (EventBus outlives a test). */
    public static void stopService() {
        if (running != null) {
            running.destroy();
            running = null;
        }
    }

    /** Answers the app's connect request: lists 2c01-2c04 and lets their notifications on. */
    public void acceptConnection() {
        // The device's most recent gatt is the one the app opened last, so a reconnect is answered
        // on the newest link.
        gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // Only the characteristic UUIDs are fixed, so the service UUID is random.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[]{"2c01", "2c02", "2c03", "2c04"}) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            // 0x2902 is the standard Client Characteristic Configuration descriptor, the one
            // written to switch notifications on.
            ch.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
            service.addCharacteristic(ch);
            // Lets the shadow accept the app's request to enable notifications on this
            // characteristic.
            shadowGatt.allowCharacteristicNotification(ch);
            channels.put(id, ch);
        }
        shadowGatt.addDiscoverableService(service);
        // Fires the connection callback. Idling the main looper for 2 s runs service discovery and
        // any delayed work the app posts before the test continues.
        shadowGatt.notifyConnection(address);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The last frame the app wrote, as text. */
    public String written() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Bytes become text in the platform default charset, as send() uses for the other
        // direction.
        return bytes == null ? null : new String(bytes);
    }

    /** The text last put on a channel ("2c02": what the app wrote there). */
    public String written(String channel) {
        byte[] bytes = channels.get(channel).getValue();
        return bytes == null ? null : new String(bytes);
    }

    /** The sequence text of the last frame the app wrote ("...,<seq>$\r\n"). */
    public String lastSeq() {
        String frame = written();
        // Takes the text between the last ',' and the first '$'. For "AT+OKNAM=pwd,Blue
        // Arrow,7$\r\n" that is "7".
        return frame.substring(frame.lastIndexOf(',') + 1, frame.indexOf('$'));
    }

    /** Sends text to the app on a channel (2c01 replies and reports, 2c03 reports, 2c04 upgrade replies). */
    public void send(String channel, String text) {
        BluetoothGattCharacteristic ch = channels.get(channel);
        ch.setValue(text.getBytes());
        // The value is set before the callback fires, so the app sees the text whether it reads
        // the characteristic or the byte array. The idle then runs whatever the callback posted.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, text.getBytes());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Acknowledges the last command: "+ACK:OK<key>=<fields>,<seq>$". */
    public void ack(String key, String fields) {
        // Echoes the last frame's sequence so the reply matches that command. After a frame ending
        // ",7$", ack("SUM", "1,1") sends "+ACK:OKSUM=1,1,7$\r\n", and empty fields give
        // "+ACK:OKSUM=7$\r\n".
        send("2c01", "+ACK:OK" + key + "=" + (fields.isEmpty() ? "" : fields + ",") + lastSeq() + "$\r\n");
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    private static UUID uuid(String id) {
        // Puts the 16-bit id into the standard Bluetooth base UUID; "2c01" becomes
        // 00002c01-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }
}
