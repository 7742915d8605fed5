/*
 * Drives a Bluetooth LE control screen for nearby joker devices. It starts and binds
 * BluetoothLeService, asks for Bluetooth, location and storage, and sends fixed command frames to
 * the connected device when on-screen buttons are pressed. Replies arrive as broadcasts, and
 * handleBleBroadcast routes them by the static layoutMode: the main layout (1) parses byte
 * payloads into a timed list of seen devices and a debug log, while the debug layout (2) takes
 * text lines or menu_N switch requests. A Timer started in onResume and cancelled in onPause
 * refreshes the screen every 200 ms on the UI thread, expiring the RSSI label, the wait overlay
 * and stale list entries. Both layouts rebuild their views through setContentView, and consoleLog
 * carries the console text across each switch.
 */
package com.obtera.ds.jokercontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtera.ds.qr.BarcodeCaptureActivity;
import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.MainActivity;
import com.obtera.ds.tytan.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * A static reference to the live activity is kept in instance, set in onCreate and cleared in
 * onDestroy. layoutMode, the vibration flags and the last debug payload are static as well, so
 * they outlive a recreated activity for as long as the process runs.
 */
public class JokerControlActivity extends Activity {


    /**
     * View fields are looked up again each time showMainLayout or showDebugLayout calls
     * setContentView; fields that the current layout does not contain keep pointing at the views
     * of the previous one.
     */
    TextView titleText, jokersListText, statusText;
    ImageView infoImage;
    LinearLayout mainContainer, buttonContainer, debugContainer;
    RelativeLayout deviceLayout;
    FrameLayout bannerContainer, waitOverlay;
    TextView deviceText;
    TextView rssiText;
    TextView consoleText, logFileText;
    ScrollView consoleScroll;
    CheckBox filterCheckBox, showDfuCheckBox;
    /**
     * Last value passed to showDeviceId, replayed by both layout builders so the connection label
     * survives a layout switch; null means not connected.
     */
    String currentDeviceId;

    /**
     * backPressCount is raised to at most 1 by onBackPressed and reset to 0 in onResume.
     */
    int backPressCount = 0;
    long lastBackPressTime = 0;
    Button jokerOnButton, bondButton, jokerOffButton, statusButton, buttonCommandButton, clearFlashButton;
    Button debugButton, counterReadButton, resetBondCounterButton, readDataButton;
    /**
     * Set by bleConnection once binding completes and cleared on disconnect and in onDestroy;
     * every send method and the refresh task read the connection state through its isConnected.
     */
    private BluetoothLeService bleService;

    /**
     * Obtained in onCreate from BluetoothManager on API 18 and later; when it stays null the
     * activity finishes before bindService, and onDestroy relies on that when deciding whether to
     * unbind.
     */
    private BluetoothAdapter bluetoothAdapter;



    /**
     * Fixed ten-byte frames, each passed unchanged to bleService.sendCommandToJoker by one send
     * method.
     */
    static final byte[] statusCommand = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x09};
    static final byte[] versionCommand = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a};
    static final byte[] debugCommand = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x00};
    static final byte[] counterCommand = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x01};
    /**
     * Its first byte is the same value that parseClearFlashData expects as the first byte of the
     * reply.
     */
    public static final byte[] clearFlashCommand = {(byte) 0x8B, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x09, 0x03};

    /**
     * While vibroActive is true, a back press in either layout stops vibration through stopVibro
     * instead of navigating.
     */
    static boolean vibroActive = false;
    static JokerControlActivity instance = null;
    /**
     * 1 selects the main layout and 2 the debug layout. It decides how broadcasts are parsed,
     * whether logToConsole writes to the screen or to the consoleLog buffer, and what the refresh
     * task and the back key do.
     */
    static int layoutMode = 1;
    /**
     * Time the last type 1 debug payload was logged; an unchanged payload is logged again only
     * after 15 s.
     */
    static long lastDebugDataTime = 0;
    static Vibrator vibrator = null;
    static boolean vibroPending = false;
    /**
     * Copy of the last payload seen by isDebugDataChanged, compared byte by byte with the next
     * one.
     */
    static byte[] lastDebugData;
    public static String logTag = "TytanGPS-JC";



    /**
     * Instance command frames used by the button handlers; like the static ones, each is sent
     * whole and unchanged.
     */
    final byte[] commandVersionZero = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x09, 0x00};
    final byte[] jokerOffCommand = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x09, 0x01};
    final byte[] bondCommand = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x02};
    final byte[] buttonCommand = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x03};
    final byte[] jokerOnCommand = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x09, 0x08};
    final byte[] counterReadCommand = {(byte) 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x00, 0x02};
    final byte[] resetBondCounterCommand = {(byte) 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x00, 0x03};
    final byte[] readDataCommand = {(byte) 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x00, 0x04};
    /**
     * deviceIdString, firmwareVersion, batteryVoltage and batteryPercent are filled by the status
     * frame whose second byte is 0. They are read when the 0xFF frame builds the info dialog, so
     * they stay null until a 0 frame has arrived.
     */
    String deviceIdString, firmwareVersion, batteryVoltage, statusIdString, batteryPercent;
    /**
     * While true, showBondPopup shows nothing; the refresh task sets it back to false when it
     * times out the wait overlay.
     */
    boolean popupsSuppressed = false;

    /**
     * Toggled by two quick title taps followed by a long press, or by the debug layout's checkbox;
     * in the main layout it controls the debug container and the filter checkbox.
     */
    boolean debugMode = false;

    boolean debugFlag = false;
    /**
     * Id taken from a scanned code; while filterEnabled, characters 8 to 15 of it decide which
     * list entries are drawn.
     */
    String filterDeviceId = null;
    boolean filterEnabled = false;

    /**
     * Raw Vector of JokerEntry objects, one per device id. updateJokersList adds or refreshes
     * entries, and refreshJokersView drops those not seen for TIMEOUT_MSEC.
     */
    Vector jokerList = new Vector();
    final int defaultDelay = 200;

    /**
     * Holds the console text while the debug console view is absent: showMainLayout copies the
     * view text here, logToConsole appends here in layout 1, and showDebugLayout puts the text
     * back into the view.
     */
    String consoleLog = "";


    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattServices = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * Created by startRefreshTimer in onResume and cancelled in onPause, so the 200 ms refresh
     * runs only while the activity is in the foreground.
     */
    Timer refreshTimer = null;

    private final ServiceConnection bleConnection = new ServiceConnection() {

        @Override
        public void onBindingDied(ComponentName name) {
            Log.i(JokerControlActivity.logTag, " - - - JokerControlActivity ServiceConnection onBindingDied()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(JokerControlActivity.logTag, " - - - JokerControlActivity ServiceConnection onServiceConnected()");
            // The binder is cast to the service's LocalBinder. If initialize fails, the activity
            // finishes before any scan starts.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                Log.i(logTag, "Unable to initialize BluetoothLeService");
                finish();
                return;
            }
            // Scanning starts only once the service is bound; a successful REQUEST_ENABLE_BT
            // result restarts it later.
            bleService.scanLeDevice(true);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(JokerControlActivity.logTag, " - - - JokerControlActivity ServiceConnection onServiceDisconnected()");
            bleService = null;

        }
    };


    /**
     * Handles the barcode scan result and the answer to the enable-Bluetooth prompt. A cancelled
     * Bluetooth request returns early and skips super.onActivityResult; every other path reaches
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(logTag, "JokerControlActivity onActivityResult() requestCode:" + requestCode + "   resultCode:" + resultCode);

        if (requestCode == BARCODE_REQUEST_CODE) {
            try {
                if (resultCode == CommonStatusCodes.SUCCESS) {
                    if (data != null) {
                        // A JSON code returns its serial number (and a PIN token) instead of a device id.
                        String strDeviceID = (data.hasExtra("com.obtera.ds.qr.deviceid") ? data.getStringExtra("com.obtera.ds.qr.deviceid") : data.getStringExtra("com.obtera.ds.qr.serialNumber")).trim();
                        Log.d(logTag, "JokerControlActivity onActivityResult() strDeviceID: " + strDeviceID);
                        if (strDeviceID != null) {
                            filterDeviceId = strDeviceID;
                        }
                    } else {
                        Log.d(logTag, "JokerControlActivity onActivityResult() No barcode captured, intent data is null");
                    }
                } else {
                    // Any result other than success drops the filter id, so the block below
                    // unticks the checkbox.
                    Log.d(logTag, "JokerControlActivity onActivityResult(): " + getString(R.string.no_qr_001) + " " + CommonStatusCodes.getStatusCodeString(resultCode));
                    filterDeviceId = null;
                }

                // This covers both a failed scan and a result without an id: the filter is
                // switched off and the checkbox is brought in line with it before the label is
                // refreshed.
                if (filterDeviceId == null) {
                    filterEnabled = false;
                    if (filterCheckBox != null) {
                        filterCheckBox.setChecked(false);
                    }
                }

                refreshFilteringInfo();

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(logTag, "JokerControlActivity onActivityResult() Exception:" + ex.toString());
            }
        }

        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

        }

        // Once the user has enabled Bluetooth, the scan is stopped and started again; exceptions
        // from the service calls are only logged.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Log.i(logTag, "JokerControlActivity onActivityResult() try stop and start scan");
                    bleService.scanLeDevice(false);
                    bleService.scanLeDevice(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.i(logTag, "JokerControlActivity onActivityResult() Exception:" + ex.toString());
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(logTag, "JokerControlActivity onCreate()");
        super.onCreate(savedInstanceState);
        // Set before any view work so that showAppTitle, which reads the static instance, finds
        // this activity.
        instance = this;
        Log.i(logTag, "JokerControlActivity onCreate() Common.appLocale: " + Common.language);
        Common.setLocale(this, Common.language);
        ConsoleLog.write("start BLE Vibro");

        // Views are created first; the Bluetooth checks below may still finish the activity right
        // after.
        showMainLayout();

        // Devices without BLE end the activity here, before any adapter, service or receiver is
        // touched.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble_001, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }


        // bluetoothAdapter stays null on releases below API 18 or when there is no adapter.
        // Finishing here also skips bindService, which onDestroy checks for.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.no_bt_001, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // If Bluetooth is off, this opens the system enable prompt; the answer arrives in
        // onActivityResult with REQUEST_ENABLE_BT.
        enableBluetooth();

        // Both permission requests run on their own threads, so onCreate goes on to the location
        // check without waiting for them.
        requestLocationPermission();

        requestStoragePermission();

        // Shows either the enable-location dialog, whose OK finishes the activity, or the connect
        // info popup.
        checkLocationEnabled();

        // The service is started explicitly as well as bound, unless its isRunning flag is already
        // set.
        if (!BluetoothLeService.isRunning) {
            Intent svc = new Intent(this, BluetoothLeService.class);
            startService(svc);
        }

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; bleConnection then initialises it and
        // starts scanning.
        bindService(gattServiceIntent, bleConnection, BIND_ABOVE_CLIENT | BIND_AUTO_CREATE);

        // Starts with an empty device list and draws it, which also writes the timestamped status
        // line.
        jokerList.clear();

        refreshJokersView();

    }


    void resetState() {
    }

    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }


    /**
     * In layout 1, a back press first stops vibration, then hides a visible wait overlay, and only
     * then leaves through super.onBackPressed after setting
     * MainActivity.temporaryEnterCodeDisabled. In layout 2 it returns to the main layout unless
     * vibration is running.
     */
    public void onBackPressed() {

        if (layoutMode == 1) {

            if (backPressCount < 1) {
                backPressCount++;
            }

            if (vibroActive == false) {
                if (waitOverlay.getVisibility() == View.VISIBLE) {
                    hideWaitOverlay();
                } else {
                    MainActivity.temporaryEnterCodeDisabled = true;
                    super.onBackPressed();
                }
            } else {
                stopVibro();
            }
        } else if (layoutMode == 2) {
            if (vibroActive == false) {
                showMainLayout();
            } else {
                stopVibro();
            }
        }

    }


    /**
     * Cancels the shared vibrator, clears both vibration flags and hides the RSSI label;
     * exceptions are printed and swallowed.
     */
    void stopVibro() {
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
            vibroActive = false;
            resetState();
            hideRssiIndicator();
            vibroPending = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(logTag, "JokerControlActivity onDestroy()");
        // onCreate binds only once it has an adapter
        if (bluetoothAdapter != null) {
            unbindService(bleConnection);
        }
        // The service was started as well as bound, so it is stopped explicitly here; the returned
        // flag is only logged.
        boolean ret = stopService(new Intent(this, BluetoothLeService.class));
        Log.i(logTag, "JokerControlActivity onDestroy() stopService():" + ret);
        bleService = null;
        // Clearing the static reference means later static access no longer reaches this destroyed
        // activity.
        instance = null;
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }


    public JokerControlActivity() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(logTag, "JokerControlActivity onStart()");
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTag, "JokerControlActivity onResume()");
        // backPressCount starts over each time the activity returns to the foreground.
        backPressCount = 0;

        // Restarts the timer that onPause cancelled.
        startRefreshTimer();

        // On API 26 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so only this
        // app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(bleReceiver, createGattIntentFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleReceiver, createGattIntentFilter());
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The RSSI label is hidden so that it does not show an old reading when the activity
        // returns.
        hideRssiIndicator();

        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay matched.
        unregisterReceiver(bleReceiver);

    }

    /**
     * Runs on the Timer thread every 200 ms and hands all of its work to the UI thread, because
     * every step touches views.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            final long lTimeNow = System.currentTimeMillis();

                            // In the main layout, the RSSI label disappears 5 s after the last
                            // showRssiIndicator call, and the command buttons follow the
                            // connection state.
                            if (layoutMode == 1) {
                                if ((lTimeNow - lastRssiTime) >= 5000) {
                                    rssiText.setText("");
                                    rssiText.setVisibility(View.INVISIBLE);
                                }

                                updateButtonStates();

                            }

                            // If no reply has hidden the wait overlay, it is hidden 7 s after
                            // showWaitOverlay, and popups are allowed again.
                            if ((waitOverlay != null) && (waitOverlay.getVisibility() == View.VISIBLE)) {
                                if ((lTimeNow - lastWaitTime) > 7000) {
                                    hideWaitOverlay();
                                    popupsSuppressed = false;
                                }
                            }

                            // Roughly once a second, the device list is redrawn and pruned, and
                            // the device label shows the service's deviceName while connected.
                            // Example: with the last refresh at t, ticks every 200 ms and a strict
                            // greater-than test, the next refresh runs on the first tick after
                            // t+1000.
                            if ((lTimeNow - lastInfoRefresh) > 1000) {
                                refreshJokersView();
                                lastInfoRefresh = lTimeNow;

                                if (bleService.isConnected()) {
                                    showDeviceId(bleService.deviceName);
                                } else {
                                    showDeviceId(null);
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Forwards every registered GATT action to handleBleBroadcast, which runs on the main thread.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBleBroadcast(context, intent);
        }
    };

    /**
     * Looks up the characteristic by group and child position and reports the click as handled
     * whenever gattServices exists.
     */
    private final ExpandableListView.OnChildClickListener gattClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            if (gattServices != null) {
                final BluetoothGattCharacteristic characteristic = gattServices.get(groupPosition).get(childPosition);

                return true;
            }
            return false;
        }
    };

    /**
     * Time of the last list redraw by the refresh task.
     */
    long lastInfoRefresh = 0;

    /**
     * Taps less than 800 ms apart raise titleClickCount; a slower tap resets it to 1.
     */
    long lastTitleClickTime = 0;
    int titleClickCount = 0;

    final int BARCODE_REQUEST_CODE = 12347;

    void onInfoClicked() {
        showConnectPopup();
    }


    /**
     * Example: taps at 0 ms and 500 ms give a count of 2; a third tap at 1400 ms gives 1, because
     * 900 ms have passed since the previous tap.
     */
    void onTitleClick() {

        final long lTimeNow = System.currentTimeMillis();

        if ((lTimeNow - lastTitleClickTime) < 800) {
            titleClickCount++;
        } else {
            titleClickCount = 1;
        }

        lastTitleClickTime = lTimeNow;

        Log.d(logTag, "JokerControlActivity onTitleClick() titleClickCounter: " + titleClickCount);
    }


    /**
     * Toggles debugMode only when exactly two quick taps came before the long press, then rebuilds
     * the main layout to apply the change. The count is reset every time. Because the long-click
     * listener returns false, the release of the press is also delivered as a click and counted
     * again.
     */
    void onTitleLongClick() {
        Log.d(logTag, "JokerControlActivity onTitleLongClick() titleClickCounter: " + titleClickCount);

        if (titleClickCount == 2) {
            debugMode = !debugMode;
            showMainLayout();
        }

        titleClickCount = 0;
    }

    /**
     * The container is looked up again because setContentView replaces the views; a layout without
     * it throws, and the exception is only logged.
     */
    void updateDebugMenuVisibility() {
        try {
            debugContainer = (LinearLayout) findViewById(R.id.debugDataContainer);
            debugContainer.setVisibility(debugMode ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            Log.i(logTag, "JokerControlActivity showLayout_MenuDebug() Exception: " + ex);
        }
    }

    /**
     * Called after the checkbox state has been copied into filterEnabled. Ticking the box opens
     * the barcode scanner to get a device id, and onActivityResult refreshes the label again with
     * the result. Unticking it drops the id.
     */
    void onFilterToggled() {
        Log.d(logTag, "JokerControlActivity onTitleLongClick() titleClickCounter: " + titleClickCount);

        refreshFilteringInfo();

        if (filterEnabled) {
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            startActivityForResult(intent, BARCODE_REQUEST_CODE);
        } else {
            filterDeviceId = null;
        }
    }

    /**
     * With the filter on and an id of at least 16 characters, characters 8 to 15 are split into
     * four pairs and appended after a masked prefix. Example: the id 0011223344556677 gives the
     * filter text followed by XX XX XX XX 44 55 66 77. A shorter or missing id shows only the
     * filter text.
     */
    void refreshFilteringInfo() {
        try {
            if (filterEnabled) {

                String strFilteringInfo = null;

                if ((filterDeviceId != null) && (filterDeviceId.length() >= 16)) {
                    String sTmp = "";

                    for (int i = 0; i < 4; i++) {
                        sTmp += filterDeviceId.substring((i * 2) + 8, (i * 2) + 8 + 2) + " ";
                    }
                    sTmp = sTmp.trim();

                    strFilteringInfo = getString(R.string.menu_item_filter) + " " + "XX XX XX XX " + sTmp;

                } else {
                    strFilteringInfo = getString(R.string.menu_item_filter);
                }

                Log.i(logTag, "JokerControlActivity refreshFilteringInfo() strFilteringInfo:" + strFilteringInfo);

                filterCheckBox.setText(strFilteringInfo);
            } else {
                filterCheckBox.setText(getString(R.string.menu_item_filter));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any running timer is cancelled first, so repeated calls never leave two timers firing. The
     * new timer starts after 100 ms and repeats every 200 ms.
     */
    void startRefreshTimer() {

        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        refreshTimer = new Timer();
        refreshTimer.schedule(new RefreshTask(), 100, 200);
    }


    private void handleCommandData(String data) {

    }


    long lastDfuTime = 0;
    String lastDfuId = "";

    /**
     * The first byte picks the frame type, and the rest is copied into dataWithoutCommandID, whose
     * indexes all the offsets below refer to. Type 2 adds an eight-byte id to the device list and
     * logs it. Type 1 is logged in one of two formats. Every other type returns after the type 2
     * check.
     */
    void parseJokerDebugData(byte[] data) {

        if (data == null) return;

        try {
            if (data.length == 0) return;

            byte commandId = data[0];

            byte[] dataWithoutCommandID = new byte[data.length - 1];

            for (int i = 0; i < (data.length - 1); i++) {
                dataWithoutCommandID[i] = data[i + 1];
            }

            // Builds an id such as 'AA BB CC DD EE FF 11 22 ' with a trailing space;
            // updateJokersList keeps only its last four bytes.
            if (commandId == 2) {
                String strDeviceId = "";

                for (int i = 0; i < 8; i++) {
                    strDeviceId += String.format("%02X ", dataWithoutCommandID[i]);
                }

                updateJokersList(strDeviceId, 2);

                final long lTimeNow = System.currentTimeMillis();
                final long lTimeDiff = lTimeNow - lastDfuTime;

                // The DFU line is logged when the id differs from the last one logged or when more
                // than 3 s have passed, so repeated frames from one device add at most one line
                // every 3 s.
                if ((!strDeviceId.equalsIgnoreCase(lastDfuId)) || (lTimeDiff > 3000)) {
                    logToConsole("DFU DEVICEID: " + strDeviceId);
                    lastDfuId = strDeviceId;
                    lastDfuTime = lTimeNow;
                }
            }

            // Only type 1 frames go past this point; a type 2 frame ends here after updating the
            // list.
            if (commandId != 1) return;

            // An unchanged payload is dropped unless 15 s have passed since the last logged one,
            // so a device repeating itself is logged about every 15 s.
            boolean isChanged = isDebugDataChanged(dataWithoutCommandID);
            if (!isChanged) {
                if ((System.currentTimeMillis() - lastDebugDataTime) < 15000) {
                    return;
                }
            }

            lastDebugDataTime = System.currentTimeMillis();

            int iLength = dataWithoutCommandID.length;

            if (iLength > 0) {


                String strData = "";

                for (int i = 0; i < iLength; i++) {
                    strData += String.format("%02X ", dataWithoutCommandID[i]);
                }

                Log.i(logTag, "data: " + strData);
                // Bytes 22 and 23 form a big-endian value whose top four bits select the layout.
                // Example: 0x0C 0xE4 give 0x0CE4, which is format 0, and the same two bytes are
                // printed below as Vbatt 3300 mV; 0x10 0x00 give format 0x1000. Payloads shorter
                // than 24 bytes throw here and are only logged.
                int versionCode = ((0xFF & dataWithoutCommandID[22]) << 8) + (0xFF & dataWithoutCommandID[23]);
                int dataFormat = versionCode & 0xF000;

                if (dataFormat == 0) {
                    String strUniversalCentralID = String.format("xx xx xx xx %02X %02X %02X %02X", dataWithoutCommandID[5], dataWithoutCommandID[6], dataWithoutCommandID[7], dataWithoutCommandID[8]);

                    logToConsole("centralID: " + strUniversalCentralID);

                    logToConsole("isJokerOn(ON-0xA5, OFF-0x5A): " + String.format("%02X", dataWithoutCommandID[10]));
                    logToConsole("counterWrongFlagJokerOn: " + (0xFF & dataWithoutCommandID[0]));
                    logToConsole("counterCommandBond: " + (0xFF & dataWithoutCommandID[11]));
                    logToConsole("counterCommandJokerOn: " + (0xFF & dataWithoutCommandID[1]));
                    logToConsole("counterCommandJokerOff: " + (0xFF & dataWithoutCommandID[2]));
                    logToConsole("counterCommandDFU: " + (0xFF & dataWithoutCommandID[3]));
                    logToConsole("counterCommandButton: " + (0xFF & dataWithoutCommandID[4]));
                    logToConsole("counterBondSuccess: " + String.format("%d ", 0xFF & dataWithoutCommandID[9]));
                    // The version splits byte 12 into its high and low four bits and appends byte
                    // 13; for example, 0x21 and 5 print as 2.1.5.
                    logToConsole("fw: " + (dataWithoutCommandID[12] >> 4) + "." + (dataWithoutCommandID[12] & 0xF) + "." + dataWithoutCommandID[13]);

                    logToConsole("DEVICEID[0][1]: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                            dataWithoutCommandID[14], dataWithoutCommandID[15], dataWithoutCommandID[16], dataWithoutCommandID[17],
                            dataWithoutCommandID[18], dataWithoutCommandID[19], dataWithoutCommandID[20], dataWithoutCommandID[21]));
                    logToConsole("Vbatt: " + (((0xFF & dataWithoutCommandID[22]) << 8) + (0xFF & dataWithoutCommandID[23])) + " mV");
                } else if (dataFormat == 0x1000) {

                    // Byte 0 counts the interval bytes that follow. Each value v becomes
                    // v*0.5*16000000/512/512, about v*30.5 ms, cut to an int. Example: v=10 gives
                    // 156250/512 = 305.17, printed as 305.
                    int counter = 0xFF & dataWithoutCommandID[0];
                    String strInt = "";
                    String strPeriodicallyTimes = "";
                    for (int i = 0; i < counter; i++) {
                        strInt = strInt + (0xFF & dataWithoutCommandID[i + 1]);
                        double permanentInterval = (0xFF & dataWithoutCommandID[i + 1]) * 0.5d * 16000000d / 512d;
                        strPeriodicallyTimes = strPeriodicallyTimes + ( (int) (permanentInterval / 512d));
                        if (i < (counter - 1)) {
                            strInt = strInt + ", ";
                            strPeriodicallyTimes = strPeriodicallyTimes + ", ";
                        }
                    }
                    logToConsole("interr. times [30,5ms] after last joker_off:");
                    logToConsole(strInt);
                    logToConsole("interr. times [ms] after last joker_off:");
                    logToConsole(strPeriodicallyTimes);
                } else {
                    // Unknown formats log nothing, not even the blank separator line.
                    return;
                }

                logToConsole("");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(logTag, "JokerControlActivity parseJokerE8DebugData() Exception:" + ex);
        }

    }

    /**
     * Returns false only when a previous payload exists, has the same length and matches byte for
     * byte. In every other case, including the first call, a length change or an exception, it
     * returns true, storing a copy of the new payload unless an exception interrupts the copy.
     */
    boolean isDebugDataChanged(byte[] newDebugData) {
        try {
            boolean isDataDifferent = false;

            if (lastDebugData != null) {
                if (newDebugData.length == lastDebugData.length) {
                    isDataDifferent = false;
                    for (int i = 0; i < newDebugData.length; i++) {

                        if (lastDebugData[i] != newDebugData[i]) {
                            isDataDifferent = true;
                            Log.i(logTag, "JokerControlActivity isDebugDataChanged() isDataDifferent = true");
                            break;
                        }
                    }
                    if (!isDataDifferent) {
                        return false;
                    }
                }
            }

            lastDebugData = new byte[newDebugData.length];

            for (int i = 0; i < newDebugData.length; i++) {
                lastDebugData[i] = newDebugData[i];
            }

        } catch (Exception ex) {
            Log.i(logTag, "JokerControlActivity isDebugDataChanged() Exception: " + ex);
        }
        Log.i(logTag, "JokerControlActivity isDebugDataChanged() return true");
        return true;
    }


    /**
     * Frames start with 0xDE. A second byte of 0xFF carries counters and accelerometer error data
     * and hides the wait overlay; a second byte of 0 carries the firmware version, the device id
     * and the central id. Offsets here index the raw frame, header included.
     */
    void parseJokerBleDebugData(byte[] data) {
        Log.d(logTag, "JokerControlActivity parseJokerE8BLEDebugData()");
        try {
            if (data != null) {
                if (data.length > 0) {
                    if (data[0] == (byte) 0xDE) {
                        if (data[1] == (byte) 0xFF) {
                            logToConsole("counterWrongFlagJokerOn: " + (0xFF & data[2]));
                            logToConsole("counterCommandJokerOn: " + (0xFF & data[3]));
                            logToConsole("counterCommandJokerOff: " + (0xFF & data[4]));
                            logToConsole("counterCommandDFU: " + (0xFF & data[5]));
                            logToConsole("counterCommandButton: " + (0xFF & data[6]));
                            logToConsole("counterBondSuccess: " + (0xFF & data[7]));
                            logToConsole("isJokerOn(ON-0xA5, OFF-0x5A): " + String.format("%02X", data[8]));
                            logToConsole("counterCommandBond: " + (0xFF & data[9]));
                            logToConsole("isVibrocommandsEnabled: " + (0xFF & data[10]));
                            // The battery value is big-endian in bytes 11 and 12, while the two
                            // error counters below are little-endian. Example: 0x34 0x12 in bytes
                            // 13 and 14 give 0x1234 = 4660.
                            logToConsole("Vbatt: " + (((0xFF & data[11]) << 8) + (0xFF & data[12])) + " mV");

                            int cntAccelCfgErrorWakeUp = (0xFF & data[13]) + ((0xFF & data[14]) << 8);
                            int cntAccelCfgErrorSystemOff = (0xFF & data[15]) + ((0xFF & data[16]) << 8);
                            int accelCfgErrorCode = (0xFF & data[17]);

                            logToConsole("cntAccelCfgErrorWakeUp: " + cntAccelCfgErrorWakeUp);
                            logToConsole("cntAccelCfgErrorSystemOff: " + cntAccelCfgErrorSystemOff);
                            String strErrorDescription = "?";
                            // Error codes are 1-based indexes into accelErrorNames. Code 0, or a
                            // code above the table's 11 entries, throws inside this try and leaves
                            // the description as '?'.
                            try {
                                strErrorDescription = accelErrorNames[accelCfgErrorCode - 1];
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            logToConsole("accelCfgErrorCode: " + accelCfgErrorCode + "  " + strErrorDescription);
                            logToConsole(" ");

                            hideWaitOverlay();
                        } else if (data[1] == 0) {
                            // High and low four bits of byte 2, then the low four bits of byte 3;
                            // for example, 0x12 and 0x05 give 1.2.5.
                            String strVersion = ((0xFF & data[2]) >> 4 & 0xF) + "." + (0xF & data[2]) + "." + (0xF & data[3]);
                            logToConsole("fw version: " + strVersion);
                            logToConsole("DEVICEID: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                                    data[4], data[5], data[6], data[7],
                                    data[8], data[9], data[10], data[11]));
                            logToConsole("centralID: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                                    data[12], data[13], data[14], data[15],
                                    data[16], data[17], data[18], data[19]));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Indexed by accelerometer error code minus one.
     */
    final String[] accelErrorNames = {"LIS3DH_REG_WHOAMI", "LIS3DH_REG_CTRL0", "LIS3DH_REG_TEMPCFG",
            "LIS3DH_REG_CTRL1", "LIS3DH_REG_CTRL2", "LIS3DH_REG_CTRL4",
            "LIS3DH_REG_CTRL6", "LIS3DH_REG_CLICKCFG", "LIS3DH_REG_CLICKTHS",
            "LIS3DH_REG_TIMELIMIT", "LIS3DH_REG_TIMELATENCY"};

    /**
     * Status frames start with 0x55. A frame with second byte 0 only caches the firmware, id and
     * battery text. A frame with second byte 0xFF stores the status id, hides the wait overlay and
     * shows a dialog built from the cached values, so the 0 frame must come first or the dialog
     * prints null.
     */
    void parseJokerBleStatusData(byte[] data) {
        Log.d(logTag, "JokerControlActivity parseJokerE8BLEStatusData()");
        try {
            if (data != null) {
                if (data.length > 0) {
                    if (data[0] == 0x55) {

                        if (data[1] == (byte) 0xFF) {
                            statusIdString = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                                    data[2], data[3], data[4], data[5],
                                    data[6], data[7], data[8], data[9]);

                            hideWaitOverlay();

                            String strMessage = getString(R.string.alert_01) + " " + deviceIdString + "\n" +
                                    getString(R.string.alert_03) + " " + batteryPercent + "\n" +
                                    getString(R.string.alert_04) + " " + batteryVoltage + "\n" +
                                    getString(R.string.alert_02) + " " + firmwareVersion + "\n";


                            AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
                            builder.setTitle("");
                            builder.setMessage(strMessage);
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show().setCanceledOnTouchOutside(false);

                        } else if (data[1] == 0) {
                            firmwareVersion = ((0xFF & data[2]) >> 4 & 0xF) + "." + (0xF & data[2]) + "." + (0xF & data[3]);

                            deviceIdString = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ",
                                    data[4], data[5], data[6], data[7],
                                    data[8], data[9], data[10], data[11]);

                            // The voltage is a big-endian millivolt value in bytes 12 and 13; 0x0C
                            // 0xE4 give 3300, shown as 3.30 V.
                            float voltage = (float) (((0xFF & data[12]) << 8) + (0xFF & data[13])) / 1000.0f;

                            batteryVoltage = String.format("%.2f V", voltage);

                            // Byte 14 is read unsigned, so the text can range from 0% to 255%.
                            int batteryPercentage = 0xFF & data[14];
                            batteryPercent = batteryPercentage + "%";
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, "JokerControlActivity parseJokerE8BLEStatusData() Exception: " + ex);
        }
    }

    /**
     * Acts only on frames whose first byte matches the first byte of clearFlashCommand. A second
     * byte of 0 posts the done dialog to the UI thread, so this method can be called from any
     * thread; any other value is only logged. An empty or null array throws, and the exception is
     * logged.
     */
    void parseClearFlashData(byte[] debugData) {
        Log.i(logTag, "JokerControlActivity parseClearFlash()");
        try {
            if (debugData[0] == (byte) 0x8B) {
                if (debugData[1] == 0) {
                    Log.i(logTag, "parseClearFlash() OK");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showClearFlashDoneDialog();
                        }
                    });

                } else {
                    Log.i(logTag, "parseClearFlash() failed...");
                }
            }
        } catch (Exception ex) {
            Log.i(logTag, "JokerControlActivity parseClearFlash() Exception:" + ex);
        }
    }

    /**
     * One seen device: seenTime drives expiry in refreshJokersView, timestamp is the display text,
     * and type picks the label; types 2, 3 and 6 have labels.
     */
    class JokerEntry {
        long seenTime;
        String deviceId;
        int type = 0;
        String timestamp;

        public JokerEntry(String timestamp, long time, String deviceId, int type) {
            this.seenTime = time;
            this.timestamp = timestamp;
            this.deviceId = deviceId;
            this.type = type;
        }
    }

    /**
     * Entries not seen for 8 s are dropped on the next list redraw.
     */
    final int TIMEOUT_MSEC = 8000;

    /**
     * Keeps the last four bytes of the id. For 'AA BB CC DD EE FF 11 22 ', the untrimmed length 24
     * minus 12 gives index 12 of the trimmed text, which is 'EE FF 11 22'. A known id gets a fresh
     * seen time, timestamp and type; a new id is appended. Inputs shorter than 12 characters throw
     * and are only logged, but the view is still redrawn.
     */
    void updateJokersList(String deviceID, int type) {

        try {
            String newDeviceId = deviceID.trim().substring(deviceID.length() - 12).trim();

            if (jokerList.size() > 0) {

                Vector newList = new Vector();
                final long timeNow = System.currentTimeMillis();
                String strTimeStamp = ConsoleLog.getTimeStamp();

                boolean isDeviceFound = false;

                for (int i = 0; i < jokerList.size(); i++) {
                    JokerEntry joEntry = (JokerEntry) jokerList.get(i);

                    if (newDeviceId.equalsIgnoreCase(joEntry.deviceId)) {
                        isDeviceFound = true;

                        joEntry.seenTime = timeNow;
                        joEntry.timestamp = strTimeStamp;

                        // The bond popup appears only when an entry changes into type 6, not each
                        // time a type 6 frame repeats.
                        if (joEntry.type != 6) {
                            if (type == 6) {  //bond
                                showBondPopup(joEntry.deviceId);
                            }
                        }
                        joEntry.type = type;

                    }

                    newList.add(joEntry);

                }

                // A new id goes to the end of the list and shows the bond popup at once if its
                // first type is 6.
                if (!isDeviceFound) {
                    JokerEntry joEntry = new JokerEntry(strTimeStamp, timeNow, newDeviceId, type);
                    newList.add(joEntry);

                    if (joEntry.type == 6) {
                        showBondPopup(joEntry.deviceId);
                    }
                }

                // The list is rebuilt from newList in the same order; only the contents of the
                // matching entry change.
                jokerList.clear();

                for (int i = 0; i < newList.size(); i++) {
                    jokerList.add(newList.get(i));
                }
            } else {

                // With an empty list, an id that is empty after trimming is ignored.
                if (newDeviceId != null && newDeviceId.length() > 0) {

                    final long timeNow = System.currentTimeMillis();
                    String strTimeStamp = ConsoleLog.getTimeStamp();

                    JokerEntry joEntry = new JokerEntry(strTimeStamp, timeNow, newDeviceId, type);
                    jokerList.add(joEntry);

                    if (joEntry.type == 6) {
                        showBondPopup(joEntry.deviceId);
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(logTag, "JokerControlActivity updateVisibleJokersList() Exception: " + ex);
        }

        refreshJokersView();
    }

    /**
     * Writes the status line and redraws the list text, then keeps only entries seen within
     * TIMEOUT_MSEC. Each entry is drawn before its age is checked, so an expired entry appears
     * once more on the redraw that removes it. Numbers follow the position in the whole list, so
     * filtered-out entries leave gaps.
     */
    void refreshJokersView() {
        try {
            final String strCommInfo = getString(R.string.start_desc);
            statusText.setText(ConsoleLog.getTimeStamp() + "  " + strCommInfo);

            jokersListText.setText("");

            String strFilterDeviceId = "";

            // The filter key is built as in refreshFilteringInfo, for example '44 55 66 77', which
            // matches the four-byte ids that updateJokersList stores. Without a full id the key
            // stays empty, and with the filter on only an entry with an empty id could match.
            if (filterEnabled) {
                if ((filterDeviceId != null) && (filterDeviceId.length() >= 16)) {

                    for (int i = 0; i < 4; i++) {
                        strFilterDeviceId += filterDeviceId.substring((i * 2) + 8, (i * 2) + 8 + 2) + " ";
                    }
                    strFilterDeviceId = strFilterDeviceId.trim();
                }
            }

            if (jokerList.size() > 0) {
                final long timeNow = System.currentTimeMillis();

                Vector newList = new Vector();


                for (int i = 0; i < jokerList.size(); i++) {
                    JokerEntry joEntry = (JokerEntry) jokerList.get(i);

                    if (joEntry.deviceId.trim().equalsIgnoreCase(strFilterDeviceId) || (!filterEnabled)) {
                        String friendlyText = "";

                        int type = joEntry.type;

                        // Types other than 2, 3 and 6 get an empty label.
                        if (type == 2) {
                            friendlyText = getString(R.string.joker_timestamp_7);
                        } else {
                            if (type == 3) {
                                friendlyText = getString(R.string.joker_timestamp_9);
                            } else {
                                if (type == 6) {
                                    friendlyText = getString(R.string.joker_timestamp_8);
                                }
                            }
                        }

                        jokersListText.append(" " + (i + 1) + ". " + joEntry.timestamp + " " + friendlyText + ": " + "XX XX XX XX " + joEntry.deviceId + "\n");
                    }
                    if ((timeNow - joEntry.seenTime) < TIMEOUT_MSEC) {
                        newList.add(joEntry);
                    }
                }

                jokerList.clear();

                if (newList.size() > 0) {
                    for (int i = 0; i < newList.size(); i++) {
                        jokerList.add(newList.get(i));
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(logTag, "JokerControlActivity updateVisibleJokersUI() Exception: " + ex);
        }
    }


    /**
     * Shows the wait overlay and sends the status frame. A parser calling hideWaitOverlay or the
     * refresh task after 7 s removes the overlay. When not connected, only the info_1 toast is
     * shown.
     */
    void sendStatusCommand() {
        Log.i(logTag, "JokerControlActivity onClick_command_Status()");
        if (bleService.isConnected()) {
            showWaitOverlay();
            bleService.sendCommandToJoker(statusCommand);
        } else {
            Toast.makeText(this, R.string.info_1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets scanDelayMore on the service before sending, then drops every connection right after
     * the send if the service still reports one. No wait overlay is shown.
     */
    void sendJokerOnCommand() {

        try {
            if (bleService.isConnected()) {
                bleService.scanDelayMore = true;
                bleService.sendCommandToJoker(jokerOnCommand);
            } else {
                Toast.makeText(this, R.string.info_1, Toast.LENGTH_SHORT).show();
            }

            if (bleService.isConnected()) {
                bleService.disconnectAllDevices();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void sendBondCommand() {
        Log.i(logTag, "JokerControlActivity onClick_command_Bond()");
        if (bleService.isConnected()) {
            // On releases below API 18 the bond frame is not sent and no message is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bleService.sendCommandToJoker(bondCommand);
            }
        } else {
            Toast.makeText(this, R.string.info_1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pattern as the status command: overlay first, then the counter-read frame.
     */
    void sendReadCountersCommand() {
        if (bleService.isConnected()) {
            showWaitOverlay();
            bleService.sendCommandToJoker(counterReadCommand);
        } else {
            Toast.makeText(this, R.string.info_1, Toast.LENGTH_SHORT).show();
        }
    }


    void sendJokerOffCommand() {
        if (bleService.isConnected()) {
            showWaitOverlay();
            bleService.sendCommandToJoker(jokerOffCommand);
        } else {
            Toast.makeText(this, R.string.info_1, Toast.LENGTH_SHORT).show();
        }
    }

    void sendButtonCommand() {
        if (bleService.isConnected()) {
            bleService.sendCommandToJoker(buttonCommand);
        } else {
            Toast.makeText(this, R.string.info_1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The clear-flash frame goes out only after the confirmation dialog's OK.
     */
    void onClearFlashClick() {
        Log.i(logTag, "JokerControlActivity onClick_command_ClearFlash()");
        showClearFlashConfirmDialog();
    }


    void onDebugMenuUpdate() {
    }

    /**
     * In layout 1, only ACTION_DATA_AVAILABLE is acted on, and its extra is read as a byte array;
     * the other three actions are accepted and ignored. In layout 2, the same extra is read as a
     * string: text starting with menu_ switches layout, and anything else is logged to the
     * console.
     */
    void handleBleBroadcast(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if (layoutMode == 1) {
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] receivedBleData = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                parseJokerDebugData(receivedBleData);
            }
        } else if (layoutMode == 2) {
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                String strBleData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (strBleData.startsWith("menu_")) {
                    switchDebugMenu(strBleData);
                } else {
                    handleCommandData(strBleData);

                    logToConsole(strBleData);
                }
            }

            // onDebugMenuUpdate runs after every broadcast in layout 2, whatever the action.
            onDebugMenuUpdate();

        }
    }

    void sendDebugCommand() {
        Log.i(logTag, "JokerControlActivity onClick_command_Debug()");
        if (bleService.isConnected()) {
            showWaitOverlay();
            bleService.sendCommandToJoker(debugCommand);
        } else {
            Toast.makeText(this, R.string.info_1, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Saves the console text first, because setContentView discards the debug views, then sets
     * layoutMode to 1 and rebinds each main view and its listener. A missing view throws into the
     * catch, and the views after it stay unbound.
     */
    void showMainLayout() {
        Log.i(logTag, "JokerControlActivity showLayout_Main()");

        try {

            if (consoleText != null) {
                consoleLog = consoleText.getText().toString();
            }

            layoutMode = 1;

            setContentView(R.layout.activity_main2);

            mainContainer = (LinearLayout) findViewById(R.id.permanentContainer);
            mainContainer.setVisibility(View.VISIBLE);

            bannerContainer = (FrameLayout) findViewById(R.id.permanentContainerPanel);
            // The banner panel is shown only when Common.notchFix is set.
            bannerContainer.setVisibility(Common.notchFix ? View.VISIBLE : View.GONE);

            deviceText = (TextView) findViewById(R.id.deviceText);

            deviceLayout = (RelativeLayout) findViewById(R.id.layoutDevice);

            infoImage = (ImageView) findViewById(R.id.infoImage);
            infoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInfoClicked();
                }
            });

            rssiText = (TextView) findViewById(R.id.rssiText);

            titleText = (TextView) findViewById(R.id.titleText);

            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTitleClick();
                }
            });
            titleText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onTitleLongClick();
                    // Returning false lets the release also count as a title click.
                    return false;
                }
            });

            buttonContainer = (LinearLayout) findViewById(R.id.commandButtonsContainer);
            buttonContainer.setVisibility(View.VISIBLE);

            jokerOnButton = (Button) findViewById(R.id.buttonJokerOn);

            jokerOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendJokerOnCommand();
                }
            });

            bondButton = (Button) findViewById(R.id.buttonBond);

            bondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendBondCommand();
                }
            });

            jokerOffButton = (Button) findViewById(R.id.buttonJokerOff);

            jokerOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendJokerOffCommand();
                }
            });

            statusButton = (Button) findViewById(R.id.buttonStatus);

            statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendStatusCommand();
                }
            });

            // The debug container's visibility follows debugMode on every rebuild.
            updateDebugMenuVisibility();

            buttonCommandButton = (Button) findViewById(R.id.buttonButton);

            buttonCommandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendButtonCommand();
                }
            });

            clearFlashButton = (Button) findViewById(R.id.buttonClearFlash);

            clearFlashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClearFlashClick();
                }
            });

            jokersListText = (TextView) findViewById(R.id.textJokersList);
            statusText = (TextView) findViewById(R.id.textStatus);

            filterCheckBox = (CheckBox) findViewById(R.id.checkBoxFiltering);

            // Without debug mode, the filter checkbox is hidden but keeps its layout space, and no
            // click listener is attached.
            if (!debugMode) {
                filterCheckBox.setVisibility(View.INVISIBLE);

            } else {
                filterCheckBox.setChecked(filterEnabled);
                filterCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The checked state is copied into filterEnabled before onFilterToggled
                        // reads it.
                        filterEnabled = filterCheckBox.isChecked();
                        onFilterToggled();
                    }
                });
                refreshFilteringInfo();

            }

            waitOverlay = (FrameLayout) findViewById(R.id.waitOverlay);
            waitOverlay.setVisibility(View.INVISIBLE);

            // Redraws the connection label from the remembered id, because the new view starts
            // with the layout's own text.
            showDeviceId(currentDeviceId);

            hideRssiIndicator();
            showAppTitle();

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(logTag, "JokerControlActivity showMainLayout() Exception:" + ex.toString());
        }
    }


    /**
     * Sets the title to the app name through the static instance; a failed package lookup is
     * printed and leaves the title as the layout set it.
     */
    void showAppTitle() {

        try {
            PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
            String strVersionInfo = info.versionName;

            final String strAppName = instance.getResources().getString(R.string.app_name);
            titleText.setText(strAppName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sets layoutMode to 2 and builds the console screen, restoring the text saved in consoleLog.
     * Its checkbox edits debugMode directly, and unticking it also clears the device filter.
     */
    void showDebugLayout() {
        Log.i(logTag, "JokerControlActivity showLayout_MenuDebug()");
        try {
            layoutMode = 2;
            setContentView(R.layout.activity_debug2);
            deviceText = (TextView) findViewById(R.id.deviceTextDebug);

            bannerContainer = (FrameLayout) findViewById(R.id.permanentContainerPanel);
            bannerContainer.setVisibility(Common.notchFix ? View.VISIBLE : View.GONE);

            consoleText = (TextView) findViewById(R.id.consoleText);
            consoleText.setText(consoleLog);

            consoleScroll = (ScrollView) findViewById(R.id.consoleScroll);

            debugButton = (Button) findViewById(R.id.buttonDebug);
            debugButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendDebugCommand();
                }
            });
            counterReadButton = (Button) findViewById(R.id.buttonCounterRead);
            counterReadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendReadCountersCommand();
                }
            });
            resetBondCounterButton = (Button) findViewById(R.id.buttonResetBondCounter);
            resetBondCounterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmClearBondCounter();
                }
            });
            readDataButton = (Button) findViewById(R.id.buttonReadData);
            readDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendReadDataCommand();
                }
            });
            logFileText = (TextView) findViewById(R.id.logFileText);
            // Shows the path of the ConsoleLog file after a fixed label.
            logFileText.setText("plik log\u00f3w z konsoli: " + ConsoleLog.getLogFilePath());
            showDfuCheckBox = (CheckBox) findViewById(R.id.cbShowDfuId);
            showDfuCheckBox.setChecked(debugMode);
            showDfuCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(logTag, "JokerControl onClick() cbShowDFU.isChecked(): " + showDfuCheckBox.isChecked());
                    // Turning debug mode off also switches the filter off and forgets its id, so
                    // the main layout shows every device after its next rebuild.
                    debugMode = showDfuCheckBox.isChecked();
                    if (!debugMode) {
                        filterDeviceId = null;
                        filterEnabled = false;
                    }
                }
            });

            waitOverlay = (FrameLayout) findViewById(R.id.waitOverlay);
            waitOverlay.setVisibility(View.INVISIBLE);

            showDeviceId(currentDeviceId);

            onDebugMenuUpdate();

            hideRssiIndicator();

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(logTag, "JokerControlActivity showMenuDebugLayout() Exception:" + ex.toString());
        }
    }

    /**
     * Strips menu_ and parses the rest: menu_1 shows the main layout and menu_2 the debug layout.
     * Other numbers do nothing, and non-numeric text throws and is printed.
     */
    void switchDebugMenu(String strRequestedMenu) {
        Log.i(logTag, "JokerControlActivity debug_switchMenu() try switch to menu:" + strRequestedMenu);
        try {
            strRequestedMenu = strRequestedMenu.replace("menu_", "");
            int iMenu = Integer.parseInt(strRequestedMenu.trim());

            if (iMenu == 1) {
                showMainLayout();
            } else if (iMenu == 2) {

                showDebugLayout();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void hideRssiIndicator() {
        try {
            rssiText.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * In layout 2, the line is timestamped, appended to the visible console and written to the
     * ConsoleLog file. The scroll to the bottom is posted so that it runs after the new text is
     * laid out. In layout 1, the line is only added to the consoleLog buffer, with no file write,
     * and appears once the debug layout opens.
     */
    void logToConsole(final String strMessageText) {
        if (layoutMode == 2) {
            try {
                consoleText.append(ConsoleLog.getLogTime() + ": " + strMessageText + "\n");
                ConsoleLog.write(strMessageText);

                consoleScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        consoleScroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i(logTag, "JokerControlActivity logToConsole() Exception:" + ex.toString());
            }
        } else {
            if (consoleLog != null) {
                consoleLog += ConsoleLog.getLogTime() + ": " + strMessageText + "\n";
            }
        }
    }

    /**
     * null shows the info_1 text in red, the same text the send methods show as a toast when not
     * connected. Any other value shows info_2 with the name in quotes, in green. The value is kept
     * in currentDeviceId for the next layout rebuild.
     */
    void showDeviceId(String deviceId) {
        try {
            deviceLayout.setVisibility(View.VISIBLE);

            if (deviceId == null) {
                deviceText.setText(getString(R.string.info_1));
                deviceText.setTextColor(Color.RED);
            } else {
                String strInfo = getString(R.string.info_2) + " '" + deviceId + "'";
                deviceText.setText(strInfo);
                deviceText.setTextColor(Color.GREEN);
            }

            currentDeviceId = deviceId;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the wait overlay, then picks a message by confirmId (2, 3, 5, 6 or 7), each with the
     * masked id appended. Id 3 shows no dialog: it returns JC_DATA_PAIR_STARTED as a result extra
     * with RESULT_CANCELED and finishes the activity. Unlisted ids show nothing.
     */
    void showCommandConfirmPopup(int confirmId, String deviceId) {
        Log.d(logTag, "JokerControlActivity showBLECommandConfirmPopup() confirmID: " + confirmId);
        try {
            hideWaitOverlay();

            String strMessage = null;

            if (confirmId == 2) {
                strMessage = getResources().getString(R.string.joker_bond_info_2).replace("#jokerName#", "\nXX XX XX XX " + deviceId);
            } else if (confirmId == 3) {
                strMessage = getResources().getString(R.string.joker_bond_info) + "\nXX XX XX XX " + deviceId;
            } else if (confirmId == 5) {
                strMessage = getResources().getString(R.string.joker_confirm_info_5) + "\nXX XX XX XX " + deviceId;
            } else if (confirmId == 6) {
                strMessage = getResources().getString(R.string.joker_confirm_info_6) + "\nXX XX XX XX " + deviceId;
            } else if (confirmId == 7) {
                strMessage = getResources().getString(R.string.joker_confirm_info_7) + "\nXX XX XX XX " + deviceId;
            }

            if (confirmId == 3) {
                // pairing started: hand the result back to the caller and close
                Intent intent = new Intent();
                intent.putExtra("com.obtera.ds.jokercontrol.jcdata", "JC_DATA_PAIR_STARTED");
                setResult(RESULT_CANCELED, intent);
                finish();
            } else if (strMessage != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
                builder.setTitle("");
                builder.setMessage(strMessage);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show().setCanceledOnTouchOutside(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, "JokerControlActivity showPopupJokerBond() Exception: " + ex);
        }
    }

    long lastPopupTime = 0;

    /**
     * Shows at most one popup every 5 s. The time is stored before the type is checked, so a call
     * with a type other than 3 still starts a new 5 s window without showing anything.
     */
    void showThrottledBondPopup(String deviceId, int type) {
        try {
            final long timeNow = System.currentTimeMillis();

            if ((timeNow - lastPopupTime) < 5000) {
                return;
            } else {
                lastPopupTime = timeNow;
            }

            String strMessage = null;

            if (type == 3) {
                strMessage = getResources().getString(R.string.joker_bond_info_2) + "\n" + "XX XX XX XX " + deviceId;
            }

            if (strMessage != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
                builder.setTitle("");
                builder.setMessage(strMessage);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }

                });
                builder.show().setCanceledOnTouchOutside(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, "JokerControlActivity showPopupJokerBond() Exception: " + ex);
        }
    }

    /**
     * Shows nothing while popupsSuppressed is true; otherwise shows the bond info text with the
     * masked four-byte id.
     */
    void showBondPopup(String deviceId) {
        Log.d(logTag, "JokerControlActivity showPopupJokerBond() strJOkerDSSerialization4Bytes: " + deviceId);
        try {
            if (!popupsSuppressed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
                String strMessage = getResources().getString(R.string.joker_bond_info) + "\n" + "XX XX XX XX " + deviceId;
                builder.setTitle("");
                builder.setMessage(strMessage);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show().setCanceledOnTouchOutside(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, "JokerControlActivity showPopupJokerBond() Exception: " + ex);
        }
    }

    /**
     * Info dialog with the info_3 text, shown at start when location is on and when the info image
     * is tapped.
     */
    void showConnectPopup() {
        try {
            Log.d(logTag, "JokerControlActivity showConnectToJokerInfo()");
            AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);

            String strInfo = getResources().getString(R.string.info_3);

            builder.setTitle("");
            builder.setMessage(strInfo);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(android.R.string.ok, null);

            builder.show().setCanceledOnTouchOutside(false);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, "JokerControlActivity showConnectToJokerInfo() Exception: " + ex);
        }
    }

    /**
     * The frame is sent only from the OK button; cancel closes the dialog without sending.
     */
    void showClearFlashConfirmDialog() {
        Log.i(MainActivity.logTag, "JokerControlActivity showClearFlashDialog()");
        try {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.flash_clear_question))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendClearFlashCommand();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * No wait overlay here; showClearFlashDoneDialog reports completion when parseClearFlashData
     * sees a success reply.
     */
    void sendClearFlashCommand() {
        Log.i(logTag, "JokerControlActivity sendCommand_ClearFlash()");
        if (bleService.isConnected()) {
            bleService.sendCommandToJoker(clearFlashCommand);

        } else {
            Toast.makeText(this, R.string.info_1, Toast.LENGTH_SHORT).show();
        }
    }

    void showClearFlashDoneDialog() {
        Log.i(MainActivity.logTag, "JokerControlActivity showClearFlashOKDialog()");
        try {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.flash_clear_done))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void sendReadDataCommand() {
        if (bleService.isConnected()) {
            showWaitOverlay();
            bleService.sendCommandToJoker(readDataCommand);
        } else {
            Toast.makeText(this, R.string.info_1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the connection before asking. The reset frame is sent, with the wait overlay, only
     * after the positive answer. The dialog text is fixed in code instead of coming from
     * resources.
     */
    void confirmClearBondCounter() {
        if (bleService.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);
            builder.setTitle("");
            builder.setMessage("Skasowanie licznika bondSuccessCounter spowoduje " +
                    "ustawienie jokera w stan bondowania po ka\u017cdym w\u0142o\u017ceniu baterii " +
                    "(jak bezpo\u015brednio po produkcji)." +
                    "\nPo skasowaniu licznika, aby ponownie t\u0105 aplikacj\u0105 " +
                    "sterowa\u0107 jokerem, wymagane b\u0119dzie jedno poprawne " +
                    "sparowanie jokera." +
                    "\n\nCzy skasowa\u0107 licznik?");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showWaitOverlay();
                    bleService.sendCommandToJoker(resetBondCounterCommand);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show().setCanceledOnTouchOutside(false);
        } else {
            Toast.makeText(this, R.string.info_1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when the adapter is missing or already enabled.
     */
    void enableBluetooth() {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        }
    }


    /**
     * Request code for the enable-Bluetooth prompt, checked in onActivityResult.
     */
    final int REQUEST_ENABLE_BT = 1;
    final int STORAGE_REQUEST = 2;
    final int PAIR_REQUEST = 3;


    /**
     * Reads only the GPS provider, and an exception counts as disabled. When GPS is off, a dialog
     * appears that an outside tap cannot dismiss, and its OK finishes the activity. When it is on,
     * the connect info popup is shown.
     */
    void checkLocationEnabled() {
        Log.i(logTag, "MainActivity checkLocalisationEnabled()");
        boolean gpsEnabled = false;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(logTag, "MainActivity checkLocalisationEnabled() Exception: " + ex);
        }

        if (!gpsEnabled) {
            try {
                Log.d(MainActivity.logTag, "MainActivity checkLocalisationEnabled() show popup");
                MainActivity.temporaryEnterCodeDisabled = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(JokerControlActivity.this);

                String strEnableLocalisation = getResources().getString(R.string.enable_location);

                builder.setTitle("");
                builder.setMessage(strEnableLocalisation);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                builder.show().setCanceledOnTouchOutside(false);

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(MainActivity.logTag, "MainActivity showPopupJokerBond() Exception: " + ex);
            }
        } else {
            showConnectPopup();
        }
    }

    public static final int LOCATION_REQUEST = 1209;

    /**
     * Runs the check on a new thread; with needsAnyway false, checkPermission requests the
     * permission whenever it is not yet granted, using request code 1209.
     */
    public void requestLocationPermission() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_REQUEST, false, "");
            }
        });
        t.start();
    }

    public static final int STORAGE_PERMISSION_REQUEST = 1210;

    /**
     * Same as the location request, using request code 1210.
     */
    public void requestStoragePermission() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST, false, "");
            }
        });
        t.start();
    }

    /**
     * Does nothing when the permission is already granted. With needsAnyway false it requests the
     * permission directly; with true it never requests it itself and only queries whether a
     * rationale should be shown.
     */
    public void checkPermission(final String permission, int requestCode, boolean needsAnyway, String rationale) {
        try {
            if (ContextCompat.checkSelfPermission(JokerControlActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!needsAnyway) {
                    ActivityCompat.requestPermissions(JokerControlActivity.this, new String[]{permission}, requestCode);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(JokerControlActivity.this, permission)) {
                        JokerControlActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(logTag, "JokerControlActivity checkPermissions() Exception:" + ex.toString());
        }
    }

    /**
     * Stamps lastWaitTime so that the refresh task can hide the overlay 7 s later.
     */
    void showWaitOverlay() {

        Log.d(logTag, "JokerControlActivity showPleaseWait()");

        try {
            waitOverlay.setVisibility(View.VISIBLE);

            lastWaitTime = System.currentTimeMillis();

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, "JokerControlActivity showPleaseWait() Exception:" + ex);
        }
    }

    /**
     * Called by the reply parsers, the back key and the refresh timeout.
     */
    void hideWaitOverlay() {

        Log.d(logTag, "JokerControlActivity hidePleaseWait()");

        try {
            waitOverlay.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set by showRssiIndicator; the refresh task clears the label 5 s after it.
     */
    long lastRssiTime = 0;

    long lastWaitTime = 0;


    /**
     * Updates the label only in the main layout; in layout 2 the reading is dropped.
     */
    void showRssiIndicator(int rssi) {
        try {
            {

                if (layoutMode == 1) {
                    final String strRssi = "RSSI: " + rssi;

                    rssiText.setText(strRssi);
                    rssiText.setVisibility(View.VISIBLE);
                    rssiText.setTextColor(Color.YELLOW);
                    lastRssiTime = System.currentTimeMillis();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, "JokerControlActivity showRSSIIndicator() Exception: " + ex);
        }

    }

    /**
     * Enables the six main command buttons with white text only while the service reports a
     * connection, and greys them with 0xFF808080 text otherwise. Null checks skip buttons that are
     * not yet bound, and any exception leaves the buttons unchanged.
     */
    void updateButtonStates() {
        try {
            int iButtonColor = 0xFFFFFFFF;
            if (!bleService.isConnected()) {
                iButtonColor = 0xFF808080;
            }

            if (jokerOnButton != null) {
                jokerOnButton.setEnabled(bleService.isConnected());
                jokerOnButton.setTextColor(iButtonColor);
            }

            if (bondButton != null) {
                bondButton.setEnabled(bleService.isConnected());
                bondButton.setTextColor(iButtonColor);
            }

            if (jokerOffButton != null) {
                jokerOffButton.setEnabled(bleService.isConnected());
                jokerOffButton.setTextColor(iButtonColor);
            }

            if (statusButton != null) {
                statusButton.setEnabled(bleService.isConnected());
                statusButton.setTextColor(iButtonColor);
            }

            if (buttonCommandButton != null) {
                buttonCommandButton.setEnabled(bleService.isConnected());
                buttonCommandButton.setTextColor(iButtonColor);
            }

            if (clearFlashButton != null) {
                clearFlashButton.setEnabled(bleService.isConnected());
                clearFlashButton.setTextColor(iButtonColor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
