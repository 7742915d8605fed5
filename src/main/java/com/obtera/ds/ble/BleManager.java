/*
 * Runs the phone as a Bluetooth LE peripheral for a paired vehicle unit: a GATT server with one
 * read/write/notify characteristic, advertising of a service UUID that carries the vehicle's
 * central ID, and 20-byte command packets pushed as notifications. A command either goes straight
 * to an already connected central through sendBLEPacket, or passes through sendBLEQueue,
 * startBLECommunication, initBLEService, onGattServiceAdded and startAdvertising, with watchdog
 * threads that reset BLE or power-cycle the adapter when a step stalls. All state is static and
 * shared by UI calls, GATT callbacks and worker threads; bleCommandStarted, isBondCommand,
 * currentCommand and packetNumber tie them together, and per-vehicle flags live in
 * MainActivity.pairedBleDevices.
 */
package com.obtera.ds.ble;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obtera.ds.tytan.AuxFragment;
import com.obtera.ds.tytan.Car;
import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;
import com.obtera.ds.tytan.MainActivity;
import com.obtera.ds.tytan.Parser;
import com.obtera.ds.tytan.R;
import com.obtera.ds.tytan.ServiceFragment;

import common.VehicleBleRecord;
import common.BleProgressListener;
import common.BleStateListener;
import common.BackgroundTaskScheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;

/**
 * Every member is static, so the class works as one process-wide BLE controller. Its fields are
 * read and written from the UI thread, GATT binder callbacks and the many short worker threads it
 * starts.
 */
public abstract class BleManager {

	/**
	 * Receives UI refreshes and pairing outcomes. blePairFinish gets 1 after a pairing is saved, 2
	 * when the central answers with "ER:", and 4 when the ACL link drops in pair mode. Every call
	 * site checks it for null first, so BLE work carries on with no screen attached.
	 */
	public static BleStateListener bleUiListener = null;

	/**
	 * Shows and hides the progress overlay for confirmable commands. lockScreenAndCheckConfirm
	 * returns at once when it is null, which also skips the confirmation fallback.
	 */
	public static BleProgressListener bleProgressListener = null;

	public static boolean recStatusReceived;

	public static boolean autoRetryEnabled = true;

	/**
	 * Shared handles to the system Bluetooth service. They are refreshed by initBLE,
	 * initBLEService, offOnBTInThisThread, checkBTAdapterOn and getPairedIndexForVehicle. Many
	 * methods use bluetoothAdapter directly, so one of those must have run in this process first.
	 */
	public static BluetoothManager bluetoothManager;
	public static BluetoothAdapter bluetoothAdapter;

	/**
	 * The open GATT server. initBLEService creates it; resetBLE, sendPersistConnStop and the
	 * disconnect thread clear its services, close it and set it to null. sendBLEPacket and the
	 * server callbacks use it for responses and notifications.
	 */
	private static BluetoothGattServer gattServer;

	/**
	 * Rebuilt by createAdvertiseCallback on each startAdvertising. The same instance must be
	 * passed to stopAdvertising to stop that advertisement, which is why resetBLE stops
	 * advertising before it sets the field to null.
	 */
	private static AdvertiseCallback advertiseCallback;

	/**
	 * Created in initBLEService just before openGattServer. Its handlers forward connection,
	 * write, descriptor and service-added events to the static onGattServer* and
	 * onGattServiceAdded methods.
	 */
	private static BluetoothGattServerCallback gattServerCallback;

	/**
	 * Client-side callback, used only for the GATT link that onGattServerConnected opens back to
	 * the central during a bond command, to discover and read its Device Name characteristic.
	 */
	private static BluetoothGattCallback gattClientCallback;

	/**
	 * Holds at most one pending command; sendBLEQueue refuses to add a second while a command is
	 * running. Each entry is a Vector of command string, "1"/"0" bond flag and central ID string.
	 */
	static Vector commandQueue = new Vector<>();

	/**
	 * Set when startBLECommunication begins a command; onGattServerDisconnected logs the time from
	 * here to the disconnect.
	 */
	static long commandStartTimeMs = 0L;

	static int logCounter = 0; // for log to file only
	/**
	 * Together with notifyIntervalMs, limits the add-service watchdog's Bluetooth problem
	 * notification to one per 60000 ms; the watchdog updates this time only when it posts.
	 */
	static long lastBtProblemNotifyMs = 0L;
	static long notifyIntervalMs = 60000L;
	/**
	 * Set on each GATT server connect. When debugJokerExecute is set, the disconnect log reports
	 * how long the connection lasted.
	 */
	static long connectTimeMs;
	/**
	 * Time of the last manual-authorization notification. onGattServerConnected posts a new one
	 * only after Common.jokerManAuthDisconnectSeconds have passed since this time.
	 */
	public static long jokerAuthTimeMs;
	/**
	 * Set true by an ACL connect only while pair mode is active, and false by every ACL disconnect
	 * the receiver sees.
	 */
	public static boolean aclConnected;

	/**
	 * The context handed to initBLE, or to updateBLEStateForVehicle when none was set yet.
	 * Callbacks and worker threads without a context of their own use it. offOnBTInThisThread
	 * falls back to appContext and saveSNAndNameAndID to MainActivity.instance when it is null.
	 */
	static Context contextFromInit;

	/**
	 * Context of the latest runBackgroundTask call. The manual-authorization notification is built
	 * with it, and offOnBTInThisThread uses it when contextFromInit is missing.
	 */
	static Context appContext;

	/**
	 * While this time is less than 5000 ms ago, onGattServerConnected holds back the
	 * manual-authorization notification.
	 */
	public static long connectSoundTimeMs;

	/**
	 * UUID of the registered GATT service. Outside bond mode only its first 19 characters are
	 * advertised, followed by the central ID, so the advertised UUID is specific to one vehicle
	 * unit while the served one stays fixed.
	 */
	private static final UUID serviceUuid = UUID.fromString("cab33fa1-41dc-12b3-0945-28a614b77eee");

	/**
	 * Advertised unchanged during a bond command, in place of the UUID that carries the ID.
	 */
	private static final UUID bondServiceUuid = UUID.fromString("cab34fa1-41dc-12b3-0945-28a614b76eee");

	/**
	 * UUID of the single command characteristic; initBLEService also gives its descriptor this
	 * UUID.
	 */
	private static final UUID characteristicUuid = UUID.fromString("8216ddc9-3bdc-c188-9f4d-23d210215809");

	/**
	 * Rebuilt on every startAdvertising from the current tx power setting, the central ID and bond
	 * mode.
	 */
	static AdvertiseSettings advertiseSettings;
	static AdvertiseData advertiseData;
	static AdvertiseData scanResponseData;

	/**
	 * Obtained from the adapter in startAdvertising and set to null by resetBLE; stopAdvertising
	 * skips the call while it is null.
	 */
	private static BluetoothLeAdvertiser bleAdvertiser;

	/**
	 * The primary service that holds bleCharacteristic; initBLEService rebuilds it and adds it to
	 * each new GATT server.
	 */
	static BluetoothGattService bleService;

	/**
	 * Characteristic with read, write, write-without-response and notify properties and encrypted
	 * read and write permissions. Its value is the last packet sent: read requests return it and
	 * notifications carry it.
	 */
	private static BluetoothGattCharacteristic bleCharacteristic;

	/**
	 * True while a command started by sendBLEQueue has not yet connected, timed out, failed or
	 * been reset. While it is set, sendBLEQueue queues or rejects new commands, and
	 * runBackgroundTask counts busy passes toward a full reset.
	 */
	public static boolean bleCommandStarted = false;

	/**
	 * Channel of the ongoing status notification with id 1237; hideBLENotification looks it up
	 * before cancelling.
	 */
	public static String notificationChannelId = "TytanGPS-BT";

	/**
	 * Set by the send methods to the code of the last requested command, a value from 200 to 207.
	 */
	public static int commandCode;

	/**
	 * Index of the advertising power: 0 high, 1 medium (the default), 2 low, 3 ultra low. Any
	 * other value keeps high.
	 */
	public static int advertiseTxPowerMode = 1;

	/**
	 * Recomputed by updateDeviceInRangeStatus from whether the active vehicle's device is
	 * GATT-connected; showBLENotification picks its text and icon from it.
	 */
	public static boolean inRange;

	/**
	 * True from a GATT server connect until resetBLE or a disconnect. In bond mode the advertising
	 * watchdog waits for it to change from false to true.
	 */
	public static boolean bleConnected = false;

	/**
	 * ID bytes of the current command: 8 zero bytes for a bond command, otherwise a copy of the
	 * caller's array.
	 */
	static byte[] centralIdBytes;

	/**
	 * Parallel to pairedCentralNames. saveSNAndNameAndID keeps both in the same order, most
	 * recently paired first, so index i of one belongs to index i of the other.
	 */
	public static Vector pairedCentralIds = new Vector<>();

	public static Vector pairedCentralNames = new Vector<>();

	/**
	 * getCentralIdForVehicle sets it to the found record index or -1; saveSNAndNameAndID sets it
	 * to 0.
	 */
	public static int selectedPairedIndex = 0;

	static int commandCounter = 0;

	/**
	 * Text read from the central's Device Name characteristic during bonding. saveSNAndNameAndID
	 * stores it as the pairing's name, and puts "---" in the name list when it is null.
	 */
	static String remoteDeviceName = null;

	/**
	 * Together with txParam2, copied into packet bytes 10 and 11 when the command starts with
	 * "05".
	 */
	static int txParam1 = 0;

	static int txParam2 = 0;

	/**
	 * Linear search of the paired list for the active car ID: the first match gives its moving
	 * flag, and no match gives false. isBLEUseEnabled, isJokerFunctionEnabled and
	 * isJokerManConfirmed follow the same pattern for their flags.
	 */
	public static boolean isJokerMovingEnabled() {
		int carIndex = -1;
		if (MainActivity.pairedBleDevices.size() > 0) {
			int index = 0;
			for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
				if (d.vehicleId == MainActivity.getActiveCarId()) {
					carIndex = index;
					break;
				}
				index++;
			}
		}

		if (carIndex >= 0) {
			VehicleBleRecord d = MainActivity.pairedBleDevices.get(carIndex);
			return d.jokerMovingEnabled;
		}

		return false;
	}

	/**
	 * Posts the manual-authorization notification, on API 26 and above only. An optional looping
	 * sound starts at once on the caller's thread, while the notification is built on a new thread
	 * after a 1000 ms sleep, so GATT callbacks that call this return without waiting. The fixed id
	 * 1239 makes a repeat replace the earlier notification.
	 */
	static void showJokerManualAuthNotification(final Context context) {
		Log.info("TytanGPS-BLE", "BLE showJokerManualAuthNotification()");

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (Common.manAuthNotificationsSound) {
					Common.initSoundManager(context);
					Common.playLoop(context);
				}

				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);

							Log.info("TytanGPS-BLE", "BLE showJokerManualAuthNotification() start");
							String notificationContent = context.getResources().getString(R.string.NOTIFICATION_JOKER_AUTH_FAILED);
							NotificationManager mNotifyManager = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);

							Intent notifyIntent = new Intent(context, MainActivity.class);
							// While the notification with id 10220 is showing, a tap opens the app
							// as the launcher would, in a fresh task, with an extra that marks the
							// launch as coming from a notification. Otherwise the tap opens
							// MainActivity plainly.
							if (hasPendingEventNotification(mNotifyManager)) {
								Log.debug("TytanGPS-BLE",
										"BLE showNotification() putExtra NOTIFICATION_EXTRAS_VALUE_LAUNCH_FROM_NOTIFICATION");
								notifyIntent.setAction(Intent.ACTION_MAIN);
								notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								notifyIntent.putExtra("com.obtera.ds.tytan.action", "lauchedFromNotification");
							}

							PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

							String mChannelID = "Joker";
							// The channel is created only once; a channel that already exists
							// keeps its importance and vibration settings.
							if (mNotifyManager.getNotificationChannel(mChannelID) == null) {
								NotificationChannel mChannel = new NotificationChannel(mChannelID, mChannelID,
										NotificationManager.IMPORTANCE_HIGH);
								mChannel.enableVibration(true);
								mChannel.setVibrationPattern(new long[] { 100, 500, 200, 500, 200, 500, 200 });
								mNotifyManager.createNotificationChannel(mChannel);
							}

							NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context, mChannelID);
							mNotificationBuilder.setContentTitle(mChannelID);
							mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
							mNotificationBuilder.setContentTitle(mChannelID);
							mNotificationBuilder.setContentText(notificationContent);
							mNotificationBuilder.setContentIntent(contentIntent);
							mNotificationBuilder.setAutoCancel(true);
							mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
							mNotificationBuilder.setOngoing(false);

							// Auto-cancel and no ongoing flag let the user dismiss this
							// notification, unlike the status notification.
							mNotifyManager.notify(1239, mNotificationBuilder.build());
						} catch (Exception e) {
							e.printStackTrace();
							Log.info("TytanGPS-BLE", "BLE showJokerManualAuthNotification() Thread Exception: " + e);
						}

					}
				});
				t.start();

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE showJokerManualAuthNotification() Exception: " + e);
		}
	}

	public static boolean jokerThreadRunning;

	static long lastConnectedMs;

	public static boolean pairModeActive;

	public static boolean isBackgroundAllowed() {
		return true;
	}

	/**
	 * Builds or updates the ongoing, low-priority status notification (id 1237) from inRange. In
	 * range, it names the vehicle by its paired label; out of range, by the active car title. Both
	 * texts get the valet text as a prefix when the joker function is on. Errors are logged and
	 * the notification is left as it was.
	 */
	public static void showBLENotification(Context context) {
		try {
			String notificationContent = "";
			boolean isInRangeThisVehicle = BleManager.inRange;
			boolean jokerOn = BleManager.isJokerFunctionEnabled();

			String sJokerOn = "";
			if (jokerOn) {
				sJokerOn = "" + context.getResources().getString(R.string.STR_SMALL_NOTIF_VALET_ON);
			}

			if (isInRangeThisVehicle) {
				notificationContent = context.getResources().getString(R.string.NOTIFICATION_TYTAN_BLE_CONNECTED);
				notificationContent = notificationContent.replace("#vehicleName#", BleManager.getVehicleLabelForId(MainActivity.getActiveCarId()));
				// Example: label "Car A" with joker on gives the valet text, one space, then the
				// connected message with "Car A" in place of #vehicleName#.
				notificationContent = sJokerOn + (sJokerOn.length() > 0 ? " " : "") + notificationContent;
			} else {
				notificationContent = context.getResources().getString(R.string.NOTIFICATION_TYTAN_BLE_OUT_OF_RANGE);
				notificationContent = notificationContent.replace("#vehicleName#", MainActivity.getActiveCarTitle());
				notificationContent = sJokerOn + (sJokerOn.length() > 0 ? " " : "") + notificationContent;
			}

			NotificationManager mNotifyManager;
			mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel mChannel;
			String strDesc = context.getResources().getString(R.string.NOTIFICATION_BLE_CHANNEL_TITLE);
			Intent notifyIntent = new Intent(context, MainActivity.class);
			// Same launch choice as the manual-authorization notification, based on whether id
			// 10220 is showing.
			if (hasPendingEventNotification(mNotifyManager)) {
				notifyIntent.setAction(Intent.ACTION_MAIN);
				notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				notifyIntent.putExtra("com.obtera.ds.tytan.action", "lauchedFromNotification");
			}

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder mNotificationBuilder_ble;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Log.info("TytanGPS-BLE", "BLE showNotificationBLE() API >= 26");
				int mChannelImportance = NotificationManager.IMPORTANCE_LOW;
				mChannel = mNotifyManager.getNotificationChannel(BleManager.notificationChannelId);
				// Low importance and no badge keep the permanent notification quiet; the channel
				// is created only when it is missing.
				if (mChannel == null) {
					mChannel = new NotificationChannel(BleManager.notificationChannelId, strDesc, mChannelImportance);
					mChannel.enableVibration(false);
					mChannel.setShowBadge(false);
					mNotifyManager.createNotificationChannel(mChannel);
				}

				mNotificationBuilder_ble = new NotificationCompat.Builder(context, BleManager.notificationChannelId);
				mNotificationBuilder_ble.setContentTitle(context.getResources().getString(R.string.NOTIFICATION_BLE_CHANNEL_TITLE));

				if (!isInRangeThisVehicle) {
					mNotificationBuilder_ble.setSmallIcon(R.drawable.tytan_notification_ble_small);
				} else {
					mNotificationBuilder_ble.setSmallIcon(R.drawable.tytan_notification_ble_conn_small);
				}

				mNotificationBuilder_ble.setContentTitle(strDesc);
				mNotificationBuilder_ble.setContentText(notificationContent);
				mNotificationBuilder_ble.setContentIntent(contentIntent);
				mNotificationBuilder_ble.setAutoCancel(false);

				mNotificationBuilder_ble.setPriority(NotificationCompat.PRIORITY_LOW);

				mNotificationBuilder_ble.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
				mNotificationBuilder_ble.setOngoing(true);

				// Reusing id 1237 replaces the previous status notification instead of adding
				// another.
				mNotifyManager.notify(1237, mNotificationBuilder_ble.build());
			} else {
				// Before API 26 there are no channels, so the legacy builder constructor is used.
				mNotificationBuilder_ble = new NotificationCompat.Builder(context);
				if (!isInRangeThisVehicle) {
					mNotificationBuilder_ble.setSmallIcon(R.drawable.tytan_notification_ble_small);
				} else {
					mNotificationBuilder_ble.setSmallIcon(R.drawable.tytan_notification_ble_conn_small);
				}

				mNotificationBuilder_ble.setContentTitle(strDesc);
				mNotificationBuilder_ble.setContentText(notificationContent);
				mNotificationBuilder_ble.setContentIntent(contentIntent);
				mNotificationBuilder_ble.setAutoCancel(false);
				mNotificationBuilder_ble.setOngoing(true);

				mNotifyManager.notify(1237, mNotificationBuilder_ble.build());
			}
		} catch (Exception e) {
			Log.info("TytanGPS-BLE", "BLE showNotificationBLE() Exception:" + e.toString());
		}
	}

	/**
	 * Maps a vehicle ID to its saved address, then scans the devices GATT-connected to this phone
	 * for an LE device with that address, compared ignoring case. Returns null when the vehicle
	 * has no record, its device is not connected, or anything throws. Callers take a non-null
	 * result as a live link and send to it directly instead of advertising.
	 */
	public static BluetoothDevice getConnectedDeviceForVehicle(int pVehicleID) {
		BluetoothDevice bleDeviceResult = null;
		try {
			String strBleDeviceAddress = null;
			int carIndex = -1;
			if (MainActivity.pairedBleDevices.size() > 0) {
				int index = 0;
				for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
					if (d.vehicleId == pVehicleID) {
						carIndex = index;
						strBleDeviceAddress = d.address;
						break;
					}
					index++;
				}
			}

			if (carIndex >= 0 && strBleDeviceAddress != null) {
				for (BluetoothDevice bleDevice : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
					if (bleDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
						if (bleDevice.getAddress() != null) {
							if (bleDevice.getAddress().equalsIgnoreCase(strBleDeviceAddress)) {
								bleDeviceResult = bleDevice;
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE getBLEConnectedDeviceForVehicleID() Exception:" + e.toString());
		}
		return bleDeviceResult;
	}

	/**
	 * Posts the "BLE Error" notification under notificationIdBTProblem; the add-service watchdog
	 * calls it no more often than notifyIntervalMs. A null context does nothing.
	 */
	static void showBTProblemNotification(Context context) {
		Log.info("TytanGPS-BLE", "BLE showNotificationBTProblem");
		try {
			if (context != null) {
				PendingIntent contentIntent;
				Intent notifyIntent = new Intent(context, MainActivity.class);
				contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
				NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(contextFromInit);

				mNotificationBuilder.setSmallIcon(R.drawable.tytus_ic);
				mNotificationBuilder.setContentTitle("BLE Peripheral");
				mNotificationBuilder.setContentText("BLE Error");
				mNotificationBuilder.setAutoCancel(true);
				mNotificationBuilder.setContentIntent(contentIntent);
				mNotificationBuilder.setAutoCancel(true);
				NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotifyManager.notify(notificationIdBTProblem, mNotificationBuilder.build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first record for the vehicle ID, or null when there is none.
	 */
	public static VehicleBleRecord getPairedDeviceRecord(int pVehicleID) {
		if (MainActivity.pairedBleDevices.size() > 0) {
			for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
				if (d.vehicleId == pVehicleID) {
					return d;
				}
			}
		}

		return null;
	}

	public static boolean multiAdvertisingSupported;

	/**
	 * Runs from onGattServiceAdded once the service is registered. It builds connectable,
	 * low-latency settings that never time out, picks the advertised UUID, starts advertising and
	 * then arms the 2 s connection watchdog. The watchdog is armed even when the start call threw,
	 * so a failed start still ends in a reset.
	 */
	static void startAdvertising() {

		Log.info("TytanGPS-BLE", "BLE startAdvertising()");

		try {
			BleDebugLog.write("startAdvertising(), " + System.currentTimeMillis());

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return;
			}

			boolean isAdvertise = bluetoothAdapter.isMultipleAdvertisementSupported();
			// One specific manufacturer and model is treated as able to advertise even when the
			// adapter reports no multiple-advertisement support.
			if (isHuaweiPRA()) {
				isAdvertise = true;
			}

			if (isAdvertise) {

				int txPowerMode = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
				switch (advertiseTxPowerMode) {
				case 0:
					txPowerMode = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
					break;

				case 1:
					txPowerMode = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
					break;

				case 2:
					txPowerMode = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
					break;

				case 3:
					txPowerMode = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
					break;

				default:
					break;
				}

				advertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
						.setTxPowerLevel(txPowerMode).setConnectable(true).setTimeout(0).build();

				// The UUID below needs 16 hex characters, that is 8 ID bytes. With fewer, this
				// returns before advertising and before arming the watchdog, so bleCommandStarted
				// is left for runBackgroundTask's busy counter or another reset to clear.
				if (centralIdHex == null || centralIdHex.length() < 16) {
					Log.info("TytanGPS-BLE", "BLE startAdvertising() mCentralIDHexString error, return");
					return;
				}
				Log.info("TytanGPS-BLE", "BLE startAdvertising() mCentralIDHexString: " + centralIdHex);
				String strUUID;

				// Example: centralIdHex "0011223344556677" gives "cab33fa1-41dc-12b3-" + "0011" +
				// "-" + "223344556677", that is cab33fa1-41dc-12b3-0011-223344556677.
				if (!isBondCommand) {
					// service UUID carries the central ID in its last two groups
					strUUID =
							serviceUuid.toString().substring(0, 19) + centralIdHex.substring(0, 4) + "-" + centralIdHex.substring(4, 16);
					Log.info("TytanGPS-BLE", "BLE startAdvertising() strUUID: " + strUUID);
				} else {
					strUUID = bondServiceUuid.toString();
				}

				ParcelUuid pUuidTytan = ParcelUuid.fromString(strUUID);

				Log.info("TytanGPS-BLE", "BLE startAdvertising() pUuidTytan.toString(): " + pUuidTytan.toString());

				// The advertisement carries just the one service UUID.
				advertiseData = new AdvertiseData.Builder().addServiceUuid(pUuidTytan).build();
				scanResponseData = new AdvertiseData.Builder().setIncludeDeviceName(true).build();

				try {
					// A fresh callback for each start. Its onStartFailure power-cycles Bluetooth
					// and resets BLE; its onStartSuccess only refreshes the UI.
					createAdvertiseCallback();
					bleAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
					bleAdvertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);

				} catch (Exception e) {
					e.printStackTrace();
					Log.info("TytanGPS-BLE", "startAdvertising() Exception:" + e.toString());
				}

				// Resets BLE if no connection from the vehicle arrives within about 2000 ms.
				startAdvertisingTimeout();

			} else {
				Log.info("TytanGPS-BLE", "BLE advertising is not available ...");
				BleDebugLog.write("startAdvertising() BLE advertising is not available ..." + System.currentTimeMillis());
			}

		} catch (Exception e) {
			Log.info("TytanGPS-BLE", "BLE startAdvertising() Exception: " + e.toString());
		}
	}

	/**
	 * Name stored with the pairing, taken from the central's device name; empty when the vehicle
	 * has no record.
	 */
	public static String getVehicleNameForId(int vehicleID) {
		String result = "";
		VehicleBleRecord d = getPairedDeviceRecord(vehicleID);
		if (d != null) {
			result = d.name;
		}

		return result;
	}

	/**
	 * First step of a command that was not sent directly. It stores bond mode and the central ID,
	 * registers the ACL receiver and rebuilds the GATT server through initBLEService. Adding the
	 * service and advertising continue asynchronously in onGattServiceAdded and startAdvertising.
	 * Below API 18, or with a null ID, it returns silently and leaves bleCommandStarted as
	 * sendBLEQueue set it.
	 */
	public static void startBLECommunication(Context context, byte[] pDSCentralID, boolean pIsBondCommand) {
		Log.info("TytanGPS-BLE", "BLE startBLECommunication()");
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Log.info("TytanGPS-BLE", "--- startBLECommunication() not supported API ...");
				return;
			}

			if (pDSCentralID == null) {
				Log.info("TytanGPS-BLE", "BLE startBLECommunication() pDSCentralID == null");
				return;
			}

			Log.info("TytanGPS-BLE", "--- startBLECommunication() pIsBondCommand: " + pIsBondCommand);

			// Global for the whole command: startAdvertising, both watchdogs, the connect and
			// disconnect handlers and runBackgroundTask all branch on it.
			isBondCommand = pIsBondCommand;

			commandStartTimeMs = System.currentTimeMillis();

			if (isBondCommand) {
				// Bond commands ignore the caller's ID. The 8 bytes still give 16 hex characters,
				// so startAdvertising's length check passes and the fixed bond UUID is advertised.
				centralIdBytes = new byte[8];
				for (int i = 0; i < 8; i++) {
					centralIdBytes[i] = 0;
				}
			} else {
				// Other commands copy the ID whatever its length. A 4-byte ID would give only 8
				// hex characters, and startAdvertising would then refuse to advertise.
				centralIdBytes = new byte[pDSCentralID.length];
				for (int i = 0; i < pDSCentralID.length; i++) {
					centralIdBytes[i] = pDSCentralID[i];
				}
			}

			// Example: bytes {0x01, 0xAB} become "01AB"; %02X prints a negative byte as its
			// unsigned two-digit value.
			centralIdHex = "";
			for (int i = 0; i < centralIdBytes.length; i++) {
				// Two upper-case hex digits per byte; 8 bytes give the 16 characters
				// startAdvertising requires.
				centralIdHex += String.format("%02X", centralIdBytes[i]);
			}

			Log.info("TytanGPS-BLE", "BLE startBLECommunication() mCentralIDHexString: " + centralIdHex);

			// initBLEService calls resetBLE first, so any previous advertisement and server are
			// gone before the new server opens.
			initBLEService(context);

			// Registered here and unregistered on the next ACL disconnect or full reset, so each
			// command registers it again.
			registerGattReceiver(context);

			// A null server here means the adapter cannot advertise or openGattServer failed.
			// Clearing bleCommandStarted lets the next command start.
			if (gattServer == null) {
				Log.info("TytanGPS-BLE", "startBLECommunication() mGattServer == null");
				BleDebugLog.write("startBLECommunication() mGattServer == null");
				if (bleUiListener != null) {
					bleUiListener.bleRefreshUI();
				}

				bleCommandStarted = false;
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE startBLECommunication() Exception:" + e);
		}
	}

	/**
	 * The label is the car title saved at pairing time; empty when the vehicle has no record.
	 */
	public static String getVehicleLabelForId(int vehicleID) {
		String result = "";
		VehicleBleRecord d = getPairedDeviceRecord(vehicleID);
		if (d != null) {
			result = d.label;
		}

		return result;
	}

	// if the service-added callback does not arrive in time, turn Bluetooth off and on
	public static void startTimeoutWhenWaitForAddService() {

		// Without an adapter, initBLEService cannot have added a service either.
		if (bluetoothAdapter == null)
			return;

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
					// onGattServiceAdded clears this flag, so a flag still set after 1000 ms means
					// the registration callback did not arrive.
					if (serviceAddPending) {
						Log.info("TytanGPS-BLE", "startTimeoutOffOnBTWhenWaitForAddService()");
						BleDebugLog.write("startTimeoutOffOnBTWhenWaitForAddService(), " + System.currentTimeMillis()
								+ ", call offOnBTInThisThread()");
						// Cleared first so that a later watchdog run does not repeat the recovery.
						serviceAddPending = false;
						// Blocks this worker thread for up to about 15 s, and is skipped if a
						// power cycle happened within the last minute.
						offOnBTInThisThread();

						long m = System.currentTimeMillis();
						// Example: a problem notified at t=0 and detected again at t=45000 gives
						// 45000 < 60000, so no second notification is posted.
						if (m - lastBtProblemNotifyMs >= notifyIntervalMs) {
							lastBtProblemNotifyMs = m;
							BleManager.showBTProblemNotification(contextFromInit);
						}

						if (MainActivity.instance != null) {
							if (bleUiListener != null) {
								bleUiListener.bleRefreshUI();
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		t.setName("BLE-startTimeoutOffOnBTWhenWaitForAddService" + System.currentTimeMillis());
	}

	/**
	 * Converts two hex characters into one byte. A null input gives null; an odd length ignores
	 * the last character ("0A1" gives {0x0A}); a bad pair stops the conversion and leaves the rest
	 * zero, so "0AZZ" gives {0x0A, 0x00} rather than null.
	 */
	public static byte[] hexStringToBytes(String pString) {
		byte[] result = null;
		if (pString == null) {
			return null;
		}

		try {
			result = new byte[pString.length() / 2];

			for (int i = 0; i < pString.length() / 2; i++) {
				// Values above 127 wrap to negative bytes; for example "FF" becomes -1.
				result[i] = (byte) (Integer.parseInt(pString.substring(i * 2, i * 2 + 2), 16) & 0xFF);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE getBytes() Exception:" + e);
		}

		return result;
	}

	// resets BLE when no connection arrives within 2 s of advertising
	public static void startAdvertisingTimeout() {
		// A second call while a watchdog runs only restarts its count, stretching the wait to a
		// full 2 s from now instead of starting another thread.
		if (advertisingTimeoutRunning) {
			advertisingTimeoutTicks = 0;
			return;
		}

		Thread t = new Thread(new Runnable() {
			public void run() {
				boolean timedOut = false;
				advertisingTimeoutRunning = true;
				try {
					// In bond mode only a new connection counts: a link that is already up when
					// the watchdog starts must drop and come back before it ends the wait.
					boolean wasConnected = bleConnected;
					advertisingTimeoutTicks = 0;
					BluetoothDevice device = null;
					while (true) {
						try {
							Thread.sleep(100);
							advertisingTimeoutTicks++;
							// Outside bond mode the wait ends as soon as the active vehicle's
							// device appears among the GATT-connected devices.
							if (isBondCommand) {
								boolean nowConnected = bleConnected;
								if (nowConnected && !wasConnected) {
									break;
								}
								wasConnected = nowConnected;
							} else {
								device = getConnectedDeviceForVehicle(MainActivity.getActiveCarId());
								if (device != null) {
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Twenty 100 ms polls make the 2000 ms limit. New calls reset the count,
						// so the real wait can be longer.
						if (advertisingTimeoutTicks * 100 >= 2000) {
							timedOut = true;
							break;
						}
					}

					if (timedOut) {
						Log.info("TytanGPS-BLE", "BLE startTimeoutTimerBLEAdvertising() call resetBLE()");
						// On timeout the server and advertiser are torn down and the command state
						// is cleared, so the next send starts from scratch.
						resetBLE();
						updateDeviceInRangeStatus(false);
						Log.info("TytanGPS-BLE", "- - - - - command advertising timeout");
						BleDebugLog.write("...command advertising timeout, " + System.currentTimeMillis());
						bleCommandStarted = false;
						currentCommand = "";
						if (!isBondCommand && device != null && gattServer != null) {
							Log.info("TytanGPS-BLE", "BLE startTimeoutTimerBLEAdvertising() - mGattServer.cancelConnection");
							if (gattServer != null && connectedDevice != null) {
								gattServer.cancelConnection(connectedDevice);
							}
						}
					}

					if (bleUiListener != null) {
						bleUiListener.bleRefreshUI();
					}
				} catch (Exception e) {
					e.printStackTrace();
					BleDebugLog.write("startTimeoutTimerBLEAdvertising() in Thread Exception:" + e.toString());
				}
				// Cleared at the end so that the next startAdvertising arms a new watchdog.
				advertisingTimeoutRunning = false;
			}
		});
		t.start();
		t.setName("BLE-advertising-timeout-" + System.currentTimeMillis());
	}

	/**
	 * Like hexStringToBytes but stricter on length: an odd length returns null ("ABC" gives null),
	 * while "0A0B" gives {0x0A, 0x0B}. A null input throws inside the try and returns null; a bad
	 * pair returns a partly filled array.
	 */
	public static byte[] hexToBytesChecked(String pString) {
		byte[] result = null;
		try {
			int length = pString.length();
			if (length % 2 != 0) {
				return null;
			}

			result = new byte[length / 2];
			for (int i = 0; i < length / 2; i++) {
				result[i] = (byte) (Integer.parseInt(pString.substring(i * 2, i * 2 + 2), 16) & 0xFF);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE getBytesFronHexString() Exception:" + e);
		}

		return result;
	}

	/**
	 * Stops the current advertisement while the adapter is on. Unlike resetBLE, it keeps the
	 * advertiser and callback fields and the GATT server.
	 */
	public static void stopAdvertising() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}

		Log.info("TytanGPS-BLE", "stopAdvertising()");
		try {
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				if (bleAdvertiser != null) {
					bleAdvertiser.stopAdvertising(advertiseCallback);
				}
			}

			if (bleUiListener != null) {
				bleUiListener.bleRefreshUI();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "stopAdvertising() Exception:" + e.toString());
		}
	}

	/**
	 * Returns the hex central ID saved for the vehicle, or null when nothing is paired, no cars
	 * exist or the vehicle has no record. The send methods treat null as "not paired" and return.
	 * It also sets selectedPairedIndex to the found index or -1.
	 */
	public static String getCentralIdForVehicle(int pVehicleId) {
		Log.info("TytanGPS-BLE", "BLE getCentralIDForVehicleID() for carID:" + pVehicleId);
		String strCentralID = null;
		String msg;
		if (MainActivity.pairedBleDevices.size() == 0) {
			msg = "BLE getCentralIDForVehicleID() MainActivity.vPairedBLEDevices.size() == 0, return";
		} else if (MainActivity.cars.size() == 0) {
			msg = "BLE getCentralIDForVehicleID() MainActivity.cars.size() == 0, return";
		} else {
			int carIndex = -1;
			for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
				if (MainActivity.pairedBleDevices.get(i).vehicleId == pVehicleId) {
					carIndex = i;
					break;
				}
			}

			selectedPairedIndex = carIndex;
			if (carIndex >= 0 && carIndex < MainActivity.pairedBleDevices.size()) {
				strCentralID = MainActivity.pairedBleDevices.get(carIndex).centralId;
			}
			msg = "getSNForVehicleID() idx:" + carIndex + "   strCentralID:" + strCentralID;
		}

		Log.info("TytanGPS-BLE", msg);
		return strCentralID;
	}

	/**
	 * Finds the bonded device with this address, ignoring case, and removes its system bond.
	 * Several matches are only logged, and the last one found is unbonded.
	 */
	public static void unpairDeviceInSystem(String pAddress) {
		Log.info("TytanGPS-BLE", "BLE unpairBLEDeviceInSystem() bleDeviceAddress:" + pAddress);
		try {
			int count = 0;
			BluetoothDevice bondedDevice = null;
			for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
				if (device.getAddress().equalsIgnoreCase(pAddress)) {
					count++;
					bondedDevice = device;
				}
			}

			if (count > 1) {
				Log.info("TytanGPS-BLE",
						"!!! unpairBLEDeviceInSystem() - wiecej urz\u0105dze\u0144 BLE z takim samym adresem !!!");
			}

			if (count > 0) {
				try {
					Log.info("TytanGPS-BLE", "unpair device in system address:" + bondedDevice.getAddress());
					// removeBond is not public API on BluetoothDevice, so it is reached through
					// reflection; a missing method or a refused call is caught and logged.
					bondedDevice.getClass().getMethod("removeBond", (Class<?>[]) null).invoke(bondedDevice, (Object[]) null);
				} catch (Exception e) {
					e.printStackTrace();
					Log.info("TytanGPS-BLE", "unpairDevice() Exception:" + e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "unpairBLEDeviceInSystem() Exception:" + e.getMessage());
		}
	}

	/**
	 * Returns the result of the hidden getAliasName method, found by reflection. When the lookup
	 * or the call fails, it keeps the value from getName().
	 */
	static String getDeviceAliasName(BluetoothDevice device) {
		String name = device.getName();
		try {
			Method method = device.getClass().getMethod("getAliasName");
			if (method != null) {
				name = (String) method.invoke(device);
			}
		} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
			e.printStackTrace();
		}

		return name;
	}

	/**
	 * Removes the system bond of a device that answered "ER:". A null device is logged with empty
	 * info, and the reflective call then fails inside the try.
	 */
	private static void unpairDevice(BluetoothDevice device) {
		String deviceInfo;
		if (device != null) {
			deviceInfo = getDeviceAliasName(device) + "   " + device.getAddress();
		} else {
			deviceInfo = "";
		}

		Log.info("TytanGPS-BLE", "BLE +++ unpairDevice() " + deviceInfo);
		BleDebugLog.write("BLE +++ unpairDevice() " + deviceInfo);
		try {
			device.getClass().getMethod("removeBond", (Class<?>[]) null).invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.warn("TytanGPS-BLE", "BLE unpairDevice Exception: " + e.getMessage());
		}
	}

	/**
	 * Formats each byte as two upper-case hex digits and a space, then trims the last space:
	 * {0x0A, 0xFF} gives "0A FF". Its results go only into log lines.
	 */
	static String bytesToHexString(byte[] pBytes) {
		String result = "";
		try {
			for (int i = 0; i < pBytes.length; i++) {
				result += String.format("%02X ", pBytes[i]);
			}
			result = result.trim();
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE getHexStringFromBytes() Exception:" + e);
		}

		return result;
	}

	/**
	 * Removes the system bond and the saved record for the vehicle, saves settings, stops the
	 * moving service and hides the status notification. Nothing happens when the vehicle has no
	 * record.
	 */
	public static void unpairVehicleDeviceAndSave(Context context, int pVehicleId) {
		Log.info("TytanGPS-BLE", "BLE unpairVehicleBLEDeviceAndSave() carID:" + pVehicleId);
		try {
			if (MainActivity.pairedBleDevices.size() > 0) {
				String strBleDeviceAddress = "";
				int idxToRemove = -1;
				int index = 0;
				for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
					Log.info("TytanGPS-BLE", "BLE unpairVehicleBLEDeviceAndSave() check d.vehicleID:" + d.vehicleId);
					if (d.vehicleId == pVehicleId) {
						idxToRemove = index;
						strBleDeviceAddress = d.address;
						break;
					}
					index++;
				}

				Log.info("TytanGPS-BLE", "BLE unpairVehicleBLEDeviceAndSave() idxToRemove:" + idxToRemove);
				if (idxToRemove >= 0) {
					unpairDeviceInSystem(strBleDeviceAddress);
					MainActivity.pairedBleDevices.remove(idxToRemove);
					Common.saveSettings(context);
					BLEJokerMovingService.stopJokerMovingService(context);
					hideBLENotification(context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE unpairVehicleBLEDeviceAndSave() Exception:" + e);
		}
	}

	/**
	 * True when a notification with id 10220 is active. Before API 26 it returns false without
	 * checking.
	 */
	static boolean hasPendingEventNotification(NotificationManager notificationManager) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
				if (activeNotifications != null) {
					for (StatusBarNotification notification : activeNotifications) {
						if (notification.getId() == 10220) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.debug("TytanGPS-BLE", "BLE getIsPendingEventNotification() Exception:" + e.toString());
		}

		return false;
	}

	/**
	 * Does nothing without a running MainActivity. Otherwise it saves settings and, when BLE use
	 * is on, arms the alarm 6000 ms ahead and schedules the background task, then refreshes the
	 * status notification. Because isBackgroundAllowed returns true, the condition reduces to BLE
	 * use being enabled.
	 */
	public static void updateBLEBackgroundTask(Context context) {
		Log.info("TytanGPS-BLE", "BLE updateBLEBackgroundTaskForActiveVehicle()");
		try {
			MainActivity activity = MainActivity.instance;
			if (activity != null) {
				Common.saveSettings(activity);
				boolean isBLEUse = isBLEUseEnabled();
				boolean isBackgroundTask = isBackgroundAllowed();
				boolean isBLEUseAgain = isBLEUseEnabled();
				if (isBLEUse && (isBLEUseAgain || isBackgroundTask)) {
					setAlarm(context, 6000L, true, isBLEUseAgain ? 101 : 102);
					BackgroundTaskScheduler.schedule(context);
				}

				updateBLENotification(MainActivity.instance);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the paired index for the vehicle only when its address is also among the adapter's
	 * bonded devices. With Bluetooth on and the bond gone, the record is removed and saved (when
	 * MainActivity exists) and -1 is returned; with Bluetooth off, the record is kept and its
	 * index returned. It also sets up the manager and adapter if they are missing.
	 */
	public static int getPairedIndexForVehicle(Context context, int pVehicleId) {
		int carIndex = -1;
		try {
			if (bluetoothAdapter == null) {
				bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = bluetoothManager.getAdapter();
			}

			if (MainActivity.pairedBleDevices.size() <= 0) {
				return -1;
			}

			VehicleBleRecord record = null;
			int index = 0;
			for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
				if (d.vehicleId == pVehicleId) {
					record = d;
					carIndex = index;
					break;
				}
				index++;
			}

			if (carIndex < 0 || record == null) {
				return -1;
			}

			boolean isBonded = false;
			for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
				if (device.getAddress().equalsIgnoreCase(record.address)) {
					isBonded = true;
					break;
				}
			}

			if (bluetoothAdapter.isEnabled() && !isBonded) {
				if (carIndex >= 0 && MainActivity.instance != null) {
					Log.info("TytanGPS-BLE", "BLE getPairedIndexForVehicleID()  remove idx:" + carIndex);
					MainActivity.pairedBleDevices.remove(carIndex);
					Common.saveSettings(MainActivity.instance);
				}
				return -1;
			}

			return carIndex;
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE getPairedIndexForVehicleID()  Exception:" + e.toString());
		}

		return carIndex;
	}

	/**
	 * The moving-detection service runs only when BLE use, the joker function and moving detection
	 * are all on and manual confirmation is off; any other combination stops it.
	 */
	public static void updateBLEServiceState(Context context) {
		if (isBLEUseEnabled() && isJokerFunctionEnabled() && isJokerMovingEnabled() && !isJokerManConfirmed()) {
			BLEJokerMovingService.startJokerMovingService(context);
		} else {
			BLEJokerMovingService.stopJokerMovingService(context);
		}
	}

	/**
	 * Creates a new advertising callback for each start. A failure code is mapped to a message key
	 * for the log, and every failure then leads to the restart thread below.
	 */
	static void createAdvertiseCallback() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}

		advertiseCallback = new AdvertiseCallback() {
			@Override
			public void onStartFailure(int errorCode) {
				super.onStartFailure(errorCode);
				BleDebugLog.write("AdvertiseCallback onStartFailure(), " + System.currentTimeMillis() + ", errorCode:" + errorCode);
				String message;
				switch (errorCode) {
				case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
					message = "STR_NOT_ADVERTISING_ALREADY_STARTED";
					break;
				case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
					message = "STR_NOT_ADVERTISING_DATA_TOO_LARGE";
					break;
				case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
					message = "STR_ADVERTISING_UNSUPPORTED";
					break;
				case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
					message = "STR_NOT_ADVERTISING_INTERNAL_ERROR";
					break;
				case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
					// Too many advertisers also shows the user a toast naming the app, at most
					// once per 60000 ms.
					if (contextFromInit != null) {
						try {
							long m = System.currentTimeMillis();
							if (m - lastErrorToastMs > (60 * 1000)) {
								lastErrorToastMs = m;
								String txt = contextFromInit.getString(R.string.STR_NOT_ADVERTISING_TOO_MANY_ADVERTISERS);
								txt = txt.replace("#appName#", contextFromInit.getString(R.string.app_name));
								Toast.makeText(contextFromInit, txt, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					message = "STR_NOT_ADVERTISING_TOO_MANY_ADVERTISERS";
					break;
				default:
					Log.info("TytanGPS-BLE", "Unhandled error: " + errorCode);
					message = "STR_NOT_ADVERTISING_UNHANDLED_ERROR";
					break;
				}

				Log.info("TytanGPS-BLE", "BLE AdvertiseCallback onStartFailure() errorCode: " + errorCode + "   " + message);
				// Every start failure restarts Bluetooth (at most once a minute) and then resets
				// the BLE state, in a thread of its own, so the restart's waits stay off the main thread.
				new Thread(new Runnable() {
					public void run() {
						offOnBTInThisThread();

						bleCommandStarted = false;
						Log.info("TytanGPS-BLE", "BLE mAdvCallback onStartFailure() call resetBLE()");
						resetBLE();

						updateDeviceInRangeStatus(false);
					}
				}).start();
			}

			@Override
			public void onStartSuccess(AdvertiseSettings settingsInEffect) {
				super.onStartSuccess(settingsInEffect);
				Log.info("TytanGPS-BLE", "BLE AdvertiseCallback onStartSuccess()");
				BleDebugLog.write("BLE AdvertiseCallback onStartSuccess()" + System.currentTimeMillis() + ", " + logCounter);
				// AdvertiseSettings.toString is logged only above API 21.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
					Log.info("TytanGPS-BLE", " " + settingsInEffect.toString());
				}

				try {
					if (contextFromInit != null) {
						if (bleUiListener != null) {
							bleUiListener.bleRefreshUI();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	/**
	 * Stores the joker flag on the active vehicle's record, which is changed in place, then lets
	 * updateBLEBackgroundTask save settings and reschedule. Turning the flag off refreshes the
	 * in-range state first.
	 */
	public static void updateJokerFunctionEnabled(Context context, boolean pIsFunctionEnabled) {
		Log.info("TytanGPS-BLE", "BLE updateEditedActiveVehicleBLEJokerFunction()  isFunctionEnabled:" + pIsFunctionEnabled);
		try {
			if (!pIsFunctionEnabled) {
				updateDeviceInRangeStatus(false);
			}

			int carIndex = -1;
			if (MainActivity.pairedBleDevices.size() > 0) {
				int index = 0;
				for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
					if (d.vehicleId == MainActivity.getActiveCarId()) {
						carIndex = index;
						break;
					}
					index++;
				}
			}

			if (carIndex >= 0) {
				VehicleBleRecord d = MainActivity.pairedBleDevices.get(carIndex);
				d.jokerEnabled = pIsFunctionEnabled;
				MainActivity.pairedBleDevices.set(carIndex, d);
			}

			updateBLEBackgroundTask(context);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The central's Device Name characteristic (0x2A00), found by onGattServicesDiscovered; each
	 * server connect sets it back to null.
	 */
	static BluetoothGattCharacteristic nameCharacteristic = null;

	/**
	 * Client link from this phone to the central, opened only for bond commands; the next server
	 * connect closes it.
	 */
	static BluetoothGatt clientGatt = null;

	/**
	 * Call back object to talk to GATT Server - get device name
	 */
	static void createGattClientCallback() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}

		// Only characteristic reads, connection changes and service discovery lead anywhere; the
		// other overrides just log.
		gattClientCallback = new BluetoothGattCallback() {
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				super.onCharacteristicChanged(gatt, characteristic);
				Log.info("TytanGPS-BLE", "BluetoothGattCallback onCharacteristicChanged()");
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicRead(gatt, characteristic, status);
				BleManager.onGattCharacteristicRead(gatt, characteristic, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicWrite(gatt, characteristic, status);
				Log.info("TytanGPS-BLE", "BluetoothGattCallback onCharacteristicWrite()");
			}

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				super.onConnectionStateChange(gatt, status, newState);

				// A connect leads to service discovery in bond mode; a disconnect only logs.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					BleManager.onGattConnected(gatt, status, newState);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					BleManager.onGattDisconnected(gatt, status, newState);
				} else {
					Log.info("TytanGPS-BLE", " other state ...");
					BleDebugLog.write("onConnectionStateChange() - other state ..., " + System.currentTimeMillis() + ", "
							+ logCounter);
				}

			}

			@Override
			public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				super.onDescriptorRead(gatt, descriptor, status);
				Log.info("TytanGPS-BLE", "BluetoothGattCallback onDescriptorRead()");
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				super.onDescriptorWrite(gatt, descriptor, status);
				Log.info("TytanGPS-BLE", "BluetoothGattCallback onDescriptorWrite()");
			}

			@Override
			public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
				super.onMtuChanged(gatt, mtu, status);
				Log.info("TytanGPS-BLE", "BluetoothGattCallback onMtuChanged()");
			}

			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
				super.onReadRemoteRssi(gatt, rssi, status);
				Log.info("TytanGPS-BLE", "BluetoothGattCallback onReadRemoteRssi()");
			}

			@Override
			public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
				super.onReliableWriteCompleted(gatt, status);
				Log.info("TytanGPS-BLE", "BluetoothGattCallback onReliableWriteCompleted()");
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				super.onServicesDiscovered(gatt, status);
				BleManager.onGattServicesDiscovered(gatt, status);

			}
		};
	}

	/**
	 * Stores the manual-confirmation flag on the active vehicle's record, then saves and
	 * reschedules through updateBLEBackgroundTask.
	 */
	public static void updateJokerManConfirmed(Context context, boolean pIsChecked) {

		Log.info("TytanGPS-BLE", "BLE updateEditedActiveVehicleBLEJokerManConfirm()  isChecked:" + pIsChecked);
		try {

			int carIndex = -1;
			if (MainActivity.pairedBleDevices.size() > 0) {
				int index = 0;
				for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
					if (d.vehicleId == MainActivity.getActiveCarId()) {
						carIndex = index;
						break;
					}
					index++;
				}
			}

			if (carIndex >= 0) {
				VehicleBleRecord d = MainActivity.pairedBleDevices.get(carIndex);
				d.jokerManConfirmed = pIsChecked;
				MainActivity.pairedBleDevices.set(carIndex, d);
			}

			updateBLEBackgroundTask(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void createGattServerCallback() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			gattServerCallback = new BluetoothGattServerCallback() {
				@Override
				public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
						BluetoothGattCharacteristic characteristic) {
					super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

					Log.info("TytanGPS-BLE", "onCharacteristicReadRequest() Value: " + Arrays.toString(characteristic.getValue()));

					// Only offset 0 is served. A read with a non-zero offset is refused, so a
					// value longer than one read response cannot be read in parts.
					if (offset != 0) {
						gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
						return;
					}

					gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());

				}

				@Override
				public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
						BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset,
						byte[] value) {
					super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
					BleManager.onGattServerCharacteristicWrite(device, requestId, characteristic, preparedWrite, responseNeeded, offset,
							value);
				}

				@Override
				public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
					super.onConnectionStateChange(device, status, newState);
					// Events with a non-success status are ignored, so onGattServerConnected and
					// onGattServerDisconnected run only for GATT_SUCCESS reports.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						if (newState == BluetoothGatt.STATE_CONNECTED) {
							BleManager.onGattServerConnected(device, status, newState);
						} else if (newState == BluetoothGatt.STATE_CONNECTING) {
							Log.info("TytanGPS-BLE", "STATE_CONNECTING");
						} else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
							Log.info("TytanGPS-BLE", "STATE_DISCONNECTED");
						} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
							BleManager.onGattServerDisconnected(device, status, newState);
						} else {
							Log.info("TytanGPS-BLE", "!!! Error when connecting... status: " + status);
							BleDebugLog.write("initCallbacksGattServer onConnectionStateChange() -  Error when connecting... status: "
									+ status);
						}

						if (bleUiListener != null) {
							bleUiListener.bleRefreshUI();
						}
					}
				}

				@Override
				public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
						BluetoothGattDescriptor descriptor) {
					super.onDescriptorReadRequest(device, requestId, offset, descriptor);
					Log.info("TytanGPS-BLE", "onDescriptorReadRequest(): " + descriptor.getUuid());
				}

				@Override
				public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
						boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
					super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

					// Descriptor writes carry the central's notification enable, which triggers
					// the first packet.
					BleManager.onGattServerDescriptorWrite(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

				}

				@Override
				public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
					super.onExecuteWrite(device, requestId, execute);
					Log.info("TytanGPS-BLE", "onExecuteWrite()");
				}

				@Override
				public void onMtuChanged(BluetoothDevice device, int mtu) {
					super.onMtuChanged(device, mtu);
					Log.info("TytanGPS-BLE", "onMtuChanged()");
				}

				@Override
				public void onNotificationSent(BluetoothDevice device, int status) {
					super.onNotificationSent(device, status);

					// Notification failures are only logged; failedPacketCount is not changed
					// here.
					if (status != BluetoothGatt.GATT_SUCCESS) {
						Log.info("TytanGPS-BLE", "onNotificationSent() fail ... status:" + status);
						BleDebugLog.write("BLE onNotificationSent() fail ... status:" + status);

					}
				}

				@Override
				public void onServiceAdded(int status, BluetoothGattService service) {
					super.onServiceAdded(status, service);

					// Result of registering the service; success starts advertising.
					BleManager.onGattServiceAdded(status, service);
				}
			};
		}
	}

	/**
	 * Stores the moving-detection flag on the active vehicle's record and saves settings directly,
	 * without rescheduling or updating the moving service.
	 */
	public static void updateJokerMovingEnabled(Context context, boolean pIsChecked) {

		Log.info("TytanGPS-BLE", "BLE updateEditedActiveVehicleBLEJokerMoving()  isChecked:" + pIsChecked);

		try {

			int carIndex = -1;
			if (MainActivity.pairedBleDevices.size() > 0) {
				int index = 0;
				for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
					if (d.vehicleId == MainActivity.getActiveCarId()) {
						carIndex = index;
						break;
					}
					index++;
				}
			}

			if (carIndex >= 0) {
				VehicleBleRecord d = MainActivity.pairedBleDevices.get(carIndex);
				d.jokerMovingEnabled = pIsChecked;
				MainActivity.pairedBleDevices.set(carIndex, d);

				Common.saveSettings(context);

			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.warn("TytanGPS-BLE", "BLE updateEditedActiveVehicleBLEFlagJokerMoving() Exception: " + e);
		}

	}

	/**
	 * True when MainActivity reports an active car; the context argument is not used.
	 */
	public static boolean hasActiveVehicle(Context context) {
		boolean result = false;

		Car car = MainActivity.getActiveCar();
		if (car != null) {
			result = true;
		}

		return result;
	}

	/**
	 * Stores the BLE-use flag on the active vehicle's record. startJokerThread then sends the
	 * stop, joker or range command that fits the new flags, and updateBLEBackgroundTask saves and
	 * reschedules. Turning BLE use off refreshes the in-range state first.
	 */
	public static void updateBLEUseEnabled(Context context, boolean pIsBLEUse) {

		Log.debug("TytanGPS-BLE", "BLE updateEditedActiveVehicleBLEUse()  pIsBLEUse:" + pIsBLEUse);

		try {

			if (!pIsBLEUse) {
				updateDeviceInRangeStatus(false);
			}

			int carIndex = -1;
			if (MainActivity.pairedBleDevices.size() > 0) {
				int index = 0;
				for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
					if (d.vehicleId == MainActivity.getActiveCarId()) {
						carIndex = index;
						break;
					}
					index++;
				}
			}

			if (carIndex >= 0) {
				VehicleBleRecord d = MainActivity.pairedBleDevices.get(carIndex);
				d.bleUseEnabled = pIsBLEUse;
				MainActivity.pairedBleDevices.set(carIndex, d);

				startJokerThread();

			}

			updateBLEBackgroundTask(context);
		} catch (Exception e) {
			e.printStackTrace();
			Log.warn("TytanGPS-BLE", "BLE updateEditedActiveVehicleBLEUse()  Exception:" + e);
		}

	}

	/**
	 * True when an adapter is cached or the default adapter exists.
	 */
	public static boolean BTAdapterIsAvailable() {
		return bluetoothAdapter != null || BluetoothAdapter.getDefaultAdapter() != null;
	}

	/**
	 * Goes through getPairedIndexForVehicle, so with Bluetooth on it also drops the record when
	 * the bond is gone.
	 */
	public static boolean isPairedForCurrentVehicle() {
		int idx = getPairedIndexForVehicle(MainActivity.instance, MainActivity.getActiveCarId());
		return (idx >= 0);
	}

	/**
	 * Sends one command for the active vehicle on a new thread, only while MainActivity exists.
	 * Because isBackgroundAllowed returns true, the first case is simply BLE use being off, which
	 * stops the persistent connection. Joker on without manual confirmation sends joker, and every
	 * other case sends range.
	 */
	public static void startJokerThread() {
		boolean isBLEUse = isBLEUseEnabled();
		boolean isBackgroundTask = isBackgroundAllowed();
		boolean isJoker = isJokerFunctionEnabled();
		boolean isJokerManConfirm = isJokerManConfirmed();
		Thread t;
		if (!isBLEUse || (!isJoker && !isBackgroundTask)) {
			t = new Thread(new Runnable() {
				public void run() {
					MainActivity activity = MainActivity.instance;
					if (activity != null) {
						sendPersistConnStop(activity, MainActivity.getActiveCarId());
					}
				}
			});
			t.start();

		} else if (isJoker && !isJokerManConfirm) {

			t = new Thread(new Runnable() {
				public void run() {
					MainActivity activity = MainActivity.instance;
					if (activity != null) {
						sendJokerCommand(activity, MainActivity.getActiveCarId());
					}
				}
			});
			t.start();

		} else {

			t = new Thread(new Runnable() {
				public void run() {
					MainActivity activity = MainActivity.instance;
					if (activity != null) {
						sendRangeCommand(activity, MainActivity.getActiveCarId());
					}
				}
			});
			t.start();

		}
		t.setName("BLE-updateEditedActiveVehicleBLEJokerEnabled-joker-" + System.currentTimeMillis());
	}

	/**
	 * True when the vehicle's device is GATT-connected; below API 18 it is false.
	 */
	public static boolean isConnectedForVehicle(int vehicleID) {
		boolean result = false;

		BluetoothDevice aclDevice = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			aclDevice = getConnectedDeviceForVehicle(vehicleID);
		}

		if (aclDevice != null) {
			result = true;
		}

		return result;
	}

	/**
	 * Matches one manufacturer and model from Build, ignoring case; that device is treated as able
	 * to advertise.
	 */
	static boolean isHuaweiPRA() {
		String strManufacturer = Build.MANUFACTURER;
		String strModel = Build.MODEL;
		if (strManufacturer != null && strManufacturer.equalsIgnoreCase("HUAWEI")) {
			if (strModel != null && strModel.equalsIgnoreCase("PRA-LX1")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches one manufacturer and model. For that device, raw "OK" replies trigger a re-send, and
	 * background joker sends are limited to one per 500 ms.
	 */
	static boolean isMotorolaXT1572() {
		String strManufacturer = Build.MANUFACTURER;
		String strModel = Build.MODEL;
		if (strManufacturer != null && strManufacturer.equalsIgnoreCase("motorola")) {
			if (strModel != null && strModel.equalsIgnoreCase("XT1572")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when BLE use is on, background or joker use is allowed, and an active car exists.
	 * Because isBackgroundAllowed returns true, only BLE use and the active car decide.
	 */
	static boolean canSendInBackground(Context context) {
		boolean result = false;
		boolean isBLEUse = isBLEUseEnabled();
		boolean isBackgroundTask = isBackgroundAllowed();
		boolean isJoker = isJokerFunctionEnabled();

		if (isBLEUse && (isBackgroundTask || isJoker)) {
			result = hasActiveVehicle(context);
		}

		return result;
	}

	/**
	 * Cleared by the lock-screen thread before its 1800 ms wait, and set when the central writes a
	 * reply starting with "CF". If it is still false after the wait, the thread sends the fallback
	 * command.
	 */
	static boolean isBLECommandConfirm = false;

	/**
	 * Keeps one lock-screen thread at a time; show calls while it runs only refresh the start
	 * time.
	 */
	static boolean lockScreenRunning = false;

	/**
	 * isVisible true shows the overlay and, unless a thread already runs, starts one. With a null
	 * command that thread waits 800 ms; otherwise it waits 1800 ms for a "CF" confirmation and,
	 * without one, runs the matching non-BLE command on the UI thread. isVisible false hides the
	 * overlay, keeping it up at least 800 ms from lockScreenTimeMs.
	 */
	public static void lockScreenAndCheckConfirm(final boolean isVisible, final String command) {
		Log.warn("TytanGPS-BLE", "BLE lockScreenAndCheckConfirm() isVisible: " + isVisible);
		if (MainActivity.instance == null) {
			return;
		}

		if (bleProgressListener == null) {
			return;
		}

		if (!isVisible) {
			// Example: a hide requested 300 ms after the show starts a thread that sleeps the
			// remaining 500 ms before hiding.
			final long elapsed = System.currentTimeMillis() - lockScreenTimeMs;

			if (elapsed >= 800) {
				lockScreenRunning = false;
				bleProgressListener.setBleProgressVisible(false, true);
			} else {
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(800 - elapsed);
						} catch (Exception e) {
							e.printStackTrace();
						}
						lockScreenRunning = false;
						bleProgressListener.setBleProgressVisible(false, true);
					}
				});
				t.start();
			}
			return;
		} else {
			bleProgressListener.setBleProgressVisible(isVisible, false);
		}

		// Records the show time for the 800 ms minimum display.
		lockScreenTimeMs = System.currentTimeMillis();
		if (!lockScreenRunning) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					lockScreenRunning = true;
					// The body clears lockScreenRunning at its end, so one wait runs per start; an
					// exception before that line makes the wait repeat.
					while (lockScreenRunning) {
						try {
							if (command == null) {
								Thread.sleep(800);
							} else {
								isBLECommandConfirm = false;

								Thread.sleep(1800);
								Log.debug("TytanGPS-BLE", "BLE lockScreenAndCheckConfirm() isBLECommandConfirm: " + isBLECommandConfirm);
								// no confirmation over BLE: fall back to the regular command
								if (!isBLECommandConfirm) {
									if (MainActivity.instance != null) {
										MainActivity.instance.runOnUiThread(new Runnable() {
											public void run() {

												// Each CFD prefix maps to the equivalent non-BLE
												// action; CFD5 and CFD6 also refresh the valet state
												// on screen.
												if (command.startsWith("CFD0")) {
													MainActivity.instance.doCommandLockSilent();
												} else if (command.startsWith("CFD1")) {
													MainActivity.instance.doCommandLockSilentNoInternalSensors();
												} else if (command.startsWith("CFD2")) {
													MainActivity.instance.doCommandUnlockSilent();
												} else if (command.startsWith("CFD3")) {
													AuxFragment.doCommandAuxOn();
												} else if (command.startsWith("CFD4")) {
													AuxFragment.doCommandAuxOff();
												} else if (command.startsWith("CFD5")) {
													ServiceFragment.sendCommand7();

													if (bleUiListener == null) {
														return;
													} else {
														bleUiListener.refreshValetState();
													}

												} else if (command.startsWith("CFD6")) {
													ServiceFragment.sendCommand8();

													if (bleUiListener == null) {
														return;
													} else {
														bleUiListener.refreshValetState();
													}
												}
											}
										});
									}
								}
							}
							lockScreenRunning = false;
							bleProgressListener.setBleProgressVisible(false, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			t.start();
		}
	}

	/**
	 * The receiver from registerGattReceiver gets only ACL connect and disconnect broadcasts.
	 */
	private static IntentFilter createBondIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		return intentFilter;
	}

	/**
	 * Time of the last accepted power cycle; offOnBTInThisThread refuses another one within 60000
	 * ms.
	 */
	static long lastOffOnMs = 0;
	/**
	 * Set while a power cycle runs. runBackgroundTask returns early while it is set, and
	 * fullBLEReset clears it.
	 */
	static boolean offOnInProgress;

	/**
	 * Turns the adapter off and on while blocking the calling thread, for up to about 15.6 s, then
	 * runs fullBLEReset. It runs at most once per 60000 ms and never twice at the same time.
	 */
	public static void offOnBTInThisThread() {
		Log.info("TytanGPS-BLE", "BLE === offOnBTInThisThread() ===");
		long m = System.currentTimeMillis();
		// The time is stored before the in-progress check, so a call rejected as overlapping also
		// pushes back the next allowed cycle.
		if (m - lastOffOnMs < (60 * 1000)) {
			Log.info("TytanGPS-BLE", "BLE === offOnBTInThisThread() too often, return");

			return;
		}
		lastOffOnMs = m;

		BleDebugLog.write("offOnBTInThisThread(), " + System.currentTimeMillis());
		if (offOnInProgress) {
			BleDebugLog.write("isOffOnInProgress in isOffOnInProgressoffOnBTInThisThread() - return, " + System.currentTimeMillis());
			return;
		}

		offOnInProgress = true;

		try {
			// Falls back to the background-task context when initBLE has not run.
			if (contextFromInit == null) {
				contextFromInit = appContext;
			}

			bluetoothManager = (BluetoothManager) contextFromInit.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				offOnInProgress = false;
				return;
			}

			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				offOnInProgress = false;
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			if (bluetoothAdapter == null) {
				offOnInProgress = false;
				return;
			}

			Log.info("TytanGPS-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter. disable() status:" + bluetoothAdapter.disable());

			// Polls every 100 ms. The check idx++ >= 50 ends the loop on the 51st poll, about 5.1
			// s, whether or not the adapter is off by then.
			int idx = 0;
			while (true) {
				Thread.sleep(100);

				if (!bluetoothAdapter.isEnabled()) {
					break;
				}
				if (idx++ >= (5 * 10))// 5 sec
				{
					break;
				}
			}

			Log.info("TytanGPS-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter is disabled");

			// A half-second pause between off and on.
			Thread.sleep(500);

			Log.info("TytanGPS-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter. enable() status:" + bluetoothAdapter.enable());

			// Up to 101 polls, about 10.1 s, for the adapter to come back; a timeout is only
			// logged.
			idx = 0;
			while (true) {
				Thread.sleep(100);
				if (bluetoothAdapter.isEnabled()) {
					break;
				}

				if (idx++ >= (10 * 10)) // 10 sec
				{
					break;
				}
			}

			if (!bluetoothAdapter.isEnabled()) {
				Log.info("TytanGPS-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter check if enabled TIMEOUT !!!");
				BleDebugLog.write("TIMEOUT !!! in offOnBTInThisThread(), " + System.currentTimeMillis());
			} else {
				Log.info("TytanGPS-BLE", "BLE offOnBTInThisThread() mBluetoothAdapter is enabled");
			}

			// fullBLEReset also clears offOnInProgress, before the line below does.
			fullBLEReset();
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "offOnBTInThisThread() EXCEPTION:" + e.toString());
		}

		offOnInProgress = false;
	}

	/**
	 * When the overlay was last shown; the hide paths keep it visible at least 800 ms from this
	 * time.
	 */
	static long lockScreenTimeMs;

	static boolean debugJokerExecute;

	public static boolean backgroundTaskFailed;

	/**
	 * Time of the last accepted background-task pass; passes closer than 2999 ms to it are
	 * skipped.
	 */
	static long backgroundTaskLastCallMs = 0;

	/**
	 * One periodic pass for the active vehicle. It first returns for a missing car, bond mode, a
	 * pass within 2999 ms of the last one, a running power cycle, pair mode or a busy command.
	 * Then it refreshes the adapter and sends joker or range through the send methods, which
	 * either send directly or queue.
	 */
	public static void runBackgroundTask(Context context) {
		Log.info("TytanGPS-BLE", "=== BLE background_task()");

		if (!hasActiveVehicle(context)) {
			Log.info("TytanGPS-BLE", "=== BLE background_task() active vehicle missing, return");
			BleDebugLog.write("active vehicle missing, " + System.currentTimeMillis());
			return;
		}

		if (isBondCommand) {
			Log.info("TytanGPS-BLE", "=== BLE background_task() isBondCommand in background task, return");
			BleDebugLog.write("isBondCommand in background task, " + System.currentTimeMillis());
			return;
		}

		// Stored before the spacing check, so even skipped passes update the fallback context.
		appContext = context;

		long m = System.currentTimeMillis();
		// Example: accepted passes at 1000 and 3500 ms give 2500 < 2999, so the second returns;
		// the stored time moves only on accepted passes.
		if (m - backgroundTaskLastCallMs < 2999) {
			Log.info("TytanGPS-BLE", "=== BLE background_task() backgroundTaskCallTimeLast < JOKER_THREAD_PERIOD_MS, return");
			return;
		}

		backgroundTaskLastCallMs = m;

		BleDebugLog.write("background_task, " + logCounter++ + ", " + System.currentTimeMillis());

		if (offOnInProgress) {
			BleDebugLog.write("=== BLE background_task() isOffOnInProgress - return, " + (logCounter++) + ", "
					+ System.currentTimeMillis());
			return;
		}

		if (pairModeActive) {
			Log.info("TytanGPS-BLE", "BLE background_task() isBLEInPairMode - return");
			BleDebugLog.write("BLE background_task() isBLEInPairMode - return");
			return;
		}

		try {

			if (bleCommandStarted) {
				Log.info("TytanGPS-BLE", "BLE background_task() isBLECommandStarted==true, return");
				BleDebugLog.write("isBLECommandStarted in background_task, " + System.currentTimeMillis());

				// Counts consecutive passes that find a command still running. The third one
				// resets everything, and any idle pass sets the count back to 0.
				busyCounter++;
				if (busyCounter >= 3) {
					busyCounter = 0;
					fullBLEReset();

				}

				return;
			}

			busyCounter = 0;

			initBLE(context);

			Car car = MainActivity.getActiveCar();
			if (car == null) {
				BleDebugLog.write("BLE background_task()      car == null");
				return;
			}

			boolean isBLEUse;
			boolean isBackgroundTask;
			boolean isJoker;

			isBLEUse = isBLEUseEnabled();
			isBackgroundTask = isBackgroundAllowed();
			isJoker = isJokerFunctionEnabled();

			// Because isBackgroundAllowed returns true, only BLE use being off ends the pass here.
			if (!isBLEUse || (!isBackgroundTask && !isJoker)) {
				return;
			}

			if (isJoker) {
				boolean isJokerMoving = isJokerMovingEnabled();
				boolean isJokerManConfirm = isJokerManConfirmed();

				// Moving detection on and manual confirmation off: joker only while the last shake
				// is recent, otherwise range. No moving detection and no manual confirmation:
				// joker. Manual confirmation on: range.
				if (isJokerMoving && !isJokerManConfirm) {
					long elapsed = System.currentTimeMillis() - BLEJokerMovingService.lastShakeTime;

					// The timeout is in seconds; joker is sent only while the last shake
					// is that recent.
					if (elapsed < (BLEJokerMovingService.jokerMovingAuthTimeoutSeconds * 1000)) {
						// Example: with a 30 s timeout and a shake 12 s ago, 12000 < 30000 and
						// joker is sent; with a shake 40 s ago, range is sent.
						sendJokerInBackground(context, MainActivity.getActiveCarId());

						return;

					}
				} else if (!isJokerManConfirm) {
					sendJokerInBackground(context, MainActivity.getActiveCarId());

					return;
				}
			}

			sendRangeCommand(context, MainActivity.getActiveCarId());
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "background_task Exception 1: " + e.toString());
			backgroundTaskFailed = false;
			BleDebugLog.write("BLE background_task() Exception 1: " + e.toString());
		}
	}

	/**
	 * Id of the Bluetooth problem notification.
	 */
	public static int notificationIdBTProblem = 2200;

	/**
	 * Remove '#' characters from string
	 *
	 * @param pVal Input string
	 * @return String without '#' characters
	 */
	static String removeHashes(String pVal) {
		String result = pVal;
		try {
			// '#' has no special meaning in a Java regular expression, so each literal '#' is
			// removed: "##0A" gives "0A". A null input comes back as null once the exception is
			// caught.
			result = result.replaceAll("#", "");
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE removeHashes() Exception:" + e);
		}

		return result;
	}

	/**
	 * Handles ACL broadcasts. A connect matters only in pair mode. A disconnect clears
	 * aclConnected, ends pair mode with blePairFinish(4) when it was active, and unregisters the
	 * receiver.
	 */
	static void onBroadcastReceived(Context context, Intent intent) {
		Log.info("TytanGPS-BLE", "= = = = = BLE broadcast_onReceive() = = = = = ");
		try {
			final String action = intent.getAction();
			Log.info("TytanGPS-BLE", "BLE broadcast_onReceive() action:" + action);
			if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
				Bundle extra = intent.getExtras();
				String strName = extra.getString(BluetoothDevice.EXTRA_NAME);
				Log.info("TytanGPS-BLE", "BLE broadcast_onReceive() strName:" + strName);
			} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				// nothing to do
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				if (pairModeActive) {
					aclConnected = true;
				}

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				aclConnected = false;
				if (pairModeActive) {
					Log.info("TytanGPS-BLE", "BLE broadcast_onReceive()  CALL cancelBond()");
					// cancelBond clears both pair mode and bond mode, so the next background pass
					// is no longer blocked by them.
					cancelBond();

					try {
						Bundle b = intent.getExtras();
						BluetoothDevice device = (BluetoothDevice) b.get(BluetoothDevice.EXTRA_DEVICE);

						if (device != null) {
							Log.warn("TytanGPS-BLE",
									"BLE broadcast_onReceive() ACTION_ACL_DISCONNECTED device name: " + device.getName() + "   address:"
											+ device.getAddress());
						}

					} catch (Exception e) {
						e.printStackTrace();
						Log.warn("TytanGPS-BLE", "BLE broadcast_onReceive() ACTION_ACL_DISCONNECTED Exception: " + e);
					}

					if (bleUiListener != null) {
						bleUiListener.bleRefreshUI();
						Log.info("TytanGPS-BLE", "BLE broadcast_onReceive() ACTION_ACL_DISCONNECTED TODO: call blePairFinish(BLE_BOND_STATUS_ERROR)");
						bleUiListener.blePairFinish(4);
					}
				}

				// Unregistered on every disconnect, so startBLECommunication must register it
				// again for the next command.
				unregisterGattReceiver();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Together with three failed connects, lets a disconnect power-cycle Bluetooth; fullBLEReset
	 * and the disconnect thread clear it.
	 */
	static boolean isReconnectPending;

	/**
	 * Stops advertising and closes the GATT server, clearing the fields involved. Clearing
	 * advertisingTimeoutRunning lets the next startAdvertising arm a new watchdog even while an
	 * old one is still polling. The command flags are left alone; fullBLEReset clears those as
	 * well.
	 */
	public static void resetBLE() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}

		Log.info("TytanGPS-BLE", "resetBLE()");

		advertisingTimeoutRunning = false;

		bleConnected = false;

		try {
			if (bleAdvertiser != null && advertiseCallback != null) {
				bleAdvertiser.stopAdvertising(advertiseCallback);
			}
			bleAdvertiser = null;
			advertiseCallback = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (gattServer != null) {
				Log.info("TytanGPS-BLE", "resetBLE() mGattServer.getServices().size():" + gattServer.getServices().size());
				gattServer.clearServices();
				gattServer.close();
				gattServer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "resetBLE() EXCEPTION:" + e.toString());
		}

		if (bleUiListener != null) {
			bleUiListener.bleRefreshUI();
		}
	}

	/**
	 * The central ID as upper-case hex, built by startBLECommunication; startAdvertising needs at
	 * least 16 characters.
	 */
	static String centralIdHex;

	/**
	 * Ends pair mode and bond mode without touching the server or advertising.
	 */
	public static void cancelBond() {
		Log.info("TytanGPS-BLE", "BLE cancelBond()");
		pairModeActive = false;
		isBondCommand = false;
	}

	/**
	 * Records a new pairing. It moves the 4-byte ID to the front of the recent-ID list, or adds it
	 * there, then saves the full vehicle record through savePairedVehicleBLEDevice and stores
	 * settings.
	 */
	static void saveSNAndNameAndID(final Context context, byte[] pDSCentralID, String pName, BluetoothDevice device, String pIDBond) {
		try {
			// Packs the first four ID bytes big-endian; the masks stop sign extension. Example:
			// {0x12, 0x34, 0x56, 0x78, ...} gives 0x12345678, and a first byte of 0x80 gives a
			// negative int.
			int centralID = ((pDSCentralID[0] << 24) & 0xFF000000) + ((pDSCentralID[1] << 16) & 0x00FF0000)
					+ ((pDSCentralID[2] << 8) & 0x0000FF00) + (pDSCentralID[3] & 0x000000FF);

			Log.info("TytanGPS-BLE", "BLE saveSNAndNameAndID(): 0x" + String.format("%08x", centralID) + ",   " + pName + ",  " + pIDBond);

			int idx = -1;
			if (pairedCentralIds.size() > 0) {
				int index = 0;
				for (Object id : pairedCentralIds) {
					if (centralID == ((Integer) id).intValue()) {
						idx = index;
						break;
					}
					index++;
				}
			}

			// most recently used central ID goes to the front of the list
			if (idx >= 0) {
				// A known ID is removed from its place and inserted again at 0, and its name moves
				// the same way, so both vectors keep their size.
				pairedCentralIds.removeElementAt(idx);
				pairedCentralIds.insertElementAt(centralID, 0);

				pairedCentralNames.removeElementAt(idx);

				pairedCentralNames.insertElementAt(remoteDeviceName, 0);
			} else {
				// A new ID is inserted at 0 and the last entry dropped, so the list keeps its
				// length: [A,B,C] plus D becomes [D,A,B]. The names vector shifts the same way.
				pairedCentralIds.insertElementAt(centralID, 0);
				pairedCentralIds.removeElementAt(pairedCentralIds.size() - 1);

				if (remoteDeviceName != null)
					pairedCentralNames.insertElementAt(remoteDeviceName, 0);
				else {
					pairedCentralNames.insertElementAt("---", 0);
				}

				pairedCentralNames.removeElementAt(pairedCentralNames.size() - 1);
			}

			selectedPairedIndex = 0;

			String strBleDeviceAddress = null;

			try {
				if (contextFromInit == null) {
					contextFromInit = MainActivity.instance;
				}

				if (contextFromInit != null) {

					strBleDeviceAddress = device.getAddress();
					// The device's name comes from remoteDeviceName, read during bonding.
					BleManager.savePairedVehicleBLEDevice(contextFromInit, pDSCentralID, remoteDeviceName, strBleDeviceAddress,
							MainActivity.getActiveCarTitle(), MainActivity.getActiveCarName(), pIDBond);
				} else {
					Log.info("TytanGPS-BLE", "onCharacteristicWriteRequest() contextFromInit == null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.info("TytanGPS-BLE", "onCharacteristicWriteRequest() Exception:" + e.toString());
			}

			Common.saveSettings(context);

		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "saveSNAndNameAndID() exception:" + e.toString());
		}
	}

	/**
	 * Returns true when Bluetooth is on or no activity can ask the user. Otherwise it sets the two
	 * MainActivity flags, asks the system to enable Bluetooth with request code 121, and returns
	 * false so the caller waits for the result.
	 */
	public static boolean checkBTAdapterOn(final Context context) {
		Log.info("TytanGPS-BLE", "BLE checkBTAdapterOn()");

		try {
			if (bluetoothAdapter == null) {
				bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = bluetoothManager.getAdapter();
			}

			if (!bluetoothAdapter.isEnabled()) {
				if (MainActivity.instance == null) {
					return true;
				}

				bluetoothManager = (BluetoothManager) MainActivity.instance.getSystemService(Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = bluetoothManager.getAdapter();

				MainActivity.temporaryEnterCodeDisabled = true;
				MainActivity.enterCodeSkipped = true;

				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				MainActivity.instance.startActivityForResult(enableBtIntent, 121);

				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE checkBTAdapterOn() Exception: " + e.toString());
		}

		return true;
	}

	/**
	 * Replaces any records for this central ID or for the active car with one new record that has
	 * BLE use and joker enabled, then saves, reports success with blePairFinish(1) and plays a
	 * chime.
	 */
	static void savePairedVehicleBLEDevice(Context context, byte[] pDSCentralID, String deviceName, String deviceAddress,
			String carTitle, String carName, String pIDBond) {

		String pCentralID = "";
		try {

			// Upper-case hex of the ID bytes, the stored format that hexStringToBytes later reads
			// back.
			for (int i = 0; i < pDSCentralID.length; i++) {
				pCentralID += String.format("%02X", pDSCentralID[i]);
			}

			Log.info("TytanGPS-BLE", "BLE savePairedVehicleBLEDevice() centralID: 0x" + pCentralID + "   " + deviceName + "   " + deviceAddress
					+ "   " + carTitle + "   id:" + MainActivity.getActiveCarId() + "   strBondID:" + pIDBond);

			int listSize = MainActivity.pairedBleDevices.size();
			int idxToRemove = -1;
			if (listSize > 0) {
				// Each outer pass removes the first record that matches either the ID or the car,
				// so up to listSize matches are removed.
				for (int i = 0; i < listSize; i++) {
					// check by vehicle ID and by centralID:
					int carIndex = -1;
					if (MainActivity.pairedBleDevices.size() > 0) {
						int index = 0;
						for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
							// Example: with records car5/ID X and car7/ID Y, pairing X for car7
							// matches both, both are removed, and car7/X is added.
							if (d.centralId.equalsIgnoreCase(pCentralID) || (d.vehicleId == MainActivity.getActiveCarId())) {
								carIndex = index;
								break;
							}
							index++;
						}
					}

					idxToRemove = carIndex;
					if (idxToRemove >= 0) {

						VehicleBleRecord d = MainActivity.pairedBleDevices.get(idxToRemove);
						MainActivity.pairedBleDevices.remove(idxToRemove);
					}

				}
			}

			VehicleBleRecord d = new VehicleBleRecord();
			d.name = (deviceName != null ? deviceName : "");
			d.centralId = pCentralID;
			d.address = deviceAddress;
			d.vehicleId = MainActivity.getActiveCarId();
			d.label = carTitle;

			d.bondId = pIDBond;
			d.aclConnected = true;

			d.bleUseEnabled = true;
			d.jokerEnabled = true;

			// The list holds at most 10 records; beyond that the new record is not added.
			if (MainActivity.pairedBleDevices.size() < 10) {
				Log.info("TytanGPS-BLE", "BLE savePairedVehicleBLEDevice() add BLE device to vPairedBLEDevices");
				MainActivity.pairedBleDevices.add(d);
			}

			Common.saveSettings(context);

			if (bleUiListener != null) {
				bleUiListener.bleRefreshUI();
				bleUiListener.blePairFinish(1);
			}

			// Plays the chime with MainActivity.instance rather than the context argument.
			Common.playChime(MainActivity.instance);
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "savePairedVehicleBLEDevice() exception:" + e.toString());
		}

	}

	/**
	 * Only unregisters the ACL receiver; the GATT server and advertising stay as they are.
	 */
	public static void destroyBLE() {
		Log.info("TytanGPS-BLE", "BLE destroy()");

		unregisterGattReceiver();
	}

	/**
	 * 0 sends the current command, and any later call without a reset sends 20 dashes. Each send
	 * method sets it to 0 before calling sendBLEPacket, which increments it afterwards.
	 */
	static int packetNumber = 0;

	/**
	 * The 20-character command text; updateBatteryLevelInCommand replaces its last two characters
	 * before every packet.
	 */
	static String currentCommand = "";

	static int commandRetryCount = 0;
	/**
	 * Set by startBLECommunication; cleared by cancelBond, fullBLEReset and every handled server
	 * disconnect.
	 */
	static boolean isBondCommand = false;

	/**
	 * Lets only one advertising watchdog thread start at a time; resetBLE clears it.
	 */
	public static boolean advertisingTimeoutRunning = false;

	/**
	 * Number of 100 ms polls of the current watchdog; setting it to 0 stretches the wait.
	 */
	static int advertisingTimeoutTicks = 0;

	/**
	 * Set before addService and cleared in onGattServiceAdded; the add-service watchdog reads it
	 * after 1000 ms.
	 */
	public static boolean serviceAddPending = false;

	/**
	 * Limits the too-many-advertisers toast to one per 60000 ms.
	 */
	static long lastErrorToastMs = 0;

	/**
	 * Sends one packet to the connected central as a characteristic notification without
	 * confirmation. Packet 0 carries the command. In bond mode the central's name is requested
	 * first and the plain text goes out 1000 ms later on a new thread; otherwise the text is
	 * patched according to its prefix. Apart from the early returns, packetNumber then increments
	 * even when nothing was sent.
	 */
	static void sendBLEPacket(final BluetoothDevice device) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}

		if (device == null) {
			return;
		}

		try {
			// Puts the battery level into the last two characters of currentCommand before any
			// branch reads it.
			updateBatteryLevelInCommand(contextFromInit);

			Log.info("TytanGPS-BLE", "BLE sendBLEPacket() packetNr:" + packetNumber + "  to device: " + getDeviceAliasName(device));
			if (packetNumber != 0) {
				String val = "--------------------";
				Log.info("TytanGPS-BLE", "sendBLEPacket() default:" + val);
				try {
					// Packets after the first carry 20 dashes.
					bleCharacteristic.setValue(val.getBytes());
					gattServer.notifyCharacteristicChanged(device, bleCharacteristic, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (isBondCommand) {
					// get device name first
					if (nameCharacteristic != null && clientGatt != null) {
						Log.info("TytanGPS-BLE", "sendBLEPacket() isBondCommand readNameStatus:" + clientGatt.readCharacteristic(nameCharacteristic));
					}

					// The command goes out after a 1000 ms sleep on its own thread, which gives
					// the name read issued above that long before the notification.
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(1000);
								Log.info("TytanGPS-BLE", "sendBLEPacket() isBondCommand strBLECommand:" + currentCommand);
								boolean valueSet = bleCharacteristic.setValue(currentCommand.getBytes());
								boolean notified = gattServer.notifyCharacteristicChanged(device, bleCharacteristic, false);

								if (valueSet && notified) {
									failedPacketCount = 0;
								} else {
									String errString = "ERROR - sendBLEPacket() isBondCommand strBLECommand:" + currentCommand + ", status1:"
											+ valueSet + ", status2" + notified;
									Log.info("TytanGPS-BLE", errString);
									BleDebugLog.write("error-sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:"
											+ currentCommand + ", status1:" + valueSet + ", status2" + notified);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					t.start();
				}

				else {
					Log.info("TytanGPS-BLE", "sendBLEPacket() strBLECommand:" + currentCommand);

					try {
						// With either object missing, nothing is sent on this call.
						if (bleCharacteristic == null || gattServer == null) {
							Log.info("TytanGPS-BLE", "sendBLEPacket() not send, null !!! ");
							if (bleCharacteristic == null) {
								Log.info("TytanGPS-BLE", "sendBLEPacket() mBLETytanCharacteristic == null");
							}
							if (gattServer == null) {
								Log.info("TytanGPS-BLE", "sendBLEPacket() mGattServer == null");
							}

							// This block needs both non-null, which the outer test excludes, so a
							// missing object always leads to initBLEService.
							if (bleCharacteristic != null && gattServer != null) {
								BleDebugLog.write("error-sendBLEPacket(), " + System.currentTimeMillis() + ", some null");
								if (bleCharacteristic == null) {
									BleDebugLog.write("error-sendBLEPacket(), " + System.currentTimeMillis()
											+ ", mBLETytanCharacteristic == null");
								}
								if (gattServer == null) {
									BleDebugLog.write("error-sendBLEPacket(), " + System.currentTimeMillis() + ", mGattServer == null");
								}

								fullBLEReset();
							} else {
								Log.info("TytanGPS-BLE", "sendBLEPacket() mGattServer == null ------------ CALL initBLEService()");
								initBLEService(contextFromInit);

							}
						} else {
							// default size: 20 bytes
							byte[] buffToSendFinal = currentCommand.getBytes();

							if (currentCommand.startsWith("C0")) {
								fullBLEReset();
							}

							// app version is written into bytes 12-13 for all but the CFD commands
							boolean writeAppVersion;

							// C6 and CA: a '1' at index 11 makes bytes 10-11 '0' and 0x01;
							// otherwise a '1' at index 12 makes them '0' and 0x02. Example: "CA
							// 01--------" has '0' at 10 and '1' at 11, so bytes 10-11 become 0x30
							// 0x01, while "CA        0-1-------" gives 0x30 0x02.
							if (currentCommand.startsWith("C6")) {
								if (buffToSendFinal[11] == '1') {
									buffToSendFinal[10] = 0x30;
									buffToSendFinal[11] = 0x01;
								} else if (buffToSendFinal[12] == '1') {
									buffToSendFinal[10] = 0x30;
									buffToSendFinal[11] = 0x02;
								}

								writeAppVersion = true;
							} else if (currentCommand.startsWith("CA")) {
								if (buffToSendFinal[11] == '1') {
									buffToSendFinal[10] = 0x30;
									buffToSendFinal[11] = 0x01;
								} else if (buffToSendFinal[12] == '1') {
									buffToSendFinal[10] = 0x30;
									buffToSendFinal[11] = 0x02;
								}

								// CA also zeroes bytes 14 and 15.
								buffToSendFinal[14] = 0x00;
								buffToSendFinal[15] = 0x00;

								writeAppVersion = true;
							} else if (currentCommand.startsWith("05")) {
								// The byte cast keeps the low 8 bits, so a txParam1 of 300 gives
								// 44.
								buffToSendFinal[10] = (byte) txParam1;
								buffToSendFinal[11] = (byte) txParam2;

								writeAppVersion = true;
							} else if (currentCommand.startsWith("C5")
									|| currentCommand.startsWith("C1")
									|| currentCommand.startsWith("C7")
									|| currentCommand.startsWith("ra")
									|| currentCommand.startsWith("C4")) {
								// These commands mark the vehicle in range and CB marks it out of
								// range. Either way, updateDeviceInRangeStatus recomputes inRange
								// from the actual connection.
								updateDeviceInRangeStatus(true);

								writeAppVersion = true;

							} else if (currentCommand.startsWith("CB")) {
								updateDeviceInRangeStatus(false);

								writeAppVersion = true;
							}

							else if (currentCommand.startsWith("CFD0")) {
								// CFD commands: bytes 4 onward are zeroed, then the fixed bytes
								// are copied from index 2, so "CF" stays in bytes 0-1 and the rest
								// of the text is replaced. The copy stops at whichever is shorter,
								// 18 bytes or the constant. No app version is added.
								byte[] bytesLockSilent = hexToBytesChecked(removeHashes("##05220101D6"));
								for (int i = 4; i < buffToSendFinal.length; i++) {
									buffToSendFinal[i] = 0;
								}
								if (bytesLockSilent != null) {
									for (int i = 0; i < buffToSendFinal.length - 2; i++) {
										try {
											if (i < bytesLockSilent.length) {
												buffToSendFinal[2 + i] = bytesLockSilent[i];
											}
										} catch (Exception e) {
											e.printStackTrace();
											Log.info("TytanGPS-BLE", "sendBLEPacket() strLockSilent Exception:" + e);
										}
									}
								}

								writeAppVersion = false;
							} else if (currentCommand.startsWith("CFD1")) {
								byte[] bytesLockSilentNoSensors = hexToBytesChecked(removeHashes("##05220102D5"));
								for (int i = 4; i < buffToSendFinal.length; i++) {
									buffToSendFinal[i] = 0;
								}
								if (bytesLockSilentNoSensors != null) {
									for (int i = 0; i < buffToSendFinal.length - 2; i++) {
										try {
											if (i < bytesLockSilentNoSensors.length) {
												buffToSendFinal[2 + i] = bytesLockSilentNoSensors[i];
											}
										} catch (Exception e) {
											e.printStackTrace();
											Log.info("TytanGPS-BLE", "sendBLEPacket() strLockSilentNoSensors Exception:" + e);
										}
									}
								}

								writeAppVersion = false;
							} else if (currentCommand.startsWith("CFD2")) {
								byte[] bytesUnlockSilent = hexToBytesChecked(removeHashes("##05230101D5"));
								for (int i = 4; i < buffToSendFinal.length; i++) {
									buffToSendFinal[i] = 0;
								}
								if (bytesUnlockSilent != null) {
									for (int i = 0; i < buffToSendFinal.length - 2; i++) {
										try {
											if (i < bytesUnlockSilent.length) {
												buffToSendFinal[2 + i] = bytesUnlockSilent[i];
											}
										} catch (Exception e) {
											e.printStackTrace();
											Log.info("TytanGPS-BLE", "sendBLEPacket() strUnockSilent Exception:" + e);
										}
									}
								}

								writeAppVersion = false;
							} else if (currentCommand.startsWith("CFD3")) {
								// AUX on is built per car from its aux time; see
								// buildAuxOnCommand.
								String strCommandAUXON = buildAuxOnCommand(MainActivity.activeCarIndex);
								Log.info("TytanGPS-BLE", "sendBLEPacket() strCommandAUXON:" + strCommandAUXON);

								// If the conversion gives null, bytes 4 onward stay zero.
								byte[] buffAuxOn = hexToBytesChecked(strCommandAUXON);
								for (int i = 4; i < buffToSendFinal.length; i++) {
									buffToSendFinal[i] = 0;
								}
								if (buffAuxOn != null) {
									for (int i = 0; i < buffToSendFinal.length - 2; i++) {
										try {
											if (i < buffAuxOn.length) {
												buffToSendFinal[2 + i] = buffAuxOn[i];
											}
										} catch (Exception e) {
											e.printStackTrace();
											Log.info("TytanGPS-BLE", "sendBLEPacket() buffAuxOn Exception:" + e);
										}
									}
								}

								writeAppVersion = false;
							} else if (currentCommand.startsWith("CFD4")) {
								byte[] buffAuxOff = hexToBytesChecked(removeHashes("##041100EA"));
								for (int i = 4; i < buffToSendFinal.length; i++) {
									buffToSendFinal[i] = 0;
								}
								if (buffAuxOff != null) {
									for (int i = 0; i < buffToSendFinal.length - 2; i++) {
										try {
											if (i < buffAuxOff.length) {
												buffToSendFinal[2 + i] = buffAuxOff[i];
											}
										} catch (Exception e) {
											e.printStackTrace();
											Log.info("TytanGPS-BLE", "sendBLEPacket() buffAuxOff Exception:" + e);
										}
									}
								}

								writeAppVersion = false;
							} else if (currentCommand.startsWith("CFD5")) {
								byte[] bytesValetOn = hexToBytesChecked(removeHashes("##040900F2"));
								for (int i = 4; i < buffToSendFinal.length; i++) {
									buffToSendFinal[i] = 0;
								}
								if (bytesValetOn != null) {
									for (int i = 0; i < buffToSendFinal.length - 2; i++) {
										try {
											if (i < bytesValetOn.length) {
												buffToSendFinal[2 + i] = bytesValetOn[i];
											}
										} catch (Exception e) {
											e.printStackTrace();
											Log.info("TytanGPS-BLE", "sendBLEPacket() bytesValetOn Exception:" + e);
										}
									}
								}

								writeAppVersion = false;
							} else if (currentCommand.startsWith("CFD6")) {
								byte[] bytesValetOff = hexToBytesChecked(removeHashes("##040A00F1"));
								for (int i = 4; i < buffToSendFinal.length; i++) {
									buffToSendFinal[i] = 0;
								}
								if (bytesValetOff != null) {
									for (int i = 0; i < buffToSendFinal.length - 2; i++) {
										try {
											if (i < bytesValetOff.length) {
												buffToSendFinal[2 + i] = bytesValetOff[i];
											}
										} catch (Exception e) {
											e.printStackTrace();
											Log.info("TytanGPS-BLE", "sendBLEPacket() bytesValetOff Exception:" + e);
										}
									}
								}

								writeAppVersion = false;
							} else {
								writeAppVersion = true;
							}

							// Example: version "2.3.17" gives byte 12 = (2<<4)|3 = 0x23 and byte
							// 13 = 17. Only the low four bits of major and minor fit. A version
							// without three numeric parts throws and leaves bytes 12-13 unchanged.
							if (writeAppVersion) {
								String strVer = Common.getAppVersionName();
								if (strVer != null) {
									try {
										if (strVer.length() > 0) {
											String[] sVer = strVer.split("\\.");

											int major = Integer.parseInt(sVer[0]);
											int minor = Integer.parseInt(sVer[1]);
											int patch = Integer.parseInt(sVer[2]);

											// major in the high nibble, minor in the low nibble, then patch
											int b = 0;
											b = b | ((major << 4) & 0xF0);
											b = b | (minor & 0x0F);
											buffToSendFinal[12] = (byte) (b & 0xFF);

											b = (patch & 0xFF);
											buffToSendFinal[13] = (byte) (b & 0xFF);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							Log.info("TytanGPS-BLE", "sendBLEPacket() bytes (hex):" + bytesToHexString(buffToSendFinal));

							boolean valueSet = bleCharacteristic.setValue(buffToSendFinal);
							// confirm=false sends a notification rather than an indication, so the
							// central does not acknowledge it.
							boolean notified = gattServer.notifyCharacteristicChanged(device, bleCharacteristic, false);

							if (valueSet && notified) {
								// A successful send zeroes the count that onGattServerConnected
								// increments, so the count means connections without a delivered
								// packet.
								failedPacketCount = 0;
								BleDebugLog.write("sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:" + currentCommand);
							} else {
								String logString = "error-sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:" + currentCommand
										+ ", status1:" + valueSet + ", status2" + notified;
								BleDebugLog.write(logString);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Incremented on every call, so a second call without resetting packetNumber sends the
			// dash filler.
			packetNumber++;

		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE sendBLEPacket() Exception:" + e.toString());
		}

	}

	/**
	 * Clears all command state and the queue, unregisters the receiver and tears down BLE. Zeroing
	 * lastResetTimeMs lets the next qualifying disconnect power-cycle at once, and clearing
	 * offOnInProgress also releases a running power cycle's guard.
	 */
	public static void fullBLEReset() {

		Log.info("TytanGPS-BLE", "BLE fullReset() call resetBLE()");
		bleCommandStarted = false;
		isBondCommand = false;
		commandQueue.clear();

		unregisterGattReceiver();

		resetBLE();
		isReconnectPending = false;
		failedPacketCount = 0;

		offOnInProgress = false;

		lastResetTimeMs = 0;
	}

	/**
	 * Busy calls since the last idle one; the third busy call forces fullBLEReset.
	 */
	static int queuedCommandRetries = 0;

	/**
	 * Context of the last queued command.
	 */
	static Context queuedContext;

	/**
	 * When no command runs, it stores the command, marks it started, calls startBLECommunication
	 * and returns true. While busy, the first call queues the command (true), the second finds the
	 * queue full (false), and the third resets everything (false). The queued entry stores the
	 * active car's central ID, not pDSCentralID.
	 */
	public static boolean sendBLEQueue(Context context, byte[] pDSCentralID, String pCommand, boolean pIsBondCommand) {
		Log.info("TytanGPS-BLE", "BLE sendBLEQueue()");

		if (bleCommandStarted) {
			Log.info("TytanGPS-BLE", "!!! BLE sendBLEQueue() ----- isBLECommandStarted TRUE");

			queuedCommandRetries++;

			if (queuedCommandRetries >= 3) {
				Log.info("TytanGPS-BLE", "!!! BLE sendBLEQueue() ----- commandStartedTimeoutCnt, fullReset -----");
				fullBLEReset();
				return false;
			}

			// only one command may wait in the queue
			if (commandQueue.size() > 0) {
				Log.info("TytanGPS-BLE", " !!!!!! BLE sendBLEQueue() - cancel send command, isBLECommandStarted = true, vCommandsQueue.size() > 0 !!!!!!");
				BleDebugLog.write("sendBLEQueue(), " + System.currentTimeMillis()
						+ ", cancel send command: isBLECommandStarted = true and vCommandsQueue.size() > 0");
				return false;
			}

			Vector commandParams = new Vector<>();
			commandParams.add(pCommand);
			commandParams.add(pIsBondCommand ? "1" : "0");
			commandParams.add("" + getCentralIdForVehicle(MainActivity.getActiveCarId()));

			commandQueue.add(commandParams);

			queuedContext = context;

			return true;

		} else {
			queuedCommandRetries = 0;

			// bleCommandStarted stays true from here until a connection, timeout, failure or reset
			// clears it.
			currentCommand = pCommand;
			commandRetryCount = 0;
			bleCommandStarted = true;

			startBLECommunication(context, pDSCentralID, pIsBondCommand);
		}

		return true;
	}

	/**
	 * Handles writes from the central. A reply starting with "CF" confirms a command; "ER:"
	 * unbonds and reports failure 2 without sending a response. Otherwise it responds when asked,
	 * then acts on the payload: 01 00 sends the packet, "SN:" stores a new pairing, 20-byte text
	 * replies carry RSSI or info, and raw OK replies cause a re-send on one device model.
	 */
	static void onGattServerCharacteristicWrite(final BluetoothDevice device, int requestId,
			BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

		BleDebugLog.write("gattServer_onCharacteristicWriteRequest(), " + System.currentTimeMillis());
		if (value != null && value.length > 0) {
			final String strVal = new String(value);
			Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest()  bytes:" + bytesToHexString(value));
			BleDebugLog.write("BLE gattServer_onCharacteristicWriteRequest() bytes:" + bytesToHexString(value));

			if (value[0] == 'C' && value[1] == 'F') {
				Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest()  detect command confirm");
				isBLECommandConfirm = true;

				// A confirmation hides the progress overlay, keeping it up at least 800 ms.
				hideProgressbarAfterConfirm();
			}

			if (strVal.startsWith("ER:")) {

				unpairDevice(device);
				if (bleUiListener != null) {
					bleUiListener.bleRefreshUI();
					bleUiListener.blePairFinish(2);
				}

				return;
			}
		}

		if (responseNeeded) {
			gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
		}

		try {
			// The same 01 00 pair as a notification enable, when written to the characteristic,
			// also starts the packet.
			if (value.length == 2 && value[0] == 1 && value[1] == 0) {
				sendBLEPacket(device);
			}

			else if (value[0] == 'S' && value[1] == 'N' && value[2] == ':') {

				// Bytes 3-10 are the 8-byte central ID, printed as 16 lower-case hex digits for
				// the log.
				String centralIDBond = String.format("%02x%02x%02x%02x%02x%02x%02x%02x", value[3], value[4], value[5], value[6], value[7],
						value[8], value[9], value[10]);

				// read ID bond (little endian):
				int id_bond;
				// Bytes 11-14 are read little-endian: 0x78 0x56 0x34 0x12 gives 0x12345678, stored
				// as "12345678". A write shorter than 15 bytes throws, and the ID becomes 0.
				try {
					id_bond = (value[11] & 0xFF) + ((value[12] << 8) & 0xFF00) + ((value[13] << 16) & 0xFF0000)
							+ ((value[14] << 24) & 0xFF000000);
				} catch (Exception e) {
					e.toString();
					Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() get ID bond Exception:" + e.toString());
					id_bond = 0;
				}
				String strIDBond = String.format("%08X", id_bond);

				Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() centralID:0x" + centralIDBond + "   IDbond:0x" + strIDBond);

				try {
					if (contextFromInit != null) {
						// The 8 ID bytes become the saved pairing's central ID.
						byte[] pDSCentralID = new byte[8];
						for (int i = 0; i < 8; i++) {
							pDSCentralID[i] = value[3 + i];
						}

						int id_bond_test = 0;
						try {
							id_bond_test = value[11] + ((value[12] & 0xFF) << 8) + ((value[13] & 0xFF) << 16)
									+ ((value[14] & 0xFF) << 24);
						} catch (Exception e) {
							e.printStackTrace();
							Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() get bondID Exception:" + e.toString());
						}

						Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() bondID:" + id_bond_test);
						saveSNAndNameAndID(contextFromInit, pDSCentralID, remoteDeviceName, device, strIDBond);
						if (bleUiListener != null) {
							bleUiListener.bleRefreshUI();
						}
					} else {
						Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() contextFromInit == null");
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() get SN Exception:" + e.toString());
				}
			}

			else {
				if (value.length == 20) {
					String str = new String(value);
					Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() str:'" + str + "', str.length():" + str.length());
					if (str.length() == 20) {
						// This exact 20-character text acknowledges a change of the RSSI
						// threshold.
						if (str.equalsIgnoreCase("setRSSI OK----------")) {
							Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() STR_ACK_SET_RSSI_THRESHOLD_OK");
							if (MainActivity.instance != null) {
								MainActivity.instance.runOnUiThread(new Runnable() {
									public void run() {
										if (contextFromInit != null) {
											Toast.makeText(contextFromInit, "set RSSI OK", Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
							return;
						}

						if (str.indexOf("RSSI:") >= 0) {
							Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() STR_GET_RSSI_THRESHOLD_VALUE");
							// Characters 5-7 hold the value: "RSSI:-70" padded to 20 characters
							// gives "-70". A value that is not a number is logged, and nothing
							// else happens.
							String sVal = str.substring(5, 8).trim();
							Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() received RSSI:" + sVal);
							try {
								Integer.parseInt(sVal);

								if (bleUiListener != null) {
									bleUiListener.bleRefreshUI();
								}

								if (MainActivity.instance != null) {
									MainActivity.instance.runOnUiThread(new Runnable() {
										public void run() {
											if (contextFromInit != null) {
												Toast.makeText(contextFromInit, "get RSSI OK", Toast.LENGTH_SHORT).show();
											}

										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() Exception:" + e.toString());
							}
							return;
						}

						if (str.indexOf("INFO:") >= 0) {
							Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() STR_GET_INFO_HEADER");
							// Layout: byte 5 is the info length n, bytes 6 to 5+n are the text,
							// and byte 6+n is a checksum.
							byte infoLength = value[5];
							byte[] infoBytes = new byte[infoLength];
							for (int i = 0; i < infoLength; i++) {
								infoBytes[i] = value[6 + i];
							}
							String infoText = new String(infoBytes);
							byte infoChecksum = value[6 + infoLength];
							return;
						}

						Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() nothing...");
					}
				} else {

					Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest()  value.length != 20");
					try {
						// Other lengths matter only for one device model with an active car:
						// "rawJOKEROK" or "rawRANGEOK" re-sends joker or range 500 ms later if the
						// link is still up.
						if (isMotorolaXT1572() && hasActiveVehicle(contextFromInit)) {
							String s = new String(value);
							if (s.startsWith("rawJOKEROK")) {
								Thread t = new Thread(new Runnable() {
									public void run() {
										try {
											Thread.sleep(500);
											if (isConnectedForVehicle(MainActivity.getActiveCarId())) {
												Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
												currentCommand = "C7        ----------";
												// packetNumber 0 makes the command, not the filler,
												// go out.
												packetNumber = 0;
												sendBLEPacket(device);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								t.start();
							} else if (s.startsWith("rawRANGEOK")) {
								Thread t = new Thread(new Runnable() {
									public void run() {
										try {
											Thread.sleep(500);
											if (isConnectedForVehicle(MainActivity.getActiveCarId())) {
												Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
												currentCommand = "rawRANGE  ----------";
												packetNumber = 0;
												sendBLEPacket(device);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								t.start();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (bleUiListener != null) {
					Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() call refreshBLEUIListener.bleRefreshUI()");
					bleUiListener.bleRefreshUI();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE gattServer_onCharacteristicWriteRequest() at end Exception:" + e.toString());
		}

	}

	/**
	 * Shows the progress overlay with a confirm check, then sends CFD4 directly when the link is
	 * up. Without a link, only the persistent-connection command is started; CFD4 itself is not
	 * queued, so after 1800 ms without confirmation the lock-screen thread runs the non-BLE
	 * AUX-off instead. The other CFD senders work the same way.
	 */
	public static void sendAuxOffCommand(Context context, int pVehicleId) {
		commandCode = 205;

		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		lockScreenAndCheckConfirm(true, "CFD4                ");

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			currentCommand = "CFD4                ";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}
	}

	/**
	 * Runs on a successful server connect. Outside bond mode, devices other than the active
	 * vehicle's are ignored; in bond mode, already-bonded devices are. It may post the
	 * manual-authorization notice, stops advertising outside bond mode and records the link. For
	 * bonding it opens a client GATT back to the central to read its name.
	 */
	static void onGattServerConnected(BluetoothDevice device, int status, int newState) {
		Log.info("TytanGPS-BLE", "BLE gattServer_onConnected()");
		BleDebugLog.write("gattServer_onConnected(), " + System.currentTimeMillis() + ", " + logCounter);

		String alias;
		if (device != null) {
			try {
				alias = getDeviceAliasName(device);
			} catch (Exception e) {
				e.printStackTrace();
				alias = null;
			}
		} else {
			alias = null;
		}

		try {
			if (!isBondCommand) {
				VehicleBleRecord record = getActiveVehicleRecord();
				if (device != null && device.getAddress() != null && record != null && record.address != null
						&& !device.getAddress().equalsIgnoreCase(record.address)) {
					Log.info("TytanGPS-BLE", "BLE gattServer_onConnected() NOT active vehicle BLE device, return");
					return;
				}
			} else if (device != null) {
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					Log.warn("TytanGPS-BLE", "BLE gattServer_onConnected() getBondState: BOND_BONDED, return");
					return;
				}

				Log.warn("TytanGPS-BLE",
						device.getBondState() == BluetoothDevice.BOND_NONE ? "BLE gattServer_onConnected() getBondState: BOND_NONE"
								: device.getBondState() == BluetoothDevice.BOND_BONDING ? "BLE gattServer_onConnected() getBondState: BOND_BONDING"
										: "BLE gattServer_onConnected() unknown device state ...");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.warn("TytanGPS-BLE", "BLE gattServer_onConnected() device filter Exception: " + e);
		}

		try {
			if (Common.manAuthNotificationsEnabled && isJokerFunctionEnabled() && isBLEUseEnabled() && isJokerManConfirmed()) {
				Log.info("TytanGPS-BLE", "BLE gattServer_onConnected() jokerManAuthThrottleTime: " + jokerAuthTimeMs);
				// The notice is throttled by jokerManAuthDisconnectSeconds and held back within 5 s of the
				// connect sound.
				if (System.currentTimeMillis() - jokerAuthTimeMs > Common.jokerManAuthDisconnectSeconds * 1000
						&& System.currentTimeMillis() - connectSoundTimeMs > 5000L) {
					// Example: with a 60 s throttle and a notice 30 s ago, it is skipped; with a
					// notice 90 s ago and no connect sound in the last 5 s, it is shown.
					showJokerManualAuthNotification(appContext);
					jokerAuthTimeMs = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE play connect sound Exception: " + e);
		}

		if (device != null) {
			Log.info("TytanGPS-BLE", "BLE +++ gattServer_onConnected() device: " + device.getAddress());
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				device.getType();
				BleDebugLog.write("BOND_BONDED device alias:" + alias);
				if (alias != null) {
					alias.startsWith("DS--Joker");
				}
			} else {
				String address;
				try {
					address = device.getAddress();
				} catch (Exception e) {
					e.printStackTrace();
					address = null;
				}
				BleDebugLog.write("NOT BOND_BONDED !!! device alias:" + getDeviceAliasName(device) + "  address: " + address);
			}
		} else {
			Log.info("TytanGPS-BLE", "BLE +++ gattServer_onConnected() device null");
		}

		// Outside bond mode the connection is the goal, so the command flag is cleared and
		// advertising stopped 10 ms later on a worker thread.
		if (!isBondCommand) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(10);
						bleCommandStarted = false;
						stopAdvertising();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		try {
			bleConnected = true;
			// Incremented on each connect and zeroed by a delivered packet; three or more, with
			// isReconnectPending set, let a disconnect power-cycle Bluetooth.
			failedPacketCount++;
			lastConnectedMs = System.currentTimeMillis();
			connectedDevice = device;
			if (clientGatt != null) {
				clientGatt.close();
			}
			if (isBondCommand && device != null) {
				nameCharacteristic = null;
				Log.info("TytanGPS-BLE", "BLE gattServer_onConnected() device.getName()  " + device.getName());
				// No auto-connect, LE transport. The client callback then discovers services and
				// reads the Device Name.
				clientGatt = device.connectGatt(contextFromInit, false, gattClientCallback, BluetoothDevice.TRANSPORT_LE);
			} else {
				nameCharacteristic = null;
				clientGatt = null;
			}
			packetNumber = 0;
			connectTimeMs = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", " Exception:" + e.toString());
		}
	}

	public static void sendAuxOnCommand(Context context, int pVehicleId) {
		commandCode = 204;

		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		lockScreenAndCheckConfirm(true, "CFD3                ");

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			currentCommand = "CFD3                ";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}
	}

	/**
	 * Handles descriptor writes on API 21 and above. Writing 01 00 (notifications on) sends the
	 * current packet. If that packet was the persistent-connection command and joker is on without
	 * manual confirmation, a joker packet follows at once.
	 */
	static void onGattServerDescriptorWrite(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
			boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
		Log.info("TytanGPS-BLE", "BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
		BleDebugLog.write("BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (responseNeeded) {
					gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
				}

				// notifications enabled by the central
				if (value.length == 2 && value[0] == 1 && value[1] == 0) {
					sendBLEPacket(device);
					// After the battery update, currentCommand ends in two digits, but "C4"
					// followed by eight spaces still matches its start.
					if (isBLEUseEnabled() && currentCommand.startsWith("C4        ")) {
						boolean isJoker = isJokerFunctionEnabled();
						boolean isBLEUse = isBLEUseEnabled();
						boolean isJokerManConfirm = isJokerManConfirmed();
						if (isJoker && isBLEUse && !isJokerManConfirm) {
							Log.info("TytanGPS-BLE", "BLE gattServer_onDescriptorWriteRequest() sendBLEPacket() sendBLEJoker");
							currentCommand = "C7        ----------";
							packetNumber = 0;
							sendBLEPacket(device);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE gattServer_onDescriptorWriteRequest() Exception: " + e.toString());
		}
	}

	/**
	 * Queues the bond command. A vehicle without a saved ID gets 8 zero bytes, and
	 * startBLECommunication uses zero bytes for bond commands in any case.
	 */
	public static void sendBondCommand(Context context, int pVehicleId) {
		Log.info("TytanGPS-BLE", "BLE sendBLE_Bond()");
		byte[] pDSCentralID = hexStringToBytes(getCentralIdForVehicle(pVehicleId));
		if (pDSCentralID == null) {
			pDSCentralID = new byte[8];
			for (int i = 0; i < 8; i++) {
				pDSCentralID[i] = 0;
			}
		}

		sendBLEQueue(context, pDSCentralID, "C0        1---------", true);
	}

	/**
	 * Runs on a successful disconnect; outside bond mode, other devices are ignored. It clears
	 * bond and connection state, then on a worker thread closes the server and resets BLE. After
	 * that it either power-cycles Bluetooth or, after 500 ms, restarts the persistent connection
	 * when background sending is allowed.
	 */
	static void onGattServerDisconnected(final BluetoothDevice device, int status, int newState) {
		String msg;
		if (device != null) {
			String alias = getDeviceAliasName(device);
			msg = "BLE +++ gattServer_onDisconnected() device: " + device.getAddress() + "   deviceAlias:" + alias;
		} else {
			msg = "BLE +++ gattServer_onDisconnected() ...";
		}
		Log.info("TytanGPS-BLE", msg);

		try {
			if (!isBondCommand) {
				VehicleBleRecord record = getActiveVehicleRecord();
				if (device != null && device.getAddress() != null && record != null && record.address != null
						&& !device.getAddress().equalsIgnoreCase(record.address)) {
					Log.info("TytanGPS-BLE", "BLE gattServer_onDisconnected() NOT active vehicle BLE device, return");
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.warn("TytanGPS-BLE", "BLE gattServer_onDisconnected() NOT active vehicle BLE device Exception: " + e);
		}

		try {
			String logString;
			if (debugJokerExecute) {
				long m = System.currentTimeMillis();
				logString = "joker gattServer_onDisconnected(), " + m + ", connection time:" + (m - connectTimeMs) + ", " + logCounter;
			} else {
				logString = "BLE +++ gattServer_onDisconnected() debugIsJokerExecuteCommandOrAddToQueue:" + debugJokerExecute;
			}
			BleDebugLog.write(logString);
			debugJokerExecute = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		debugJokerExecute = false;
		isBondCommand = false;
		bleConnected = false;
		updateDeviceInRangeStatus(false);

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					if (device != null && gattServer != null) {
						gattServer.cancelConnection(device);
						gattServer.clearServices();
						gattServer.close();
						gattServer = null;
					}
					connectedDevice = null;
					Thread.sleep(50);
					Log.info("TytanGPS-BLE", "BLE gattServer_onDisconnected() Thread  call resetBLE()");
					resetBLE();
					bleCommandStarted = false;

					long elapsed = System.currentTimeMillis() - lastResetTimeMs;
					// Power cycle only when a reconnect was pending, at least three connects
					// delivered no packet, and 60000 ms have passed since the last such cycle.
					// Example: isReconnectPending set, failedPacketCount 3, last cycle 70 s ago:
					// the cycle runs.
					if (isReconnectPending && failedPacketCount >= 3 && elapsed >= 60000L) {
						lastResetTimeMs = System.currentTimeMillis();
						offOnBTInThisThread();
					} else {
						// Otherwise any queued command is dropped before reconnecting.
						commandQueue.clear();
						Thread.sleep(500);
						if (canSendInBackground(contextFromInit)) {
							sendPersistConnStart(contextFromInit, MainActivity.getActiveCarId());
						}
					}
					isReconnectPending = false;

					if (MainActivity.instance != null) {
						MainActivity.instance.runOnUiThread(new Runnable() {
							public void run() {
								if (bleUiListener != null) {
									bleUiListener.bleRefreshUI();
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.info("TytanGPS-BLE", "gattServer_onDisconnected() EXCEPTION: " + e.toString());
				}
			}
		});
		t.start();
		t.setName("BLE-gattServer_onDisconnected-resetBLE" + System.currentTimeMillis());
		Log.info("TytanGPS-BLE", "command time: " + (System.currentTimeMillis() - commandStartTimeMs) + " ms");
	}

	/**
	 * Sends joker to the connected vehicle as C7, or starts the persistent connection when it is
	 * not connected; there is no progress overlay or fallback.
	 */
	public static void sendJokerCommand(Context context, int pVehicleId) {
		Log.info("TytanGPS-BLE", "BLE sendBLE_Joker() vehicleID:" + pVehicleId);
		commandCode = 203;

		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			Log.info("TytanGPS-BLE", "BLE sendBLE_Joker() device != null device alias:" + getDeviceAliasName(aclCentralDevice)
					+ "  address:" + aclCentralDevice.getAddress());
			currentCommand = "C7        ----------";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}
	}

	/**
	 * Success starts advertising; any other status power-cycles Bluetooth, limited to once per
	 * minute. Clearing the flag first stops the add-service watchdog from acting.
	 */
	static void onGattServiceAdded(int status, BluetoothGattService service) {
		Log.info("TytanGPS-BLE", "BLE gattServer_onServiceAdded() status:" + status);
		BleDebugLog.write("gattServer_onServiceAdded(), " + System.currentTimeMillis());
		serviceAddPending = false;
		if (status == BluetoothGatt.GATT_SUCCESS) {
			startAdvertising();
		} else {
			Log.info("TytanGPS-BLE", "BLE gattServer_onServiceAdded() error...");
			BleDebugLog.write("gattServer_onServiceAdded(), " + System.currentTimeMillis() + ", errroCode:" + status);
			offOnBTInThisThread();
		}
	}

	/**
	 * Background joker send. Without an active car it only sends CB to a connected device. With
	 * one, a missing link or server starts the persistent connection, and on one device model a
	 * second send within 500 ms is dropped.
	 */
	public static void sendJokerInBackground(Context context, int pVehicleId) {
		Log.info("TytanGPS-BLE", "BLE sendBLE_Joker_InBackground() vehicleIdx:" + pVehicleId);
		BleDebugLog.write("BLE sendBLE_Joker_InBackground()");

		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		if (!hasActiveVehicle(contextFromInit)) {
			BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
			if (aclCentralDevice == null) {
				return;
			}
			currentCommand = "CB        ----------";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
			if (aclCentralDevice == null || bleCharacteristic == null || gattServer == null) {
				sendPersistConnStart(context, pVehicleId);
				return;
			}

			Log.info("TytanGPS-BLE", "BLE sendBLE_Joker_InBackground() ConnectedDevice != null: " + aclCentralDevice.getName());
			if (System.currentTimeMillis() - lastBgSendMs < 500L && isMotorolaXT1572()) {
				return;
			}

			currentCommand = "C7        ----------";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		}

		// Updated after the CB and joker send paths; the early returns leave it as it was.
		lastBgSendMs = System.currentTimeMillis();
	}

	public static int failedPacketCount;

	/**
	 * Time of the last power cycle triggered by a disconnect; fullBLEReset sets it to 0.
	 */
	static long lastResetTimeMs;

	static long lastSendTimeMs = 0;

	/**
	 * Prevents a second delayed hide thread while one is sleeping.
	 */
	static boolean progressbarHiding = false;

	/**
	 * Hides the overlay after a confirmation, but no sooner than 800 ms after it was shown: at
	 * once when that time has passed, otherwise from a thread that sleeps for the rest. Example:
	 * shown 200 ms ago, so the thread sleeps 600 ms.
	 */
	static void hideProgressbarAfterConfirm() {
		Log.debug("TytanGPS-BLE", "BLE hideBLEProgressbarAfterConfirm()");
		if (progressbarHiding) {
			return;
		}

		final long elapsed = System.currentTimeMillis() - lockScreenTimeMs;
		if (elapsed >= 800) {
			if (bleProgressListener != null) {
				bleProgressListener.setBleProgressVisible(false, false);
			}
		} else {
			progressbarHiding = true;
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						long timeToSleep = 800 - elapsed;
						if (timeToSleep <= 0) {
							timeToSleep = 1;
						}
						Thread.sleep(timeToSleep);
					} catch (Exception e) {
						e.printStackTrace();
						Log.debug("TytanGPS-BLE", "BLE hideBLEProgressbarAfterConfirm() Exception1: " + e);
					}

					try {
						bleProgressListener.setBleProgressVisible(false, false);
					} catch (Exception e) {
						e.printStackTrace();
						Log.debug("TytanGPS-BLE", "BLE hideBLEProgressbarAfterConfirm() Exception: " + e);
					}

					progressbarHiding = false;
				}
			});
			t.start();
		}
	}

	static long lastBleCallbackMs = 0;

	/**
	 * Shows or hides the status notification. Because isBackgroundAllowed returns true, this
	 * follows BLE use alone.
	 */
	public static void updateBLENotification(Context context) {
		Log.info("TytanGPS-BLE", "BLE updateBLENotification()");
		try {
			boolean isBLEUse = isBLEUseEnabled();
			boolean isBackgroundTask = isBackgroundAllowed();
			boolean isJoker = isJokerFunctionEnabled();
			if (isBLEUse && (isJoker || isBackgroundTask)) {
				showBLENotification(context);
			} else {
				hideBLENotification(context);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE updateBLENotification() Exception:" + e.toString());
		}

	}

	/**
	 * Last device from onGattServerConnected; the disconnect thread sets it to null.
	 */
	static BluetoothDevice connectedDevice = null;

	/**
	 * Cancels notification 1237; on API 26 and above, only when its channel exists.
	 */
	public static void hideBLENotification(Context context) {
		Log.info("TytanGPS-BLE", "BLE hideNotificationBLE()");
		try {
			NotificationManager mNotifyManager;
			mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel mChannel;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mChannel = mNotifyManager.getNotificationChannel(notificationChannelId);
				if (mChannel == null) {
					Log.info("TytanGPS-BLE", "BLE hideNotificationBLE() mChannel == null");
				} else {
					mNotifyManager.cancel(1237);
				}
			} else {
				mNotifyManager.cancel(1237);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Applies the active vehicle's BLE state. A vehicle that is paired and bonded gets
	 * rescheduled, then joker or range is sent from a new thread, optionally after 500 ms, and the
	 * moving service is updated. Otherwise scheduling and the notification are refreshed, the
	 * in-range state is updated and the moving service stops.
	 */
	public static void updateBLEStateForVehicle(Context context, final boolean isDelaySendBLE) {
		Log.info("TytanGPS-BLE", "BLE updateBLEStateForVehicleID()  isDelaySendBLE:" + isDelaySendBLE);

		if (contextFromInit == null) {
			contextFromInit = context;
		}

		try {
			int carIndex = getPairedIndexForVehicle(context, MainActivity.getActiveCarId());
			Log.info("TytanGPS-BLE", "BLE updateBLEStateForVehicleID()  idx:" + carIndex);
			if (carIndex >= 0) {

				VehicleBleRecord d = MainActivity.pairedBleDevices.get(carIndex);
				updateBLEBackgroundTask(context);
				// With BLE use off and no ACL flag on the record, the in-range state is refreshed
				// now.
				if (!d.bleUseEnabled && !d.aclConnected) {
					updateDeviceInRangeStatus(false);
				}

				// Joker without manual confirmation sends joker; joker with confirmation, or range
				// enabled, sends range.
				if (d.bleUseEnabled) {
					if (d.jokerEnabled && !d.jokerManConfirmed) {
						Thread t = new Thread(new Runnable() {
							public void run() {
								jokerThreadRunning = true;
								if (MainActivity.instance != null) {
									if (isDelaySendBLE) {
										try {
											Thread.sleep(500);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									sendJokerCommand(MainActivity.instance, MainActivity.getActiveCarId());
								}
							}
						});
						t.start();
						t.setName("BLE-updateBLEStateForVehicleID-joker" + System.currentTimeMillis());
					} else if (d.jokerEnabled || d.rangeEnabled) {
						Thread t = new Thread(new Runnable() {
							public void run() {
								if (MainActivity.instance != null) {
									if (isDelaySendBLE) {
										try {
											Thread.sleep(500);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									sendRangeCommand(MainActivity.instance, MainActivity.getActiveCarId());
								}
							}
						});
						t.start();
						t.setName("BLE-updateBLEStateForVehicleID-range" + System.currentTimeMillis());
					}
				}

				updateBLEServiceState(context);
			} else {
				updateBLEBackgroundTask(context);
				updateDeviceInRangeStatus(false);
				BLEJokerMovingService.stopJokerMovingService(context);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.warn("TytanGPS-BLE", "BLE updateBLEStateForVehicleID()  Exception:" + e);
		}
	}

	static boolean serviceInit = false;

	/**
	 * Initialization of the Bluetooth manager and adapter
	 *
	 * @param context
	 */
	public static void initBLE(Context context) {
		Log.info("TytanGPS-BLE", "BLE init()");
		// Below API 21, or on an exception, multiAdvertisingSupported ends up false; the success
		// path returns early.
		contextFromInit = context;

		String msg;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = bluetoothManager.getAdapter();

				multiAdvertisingSupported = false;

				multiAdvertisingSupported = bluetoothAdapter.isMultipleAdvertisementSupported();

				if (isHuaweiPRA()) {
					multiAdvertisingSupported = true;
				}

				Log.info("TytanGPS-BLE", "BLE init() is_MultipleAdvertisementSupported(): " + multiAdvertisingSupported);

				// Without advertising support, the in-range state is refreshed at once.
				if (!multiAdvertisingSupported) {
					updateDeviceInRangeStatus(false);
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				msg = "BLE init() Exception: " + e.toString();
			}
		} else {
			msg = "BLE init() 2";
		}

		Log.info("TytanGPS-BLE", msg);
		multiAdvertisingSupported = false;
	}

	/**
	 * Writes the battery percentage, capped at 99, into the last two characters of currentCommand:
	 * at 100 % "C7        ----------" becomes "C7        --------99", and at 7 % the digits are
	 * "07". On an exception the command is left as it was.
	 */
	static void updateBatteryLevelInCommand(Context context) {
		try {
			BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
			int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
			if (level > 99) {
				level = 99;
			}

			// last two characters of the command carry the battery level (0...99)
			String strCommand = currentCommand.substring(0, currentCommand.length() - 2);
			strCommand += String.format("%02d", level);

			currentCommand = strCommand;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consecutive busy passes of runBackgroundTask.
	 */
	static int busyCounter;

	/**
	 * Time of the last background joker or stop send; used for the 500 ms limit on one device
	 * model.
	 */
	static long lastBgSendMs;

	/**
	 * Tears down BLE, builds the characteristic, its descriptor and the primary service, opens a
	 * new GATT server and asks it to add the service. The result arrives in onGattServiceAdded,
	 * which starts advertising; if it does not arrive, a 1000 ms watchdog power-cycles Bluetooth.
	 * Without advertising support it returns with no server, which startBLECommunication treats as
	 * a failure.
	 */
	public static void initBLEService(Context context) {
		Log.info("TytanGPS-BLE", "initBLEService()");
		BleDebugLog.write("initBLEService()");

		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return;
			}

			Log.info("TytanGPS-BLE", "BLE initBLEService() Thread  call resetBLE()");
			resetBLE();

			bleCharacteristic = new BluetoothGattCharacteristic(characteristicUuid,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
							| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);

			// The descriptor reuses the characteristic UUID; writes to it reach
			// onGattServerDescriptorWrite, where 01 00 sends the first packet.
			BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(characteristicUuid,
					BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED);

			bleCharacteristic.addDescriptor(descriptor);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

			bleService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			bleService.addCharacteristic(bleCharacteristic);

			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

			if (bluetoothManager == null) {
				Log.info("TytanGPS-BLE", "mBluetoothManager is null ...");
				Toast.makeText(context, "mBluetoothManager is null ...", Toast.LENGTH_SHORT).show();
				return;
			}
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				Log.info("TytanGPS-BLE", "mBluetoothAdapter is null ...");
				Toast.makeText(context, "mBluetoothAdapter is null ...", Toast.LENGTH_SHORT).show();
				return;
			}
			boolean isAdvertise = bluetoothAdapter.isMultipleAdvertisementSupported();

			if (isHuaweiPRA()) {
				isAdvertise = true;
			}

			if (!isAdvertise) {
				Log.info("TytanGPS-BLE", "Multi advertising not supported by chipset ...");
				return;
			}

			createGattServerCallback();
			createGattClientCallback();

			// The callbacks must exist before the server opens, since the server is bound to
			// gattServerCallback.
			gattServer = bluetoothManager.openGattServer(context, gattServerCallback);

			if (gattServer == null) {
				Log.info("TytanGPS-BLE", "initBLEService() mGattServer == null");
				BleDebugLog.write("initBLEService() mGattServer == null");

				// A failed open power-cycles Bluetooth on the calling thread, at most once per
				// minute.
				offOnBTInThisThread();

				return;
			}

			Log.info("TytanGPS-BLE", "initBLEService() try add BLE Service");
			// Set before addService so that a fast onServiceAdded clears it after the set rather
			// than before.
			serviceAddPending = true;

			// advertising starts from onServiceAdded()
			if (!gattServer.addService(bleService)) {
				BleDebugLog.write("initBLEService() - error mGattServer.addService(), " + System.currentTimeMillis());
			}
			startTimeoutWhenWaitForAddService();

		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "initBLEService() EXCEPTION:" + e.toString());
			BleDebugLog.write("initBLEService() EXCEPTION:" + e.toString());

		}
	}

	static boolean inRangeStatus;

	/**
	 * inRange comes from the actual connection of the active vehicle; the argument is only stored
	 * in inRangeStatus. The status notification and a UI refresh follow. Below API 21 nothing
	 * changes.
	 */
	public static void updateDeviceInRangeStatus(boolean isInRange) {
		Log.info("TytanGPS-BLE", "BLE updateDeviceInRangeStatus() isInRange:" + isInRange);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}

		if (contextFromInit == null) {
			Log.info("TytanGPS-BLE", "BLE updateDeviceInRangeStatus() contextFromInit == null !!!");
		}

		inRange = getConnectedDeviceForVehicle(MainActivity.getActiveCarId()) != null;

		updateBLENotification(contextFromInit);

		if (bleUiListener != null) {
			bleUiListener.bleRefreshUI();
		}

		inRangeStatus = isInRange;

	}

	/**
	 * Unregisters through the application context, as registerGattReceiver registered it, and
	 * drops the receiver so the next registration creates a new one. Skipped while contextFromInit
	 * is null.
	 */
	public static void unregisterGattReceiver() {
		Log.info("TytanGPS-BLE", "BLE gattUpdateReceiver_unregister()");

		try {
			if (contextFromInit != null) {
				if (gattUpdateReceiver != null) {
					contextFromInit.getApplicationContext().unregisterReceiver(gattUpdateReceiver);
					gattUpdateReceiver = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE gattUpdateReceiver_unregister() Exception: " + e.toString());
		}

	}

	public static BroadcastReceiver gattUpdateReceiver = null;

	/**
	 * Registers at most one receiver; calls made while one is registered do nothing.
	 */
	public static void registerGattReceiver(Context context) {
		try {
			if (context != null) {
				if (gattUpdateReceiver == null) {
					gattUpdateReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							onBroadcastReceived(context, intent);
						}
					};

					context.getApplicationContext().registerReceiver(gattUpdateReceiver, createBondIntentFilter());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends CFD0 with the confirm-and-fallback pattern described at sendAuxOffCommand.
	 */
	public static void sendLockSilent(Context context, int pVehicleId) {
		commandCode = 200;
		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		lockScreenAndCheckConfirm(true, "CFD0                ");

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			currentCommand = "CFD0                ";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}

	}

	/**
	 * Result of reading the central's Device Name. On success the text becomes remoteDeviceName
	 * and the device's local alias.
	 */
	static void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Log.info("TytanGPS-BLE", status == BluetoothGatt.GATT_SUCCESS ? "BluetoothGattCallback onCharacteristicRead() GATT_SUCCESS"
				: ("BluetoothGattCallback onCharacteristicRead() status: " + status));

		BleDebugLog.write("gatt_onCharacteristicRead(), " + System.currentTimeMillis());
		try {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] val = characteristic.getValue();
				if (val != null && val.length > 0) {
					remoteDeviceName = new String(val);
					Log.info("TytanGPS-BLE", "BluetoothGattCallback onCharacteristicRead() val:" + remoteDeviceName);

					Log.info("TytanGPS-BLE", "BluetoothGattCallback onCharacteristicRead() set device name");
					BluetoothDevice dev = gatt.getDevice();

					if (dev != null) {
						setDeviceAlias(dev, remoteDeviceName);
					}
				}
			} else {
				Log.info("TytanGPS-BLE", "BluetoothGattCallback onCharacteristicRead() val==null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BluetoothGattCallback onCharacteristicRead()  Exception:" + e.toString());
		}

	}

	public static void sendLockSilentNoSensors(Context context, int pVehicleId) {
		commandCode = 200;
		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		lockScreenAndCheckConfirm(true, "CFD1                ");

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			currentCommand = "CFD1                ";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}

	}

	/**
	 * In bond mode, starts service discovery so that the Device Name characteristic can be found;
	 * in every case, asks for balanced connection priority.
	 */
	static void onGattConnected(BluetoothGatt gatt, int status, int newState) {
		Log.info("TytanGPS-BLE", "BLE --- gatt_onConnected()");
		try {
			if (isBondCommand) {
				try {
					BluetoothDevice dev = gatt.getDevice();
					if (dev != null) {
						Log.info("TytanGPS-BLE", "BLE gatt_onConnected()  gatt.Device name: " + dev.getName());
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.warn("TytanGPS-BLE", "BLE gatt_onConnected() Exception: " + e);
				}

				boolean readResult = gatt.discoverServices();
				Log.info("TytanGPS-BLE", "BLE gatt_onConnected() gattDiscServicesStatus: " + readResult);
			}

			Log.info("TytanGPS-BLE", "BLE gatt_onConnected() call requestConnectionPriority()");
			gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
		} catch (Exception e) {
			Log.info("TytanGPS-BLE", "BLE gatt_onConnected()  Exception:" + e.toString());
		}

	}

	/**
	 * Sends the keep-connected command directly when the central is connected, otherwise queues it and starts
	 * advertising.
	 *
	 * @param context
	 */
	public static void sendPersistConnStart(Context context, int pVehicleId) {
		Log.info("TytanGPS-BLE", "BLE sendBLE_PersistConn_Start()");
		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		BluetoothDevice aclCentralDevice = BleManager.getConnectedDeviceForVehicle(pVehicleId);

		// A direct send needs the link, the characteristic and the server. Otherwise the C4
		// command goes through sendBLEQueue, which starts advertising only when no command is
		// running.
		if (aclCentralDevice != null && bleCharacteristic != null && gattServer != null) {
			currentCommand = "C4        ----------";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendBLEQueue(context, pDSCentralID, "C4        ----------", false);
		}
	}

	static void onGattDisconnected(BluetoothGatt gatt, int status, int newState) {

		Log.info("TytanGPS-BLE", "BLE --- gatt_onDisconnected()");
	}

	/**
	 * Sends CB to a connected vehicle, then cancels the link and closes the server whether or not
	 * it was connected; advertising is not stopped here.
	 */
	public static void sendPersistConnStop(Context context, int pVehicleId) {
		Log.info("TytanGPS-BLE", "BLE sendBLE_PersistConn_Stop() carID:" + pVehicleId);

		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);

		if (aclCentralDevice != null) {
			currentCommand = "CB        ----------";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		}
		if (gattServer != null) {
			Log.info("TytanGPS-BLE", "BLE sendBLE_PersistConn_Stop() call mGattServer.close()");

			if (aclCentralDevice != null) {
				Log.info("TytanGPS-BLE", "BLE sendBLE_PersistConn_Stop() call mGattServer.cancelConnection() for "
						+ getDeviceAliasName(aclCentralDevice));
				gattServer.cancelConnection(aclCentralDevice);
			}

			gattServer.clearServices();
			gattServer.close();
			gattServer = null;
		}
	}

	/**
	 * Looks for the Device Name characteristic in every discovered service. One reader thread is
	 * started per service, and each reads nameCharacteristic 200 ms later.
	 */
	static void onGattServicesDiscovered(final BluetoothGatt gatt, int status) {
		Log.info("TytanGPS-BLE", "BLE gatt_onServicesDiscovered()");
		try {
			BluetoothDevice dev = gatt.getDevice();

			if (dev != null) {
				Log.info("TytanGPS-BLE", "BLE gatt_onServicesDiscovered()  gatt.Device name: " + dev.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.warn("TytanGPS-BLE", "BLE gatt_onServicesDiscovered() Exception: " + e);
		}

		if (gatt.getServices().size() > 0) {
			for (BluetoothGattService service : gatt.getServices()) {
				if (service.getCharacteristics().size() > 0) {
					for (BluetoothGattCharacteristic charact : service.getCharacteristics()) {
						// Device Name characteristic
						if (charact.getUuid().toString().equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb")) {
							nameCharacteristic = charact;
							break;
						}
					}
				}

				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.info("TytanGPS-BLE",
								"BLE --- gatt_onServicesDiscovered() readCharacteristic(charactNameUUID) in Thread status:"
										+ gatt.readCharacteristic(nameCharacteristic));
					}
				});
				t.start();
				t.setName("BLE-gatt_onServicesDiscovered-call-readCharacteristic" + System.currentTimeMillis());
			}
		} else {
			Log.info("TytanGPS-BLE", "BLE gatt_onServicesDiscovered() gatt.getServices().size() = 0 ...");
		}
	}

	/**
	 * Sends rawRANGE to the connected vehicle, or starts the persistent connection.
	 */
	public static void sendRangeCommand(Context context, int pVehicleId) {

		Log.info("TytanGPS-BLE", "BLE sendBLE_Range() vehicleIdx:" + pVehicleId);
		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		commandCode = 202;

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			currentCommand = "rawRANGE  ----------";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}

	}

	static String buildAuxOnCommand(int pVehicleIdx) {
		// 061002 + duration (2 bytes hex) + checksum
		String strAuxOn = null;
		// Example: auxTime 300 = 0x012C, so the high part is 1 and the low part 44; each is passed
		// through Parser.toHexByte, and Parser.checksum is appended. If the car index is bad, only
		// "061002" is returned.
		try {
			strAuxOn = "061002";
			int iDuration = MainActivity.cars.get(pVehicleIdx).auxTime;

			strAuxOn = "061002" + Parser.toHexByte((iDuration >> 8) & 0xFF) + Parser.toHexByte(iDuration & 0xFF);

			strAuxOn += Parser.checksum(strAuxOn);
			strAuxOn = strAuxOn.toUpperCase();
			Log.debug(MainActivity.logTag, "strCommandAUXON: " + strAuxOn);
		} catch (Exception e) {
			e.printStackTrace();
			Log.debug(MainActivity.logTag, "BLE getAUXONCode() Exception: " + e);
		}

		return strAuxOn;
	}

	/**
	 * Valet off through the CA text. The overlay gets a null command, so it only shows for 800 ms,
	 * with no fallback.
	 */
	public static void sendValetOffCommand(Context context, int pVehicleId) {
		commandCode = 200;

		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		lockScreenAndCheckConfirm(true, null);

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			currentCommand = "CA        0-1-------";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}

	}

	/**
	 * Valet on through CA, with the same overlay handling as sendValetOffCommand.
	 */
	public static void sendValetOnCommand(Context context, int pVehicleId) {
		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		commandCode = 201;

		lockScreenAndCheckConfirm(true, null);

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			currentCommand = "CA        01--------";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}

	}

	/**
	 * Unlike the other lookups, this keeps the last record for the active car, not the first.
	 */
	public static VehicleBleRecord getActiveVehicleRecord() {
		VehicleBleRecord result = null;

		if (MainActivity.pairedBleDevices.size() > 0) {
			for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
				if (d.vehicleId == MainActivity.getActiveCarId()) {
					result = d;
				}
			}
		}

		return result;
	}

	/**
	 * Sends CFD2 with the confirm-and-fallback pattern.
	 */
	public static void sendUnlockSilent(Context context, int pVehicleId) {
		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		commandCode = 201;

		lockScreenAndCheckConfirm(true, "CFD2                ");

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			currentCommand = "CFD2                ";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}

	}

	/**
	 * Paired check without the bond test that isPairedForCurrentVehicle performs.
	 */
	public static boolean isActiveVehiclePaired() {
		int carIndex = -1;
		if (MainActivity.pairedBleDevices.size() > 0) {
			int index = 0;
			for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
				if (d.vehicleId == MainActivity.getActiveCarId()) {
					carIndex = index;
					break;
				}
				index++;
			}
		}

		return carIndex >= 0;
	}

	/**
	 * CFD6 valet off, with fallback to ServiceFragment's command.
	 */
	public static void sendValetOffBytes(Context context, int pVehicleId) {
		commandCode = 207;

		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		lockScreenAndCheckConfirm(true, "CFD6                ");

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			currentCommand = "CFD6                ";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}

	}

	/**
	 * BLE-use flag of the active vehicle's first record; false when there is none.
	 */
	public static boolean isBLEUseEnabled() {
		int carIndex = -1;
		if (MainActivity.pairedBleDevices.size() > 0) {
			int index = 0;
			for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
				if (d.vehicleId == MainActivity.getActiveCarId()) {
					carIndex = index;
					break;
				}
				index++;
			}
		}

		if (carIndex >= 0) {
			VehicleBleRecord d = MainActivity.pairedBleDevices.get(carIndex);
			return d.bleUseEnabled;
		}

		return false;
	}

	/**
	 * CFD5 valet on, with fallback.
	 */
	public static void sendValetOnBytes(Context context, int pVehicleId) {
		commandCode = 206;

		String carSN = getCentralIdForVehicle(pVehicleId);

		if (carSN == null) {
			return;
		}

		byte[] pDSCentralID = hexStringToBytes(carSN);

		lockScreenAndCheckConfirm(true, "CFD5                ");

		BluetoothDevice aclCentralDevice = getConnectedDeviceForVehicle(pVehicleId);
		if (aclCentralDevice != null) {
			currentCommand = "CFD5                ";
			packetNumber = 0;
			sendBLEPacket(aclCentralDevice);
		} else {
			sendPersistConnStart(context, pVehicleId);
		}

	}

	/**
	 * Joker flag of the active vehicle; false when it is not paired.
	 */
	public static boolean isJokerFunctionEnabled() {
		int carIndex = -1;
		if (MainActivity.pairedBleDevices.size() > 0) {
			int index = 0;
			for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
				if (d.vehicleId == MainActivity.getActiveCarId()) {
					carIndex = index;
					break;
				}
				index++;
			}
		}

		if (carIndex >= 0) {
			VehicleBleRecord d = MainActivity.pairedBleDevices.get(carIndex);
			return d.jokerEnabled;
		}

		return false;
	}

	/**
	 * Arms one exact wake-up alarm that delivers to JokerAlarmReceiver after pSleepTimeMs of
	 * elapsed real time. On API 23 and above it also fires in Doze; on 19-22 it uses setExact;
	 * below that nothing is set. The fixed request code and intent mean a new call replaces the
	 * pending alarm.
	 */
	public static void setAlarm(Context context, long pSleepTimeMs, boolean pIsBLE, int pNotificationIdBLE) {

		Log.info("TytanGPS-BLE", "BLE setAlarm() delayMs:" + pSleepTimeMs);
		try {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent startIntent = PendingIntent.getBroadcast(context, 12331, new Intent(context, JokerAlarmReceiver.class),
					PendingIntent.FLAG_IMMUTABLE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Log.info("TytanGPS-BLE", "BLE setAlarm() - setExactAndAllowWhileIdle() ELAPSED_REALTIME_WAKEUP, delayMs:" + pSleepTimeMs);
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + pSleepTimeMs,
						startIntent);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Log.info("TytanGPS-BLE", "MainActivity setAlarm() - setExact");
				am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + pSleepTimeMs, startIntent);
			} else {
				Log.info("TytanGPS-BLE", "BLE setAlarm() -- BLE 4.1 probably not supported ...");
			}

			// make sure the alarm receiver is enabled
			ComponentName receiver = new ComponentName(context, JokerAlarmReceiver.class);
			PackageManager pm = context.getPackageManager();

			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		} catch (Exception e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "BLE setAlarm() Exception:" + e.toString());
			BleDebugLog.write("BLE setAlarm() Exception:" + e.toString());
		}
	}

	/**
	 * Manual-confirmation flag of the active vehicle; false when it is not paired.
	 */
	public static boolean isJokerManConfirmed() {
		boolean result = false;
		int carIndex = -1;
		if (MainActivity.pairedBleDevices.size() > 0) {
			int index = 0;
			for (VehicleBleRecord d : MainActivity.pairedBleDevices) {
				if (d.vehicleId == MainActivity.getActiveCarId()) {
					carIndex = index;
					break;
				}
				index++;
			}
		}

		if (carIndex >= 0) {
			VehicleBleRecord d = MainActivity.pairedBleDevices.get(carIndex);
			result = d.jokerManConfirmed;
		}

		return result;
	}

	/**
	 * Sets the device's local alias through the hidden setAlias method. A null device or alias
	 * does nothing, and reflection errors are logged.
	 */
	static void setDeviceAlias(BluetoothDevice pDevice, String pAlias) {
		if (pDevice == null || pAlias == null) {
			return;
		}

		try {
			Method method = pDevice.getClass().getMethod("setAlias", String.class);
			if (method != null)
				method.invoke(pDevice, pAlias);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "NoSuchMethodException setDeviceName " + e.toString());
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "InvocationTargetException setDeviceName " + e.toString());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Log.info("TytanGPS-BLE", "IllegalAccessException setDeviceName " + e.toString());
		}
	}
}
