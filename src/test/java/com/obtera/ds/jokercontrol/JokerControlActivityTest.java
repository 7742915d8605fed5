/*
 * Robolectric tests for JokerControlActivity and the BluetoothLeService it binds, with the fob as
 * a shadow remote device. Scans are fed by calling the first registered scan callback with a
 * ScanRecord parsed from hand-built advert bytes. A connection is simulated by adding discoverable
 * services to the fob's shadow GATT and firing a connection change, and the fob's replies by
 * calling onCharacteristicChanged on the GATT callback. setUp makes bindService hand out an
 * already started BluetoothLeService, so the activity and the tests reach the same service.
 * Scanner and joker screen results are fed back with receiveResult, as a real activity result
 * would be.
 */
package com.obtera.ds.jokercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.vision.barcode.Barcode;
import com.obtera.ds.qr.BarcodeCaptureActivity;
import com.obtera.ds.tytan.MainActivity;
import com.obtera.ds.tytan.R;
import com.obtera.ds.tytan.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The Joker screen (More → Joker): a fob seen in a scan is listed, a fob advertising the Joker service is
 * connected through the GATT shadows and bonded (the result goes back to MainActivity), and a code scanned
 * by BarcodeCaptureActivity filters the list.
 */
@RunWith(RobolectricTestRunner.class)
public class JokerControlActivityTest {
    private JokerControlActivity activity;
    private BluetoothDevice fob;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the app BLE support, the two permissions, an enabled adapter and GPS. The last
        // test removes Bluetooth support to see the screen close without it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Created and started here rather than by the activity, so BluetoothLeService.instance
        // exists even in the test that never opens the screen.
        BluetoothLeService svc = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).get();
        // From here on, any bindService for this component returns this service's LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), svc.new LocalBinder());
        // One fob address for every scan result and for the GATT shadow the tests read back.
        fob = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    @Test
    public void fobFromMoreScreenIsConnectedAndBonded() throws Exception {
        TestApp.saveCar("Audi");
        MainActivity main = TestApp.start();
        main.findViewById(R.id.tab_more).performClick();
        TestApp.idle();
        main.findViewById(R.id.moreFragment_jokerControl).performClick();
        // The joker entry starts the activity for a result. Its intent is opened by hand below,
        // and its result is later fed back to main.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(JokerControlActivity.class.getName(), started.intent.getComponent().getClassName());
        open(started.intent);

        // One AD structure with length 0x11 (the type byte plus 16 bytes) and type 0x07, the
        // complete list of 128-bit service UUIDs. It holds only the Joker service UUID.
        byte[] advert = new byte[18];
        advert[0] = 0x11;
        advert[1] = 0x07;
        System.arraycopy(GattUuids.JOKER_SERVICE_UUID_BYTES, 0, advert, 2, 16);
        scan(advert);
        List<BluetoothGatt> gatts = shadowOf(fob).getBluetoothGatts();
        // Polls up to 500 × 10 ms (about 5 s) for the GATT client the scan result leads to; if
        // none appears, get(0) fails the test.
        for (int i = 0; i < 500 && gatts.isEmpty(); i++) Thread.sleep(10);
        BluetoothGatt gatt = gatts.get(0);
        BluetoothGattService tytan = new BluetoothGattService(UUID.fromString(GattUuids.TYTAN_SERVICE), 0);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.TYTAN_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ);
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG), 0));
        tytan.addCharacteristic(ch);
        // 0x1800 is the standard Generic Access service. Its device name characteristic carries
        // Joker-7, which the screen is expected to show after info_2.
        BluetoothGattService access = new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.DEVICE_NAME_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        name.setValue("Joker-7");
        access.addCharacteristic(name);
        // Both services are added before the connection change is fired, so they are present for
        // any discovery that follows the connection.
        shadowOf(gatt).addDiscoverableService(tytan);
        shadowOf(gatt).addDiscoverableService(access);
        shadowOf(fob).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        TestApp.idle();
        assertTrue(BluetoothLeService.instance.isConnected());
        assertEquals(activity.getString(R.string.info_2) + " 'Joker-7'", activity.deviceText.getText().toString());

        activity.findViewById(R.id.buttonBond).performClick();
        // The Bond button writes the activity's bondCommand bytes to the fob unchanged.
        assertArrayEquals(activity.bondCommand, shadowOf(gatt).getLatestWrittenBytes());
        // the fob confirms the bond command (C0, command 3): the screen closes and MainActivity tells what to do
        byte[] confirm = new byte[20];
        confirm[0] = (byte) 0xC0;
        confirm[1] = 3;
        ch.setValue(confirm);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        TestApp.idle();
        assertTrue(activity.isFinishing());
        // Hands the joker screen's result code and intent to MainActivity, which then shows the
        // joker_bond_info dialog.
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(main.getString(R.string.joker_bond_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void scannedFobIsListed() {
        open(new Intent(RuntimeEnvironment.getApplication(), JokerControlActivity.class));
        scan(bondAdvert(new byte[]{1, 2, 3, 4, 5}));
        // For serial bytes 1 to 5, the list is expected to show the line XX XX XX XX 04 03 02 01.
        assertTrue(activity.jokersListText.getText().toString().contains("XX XX XX XX 04 03 02 01"));
    }

    @Test
    public void scannedCodeFiltersTheList() {
        open(new Intent(RuntimeEnvironment.getApplication(), JokerControlActivity.class));
        // two taps and a long press on the title turn debug mode on; the filter box then opens the scanner
        activity.titleText.performClick();
        activity.titleText.performClick();
        activity.titleText.performLongClick();
        activity.findViewById(R.id.checkBoxFiltering).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is started with autofocus on and the flash off.
        assertTrue(started.intent.getBooleanExtra("AutoFocus", false));
        assertFalse(started.intent.getBooleanExtra("UseFlash", true));
        // The scanner activity runs for real here, and a JSON code with a dspin and an id is
        // handed to it as if detected.
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
        Barcode code = new Barcode();
        code.rawValue = code.displayValue = "{\"dspin\":\"T0K3N\",\"id\":\"A1B2C3D404030201\"}";
        capture.onBarcodeUpdate(code);
        shadowOf(activity).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The id from the scanned JSON code becomes the list filter.
        assertEquals("A1B2C3D404030201", activity.filterDeviceId);

        // Two fobs are reported. The filter id ends in 04030201, the digits the first fob's line
        // shows, while the second fob's line would show 09 09 09 09 and is expected to be left
        // out.
        scan(bondAdvert(new byte[]{1, 2, 3, 4, 5}));
        scan(bondAdvert(new byte[]{9, 9, 9, 9, 9}));
        String list = activity.jokersListText.getText().toString();
        assertTrue(list, list.contains("XX XX XX XX 04 03 02 01"));
        assertFalse(list, list.contains("XX XX XX XX 09 09 09 09"));
    }

    @Test
    public void scanWindowsRestartAsOneCycleAndStop() {
        // The service from setUp, driven directly without the screen.
        BluetoothLeService svc = BluetoothLeService.instance;
        svc.scanLeDevice(true);
        // Five seconds of the first window pass before it is stopped and started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        svc.scanLeDevice(false);
        svc.scanLeDevice(true);
        // the first window would have ended at 10 s; the restarted one runs to 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5200));
        // The restart happened at 5 s and the clock now stands at 10.2 s. That is past the first
        // window's end at 10 s but before the new one's end at 15 s, so a scan callback is still
        // registered.
        assertFalse(scans().isEmpty());
        // started again while scanning: the running scan can still be stopped
        svc.onStartCommand(null, 0, 2);
        svc.scanLeDevice(false);
        // An empty set of scan callbacks on the scanner shadow means no scan is running.
        assertTrue(scans().isEmpty());
    }

    @Test
    public void withoutBluetoothTheScreenClosesAndIsDestroyed() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // as on a device, unbinding a connection that was never bound throws
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // The activity finishes in onCreate when Bluetooth is unsupported. destroy then has to run
        // without throwing, even though unbinding a never-bound connection throws here.
        ActivityController<JokerControlActivity> c = Robolectric.buildActivity(JokerControlActivity.class).create();
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    private static Set<ScanCallback> scans() {
        // The callbacks of the scans now registered with the LE scanner shadow.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private void open(Intent intent) {
        // Builds the activity from create through resume and idles, so work posted on start runs
        // before the test goes on.
        activity = Robolectric.buildActivity(JokerControlActivity.class, intent).setup().get();
        TestApp.idle();
    }

    /** An advert with the bond label in its 128-bit UUID list and the serial number in its manufacturer data. */
    private static byte[] bondAdvert(byte[] serial) {
        // Bytes 0 to 17 hold a 128-bit UUID list (length 0x11, type 0x07), bytes 18 and 19 the
        // manufacturer data's length and type 0xFF, and then the serial. For a five-byte serial
        // the array is 2 + 16 + 2 + 5 = 25 bytes.
        byte[] advert = new byte[2 + 16 + 2 + serial.length];
        advert[0] = 0x11;
        advert[1] = 0x07;
        byte[] bondLabel = {(byte) 0xB3, 0x12, (byte) 0xDC, 0x41, (byte) 0xA3, 0x3F, (byte) 0xB3, (byte) 0xCA};
        // The bond label fills the last eight of the UUID's 16 bytes (array offsets 10 to 17); the
        // first eight stay zero.
        System.arraycopy(bondLabel, 0, advert, 10, 8);
        // The length byte counts the 0xFF type byte as well as the serial, as AD structures do:
        // six for a five-byte serial.
        advert[18] = (byte) (serial.length + 1);
        advert[19] = (byte) 0xFF;
        System.arraycopy(serial, 0, advert, 20, serial.length);
        return advert;
    }

    private void scan(byte[] advert) {
        // Uses the first registered callback and throws if no scan is registered, so the screen or
        // a scan must be started before this is called.
        ScanCallback cb = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The result is for the fob, with RSSI -50 and timestamp 0, reported as an all-matches
        // callback.
        cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(fob, ScanRecord.parseFromBytes(advert), -50, 0));
        TestApp.idle();
    }
}
