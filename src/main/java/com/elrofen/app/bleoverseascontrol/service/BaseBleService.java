/*
 * Owns one LE scan and one GATT link inside a foreground service, and reports each stage to the
 * subclass through the abstract hooks. startScanDev scans until a device advertising exactly
 * aimName turns up or SCAN_TIME passes; each newly seen named device goes to discoverNewDevice,
 * and the match goes to discoverAimDevice. connectDevice opens a link. Once connected, services
 * are discovered, then notifications on NOTIFY_UUIDS are enabled one descriptor write at a time,
 * and deviceMessageOpen follows. conGatt, mirrored into BindData, is the link sendSCmd writes to;
 * notification bytes become text and reach dealRevData on the main thread.
 */
package com.elrofen.app.bleoverseascontrol.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevScanEvent;
import com.elrofen.app.bleoverseascontrol.data.BindData;
import com.elrofen.baseapp.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The Bluetooth LE side of BleService: scan, GATT connection, notifications and writes. Every
 * GATT callback is handed to the main thread, so the hooks run there in the order they arrived.
 */
public abstract class BaseBleService extends Service {

    private static final String TAG = "BaseBleService";
    private static final String CHANNEL_ID = "ble_service";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds the scan may run before scanTimeout reports the aim as not found.
     */
    private static final long SCAN_TIME = 10000;
    private static final long DISCONNECT_TIME = 5000;
    /**
     * The descriptor that enableNextNotification writes ENABLE_NOTIFICATION_VALUE or
     * ENABLE_INDICATION_VALUE to, so the device starts sending values.
     */
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // The characteristics whose notifications carry the scooter's replies and reports.
    private static final String[] NOTIFY_UUIDS = {
            "00002c01-0000-1000-8000-00805f9b34fb",
            "00002c03-0000-1000-8000-00805f9b34fb",
            "00002c04-0000-1000-8000-00805f9b34fb"};

    protected BluetoothDevice conDevice;
    protected BluetoothGatt conGatt;
    /**
     * Calls deviceDisConnectFailed once after DISCONNECT_TIME; the tick interval equals the total,
     * so onTick has nothing to do. Nothing here starts it: it is cancelled on destroy and when the
     * current link drops, so a disconnect that arrives in time stops the deviceDisConnectFailed
     * call.
     */
    protected CountDownTimer countDownTimer = new CountDownTimer(DISCONNECT_TIME, DISCONNECT_TIME) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            deviceDisConnectFailed();
        }
    };

    /**
     * Scan timeouts and every GATT callback run through this main-thread handler, so the hooks and
     * the shared fields are touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Addresses already reported in this scan, so each device reaches discoverNewDevice once;
     * cleared on every startScanDev.
     */
    private final Set<String> foundAddresses = new HashSet<>();
    /**
     * Characteristics still waiting for their descriptor write; filled by enableNotifications and
     * drained by enableNextNotification.
     */
    private final List<BluetoothGattCharacteristic> notifyQueue = new ArrayList<>();
    /**
     * The exact advertised name that ends the scan; null matches nothing, since unnamed devices
     * are skipped before the comparison.
     */
    private String aimName;
    private BluetoothLeScanner scanner;

    /**
     * Also run directly when no scanner exists, so a missing adapter or Bluetooth being off
     * reports the aim as not found at once.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScanDev();
            EventBus.getDefault().post(new BleDevScanEvent(BleDevScanEvent.RESULT_NOT_DISCOVER_AIM_DEV, aimName));
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Unnamed devices are skipped; add returns false for an address seen earlier, which
            // filters out repeat advertisements.
            if (name == null || name.length() == 0 || !foundAddresses.add(device.getAddress()))
                return;
            // Built before the aim check, so the aim device is also reported as a new device. A
            // name without ':' gives its whole name as the type.
            BlueCarBean bean = new BlueCarBean();
            bean.setName(name);
            bean.setSn(device.getAddress());
            // The advertised name starts with the model, e.g. "S200T:...".
            bean.setType(name.split(":")[0]);
            discoverNewDevice(bean);
            // Stopping the scan first cancels scanTimeout, so a not-found event cannot follow a
            // match.
            if (name.equals(aimName)) {
                stopScanDev();
                discoverAimDevice(device);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtils.w(TAG, "scan failed: " + errorCode);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionChanged(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    enableNotifications(gatt);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    enableNextNotification();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            received(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(characteristic.getUuid(), value);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The app's label serves as both the channel name and the notification title.
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        Notification.Builder builder;
        // From Android 8 a notification needs a channel; IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(label).build();
        // Called in onCreate, so the service is in the foreground from its first moment.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        // Releases the scan, the disconnect timer and the open link. After close no further GATT
        // callbacks arrive, so deviceDisconnect is not called for this teardown.
        stopScanDev();
        countDownTimer.cancel();
        if (conGatt != null)
            conGatt.close();
        super.onDestroy();
    }

    private BluetoothAdapter getAdapter() {
        // Null on hardware without Bluetooth; every caller checks for it.
        return ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    protected void setAimScanDevName(String name) {
        aimName = name;
    }

    /**
     * Restarts the scan; after SCAN_TIME without the aim the scan stops and code 4 is posted.
     */
    protected void startScanDev() {
        // Clears any running scan and pending timeout first, so a restart gets a fresh SCAN_TIME
        // window and an empty foundAddresses.
        stopScanDev();
        foundAddresses.clear();
        BluetoothAdapter adapter = getAdapter();
        // getBluetoothLeScanner returns null while Bluetooth is off.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {  // Bluetooth is off
            scanTimeout.run();
            return;
        }
        handler.postDelayed(scanTimeout, SCAN_TIME);
        scanner.startScan(scanCallback);
    }

    protected void stopScanDev() {
        // Calling it again only removes the timeout; there is no scanner left to stop.
        handler.removeCallbacks(scanTimeout);
        if (scanner != null) {
            // scanner is nulled before stopScan, so a second call, such as from onDestroy after a
            // match, finds nothing to stop.
            BluetoothLeScanner s = scanner;
            scanner = null;
            s.stopScan(scanCallback);
        }
    }

    protected BluetoothGatt connectDevice(String address) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null)
            return null;
        // A direct attempt with autoConnect false. The returned gatt is not stored; conGatt is set
        // only once onConnectionChanged sees the connected state.
        return adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
    }

    /**
     * Returns whether the write to the characteristic started.
     */
    protected boolean sendSCmd(String characteristicUuid, byte[] data) {
        // Null until a link is up and its services are discovered; the write is then not attempted
        // and false is returned.
        BluetoothGattCharacteristic ch = findCharacteristic(conGatt, characteristicUuid);
        if (ch == null)
            return false;
        // writeCharacteristic returns false, for instance, while another GATT operation is still
        // pending.
        ch.setValue(data);
        return conGatt.writeCharacteristic(ch);
    }

    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String uuid) {
        if (gatt == null)
            return null;
        UUID id = UUID.fromString(uuid);
        // The first service holding the UUID wins; a characteristic present in several services is
        // found only in the first.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(id);
            if (ch != null)
                return ch;
        }
        return null;
    }

    private void onConnectionChanged(BluetoothGatt gatt, int status, int newState) {
        // Only a successful connect is adopted; the gatt is published to BindData before discovery
        // starts, so other code sees the link at once.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            conGatt = gatt;
            conDevice = gatt.getDevice();
            BindData.bleDevGatt = gatt;
            BindData.bleDevice = conDevice;
            deviceConnected();
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close();
            // A match with conGatt means the established link dropped; any other gatt counts as a
            // failed connect.
            if (conGatt == gatt) {
                countDownTimer.cancel();
                conGatt = null;
                conDevice = null;
                BindData.bleDevGatt = null;
                deviceDisconnect();
            } else {
                deviceConnectFailed();
            }
        }
    }

    private void enableNotifications(BluetoothGatt gatt) {
        // Cleared so a repeat discovery does not queue characteristics twice.
        notifyQueue.clear();
        for (String uuid : NOTIFY_UUIDS) {
            BluetoothGattCharacteristic ch = findCharacteristic(gatt, uuid);
            if (ch != null)
                notifyQueue.add(ch);
        }
        // Without any of the three, deviceMessageOpen is never called for this link.
        if (notifyQueue.isEmpty()) {
            LogUtils.w(TAG, "scooter characteristics not found");
            return;
        }
        enableNextNotification();
    }

    /**
     * One descriptor write at a time: the next starts from onDescriptorWrite. When the queue is
     * empty the link is ready for commands.
     */
    private void enableNextNotification() {
        // A link that dropped mid-queue stops here; the queue is left as it was.
        if (conGatt == null)
            return;
        // A characteristic without the descriptor, or whose write fails to start, is skipped and
        // the loop tries the next; a started write returns and waits for onDescriptorWrite.
        while (!notifyQueue.isEmpty()) {
            BluetoothGattCharacteristic ch = notifyQueue.remove(0);
            conGatt.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor ccc = ch.getDescriptor(CCC_UUID);
            if (ccc != null) {
                // Characteristics lacking the notify property get indications: an indicate-only
                // characteristic receives ENABLE_INDICATION_VALUE.
                boolean indicate = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
                ccc.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (conGatt.writeDescriptor(ccc))
                    return;
            }
        }
        // Reached once the queue is empty, whether every write started or some were skipped.
        deviceMessageOpen();
    }

    private void received(final UUID uuid, byte[] value) {
        // Turned into text with the default charset at once, on the callback thread, before the
        // value is handed on.
        final String text = new String(value);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // dealRevData gets the UUID as a lowercase string, the same form as NOTIFY_UUIDS.
                dealRevData(uuid.toString().toLowerCase(), text);
            }
        });
    }

    /**
     * Runs on the main thread when the link is up but before services are discovered, so sendSCmd
     * still finds no characteristic.
     */
    protected abstract void deviceConnected();

    /**
     * A gatt other than conGatt disconnected: a connect attempt that never became the current
     * link.
     */
    protected abstract void deviceConnectFailed();

    /**
     * The current link dropped; conGatt and conDevice are already null when this runs.
     */
    protected abstract void deviceDisconnect();

    /**
     * Called only by countDownTimer, once DISCONNECT_TIME runs out uncancelled.
     */
    protected abstract void deviceDisConnectFailed();

    /**
     * Notification setup has finished; from here, values on NOTIFY_UUIDS reach dealRevData.
     */
    protected abstract void deviceMessageOpen();

    /**
     * At most once per address per scan.
     */
    protected abstract void discoverNewDevice(BlueCarBean bean);

    /**
     * Called with the scan already stopped and its timeout cancelled.
     */
    protected abstract void discoverAimDevice(BluetoothDevice device);

    /**
     * Runs on the main thread with the characteristic UUID in lowercase and the value as text.
     */
    protected abstract void dealRevData(String characteristicUuid, String text);
}
