/*
 * Runs as an Android Service that scans for BLE advertisements and connects to a device whose
 * advert carries the Joker service UUID. It then exchanges 20-byte packets with that device over
 * the Tytan characteristic. Scanning runs in 10-second windows that two handler tasks restart
 * every 500 ms while the scanning flag is set. Each scan result goes first through
 * parseAdvertisingDebug, which forwards bond, debug and DFU adverts to JokerControlActivity, and
 * then through isAdvertisingJokerControl and tryConnect. The gatt callback drives the rest in a
 * fixed order: connect, service discovery, device-name read, descriptor write, then a read for
 * each notification. UI work goes through the static JokerControlActivity.instance on its UI
 * thread, and initialize must succeed before scanning or connecting does anything.
 */
package com.obtera.ds.jokercontrol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obtera.ds.tytan.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * onStartCommand sets the static instance and isRunning, and onDestroy clears them, so other code
 * can reach the running service without binding to it.
 */
public class BluetoothLeService extends Service {
    /**
     * Shares the activity's log tag, so service and activity logs can be filtered together.
     */
    private final static String TAG = JokerControlActivity.logTag;

    final boolean autoReconnect = true;

    /**
     * Stays null until initialize succeeds; startScanTask, stopScanTask, tryConnect and
     * readCharacteristic all check it before touching Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Overwritten by the connect thread in tryConnect on each attempt, so it holds the latest
     * handle rather than necessarily the one a callback received; sendCommandToJoker and the
     * packet follow-up writes use it.
     */
    private BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;

    // labels
    final String bondLabel = "BOND      ";
    final String buttonsLabel = "BUTTONS   ";
    final String rawButtonsLabel = "rawBUTTONS";
    final String persConnLabel = "PERS. CONN";
    final String persStopLabel = "PERS. STOP";

    public String deviceName;

    /**
     * Built when the service object is constructed, so it posts to that thread's looper; the scan
     * start and stop tasks run there, even when scanLeDevice itself is called from a worker
     * thread.
     */
    private Handler handler=new Handler();

    boolean connectFlag = false;
    /**
     * Only scanLeDevice sets or clears this flag; stopScanTask reads it to decide whether to open
     * another scan window.
     */
    boolean scanning = false;
    int retryCount = 0;
    boolean reconnecting = false;

    /**
     * Reset to null at each service discovery and set only when the Tytan service holds the Tytan
     * characteristic; sendCommandToJoker drops commands while it is null.
     */
    BluetoothGattCharacteristic tytanCharacteristic = null;
    BluetoothGattCharacteristic deviceNameCharacteristic = null;

    /**
     * Only STATE_CONNECTED and STATE_DISCONNECTED are ever stored here; the scan handlers start a
     * connection only while it reads disconnected, and disconnectAllDevices forces it back to
     * disconnected.
     */
    private int connectionState = BluetoothGatt.STATE_DISCONNECTED;

    /**
     * Raw Vector of BluetoothGatt handles; Vector's methods are synchronized, which matters
     * because connection callbacks add to it off the UI thread.
     */
    Vector connectedGatts = new Vector<>();

    /**
     * Published in onStartCommand and cleared in onDestroy, so it is null before the first start
     * command even if a client has already bound.
     */
    public static BluetoothLeService instance = null;
    public static  boolean isRunning = false;
    /**
     * Set in onBind and cleared in onUnbind.
     */
    boolean bound = false;
    private final IBinder binder = new LocalBinder();
    /**
     * getService is package-private, so only code in this package can use the binder to reach the
     * service instance, and only within the same process.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            // Return this instance so clients can call public methods
            return BluetoothLeService.this;
        }
    }

    /**
     * Reflects only the stored connection state, so it turns true on the STATE_CONNECTED callback,
     * before services are discovered or the Tytan characteristic is found.
     */
    public boolean isConnected(){
        if(connectionState == BluetoothGatt.STATE_CONNECTED){
            return true;
        } else {
            return false;
        }

    }

    /**
     * Sends an Intent that carries only the action and no extras; receivers learn nothing beyond
     * the event itself.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * The message goes under one fixed extra key; any failure while sending is logged and
     * swallowed, so a broadcast failure never interrupts the connection callback that called it.
     */
    private void broadcastUpdate(final String action, final String message)
    {
        try {
            Intent intent = new Intent(action);
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", message);
            sendBroadcast(intent);

        } catch (Exception e){
            Log.i(TAG, "broadcastUpdate() Exception: " + e.toString() );
        }
    }

    int mode = 1;


    /**
     * Every value is logged as hex, but only 20-byte packets are acted on, and each is dispatched
     * on its first byte. Status and debug replies arrive one packet at a time: while a packet's
     * second byte is not 0xff, the matching command is written again to fetch the next packet. For
     * example, 55 00 … triggers a versionCommand write and is forwarded, while 55 FF … is
     * forwarded and ends the chain. The gatt and characteristic parameters are not used; follow-up
     * writes go through the bluetoothGatt and tytanCharacteristic fields.
     */
    void parseReadCharacteristicData(final byte [] data, BluetoothGatt gatt, BluetoothGattCharacteristic  characteristic){
        if(data != null) {
            // print all bytes
            String dataStr = "";
            for (byte b : data) {
                // Each byte becomes two uppercase hex digits and a space; for example, bytes 0x55
                // and 0x01 give "55 01 ".
                dataStr += String.format("%02X", b) + " ";
            }
            Log.i(TAG, "data length:" + data.length + "   data: [" + dataStr + "]");

            // Packets of any other length, including empty ones, are only logged.
            if (data.length == 20) {

                if (data[0] == (byte) 0xC0) { // command confirmation
                    if (JokerControlActivity.instance != null) {
                        // The string is built on the callback thread and captured by the runnable;
                        // for example, bytes 01 02 0A FF give "01 02 0A FF ".
                        String commandBytesStr = String.format("%02X %02X %02X %02X ",   data[2],data[3],data[4],data[5]);
                        // The mask turns the signed byte into 0–255, so (byte) 0xF0 becomes 240
                        // instead of -16.
                        final int commandID = data[1] & 0x000000ff;
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JokerControlActivity.instance.showCommandConfirmPopup(commandID, commandBytesStr);
                            }
                        });
                    }

                }else if(data[0] == (byte) 0x55){ // status header
                    // A second byte of 0xff marks the last status packet, so no further packet is
                    // requested after it.
                    if(data[1] != (byte) 0xff) {
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  write characteristic status next packet");
                        // The reply comes back as a notification, which leads to a read and then
                        // to this method again; that loop continues until the 0xff end marker
                        // arrives.
                        writeCharacteristic(JokerControlActivity.versionCommand, bluetoothGatt, tytanCharacteristic);

                    } else{
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  status packets end");
                    }
                    // The follow-up write above runs before this check, so the packet chain
                    // continues even when no activity is showing.
                    if(JokerControlActivity.instance == null) return;
                    JokerControlActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JokerControlActivity.instance.parseJokerBleStatusData(data);
                        }
                    });

                }else if(data[0] == (byte) 0xDE){ // debug header
                    // Same chaining rule as the status branch, but the next debug packet is
                    // requested with counterCommand.
                    if(data[1] != (byte) 0xff) {
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  write characteristic debug next packet");

                        writeCharacteristic(JokerControlActivity.counterCommand, bluetoothGatt, tytanCharacteristic);
                    } else{
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  debug packets end");
                    }
                    if(JokerControlActivity.instance == null) return;
                    JokerControlActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JokerControlActivity.instance.parseJokerBleDebugData(data);
                        }
                    });


                }else if(data[0] == (byte) 0x8B){ // clear flash confirmation
                    Log.i(TAG,"received PHONE_DATA_CONFIRM_CLERA_FLASH");
                    // Unlike the other branches, this call runs directly on the GATT callback
                    // thread rather than through runOnUiThread.
                    if(JokerControlActivity.instance != null) {
                        JokerControlActivity.instance.parseClearFlashData(data);
                    }
                }

            }
        }
    }

    /**
     * Called once for each notification, so it is the path by which all device data reaches
     * parseReadCharacteristicData. If the stack refuses the read, a new thread retries once after
     * 500 ms, and a second refusal is only logged.
     */
    public void readCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        Log.i( TAG, "BluetoothLeService readCharacteristic()" );
        // Both null checks only log and return, so no read happens before initialize succeeds.
        if (bluetoothManager == null) {
            Log.i(TAG, "BluetoothLeService readCharacteristic()  mBluetoothManager == null");
            return;
        }
        if (bluetoothAdapter == null) {
            Log.i(TAG, "BluetoothLeService readCharacteristic() - BluetoothAdapter not initialized");
            return;
        }

        // The result only tells whether the read was queued; the value arrives later through
        // onCharacteristicRead and handleCharacteristicRead.
        boolean status = gatt.readCharacteristic(characteristic);
        Log.i(TAG, "BluetoothLeService readCharacteristic() readCharacteristic:"+ status);
        if(!status){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        boolean status = gatt.readCharacteristic(characteristic);
                        Log.i(TAG, "BluetoothLeService readCharacteristic() in Thread readCharacteristic::"+ status);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Stops, waits 500 ms, then starts again on a worker thread. Because scanLeDevice ignores
     * repeated calls, this works whether or not a scan was running: if none was, the stop is
     * simply skipped.
     */
    void restartScan(){
        Log.i( TAG, "BluetoothLeService restartScan()" );
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanLeDevice(false);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                scanLeDevice(true);
            }
        }).start();
    }

    /**
     * One-shot flag read by the disconnect branch of handleConnectionStateChange: when set, the
     * next rescan waits 2000 ms instead of 200 ms, and the flag is cleared.
     */
    boolean scanDelayMore = false;
    /**
     * On Android 7.1 and older, scanning is re-enabled after 2 s on a worker thread; on newer
     * versions the call returns at once. If the scanning flag is still set when the delay ends,
     * scanLeDevice ignores the call.
     */
    void scanDelayMoreStart(){
        // only for Android 7.1 and older
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            return;
        Log.i( TAG, "BluetoothLeService scanDelayMoreStart()" );
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                scanLeDevice(true);
            }
        }).start();
    }

    /**
     * Same as scanDelayMoreStart, with a 200 ms delay.
     */
    void scanDelayStart(){
        // only for Android 7.1 and older
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            return;
        Log.i( TAG, "BluetoothLeService scanDelayStart()" );
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // scanLeDevice runs on this worker thread, but startScanTask only posts its stop
                // to the handler, so later windows still run on the handler's thread.
                scanLeDevice(true);
            }
        }).start();
    }

    /**
     * The scanning flag changes before the task runs. Repeated enable or disable calls are
     * therefore ignored, and stopScanTask stops re-posting startScanTask. Disabling also drops the
     * window's queued tasks, so a later enable runs a single cycle.
     */
    public void scanLeDevice(final boolean enable) {
        Log.i(TAG, "BluetoothLeService scanLeDevice(): "+enable);

        try {
            if(enable) {
                if(scanning) {
                    Log.i(TAG, "BluetoothLeService scanLeDevice() scanning already started ");
                    return;
                }
                // Set before the start runs, so stopScanTask, posted during that run, already sees
                // true and schedules the next window.
                scanning = true;
                // Runs synchronously on the caller's thread, which is a worker thread when called
                // from restartScan or the delayed starters.
                startScanTask.run(); // start a scan
            }else {
                if(!scanning) {
                    Log.i(TAG, "BluetoothLeService scanLeDevice() scanning already stopped ");
                    return;
                }
                scanning = false;
                handler.removeCallbacks(startScanTask);
                handler.removeCallbacks(stopScanTask);
                // Runs at once so the current window ends immediately; scanning is already false
                // here, so the stop does not post another start.
                stopScanTask.run(); // stop a scan
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService scanLeDevice() Exception:" + e.toString());
        }
    }

    /**
     * Sends nothing and reports nothing when there is no handle, no Tytan characteristic or no
     * command; there is no queue, so a command sent before discovery finishes is lost.
     */
    void sendCommandToJoker(byte[] command) {
        try {
            if(bluetoothGatt != null && tytanCharacteristic != null){
                if(command != null){
                    writeCharacteristic(command,bluetoothGatt,tytanCharacteristic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService sendCommandToJoker() Exception: " + e.toString());
        }
    }

    /**
     * Static, so the one-second throttle is shared by every instance; 0 means no attempt yet. For
     * example, attempts at 5000 ms and 5600 ms: the second is refused, since 600 < 1000, and one
     * at 6100 ms is accepted.
     */
    static  long lastConnectAttemptTime = 0;

    public boolean tryConnect(final String address) {
        Log.i(TAG, "BluetoothLeService tryConnect()");
        long currentTime = System.currentTimeMillis();
        if(lastConnectAttemptTime > 0) {
            if (currentTime - lastConnectAttemptTime < 1000) { // at most one connect attempt per second
                return false;
            }
        }
        // The timestamp is stored before the adapter and address checks, so a call rejected for a
        // null address still starts a new one-second window.
        lastConnectAttemptTime = currentTime;

        if (bluetoothAdapter == null || address == null) {
            Log.i(TAG, "BluetoothLeService - BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // getRemoteDevice accepts only uppercase hex addresses, so a lowercase address is
        // upper-cased first.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address.toUpperCase());
        if (device == null) {
            Log.i(TAG, "BluetoothLeService tryConnect() - Device not found.  Unable to tryConnect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Log.i(TAG, "BluetoothLeService tryConnect() in Thread - Trying to create a new connection.");
                    // Each attempt creates a new handle with gattCallback as its listener; the
                    // stack reports the outcome only through handleConnectionStateChange.
                    bluetoothGatt = device.connectGatt(BluetoothLeService.this, false, gattCallback);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "BluetoothLeService tryConnect() in Thread Exception:" + e.toString());
                }
            }
        });
        t.start();

        // True means a connect thread was started, not that a connection exists.
        return true;
    }

    /**
     * Writes the same value to every descriptor on the characteristic whose UUID matches the
     * client characteristic configuration UUID; other descriptors are left alone, and if none
     * matches, only a false flag is logged.
     */
    public void writeDescriptor(final byte [] data, BluetoothGatt gatt, BluetoothGattCharacteristic  characteristic){
        Log.i( TAG, "BluetoothLeService writeDescriptor()" );
        if(characteristic == null || gatt == null){
            Log.i( TAG, "BluetoothLeService writeDescriptor() " +
                    "characteristic == null || gatt == null");
            return;
        }

        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        boolean isFoundDescriptor = false;
        for (BluetoothGattDescriptor desc : descriptors) {
            if(desc.getUuid().toString().equalsIgnoreCase(GattUuids.CLIENT_CHARACTERISTIC_CONFIG)){
                boolean status = desc.setValue(data);
                boolean status2 = gatt.writeDescriptor(desc);
                Log.i( TAG, "desc " + desc.getUuid().toString() + "   set value:" + status +
                        "   write:" + status2);
                isFoundDescriptor = true;
            }
        }
        Log.i(TAG, "isFoundDescriptor:" + isFoundDescriptor);
    }

    /**
     * Stores the value and queues a write. Both results are only logged and nothing is returned,
     * so callers cannot tell whether the write was accepted; handleCharacteristicWrite only logs
     * the final status.
     */
    public void writeCharacteristic(final byte [] data, BluetoothGatt gatt, BluetoothGattCharacteristic  characteristic) {
        if(gatt == null){
            Log.i(TAG, "BluetoothLeService writeCharacteristic() - gatt == null");
            return;
        }
        if(characteristic == null){
            Log.i( TAG, "BluetoothLeService writeCharacteristic() " +
                    "characteristic == null");
            return;
        }
        boolean status = characteristic.setValue(data);
        boolean status2 = gatt.writeCharacteristic(characteristic);
        Log.i( TAG, "writeTytanCharacteristic() " + characteristic.getUuid().toString() + "   set value:" + status+ "   write:"+status2);
    }

    /**
     * Used only on Android versions below O, where startScanTask uses the legacy startLeScan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            handleLeScan(device, rssi, scanRecord);
        }
    };

    /**
     * Shared by the confirm and combo console logs, so those two messages together appear at most
     * once every 3 seconds.
     */
    long lastLogTime = 0;
    /**
     * Set by the first advert accepted and cleared one second later by a helper thread; adverts
     * that arrive while it is set are dropped.
     */
    boolean callbackBusy = false;

    /**
     * Handles legacy scan callbacks. At most one advert per second passes the busy gate; the
     * others are discarded without parsing. Adverts that pass go through debug parsing first, then
     * the Joker UUID check, and finally the RSSI threshold before a connect is attempted.
     */
    void handleLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
    {
        if(callbackBusy){
            return;
        }
        callbackBusy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                callbackBusy = false;
            }
        }).start();

        try {
            // In debug mode, adverts weaker than -45 dBm are ignored; for example, -60 is dropped
            // and -40 passes.
            if(JokerControlActivity.instance.debugFlag && rssi < -45){
                return;
            }

            // parseAdvertisingDebug returns false on every path, so this return is never taken and
            // every advert also reaches the UUID check below.
            if(parseAdvertisingDebug(scanRecord, rssi)){
                return;
            }

            //check if the advert packet carries the joker UUID
            if(isAdvertisingJokerControl(scanRecord))
            {
                // connectionState changes only in the GATT callback, so adverts that arrive while
                // a connection is being set up still reach tryConnect; its one-second throttle
                // limits how often that happens.
                if(connectionState == BluetoothGatt.STATE_DISCONNECTED)
                {
                    //show RSSI
                    if(JokerControlActivity.instance != null){
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JokerControlActivity.instance.showRssiIndicator(rssi);
                            }
                        });
                    }

                    // The RSSI indicator is updated before this check, so weak devices still show
                    // their level. A reading of -95 is only logged, while -85 leads to a connect
                    // attempt.
                    if(rssi < -90)
                    {
                        Log.i( TAG, "BluetoothLeService cb_onLeScan()  connect UUID OK, RSSI too  low:" + rssi);
                    } else {
                        //try connect to GATT
                        tryConnect(device.getAddress());
                    }
                } else {
                    Log.i(TAG, "BluetoothLeService cb_onLeScan()  connect UUID OK, " +
                            "mConnectionState != STATE_DISCONNECTED:" +
                            connectionState);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "cb_onLeScan() Exception: " + e.toString());
        }
    }

    /**
     * Built only on Android O and newer by initScanCallback; on older versions it stays null and
     * leScanCallback is used instead.
     */
    private ScanCallback scanCallback = null;

    /**
     * Same filtering as handleLeScan but without the one-second gate; the tryConnect throttle
     * still applies. A result without a scan record throws and is caught.
     */
    void handleScanResult(int callbackType, ScanResult result)
    {
        try {
            ScanRecord scanRecord = result.getScanRecord();

            if(JokerControlActivity.instance.debugFlag && result.getRssi() < -45){
                return;
            }

            if(parseAdvertisingDebug(scanRecord.getBytes(), result.getRssi())){
                return;
            }

            //check if the advert packet carries the joker UUID
            if(isAdvertisingJokerControl(scanRecord.getBytes()))
            {
                if(connectionState == BluetoothGatt.STATE_DISCONNECTED)
                {
                    //show RSSI
                    if(JokerControlActivity.instance != null){
                        // Copied into a final local so the UI runnable can capture the value.
                        final int rssi = result.getRssi();
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JokerControlActivity.instance.showRssiIndicator(rssi);
                            }
                        });
                    }


                    if(result.getRssi() < -90)
                    {
                        Log.i( TAG, "BluetoothLeService cb_onLeScanNew()  connect UUID OK, RSSI too  low:" + result.getRssi());
                    } else {
                        //try connect to GATT
                        tryConnect(result.getDevice().getAddress());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "cb_onLeScanNew() Exception:" + e.toString());
        }
    }

    /**
     * Walks the advert's AD structures: each is a length byte that counts the type byte and the
     * data, then a type byte, then the data. For example, length 17 with type 0x07 carries 16 data
     * bytes, one 128-bit UUID. UUID-list structures are matched against three fixed byte patterns,
     * and manufacturer data supplies a serialization string. The flags are never reset, so once a
     * label and a serialization have both been seen, that structure and each later one post the
     * update again.
     */
    void parseJokerBondAdvertisingData(byte [] scanRecord){
        try {
            if(scanRecord == null) return;
            if(scanRecord.length < 20) return; //packet length must be at least 20 bytes

            int k = 0;

            boolean boolBondLabel = false;
            boolean boolConfirmLabel = false;
            byte recvComboDetect = (byte) 0xff;
            boolean boolComboLabel = false;

            String serialization = null;

            //loop all ad from scanrecord
            while (k < scanRecord.length) {
                // The length and type are masked to unsigned; both bytes are consumed before the
                // zero-length check, so a zero length also stops the walk after its type byte.
                int adlength = scanRecord[k++] & 0xff;
                int adtype = scanRecord[k++] & 0xff;
                if (adlength <= 0) break;

                // The length byte counts the type byte, so the data is one byte shorter.
                byte [] data = new byte[adlength -1];
                for (int i = 0; i <adlength -1; i++) {
                    // If the record ends mid-structure, the remaining data bytes stay zero instead
                    // of reading past the array.
                    if(k < scanRecord.length)
                        data[i] = scanRecord[k++];
                }

                //look for labels in the 128-bit service UUID list
                if (adtype == DATA_TYPE_SERVICE_UUID_128BIT_COMPLETE_LIST) {

                    //look for bond label
                    if(adlength == 17){
                        // With adlength 17, these indexes cover data[8] to data[15], so the bond
                        // label depends only on the last eight bytes of the UUID.
                        if(data[adlength-2] == (byte) 0xCA
                                && data[adlength-3] == (byte) 0xB3
                                && data[adlength-4] == (byte) 0x3F
                                && data[adlength-5] == (byte) 0xA3
                                && data[adlength-6] == (byte) 0x41
                                && data[adlength-7] == (byte) 0xDC
                                && data[adlength-8] == (byte) 0x12
                                && data[adlength-9] == (byte) 0xB3) {

                            boolBondLabel = true;
                        }
                    }

                    //look for confirm label
                    if(adlength == 17){
                        // This pattern covers all 16 bytes, data[15] down to data[0].
                        if( //confirm
                                data[adlength-2] == (byte) 0xCA
                                        && data[adlength-3] == (byte) 0xB3
                                        && data[adlength-4] == (byte) 0x4f
                                        && data[adlength-5] == (byte) 0xA3
                                        && data[adlength-6] == (byte) 0x41
                                        && data[adlength-7] == (byte) 0xDC
                                        && data[adlength-8] == (byte) 0x12
                                        && data[adlength-9] == (byte) 0xB3

                                        && data[adlength-10] == (byte) 0x09

                                        && data[adlength-11] == (byte) 0x45
                                        && data[adlength-12] == (byte) 0x28
                                        && data[adlength-13] == (byte) 0xA6
                                        && data[adlength-14] == (byte) 0x14
                                        && data[adlength-15] == (byte) 0xB7
                                        && data[adlength-16] == (byte) 0x6C
                                        && data[adlength-17] == (byte) 0xCC) {

                            boolConfirmLabel = true;
                        }
                    }

                    //look for combo label
                    if(adlength == 17){
                        // This pattern covers data[1] to data[15]; data[0] is not compared but
                        // kept as the combo value. The three patterns differ at data[13] or
                        // data[14], so any one structure matches at most one of them.
                        if(data[adlength-2] == (byte) 0xCA
                                && data[adlength-3] == (byte) 0xCA
                                && data[adlength-4] == (byte) 0x3F
                                && data[adlength-5] == (byte) 0xA3
                                && data[adlength-6] == (byte) 0x41
                                && data[adlength-7] == (byte) 0xDC
                                && data[adlength-8] == (byte) 0x12
                                && data[adlength-9] == (byte) 0xB3

                                && data[adlength-10] == (byte) 0x09

                                && data[adlength-11] == (byte) 0x45
                                && data[adlength-12] == (byte) 0x28
                                && data[adlength-13] == (byte) 0xA6
                                && data[adlength-14] == (byte) 0x14
                                && data[adlength-15] == (byte) 0xB7
                                && data[adlength-16] == (byte) 0x7C) {

                            // Keeps the free first byte of the combo UUID for the popup and the
                            // console log.
                            recvComboDetect = data[adlength-17];
                            boolComboLabel = true;
                        }
                    }
                }
                if (adtype == DATA_TYPE_MANUFACTURER_NAME) {
                    //get serialization code
                    serialization = "";
                    for (int i = 0; i < 5; i++) {
                        // Takes the last five data bytes in reverse order; data ending in 11 22 33
                        // 44 55 gives "55 44 33 22 11 ", which trim below shortens to "55 44 33 22
                        // 11".
                        serialization += String.format("%02X ", data[data.length - 1 - i]);
                    }
                    serialization = serialization.trim();
                }

                if(boolBondLabel && serialization != null){
                    final String serializationFinal = serialization;
                    if(JokerControlActivity.instance != null) {
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JokerControlActivity.instance.updateJokersList(serializationFinal, 3);
                            }
                        });
                    }
                }

                if(boolConfirmLabel && serialization != null){
                    final String serializationFinal = serialization;
                    if(JokerControlActivity.instance != null) {
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JokerControlActivity.instance.updateJokersList(serializationFinal, 6);
                                // Runs on the UI thread, so the 3-second log throttle is checked
                                // where it is printed.
                                long millisDiff = System.currentTimeMillis() - lastLogTime;
                                if(millisDiff > 3000){
                                    lastLogTime = System.currentTimeMillis();
                                    JokerControlActivity.instance.logToConsole("BOND DSserialization: " + serializationFinal);
                                }
                            }
                        });
                    }
                }

                if(boolComboLabel && serialization != null){
                    final String serializationFinal = serialization;
                    final byte recvComboDetectFinal = recvComboDetect;
                    if(JokerControlActivity.instance != null) {
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JokerControlActivity.instance.showThrottledBondPopup(serializationFinal, recvComboDetectFinal);

                                long millisDiff = System.currentTimeMillis() - lastLogTime;
                                if(millisDiff > 3000){
                                    lastLogTime = System.currentTimeMillis();
                                    // The byte is concatenated as a signed decimal, so 0xF0
                                    // appears as -16.
                                    JokerControlActivity.instance.logToConsole("CONFIRM:" +recvComboDetectFinal + " DSserialization: " + serializationFinal);
                                }
                            }
                        });
                    }
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "BluetoothLeService parseJokerE8DFUAdvertisingData() Exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Receives only the data of one service-data structure, not the whole record. When that data
     * starts with E8 D5, the two header bytes are dropped and a leading node mark of 1 is added.
     * For example, 22 input bytes give 21 output bytes: 1 followed by input[2] to input[21]. The
     * rssi parameter is not used.
     */
    void parseJokerDebugData(byte [] scanRecord, int rssi){
        try {
            if (scanRecord == null) return;
            if (scanRecord.length < 20) return; //packet length must be at least 20 bytes

            if (scanRecord[0] == (byte) 0xE8 && scanRecord[1] == (byte) 0xD5) {
                Log.i(TAG, "BluetoothLeService parseJokerE8DebugData() detect UUID DEBUG, sendBroadcast");

                // The output is one byte shorter than the input: it drops two header bytes and
                // adds one node-mark byte.
                byte[] debugData = new byte[scanRecord.length - 2 + 1]; // first byte is a node mark
                int i;
                debugData[0] = 1; // 1 is a node mark
                for (i = 1; i < scanRecord.length - 1; i++) {
                    debugData[i] = scanRecord[i + 1]; // skip uuid
                }
                if(JokerControlActivity.instance == null) return;
                final byte [] fDebugData = debugData;
                JokerControlActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JokerControlActivity.instance.parseJokerDebugData(fDebugData);
                    }
                });
            }
        }catch (Exception e) {
            Log.i(TAG, "BluetoothLeService parseJokerE8DebugData() Exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Calls setAlias(String) on the device by reflection; a null device or name does nothing, and
     * the three reflection failures are only logged.
     */
    static void setDeviceAlias(BluetoothDevice device, String str) {
        if (device == null || str == null) {
            return;
        }
        try {
            Method method = device.getClass().getMethod("setAlias", new Class[] {String.class});
            if (method != null) {
                method.invoke(device, str);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.i(TAG, "NoSuchMethodException setDeviceName " + e.toString());
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            Log.i(TAG, "InvocationTargetException setDeviceName " + e2.toString());
        } catch (IllegalAccessException e3) {
            e3.printStackTrace();
            Log.i(TAG, "IllegalAccessException setDeviceName " + e3.toString());
        }
    }

    /**
     * Runs after every connection-state change and logs the name, alias and address of each
     * GATT-connected device; any failure is swallowed because this is for logging only.
     */
    void logConnectedDevices(){
        try {
            if(bluetoothManager != null){
                //log devices available
                if(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() > 0) {

                    Log.i(TAG, "---");

                    for (BluetoothDevice d : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
                        Log.i(TAG, "connected device: " +d.getName()+
                                "  alias: " +getDeviceAlias(d)+
                                "  address:"+d.getAddress());
                    }

                    Log.i(TAG, "---");

                } else{
                    Log.i(TAG, "getConnectedDevices().size() == 0");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the alias through a reflective getAliasName call and returns null when the method is
     * missing or fails; callers build log and broadcast strings from it, where null prints as
     * "null".
     */
    static String getDeviceAlias(BluetoothDevice device){
        String alias = null;
        try {
            Method method = device.getClass().getMethod("getAliasName", new Class[0]);
            alias = null;
            if (method != null) {
                alias = (String) method.invoke(device, new Object[0]);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
        } catch (IllegalAccessException e3) {
            e3.printStackTrace();
        }
        return alias;
    }

    /**
     * Called from onUnbind and onDestroy. The state is reset first so the scan handlers may
     * connect again; then every recorded handle is disconnected and closed, and the list is
     * emptied.
     */
    void disconnectAllDevices() {
        Log.i(TAG, "BluetoothLeService disconnectAllDevices()");
        try {

            connectionState = BluetoothGatt.STATE_DISCONNECTED;

            if(connectedGatts != null) {
                Log.i(TAG, "BluetoothLeService disconnectAllDevices() vConnectedGatt.size():" + connectedGatts.size());
                Iterator it = connectedGatts.iterator();
                while (it.hasNext()) {
                    BluetoothGatt gatt = (BluetoothGatt) it.next();
                    gatt.disconnect();
                    gatt.close();
                }
            }
            connectedGatts.clear();
        } catch (Exception e){
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService disconnectAllDevices() Exception: " + e.toString());
        }
    }

    /**
     * Walks the AD structures like the bond parser. Once a complete local name of "DS-DFU"
     * (ignoring case and surrounding space) and manufacturer data have both been seen, it posts
     * that data to the activity with a leading node mark of 2. For example, 4 bytes of
     * manufacturer data give the array 2, m0, m1, m2, m3.
     */
    void parseJokerDfuAdvertisingData(byte [] scanRecord){
        try {
            if(scanRecord == null) return;
            if(scanRecord.length < 20) return; //packet length must be at least 20 bytes

            byte [] manufacturerData = null;
            boolean getName = false;
            int k = 0;
            //loop all ad from scanrecord
            while (k < scanRecord.length) {
                int adlength = scanRecord[k++] & 0xff;
                int adtype = scanRecord[k++] & 0xff;
                if (adlength <= 0) break;
                byte [] data = new byte[adlength -1]; // length includes type byte
                for (int i = 0; i <adlength -1; i++){
                    if(k < scanRecord.length) {
                        data[i] = scanRecord[k++];
                    }
                }

                if (adtype == DATA_TYPE_COMPLETE_LOCAL_NAME){
                    // new String(byte[]) decodes with the platform default charset, and trim
                    // removes padding such as trailing spaces or zero bytes before the comparison.
                    if("DS-DFU".equalsIgnoreCase(new String(data).trim())){
                        getName = true;
                    }
                }

                if (adtype == DATA_TYPE_MANUFACTURER_NAME){
                    manufacturerData = new byte[adlength -1];
                    for (int i = 0; i <adlength -1; i++){
                        manufacturerData[i] = data[i];
                    }
                }

                // Checked after every structure, so later structures post the same data again once
                // both parts have been found.
                if(getName && manufacturerData != null) {
                    final byte [] debugData = new byte[manufacturerData.length +1]; // first byte is dfu node mark
                    debugData[0] = 2; // dfu node mark
                    for (int i2 = 0; i2 <manufacturerData.length; i2++){
                        debugData[i2 + 1] = manufacturerData[i2];
                    }
                    if(JokerControlActivity.instance != null) {
                        JokerControlActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JokerControlActivity.instance.parseJokerDebugData(debugData);
                            }
                        });
                    }

                }
            }

        } catch (Exception e) {
            Log.i(TAG, "BluetoothLeService parseJokerE8DFUAdvertisingData() Exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Walks the AD structures and dispatches on type. UUID-list and manufacturer structures
     * re-parse the whole record from its start, while service data passes only that structure's
     * bytes. Unlike the bond and DFU walkers, a length of 0 or 1 ends the walk. Every path returns
     * false.
     */
    boolean parseAdvertisingDebug(byte [] scanRecord, int rssi) {

        try {
            if (scanRecord == null) return false;
            if (scanRecord.length <= 0) return false;

            int k = 0;
            //loop all ad from scanrecord
            while (k < scanRecord.length) {
                int adlength = scanRecord[k++] & 0xff;
                int adtype = scanRecord[k++] & 0xff;
                if (adlength <= 1) return false;
                byte [] data = new byte[adlength -1];
                for (int i = 0; i <adlength -1 && k < scanRecord.length; i++) data[i] = scanRecord[k++];

                switch (adtype){
                    case DATA_TYPE_COMPLETE_LOCAL_NAME:
                        String deviceName = new String(data);
                    break;
                    case DATA_TYPE_SERVICE_UUID_128BIT_COMPLETE_LIST:
                        //bond, confirm and combo labels
                        parseJokerBondAdvertisingData(scanRecord);
                    break;
                    case DATA_TYPE_SERVICE_DATA:
                        //debug data
                        parseJokerDebugData(data, rssi);
                    break;
                    case DATA_TYPE_MANUFACTURER_NAME:
                        parseJokerDfuAdvertisingData(scanRecord);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService parseAdvertisingDebug() Exception: " + e.toString());
        }

        return false;

    }

    /**
     * The notified value is not used here; a read is issued instead, so each notification costs
     * one extra round trip, and parseReadCharacteristicData sees the value from the read response.
     */
    public void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        Log.i(TAG, "BluetoothLeService gatt_onCharacteristicChanged() ");
        readCharacteristic(gatt, characteristic);
    }

    /**
     * The read status is not checked. A device-name read is the step that follows service
     * discovery. Any other characteristic, whether the Tytan one or not, goes to
     * parseReadCharacteristicData with the same call.
     */
    public void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){

        Log.i( TAG, "BluetoothLeService gatt_onCharacteristicRead() UUID:" + characteristic.getUuid().toString());

        //read device name
        if(characteristic.getUuid().toString().equalsIgnoreCase(GattUuids.DEVICE_NAME_CHARACTERISTIC)){

            try {
                final String name;
                // Decoded with the platform default charset; the name is kept for the UI until the
                // disconnect branch clears it.
                name = new String(characteristic.getValue());
                deviceName = name;
                if(JokerControlActivity.instance != null) {
                    JokerControlActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JokerControlActivity.instance.showDeviceId(name);
                        }
                    });
                }

                //set notify for Tytan characteristic
                byte[] value = new byte[] {0x01, 0x00};
                // Writes the configuration descriptor, which asks the device itself to send
                // notifications. This step is reached only through the name read, so it depends on
                // the device exposing DEVICE_NAME_CHARACTERISTIC.
                writeDescriptor(value, gatt, tytanCharacteristic);
                Log.i(TAG, "BluetoothLeService gatt_onCharacteristicRead() try set device name:"+ name);

                setDeviceAlias(gatt.getDevice(), name);
            } catch (Exception e){
                e.printStackTrace();
                Log.i(TAG, "gatt_onCharacteristicRead Exception: "+e.toString());
            }
        } else if(characteristic.getUuid().toString().equalsIgnoreCase(GattUuids.TYTAN_CHARACTERISTIC)){
            Log.i( TAG, "BluetoothLeService gatt_onCharacteristicRead() UUID_TYTAN_CHARACTERISTIC");
            parseReadCharacteristicData(characteristic.getValue(), gatt, characteristic);
        } else {
            parseReadCharacteristicData(characteristic.getValue(),gatt, characteristic );
        }

    }

    /**
     * Only logs; no write queue is advanced here, so commands are not spaced by their completions.
     */
    void handleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        Log.i( TAG, "BluetoothLeService gatt_onCharacteristicWrite() status:"+status);
    }

    /**
     * A status of 133 is handled first and returns early: the handle is closed, scanning resumes,
     * and newState is ignored. On connect, the handle is recorded, high priority is requested and
     * discovery starts. On disconnect, the device name is cleared, the handle is closed and
     * scanning restarts after a delay. Other states are only logged.
     */
    public void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState){

        Log.i( TAG, "BluetoothLeService gatt_onConnectionStateChange() status:"+status +
                "   newState: " + connectionStateName(newState));

        if(status == 133){ // then failed connection try happened
            try {

                BluetoothDevice device = gatt.getDevice();
                if(device != null){
                    String address = device.getAddress();
                    Log.i( TAG, "BluetoothLeService gatt_onConnectionStateChange() status:"+status +
                            "   address:"+address);
                }
                Log.i( TAG, "BluetoothLeService gatt_onConnectionStateChange() close gatt");
                // connectionState is left as it was, so the scan handlers can try to connect to
                // this device again.
                gatt.close();

                //resume scan
                scanDelayStart();

            } catch (Exception e){
                e.printStackTrace();
            }

            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED){
            broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE",
                    "connected "+getDeviceAlias(gatt.getDevice()));
            ConsoleLog.d("connected "+getDeviceAlias(gatt.getDevice()));

            // Set before discovery starts, so isConnected and the scan handlers treat the link as
            // up from this point on.
            connectionState = BluetoothProfile.STATE_CONNECTED;
            reconnecting = false;

            if(gatt != null){
                // Every connected handle is recorded so disconnectAllDevices can close it.
                connectedGatts.add(gatt);
            }

            // requestConnectionPriority exists from API 21 and discoverServices from API 18, hence
            // the two version checks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                boolean pStatus = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                Log.i(TAG, "BluetoothLeService tryConnect() requestConnectionPriority() status: "+pStatus);

            }

            boolean status2 = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Discovery results arrive in handleServicesDiscovered.
                status2 = gatt.discoverServices();
            }
            Log.i(TAG, "STATE_CONNECTED - Attempting to start service discovery: " + status2);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED){

            deviceName = null;
            if(JokerControlActivity.instance != null) {
                JokerControlActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JokerControlActivity.instance.showDeviceId(null);
                    }
                });
            }

            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            Log.i(TAG, "STATE_DISCONNECTED - Disconnected from GATT server device alias: "+getDeviceAlias(gatt.getDevice()));

            broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE",
                    "disconnected "+getDeviceAlias(gatt.getDevice()));
            ConsoleLog.d("disconnected "+getDeviceAlias(gatt.getDevice()));

            // The handle is closed here but stays in connectedGatts until disconnectAllDevices
            // clears it.
            gatt.close();

            // Uses the short 200 ms rescan unless scanDelayMore asked for the longer 2000 ms one
            // just once; both do nothing on Android newer than 7.1.
            if(!scanDelayMore) {
                scanDelayStart();
            } else {
                scanDelayMore = false;
                scanDelayMoreStart();
            }
        }

        // Not reached on the 133 path, which returns earlier.
        logConnectedDevices();
    }

    /**
     * The broadcast is sent only when discovery succeeds, but the characteristic search runs
     * whatever the status. Both characteristic fields are cleared; the name characteristic is
     * searched in every service and the Tytan characteristic only in the Tytan service, and the
     * last match wins. Without a Tytan characteristic the link is dropped. Otherwise notifications
     * are enabled locally and the name is read, and handleCharacteristicRead continues the chain.
     */
    public void handleServicesDiscovered(BluetoothGatt gatt, int status){
        Log.i( TAG, "BluetoothLeService BluetoothGattCallback " +
                "gatt_onServicesDiscovered() received: " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        } else {
            Log.i( TAG, "gatt_onServicesDiscovered() received: " + status);
        }

        try {

            Log.i(TAG, "gatt_onServicesDiscovered() connected device name: " + gatt.getDevice().getName());

        } catch (Exception e){
            Log.i(TAG, "gatt_onServicesDiscovered() Exception: "+e.toString());
        }

        // get supported characteristic UUID
        tytanCharacteristic = null;
        deviceNameCharacteristic = null;
        try {
            Log.i(TAG, "services number: " + gatt.getServices().size());
            boolean foundTytanCharacteristic = false;
            if (gatt.getServices().size() > 0) {
                for (BluetoothGattService service : gatt.getServices()) {

                    GattUuids.lookup(service.getUuid().toString(),"Unknown name");
                    if (service.getCharacteristics().size() > 0) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            GattUuids.lookup(characteristic.getUuid().toString(),"Unknown name");

                            if(characteristic.getUuid().toString().equalsIgnoreCase(GattUuids.DEVICE_NAME_CHARACTERISTIC)){
                                deviceNameCharacteristic = characteristic;
                            }

                        }
                    }

                    if (service.getUuid().toString().equalsIgnoreCase(GattUuids.TYTAN_SERVICE)) {
                        if (service.getCharacteristics().size() > 0) {
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                Log.i(TAG, "charact. UUID: " + characteristic.getUuid().toString());
                                if (characteristic.getUuid().toString().equalsIgnoreCase(GattUuids.TYTAN_CHARACTERISTIC)) {
                                    Log.i(TAG, "found Tytan charact. UUID: " + characteristic.getUuid().toString());
                                    tytanCharacteristic = characteristic;
                                    foundTytanCharacteristic = true;
                                }
                            }
                        }
                    }
                }
            }

            if (!foundTytanCharacteristic) {
                Log.i(TAG, "gatt_onServicesDiscovered() NOT found Tytan UUID, gatt.disconnect() ...");
                // This disconnect leads to the STATE_DISCONNECTED callback, which closes the
                // handle and schedules a rescan.
                gatt.disconnect();
            } else {
                try {

                    //set notify for Tytan characteristic
                    boolean status2 = gatt.setCharacteristicNotification(tytanCharacteristic, true);
                    Log.i(TAG, "BluetoothLeService gatt_onServicesDiscovered() setCharacteristicNotification: " + status2);

                    if(deviceNameCharacteristic != null){
                        boolean status3 = gatt.readCharacteristic(deviceNameCharacteristic);
                        Log.i(TAG, "BluetoothLeService gatt_onServicesDiscovered() readCharacteristic name status:" + status3);
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "gatt_onServicesDiscovered() Exception2: " + e.toString());
        }
    }

    /**
     * Used only for logging; an unexpected value such as 7 gives "unknown: 7".
     */
    String connectionStateName(int newState){

        String name;
        switch (newState){
            case BluetoothProfile.STATE_CONNECTED:
                name = "STATE_CONNECTED";
                break;
            case BluetoothProfile.STATE_CONNECTING:
                name = "STATE_CONNECTING";
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                name = "STATE_DISCONNECTED";
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                name = "STATE_DISCONNECTING";
                break;
            default:
                name = "unknown: " + newState;
                break;
        }
        return name;
    }

    /**
     * Callbacks arrive off the UI thread, so the handlers post UI work through runOnUiThread. Four
     * events are forwarded to handler methods; the others are only logged.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            handleCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            handleCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            handleCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            handleConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.i( TAG, "BluetoothLeService BluetoothGattCallback onDescriptorRead() " );
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i( TAG, "BluetoothLeService BluetoothGattCallback onDescriptorWrite() status:"+status );
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.i( TAG, "BluetoothLeService BluetoothGattCallback onMtuChanged()" );
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            Log.i( TAG, "BluetoothLeService BluetoothGattCallback onPhyRead() " );
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.i( TAG, "BluetoothLeService BluetoothGattCallback onPhyUpdate() " );
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i( TAG, "BluetoothLeService BluetoothGattCallback onReadRemoteRssi() " );
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.i( TAG, "BluetoothLeService BluetoothGattCallback onReliableWriteCompleted() " );
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            handleServicesDiscovered(gatt, status);
        }
    };

    /**
     * Cancels every notification this app has posted, not only the one from showNotification.
     */
    static void hideNotifications(Context context) {
        try{
            //hide notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

        } catch (Exception e){
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService hideNotifications() Exception: " + e.toString());
        }
    }

    /**
     * Always posts with id 0, so each call replaces the previous notification. On Android O and
     * newer, a low-importance channel without vibration is created if missing. Older versions use
     * the channel-less builder and add a large icon. In both branches, tapping the notification
     * launches the activity as from the launcher, and the whole method logs and swallows any
     * failure.
     */
    static void showNotification(Context context, String title, String details){
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = null;

            PendingIntent stopAppIntent = null;

            // check for new API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The channel is looked up by id first, so its name and importance are set only
                // the first time it is created.
                if (notificationManager.getNotificationChannel("trakeyCar BLE") == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(
                            "trakeyCar BLE", "jokerBT",
                            NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableVibration(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                builder = new NotificationCompat.Builder(context, "trakeyCar BLE");


                final Intent i = new Intent(context, JokerControlActivity.class);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);

                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent mainIntent =
                        PendingIntent.getActivity(context, 0, i,PendingIntent.FLAG_IMMUTABLE);

                // DEFAULT_ALL turns on the default sound, light and vibration settings for the
                // notification itself.
                builder.setContentTitle(title).setSmallIcon(R.drawable.small_joker_notify_icon)
                        .setContentText(details)
                        .setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true)
                        .setContentIntent(mainIntent)
                        .setTicker(title + " - " + details);



                Intent killIntent = new Intent(context, JokerControlActivity.class);
                stopAppIntent =
                        PendingIntent.getBroadcast(context, 0, killIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            } else {
                builder = new NotificationCompat.Builder(context);

                builder.setSmallIcon(R.drawable.small_joker_notify_icon);


                Bitmap bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.large_joker_notify_icon);
                builder.setLargeIcon(bm);
                builder.setContentTitle(title);
                builder.setContentText(details);
                builder.setTicker(title + " - " + details);

                builder.setAutoCancel(true) ;

                final Intent i = new Intent(context, JokerControlActivity.class);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);

                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent mainIntent =
                        PendingIntent.getActivity(context, 0, i,PendingIntent.FLAG_IMMUTABLE);

                builder.setContentIntent(mainIntent);

                Intent killIntent = new Intent(context, JokerControlActivity.class);
                stopAppIntent =
                        PendingIntent.getBroadcast(context, 0, killIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            builder.setDeleteIntent(stopAppIntent);

            notificationManager.notify(0, builder.build());

        } catch (Exception e){
            e.printStackTrace();
            Log.i(JokerControlActivity.logTag, "Common showNotification() Exception:" + e.toString());
        }
    }

    /**
     * On Android O and newer, builds the ScanCallback used by startScanTask and returns true. On
     * older versions it returns false and leaves scanCallback null.
     */
    boolean initScanCallback() {
        // check for new API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "BluetoothLeService initScanCallbackNew()");
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    Log.i(TAG, "BluetoothLeService onBatchScanResults() results.size():"+results.size());
                    // Every result is handled one at a time, with callback type 0.
                    if (results.size() > 0) {
                        for (ScanResult r : results) {
                            handleScanResult(0,r);
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.i(TAG, "BluetoothLeService ScanCallback onScanFailed error:");

                    try {
                        if(JokerControlActivity.instance != null){
                            // Any scan failure shows the same short toast, whatever the error
                            // code.
                            Toast.makeText(JokerControlActivity.instance, R.string.noBleApi,Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception ee){
                        ee.printStackTrace();
                    }

                    switch (errorCode) {
                        case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                            Log.i(TAG, "SCAN_FAILED_ALREADY_STARTED");
                            break;
                        case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            Log.i(TAG, "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                            break;
                        case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                            Log.i(TAG, "SCAN_FAILED_FEATURE_UNSUPPORTED");

                            break;
                        case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                            Log.i(TAG, "SCAN_FAILED_INTERNAL_ERROR");
                            break;
                        default:
                            break;

                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    handleScanResult(callbackType,result);

                }
            };
        } else {
            Log.i(TAG, "BluetoothLeService initScanCallbackNew() - - - - - - -  too old device API - - - - - - - ");
            return false;
        }
        return  true;
    }

    /**
     * Opens one scan window. The stop is posted before scanning starts, so the window still ends
     * after 10 s even if the start throws. With stopScanTask's 500 ms gap, a cycle lasts 10.5 s.
     * While the adapter is null, the task only schedules the stop, so the cycle keeps running idle
     * until initialize sets the adapter.
     */
    private Runnable startScanTask = new Runnable(){
        @Override
        public void run() {
            try {
                handler.postDelayed(stopScanTask, 10000);
                if(bluetoothAdapter != null) {
                    // check for new API
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();

                        // Non-legacy, low-latency scanning with a report delay of 0 delivers each
                        // advert at once through onScanResult, including extended advertisements.
                        scanSettingsBuilder.setLegacy(false);
                        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        scanSettingsBuilder.setReportDelay(0);

                        ScanSettings scanSettings = scanSettingsBuilder.build();

                        // The filter list is empty, so every advert is delivered and the handlers
                        // do all the filtering.
                        List<ScanFilter> filters = new ArrayList<ScanFilter>();
                        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                        scanner.startScan(filters, scanSettings, scanCallback);


                    } else {
                        boolean status = bluetoothAdapter.startLeScan(leScanCallback);
                        Log.i(TAG, "BluetoothLeService startScan.run() old status: " + status);
                    }
                }

            } catch (Exception e){
                e.printStackTrace();
                Log.i(TAG, "BluetoothLeService stopScan.run() Exception:" + e.toString());
            }
        }
    };

    /**
     * Ends the current window and, while scanning is still set, schedules the next one 500 ms
     * later.
     */
    private Runnable stopScanTask = new Runnable(){
        @Override
        public void run() {

            try {
                if(scanning) {
                    // Re-posting depends only on the flag. After scanLeDevice(false) no new
                    // window starts.
                    handler.postDelayed(startScanTask, 500);
                }

                if(bluetoothAdapter != null) {
                    // check for new API
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                        // Stops the scan tied to the same callback object that startScanTask
                        // passed in.
                        scanner.stopScan(scanCallback);

                    } else {
                        Log.i(TAG, "BluetoothLeService stopScan.run()");
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                Log.i(TAG, "BluetoothLeService stopScan.run() Exception:" + e.toString());
            }
        }
    };

    /**
     * Reuses an existing BluetoothManager and refreshes the adapter on every call. The ScanCallback
     * is built once, so a running scan can still be stopped; the result of initScanCallback is not
     * checked.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.

        Log.i(TAG, "BluetoothLeService initialize() Android API: " + Build.VERSION.SDK_INT );

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.i(TAG, "BluetoothLeService - Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // If this fails, the adapter stays null and scanning and connecting stay idle, while the
        // existing manager is kept for later calls.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.i(TAG, "BluetoothLeService - Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (scanCallback == null) {
            initScanCallback();
        }

        return true;
    }

    /**
     * Returns true at the first 128-bit UUID-list structure whose bytes equal
     * JOKER_SERVICE_UUID_BYTES at the same positions. A structure with length 0 or 1 ends the walk
     * with false, even if a later structure would match. Exceptions are logged and give false.
     */
    boolean isAdvertisingJokerControl(byte[] scanRecord) {

        try {
            if (scanRecord == null) return false;
            if (scanRecord.length <= 0) return false;

            int k = 0;
            //loop all ad from scanrecord
            while (k < scanRecord.length) {
                int adlength = scanRecord[k++] & 0xff;
                int adtype = scanRecord[k++] & 0xff;
                if (adlength <= 1) return false;

                byte[] data = new byte[adlength - 1];
                for (int i = 0; i < adlength - 1 && k < scanRecord.length; i++) data[i] = scanRecord[k++];

                if (adtype == DATA_TYPE_SERVICE_UUID_128BIT_COMPLETE_LIST) { // search for main UUID
                    boolean uuidFound = true;
                    for (int i = 0; i < data.length; i++) {
                        if (GattUuids.JOKER_SERVICE_UUID_BYTES[i] != data[i]) {
                            uuidFound = false;
                            break;
                        }
                    }
                    if (uuidFound) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService isAdvertisingJokerControlForCommands() Exception: " + e.toString());
        }

        return false;

    }

    /**
     * Bluetooth setup is left to onStartCommand; creating the service only logs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "BluetoothLeService onCreate()");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "BluetoothLeService onTaskRemoved()");
    }

    /**
     * initialize runs on every start command and its result is ignored. The notification is shown
     * only while isRunning is still false, that is, on the first start, and START_STICKY asks the
     * system to restart the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "BluetoothLeService onStartCommand()");
        initialize();


        try {
            if(!isRunning){
                showNotification(this, getResources().getString(R.string.app_name),
                        getResources().getString(R.string.bt_notification_title_message));
            }

        } catch (Exception e) {
            Log.i(TAG, "BluetoothLeService onStartCommand() Exception: " + e.toString() );
        }

        // Published after initialize and the notification, so other code sees the instance only
        // once its setup call has run.
        instance = this;
        isRunning = true;

        return START_STICKY;
    }

    /**
     * Starting a bind restarts scanning. If initialize has not run yet, the scan cycle runs idle
     * until the adapter is set.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "BluetoothLeService onBind()");
        bound = true;

        // restart scanning
        restartScan();

        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "BluetoothLeService onRebind()");
    }

    /**
     * Closes every connection but leaves scanning on, so a later advert can reconnect while the
     * service keeps running.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "BluetoothLeService onUnbind()");
        bound = false;
        disconnectAllDevices();
        return super.onUnbind(intent);
    }

    /**
     * Clears the static references first; stopping the scan before disconnecting means no new
     * connection can start while the handles are closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "BluetoothLeService onDestroy()");
        instance = null;
        isRunning = false;

        // stop all notifications
        hideNotifications(this);

        // stop scanning
        scanLeDevice(false);

        // disconnect all devices
        disconnectAllDevices();
    }

    /**
     * Standard advertising data type codes: complete local name, complete list of 128-bit service
     * UUIDs, service data and manufacturer-specific data.
     */
    static final int DATA_TYPE_COMPLETE_LOCAL_NAME = 0x09;
    static final int DATA_TYPE_SERVICE_UUID_128BIT_COMPLETE_LIST = 0x07;
    static final int DATA_TYPE_SERVICE_DATA = 0x16;
    static final int DATA_TYPE_MANUFACTURER_NAME = 0xff;
}
