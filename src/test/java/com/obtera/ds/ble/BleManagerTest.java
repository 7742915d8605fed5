/*
 * Robolectric tests that drive the static BleManager as a GATT server. They call its server
 * callbacks directly in place of the car unit, then check the shadows of the advertiser,
 * SmsManager, job scheduler, alarm manager and bonded devices. setUp clears BleManager's static
 * state, the History list and the last SMS, since all of these outlive a single test. Several
 * tests save a car or the unit's record, start MainActivity through TestApp and connect the unit
 * with unitConnects. They then use waitFor to let the app's worker threads and posted UI work
 * finish before asserting.
 */
package com.obtera.ds.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.content.Context;
import android.telephony.SmsManager;

import com.google.gson.Gson;
import com.obtera.ds.tytan.History;
import com.obtera.ds.tytan.MainActivity;
import com.obtera.ds.tytan.Navigator;
import com.obtera.ds.tytan.R;
import com.obtera.ds.tytan.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import common.VehicleBleRecord;

/** Issue 7: the phone as the GATT server the car unit connects to (pairing, commands, fallback, unpairing). */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    /**
     * One address for the shadow remote device, the bonded set and the saved record, so all three
     * refer to the same unit.
     */
    static final String ADDR = "00:11:22:33:AA:BB";
    Application app;
    BluetoothManager manager;
    /**
     * The car unit as an LE remote device, put into the adapter's bonded devices in setUp.
     */
    BluetoothDevice unit;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants the three Bluetooth runtime permissions before any BleManager call made by the
        // test or the app.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        BleManager.gattUpdateReceiver = null; // registered with the previous test's application
        // Resets BleManager's static state. The flags on the next lines are also cleared by hand,
        // so one test's lock screen, UI listener or pairing mode cannot carry into the next.
        BleManager.fullBLEReset();
        BleManager.lockScreenRunning = false;
        BleManager.bleUiListener = null;
        BleManager.pairModeActive = false;
        // Emptied so that waiting for a first History item, or checking that no SMS went out, sees
        // only what this test causes.
        History.items.clear();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        unit = manager.getAdapter().getRemoteDevice(ADDR);
        shadowOf(unit).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(manager.getAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(unit)));
        // A saved car with vehicle id 1, the id the unit's record and the pairing assertions use.
        TestApp.saveCar("Audi");
    }

    /** Stores the unit's record for car 1, as a finished pairing leaves it. */
    void savePairedUnit() {
        VehicleBleRecord r = new VehicleBleRecord();
        r.vehicleId = 1;
        r.address = ADDR;
        r.centralId = "0102030405060708";
        r.name = "DS unit";
        r.bondId = "12345678";
        r.bleUseEnabled = true;
        // Writes the record as Gson JSON at index 0 with a count of 1, the same keys the pairing
        // and unpairing tests read back. Tests call this before TestApp.start so MainActivity
        // loads it.
        app.getSharedPreferences("com.obtera.ds.tytan", 0).edit().putInt("key_ble_ble_devices_count", 1)
                .putString("key_ble_device_in_vehicle_0", new Gson().toJson(r)).commit();
    }

    /** The unit connects to the phone's GATT server. */
    void unitConnects(Context ctx) {
        // Follows the order of a real connection: the service is built and reported added, the
        // shadow manager lists the unit as connected, and then the connection callback arrives.
        BleManager.initBLEService(ctx);
        BleManager.onGattServiceAdded(BluetoothGatt.GATT_SUCCESS, BleManager.bleService);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, unit);
        BleManager.onGattServerConnected(unit, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    static BluetoothGattCharacteristic ch() {
        // The first characteristic of the current service. The phone's commands are read back from
        // it and the unit's answers are written into it. It throws if the service has none.
        return BleManager.bleService.getCharacteristics().get(0);
    }

    /** Waits up to 5 s for what the app's worker threads do, running what they post to the UI. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds (about 5 s), idling the main looper each round
        // so posted work runs. On timeout it returns without failing, and the caller's next
        // assertion reports it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        // One last idle runs any UI work posted after the final check.
        TestApp.idle();
    }

    @Test
    public void pairingFromEditCarSavesTheUnitsRecord() throws Exception {
        MainActivity a = TestApp.start();
        Navigator.showEditCarFragment(a, false);
        TestApp.idle();
        // Kept so the wait below can detect the new service object the pairing thread creates.
        BluetoothGattService old = BleManager.bleService;
        a.findViewById(R.id.btPairUnparBLE).performClick();
        // the pairing thread sends the bond command at its first tick: the GATT server's service goes up
        waitFor(() -> BleManager.bleService != old);
        // The test reports the new service as added itself; the advertised service UUID is checked
        // only after this call.
        BleManager.onGattServiceAdded(BluetoothGatt.GATT_SUCCESS, BleManager.bleService);
        ShadowBluetoothLeAdvertiser adv = shadowOf(manager.getAdapter().getBluetoothLeAdvertiser());
        assertEquals("cab34fa1-41dc-12b3-0945-28a614b76eee",
                adv.getLastAdvertisingData().getServiceUuids().get(0).toString());

        // The unit connects and then writes 01 00 to the characteristic's first descriptor, the
        // standard client configuration value that enables notifications. Only after that is the
        // bond command expected as the characteristic value.
        BleManager.onGattServerConnected(unit, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BleManager.onGattServerDescriptorWrite(unit, 0, ch().getDescriptors().get(0), false, false, 0,
                new byte[]{1, 0});
        waitFor(() -> ch().getValue() != null);
        assertTrue(new String(ch().getValue()).startsWith("C0        1-------"));

        // The assertions below expect the eight bytes after the SN: prefix to become the hex
        // centralId 0102030405060708. The last four bytes, read low byte first (78 56 34 12),
        // become bondId 12345678.
        byte[] sn = {'S', 'N', ':', 1, 2, 3, 4, 5, 6, 7, 8, 0x78, 0x56, 0x34, 0x12};
        BleManager.onGattServerCharacteristicWrite(unit, 1, ch(), false, false, 0, sn);
        TestApp.idle();
        VehicleBleRecord r = MainActivity.pairedBleDevices.get(0);
        assertEquals(1, r.vehicleId);
        assertEquals(ADDR, r.address);
        assertEquals("0102030405060708", r.centralId);
        assertEquals("12345678", r.bondId);
        // A finished pairing leaves BLE use and joker on and pair mode ended.
        assertTrue(r.bleUseEnabled && r.jokerEnabled);
        assertEquals(1, app.getSharedPreferences("com.obtera.ds.tytan", 0).getInt("key_ble_ble_devices_count", 0));
        assertTrue(!BleManager.pairModeActive);
    }

    @Test
    public void lockLongClickSendsTheLockBytesToTheConnectedUnit() throws Exception {
        savePairedUnit();
        MainActivity a = TestApp.start();
        // a paired car with BLE use keeps the background job and the joker alarm scheduled
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(12332);
        assertEquals(BLEJobService.class.getName(), job.getService().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(JokerAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The unit connects with the started activity as context, after the scheduling checks
        // above.
        unitConnects(a);

        a.findViewById(R.id.lockButton).performLongClick();
        // Waits for the lock's History entry, event 16, before reading what was written to the
        // characteristic.
        waitFor(() -> !History.items.isEmpty());
        byte[] sent = ch().getValue();
        // The command is the letters CA padded with spaces to ten bytes, then two more bytes. No
        // SMS is expected while the unit is connected.
        assertEquals("CA        ", new String(sent, 0, 10));
        assertArrayEquals(new byte[]{0x30, 0x01}, Arrays.copyOfRange(sent, 10, 12));
        assertEquals(16, History.items.get(0).eventId);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void unconfirmedSilentLockFallsBackToSms() throws Exception {
        savePairedUnit();
        MainActivity a = TestApp.start();
        unitConnects(a);

        // confirmed by the unit: no SMS
        a.onClick_LockSilent(null);
        // Read with no wait, so the BLE write has happened by the time onClick_LockSilent returns.
        byte[] sent = ch().getValue();
        assertArrayEquals(new byte[]{'C', 'F', 0x05, 0x22, 0x01, 0x01, (byte) 0xD6, 0}, Arrays.copyOf(sent, 8));
        // The unit's CF reply comes about 200 ms later, well inside the 1.8 s that the second case
        // lets pass without an answer.
        Thread.sleep(200);
        BleManager.onGattServerCharacteristicWrite(unit, 2, ch(), false, false, 0,
                "CF------------------".getBytes());
        waitFor(() -> !BleManager.lockScreenRunning);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // no answer within 1.8 s: the same command goes by SMS
        a.onClick_LockSilent(null);
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals(TestApp.PHONE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The SMS ends with ## and the hex of 05 22 01 01 D6, the same bytes that follow CF in the
        // BLE write above.
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().endsWith("##05220101D6"));
    }

    @Test
    public void advertisingFailureRestartsBluetoothOffTheMainThread() throws Exception {
        BleManager.initBLE(app);
        BleManager.lastOffOnMs = 0;
        // The adapter is off when advertising fails, so the restart is what turns it back on.
        shadowOf(manager.getAdapter()).setEnabled(false);
        BleManager.createAdvertiseCallback();
        // The callback is a private static field, read by reflection so its failure method can be
        // called directly.
        Field f = BleManager.class.getDeclaredField("advertiseCallback");
        f.setAccessible(true);
        long t = System.currentTimeMillis();
        ((AdvertiseCallback) f.get(null)).onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR);
        // The failure handler has to return within 500 ms, so the Bluetooth restart cannot run on
        // the calling thread.
        assertTrue(System.currentTimeMillis() - t < 500);
        // the restart turns the adapter on again and then resets the BLE state
        waitFor(() -> manager.getAdapter().isEnabled() && !BleManager.offOnInProgress);
        assertTrue(manager.getAdapter().isEnabled());
    }

    @Test
    public void jokerMovingServiceStopEndsItsBinding() {
        BLEJokerMovingService.startJokerMovingService(app);
        // Starting the joker moving service binds exactly one connection, and stopping it must
        // leave none bound.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        BLEJokerMovingService.stopJokerMovingService(app);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void unpairingFromEditCarRemovesTheRecord() {
        savePairedUnit();
        // Marks the unit as bonded so unpairing has a bond to remove, checked as BOND_NONE at the
        // end.
        shadowOf(unit).setCreatedBond(true);
        shadowOf(unit).setBondState(BluetoothDevice.BOND_BONDED);
        MainActivity a = TestApp.start();
        Navigator.showEditCarFragment(a, false);
        TestApp.idle();
        a.findViewById(R.id.btPairUnparBLE).performClick();
        // Unpairing asks for confirmation first; its positive button does the removal.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(0, MainActivity.pairedBleDevices.size());
        // A default of 1 makes a missing count key fail the check, so the count must have been
        // written as 0.
        assertEquals(0, app.getSharedPreferences("com.obtera.ds.tytan", 0).getInt("key_ble_ble_devices_count", 1));
        assertEquals(BluetoothDevice.BOND_NONE, unit.getBondState());
    }
}

