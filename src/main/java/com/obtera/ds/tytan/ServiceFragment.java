/*
 * A screen for valet mode and for coded commands sent to the active car, plus a status area that
 * shares its display mode with HomeFragment. Long presses start each action. Valet on and off go
 * over BLE when HomeFragment reports BLE ready and otherwise fall back to an SMS command; codes 9,
 * 10 and 13 always go by SMS. The SMS actions first check for an active car, then stop the alarm,
 * log a History event and send. refreshDisplay draws one of three layouts chosen by the static
 * HomeFragment.homeMode, and a timer started in onResume and cancelled in onPause redraws it and
 * the BLE indicators every 500 ms.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BleManager;

import common.BleStateListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements BleStateListener and registers itself as BleManager.bleUiListener, so BLE state
 * changes can trigger a redraw here.
 */
public class ServiceFragment extends Fragment implements BleStateListener {
    /**
     * The view fields are bound in onActivityCreated and stay null until then; refreshDisplay and
     * the BLE refresh methods write to them.
     */
    TextView statusText;
    TextView headerText;
    TextView carNameText;

    TextView historyText;
    
    ImageView statusIcon;

    TextView titleText;
    TextView subtitleText;

    RelativeLayout statusLayout;
    
    ImageView parkingIcon;
    TextView parkingText;
    
    ImageView bleIcon;
    TextView bleText;

    /**
     * These buttons only get long-click listeners, so a plain tap on them does nothing.
     */
    Button valetOnButton;
    Button valetOffButton;
    Button sendCode9Button;
    Button sendCode10Button;
    Button sendCode13Button;	

    // Timer to update clock and other functions when the device is in foreground
    Timer refreshTimer = null;

    /**
     * Binds views, wires listeners, hides codes for device type 511, restores a saved parking
     * session and draws the first frame. Everything after the lookups sits in one try, so an
     * exception there stops the remaining setup and is only logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.write(MainActivity.logTag, "ValetFragment onActivityCreated()");

        // Views are looked up through getActivity() rather than this fragment's own view, so the IDs must
        // exist in the layout that getActivity() exposes.
        carNameText = (TextView) getActivity().findViewById(R.id.tZoneTitle);
        headerText = (TextView) getActivity().findViewById(R.id.tCurrentZone);

        statusText = (TextView) getActivity().findViewById(R.id.tStatus);
        historyText = (TextView) getActivity().findViewById(R.id.tlabel3);
        
        statusIcon = (ImageView) getActivity().findViewById(R.id.imageView1);

        titleText = (TextView) getActivity().findViewById(R.id.tCarNumber);
        subtitleText = (TextView) getActivity().findViewById(R.id.tDate);

        statusLayout = (RelativeLayout) getActivity().findViewById(R.id.layout_status);

        parkingIcon = (ImageView) getActivity().findViewById(R.id.imageView2);
        parkingText = (TextView) getActivity().findViewById(R.id.tlabel2);
        
        bleIcon = (ImageView) getActivity().findViewById(R.id.imageView_ble);
        bleText = (TextView) getActivity().findViewById(R.id.tlabel_ble);
        
        valetOnButton = (Button) getActivity().findViewById(R.id.button2);
        valetOffButton = (Button) getActivity().findViewById(R.id.button3);

        sendCode9Button = (Button) getActivity().findViewById(R.id.sendCode9);
        sendCode10Button = (Button) getActivity().findViewById(R.id.sendCode10);
        sendCode13Button = (Button) getActivity().findViewById(R.id.sendCode13);
        
        try
        {
            headerText.setText(getActivity().getString(R.string.car_name_header_lbl));
            carNameText.setText(MainActivity.getActiveCarTitle());

            // Returning true consumes the long press, so no click event follows it.
            valetOnButton.setOnLongClickListener(new Button.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startValetOnFlow();
                    return true;
                }
            });

            valetOffButton.setOnLongClickListener(new Button.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startValetOffFlow();
                    return true;
                }
            });        	

            sendCode9Button.setOnLongClickListener(new Button.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    sendCode9();
                    return true;
                }
            });        	
            sendCode10Button.setOnLongClickListener(new Button.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    sendCode10();
                    return true;
                }
            });        	
            sendCode13Button.setOnLongClickListener(new Button.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	sendCode13();
                    return true;
                }
            });

            // For a car of device type 511, codes 9 and 10 are hidden; code 13 and valet stay
            // available.
            if(MainActivity.instance.hasActiveCar() &&
            		MainActivity.cars.get(MainActivity.activeCarIndex).deviceType == 511)
            {
            	sendCode9Button.setVisibility(View.GONE);
            	sendCode10Button.setVisibility(View.GONE);
            }

            // Restores a parking session saved earlier so that mode 1 of refreshDisplay can show
            // the remaining time.
            if(ParkingmeterFragment.loadParkingStarted()) {
            	HomeFragment.parkingActive = true;
            	ParkingmeterFragment.loadStartTime();
            }
            
           // Tapping the status text returns to the clock view, and tapping the history text opens
           // the latest event's details.
           statusText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHomeClick();
					}
			});
            
		 historyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openHistoryItem();
				}
			});        
            
            // The first draw happens here, so the screen does not wait for the timer's first tick
            // one second after onResume.
            refreshDisplay();
            refreshIconBle();
            refreshTextBle();
            
            // Registered last, so BLE callbacks reach this fragment only after its views are
            // bound.
            BleManager.bleUiListener = this;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            String message = "ValetFragment onActivityCreated() Exception: " + ex;
            Log.write(MainActivity.logTag, message);
        }
    }

    /**
     * Opens the details screen for position 0 of the history list and silences the siren and
     * alarm.
     */
    void openHistoryItem() {
        HistoryListItem item = HistoryFragment.createListItem( getActivity(), 0);
        Navigator.showDetailsFragment(getActivity(), item, false);
        Common.disableSireneAndStopAlarm(MainActivity.instance);
	}
	
    /**
     * Switches the shared mode to 1, the clock view, and redraws at once instead of waiting for
     * the next tick.
     */
    void onHomeClick() {
    	HomeFragment.homeMode = 1;
        refreshDisplay();
        Common.disableSireneAndStopAlarm(MainActivity.instance);
    }
    
    @Override
    public void onPause() {
        Log.write(MainActivity.logTag, "ValetFragment onPause()");

        super.onPause();

        // The empty catch covers a null timer, for example a pause with no earlier resume.
        try {
        	refreshTimer.cancel();
        	refreshTimer = null;
        } catch(Exception e) {
        }
    }
        
    @Override
    public void onResume() {
        Log.write(MainActivity.logTag, "ValetFragment onResume()");

        super.onResume();

        // A new timer is made on each resume. Its first tick comes after 1000 ms and then every
        // 500 ms, so the clock and BLE state update twice a second while visible.
        refreshTimer = new Timer();
        // 1000 - One second
        refreshTimer.schedule(new RefreshTask(), 1000, 500);
    }


    // Public Methods:
    public static void sendCommand8() {
        // Static so it can run without a fragment. When MainActivity.instance is null, the
        // active-car check is skipped and the command still goes out. Logs event 8 with -1 as the
        // third argument, then sends SMS.sendCommand040A00.
        if(MainActivity.instance != null && !MainActivity.instance.hasActiveCar()) {
            Toast.makeText(MainActivity.instance, R.string.msg_no_active_car, Toast.LENGTH_SHORT).show();
            return;
        }
        Common.stopAlarm();
	    History.instance.addEvent( MainActivity.instance, 8, -1, MainActivity.getActiveCarTitle());
	    SMS.sendCommand040A00();
    }    

    /**
     * Counterpart of sendCommand8 for valet on: it logs event 7 and sends SMS.sendCommand040900.
     */
    public static void sendCommand7() {
        if(MainActivity.instance != null && !MainActivity.instance.hasActiveCar()) {
            Toast.makeText(MainActivity.instance, R.string.msg_no_active_car, Toast.LENGTH_SHORT).show();
            return;
        }
        Common.stopAlarm();
	    History.instance.addEvent( MainActivity.instance, 7, -1, MainActivity.getActiveCarTitle());
	    SMS.sendCommand040900();
    }

    /**
     * BLE valet off. It returns silently when BleManager.autoRetryEnabled is false or the active
     * car is not connected. The History write and the switch to mode 2 run on a worker thread, and
     * that thread posts a HomeFragment redraw to the UI thread. The bytes are sent from the
     * calling thread, so the send and the History write are not ordered against each other.
     */
    static void doCommandBleValetOff(Context ctx) {
    	Log.write(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOff()");
    	if(!BleManager.autoRetryEnabled)
    		return;
    	try
    	{
    		if(ctx == null)
        		Log.write(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOff() ctx == null");
    		// Navigator.state is reset even when the connection check below then returns early.
    		Navigator.state = 0;
    		if(!BleManager.isConnectedForVehicle(MainActivity.getActiveCarId()))
    			return;
    		Common.stopAlarm();
    		new Thread(new Runnable() {
    	         public void run() {
    	        	try {
                 	    History.instance.addEvent( ctx, 29, -1, MainActivity.getActiveCarTitle());
                 	    
                 		if(MainActivity.instance != null) {
                 			HomeFragment.homeMode = 2;
                 			
                 			MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	HomeFragment.instance.refreshHomeView();
                            }
                         });                 			
                 		}
    	        	} catch (Exception e2) {
    	                e2.printStackTrace();
    	                Log.write(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOff() Thread Exception:" + e2.toString());
                    }
    	         }
    	    }).start();
			// Below API 21 (LOLLIPOP) the byte send is skipped, but the toast and vibration still
			// follow.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				BleManager.sendValetOffBytes(ctx, MainActivity.getActiveCarId());
    		
        	Toast.makeText(ctx, ctx.getResources().getString(R.string.msg_ble_sent) + 
        			" " + ctx.getResources().getString(R.string.ble_valet_off_name), Toast.LENGTH_SHORT).show();
        	
        	// Vibrates only when the SMS siren setting is off.
        	if(!Common.getSmsSirene(MainActivity.instance))
        		MainActivity.startShortVibration();
       		

    	} catch(Exception ex) {
            ex.printStackTrace();
            Log.write(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOff() Exception:" + ex.toString());
        }        		
    }

    /**
     * Mirror of doCommandBleValetOff with event 28 and the valet-on bytes. It is an instance
     * method because its UI-thread step calls this fragment's refreshDisplay rather than
     * HomeFragment's view.
     */
    void doCommandBleValetOn(Context ctx)
    {
    	Log.write(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOn()");
    	if(!BleManager.autoRetryEnabled)
    		return;
    	try
    	{
    		if(ctx == null)
        		Log.write(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOn() ctx == null");
    		Navigator.state = 0;
    		if(!BleManager.isConnectedForVehicle(MainActivity.getActiveCarId()))
    			return;
    		Common.stopAlarm();
    		new Thread(new Runnable() {
    	         public void run() {
    	        	try {
                 	    History.instance.addEvent( ctx, 28, -1, MainActivity.getActiveCarTitle());
                 	    
                 		if(MainActivity.instance != null) {
                 			HomeFragment.homeMode = 2;
                 			
                 			MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	refreshDisplay();
                            }
                         });                 			
                 		}
    	        	} catch (Exception e2) {
    	                e2.printStackTrace();
    	                Log.write(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOn() Thread Exception:" + e2.toString());
                    }
    	         }
    	    }).start();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				BleManager.sendValetOnBytes(ctx, MainActivity.getActiveCarId());
    		
        	Toast.makeText(ctx, ctx.getResources().getString(R.string.msg_ble_sent) + 
        			" " + ctx.getResources().getString(R.string.ble_valet_on_name), Toast.LENGTH_SHORT).show();
        	
        	if(!Common.getSmsSirene(MainActivity.instance))
        		MainActivity.startShortVibration();
       		

    	} catch(Exception ex) {
            ex.printStackTrace();
            Log.write(MainActivity.logTag, "ServiceFragment doCommandBLE_ValetOn() Exception:" + ex.toString());
        }        		
    }    

    /**
     * Picks BLE when HomeFragment.isBLEReady, else the SMS command with an immediate redraw. The
     * BLE path redraws later from its worker thread.
     */
    public void startValetOffFlow() {
    	if(HomeFragment.isBLEReady(MainActivity.instance))
    			doCommandBleValetOff(MainActivity.instance);
    	else {
    		sendCommand8();
    		refreshDisplay();
    	}
    }
    
    /**
     * Same transport choice as startValetOffFlow, for valet on.
     */
    public void startValetOnFlow() {
    	if(HomeFragment.isBLEReady(MainActivity.instance))
    			doCommandBleValetOn(MainActivity.instance);
    	else {
	    	sendCommand7();
	    	refreshDisplay();
    	}
    }
    
    String getStringValet(int id)
    {
    	// Returns "" when isDetached() holds, so refreshDisplay shows an empty title instead of reading
    	// resources.
    	if(isDetached())
    		return "";
    	try
    	{
	    	// Resources come from MainActivity.instance rather than the fragment's own context. A
	    	// null instance or any lookup failure also yields an empty string.
	    	Context ctx = MainActivity.instance;
	    	if(ctx != null)
	    		return ctx.getResources().getString(id);
	    	else
	    		return "";
    	} catch(Exception ex) {
    		Log.write(MainActivity.logTag, "getStringValet() Exception");
    		return "";
    	}
    }
    
    /**
     * Same guard and sequence as sendCommand8, but it passes getActivity() to History and redraws
     * after the SMS call. Logs event 9 and sends SMS.sendCommand040600.
     */
    public void sendCode9() {
        if(MainActivity.instance != null && !MainActivity.instance.hasActiveCar()) {
            Toast.makeText(MainActivity.instance, R.string.msg_no_active_car, Toast.LENGTH_SHORT).show();
            return;
        }
        Common.stopAlarm();
	    History.instance.addEvent(getActivity(), 9, -1, MainActivity.getActiveCarTitle());
	    SMS.sendCommand040600();
	    refreshDisplay();
    }
  
    /**
     * Logs event 10 and sends SMS.sendCommand040700, with the same guard and redraw as sendCode9.
     */
    public void sendCode10() {
        if(MainActivity.instance != null && !MainActivity.instance.hasActiveCar()) {
            Toast.makeText(MainActivity.instance, R.string.msg_no_active_car, Toast.LENGTH_SHORT).show();
            return;
        }
        Common.stopAlarm();
	    History.instance.addEvent(getActivity(), 10, -1, MainActivity.getActiveCarTitle());
	    SMS.sendCommand040700();
	    refreshDisplay();
    }

    /**
     * Logs event 13 and sends SMS.sendCommand040F00, with the same guard and redraw as sendCode9.
     */
    public void sendCode13() {
        if(MainActivity.instance != null && !MainActivity.instance.hasActiveCar()) {
            Toast.makeText(MainActivity.instance, R.string.msg_no_active_car, Toast.LENGTH_SHORT).show();
            return;
        }
        Common.stopAlarm();
	    History.instance.addEvent( getActivity(), 13, -1, MainActivity.getActiveCarTitle());
	    SMS.sendCommand040F00();
	    refreshDisplay();
    }

    
    // Refresh Display
    void refreshDisplay() {
        // Mode 1 shows the clock with optional parking time, mode 2 shows a please-wait screen,
        // and mode 3 shows the latest History event; other values are only logged. Any exception,
        // such as views not yet bound, is caught and logged, so the timer can keep calling this
        // method.
        try{
            titleText.requestFocus();
            
            switch(HomeFragment.homeMode)
            {
            case 1:
            	statusText.setVisibility(View.INVISIBLE);
            	historyText.setVisibility(View.INVISIBLE);
            	statusIcon.setVisibility(View.INVISIBLE);
            	
            	// Mode 1 reads the clock on every call, which with the 500 ms timer keeps the
            	// shown time current.
            	String date = Common.getCurrentDate(); 
    	        String time = Common.getCurrentTime();

                titleText.setText(time);
                subtitleText.setText(date);
                
                statusLayout.setVisibility(View.VISIBLE);
                
                // parkingActive is set in onActivityCreated from the saved session, and
                // formatRemaining supplies the remaining-time text.
                if(HomeFragment.parkingActive) {
                	
                	parkingIcon.setVisibility(View.VISIBLE);
                	parkingText.setVisibility(View.VISIBLE);
                	
                	String parkingTime = ParkingmeterFragment.formatRemaining();
                	parkingText.setText(parkingTime);
                } else {
                	
                	parkingText.setVisibility(View.INVISIBLE);
                	parkingIcon.setVisibility(View.INVISIBLE);
                	
                }
                
                
            	break;
            case 2:
            	
            	Log.write(MainActivity.logTag, "ValetFragment refreshDisplay() DISPLAY_TYPE_PLEASE_WAIT");
            	
            	statusLayout.setVisibility(View.VISIBLE);
            	
            	statusText.setText(R.string.tap_to_return_lbl);
            	
            	// The return prompt shows in mode 2 only when HomeFragment.showVehicleButton is
            	// set.
            	statusText.setVisibility( HomeFragment.showVehicleButton ? View.VISIBLE : View.INVISIBLE);

            	historyText.setVisibility(View.INVISIBLE);
            	
            	parkingText.setVisibility(View.INVISIBLE);
            	parkingIcon.setVisibility(View.INVISIBLE);
            	
            	titleText.setText(getStringValet(R.string.wait_lbl));
            	subtitleText.setText("");
            	
            	// The comms icon shows only when the newest history item is 28 or 29, the ids
            	// logged by doCommandBleValetOn and doCommandBleValetOff.
            	int currentEventId = History.items.get(0).eventId;
            	if(currentEventId == 28 ||
            			currentEventId == 29)
            	{
            		statusIcon.setImageResource(R.drawable.ic_comms_active);
            		statusIcon.setVisibility(View.VISIBLE);
            	} else {
            		statusIcon.setVisibility(View.INVISIBLE);
            	}
            
            	break;
            	
            case 3:
            	
            	Log.write(MainActivity.logTag, "ValetFragment refreshDisplay() DISPLAY_TYPE_RECEIVED_SMS");

            	// Mode 3 reads the newest history item. With an ackId below 0 the title is the
            	// event's description; otherwise it is the title for the ackId. The texts and
            	// event id are written to HomeFragment's static fields as well as to this
            	// fragment's views.
            	History.HistoryItem currentEvent = History.items.get(0);
            	            	            	
            	if(currentEvent.ackId < 0) {
            		HomeFragment.titleText = History.instance.getEventDescription(currentEvent.eventId);
            	} else {
            		HomeFragment.titleText = History.instance.getEventTitle(currentEvent.ackId);
            	}
            	HomeFragment.subtitleText = currentEvent.carName;
            	
            	HomeFragment.lastEventType = currentEvent.eventId;
            	
            	titleText.setText(HomeFragment.titleText);
            	subtitleText.setText(HomeFragment.subtitleText);

            	parkingText.setVisibility(View.INVISIBLE);
            	parkingIcon.setVisibility(View.INVISIBLE);

            	
            	statusIcon.setVisibility(View.INVISIBLE);
            	
            	// 1001 and 1011 hide the status layout but show both prompts, while 1003, 1005 and
            	// the default show all three. 1007 and 1009 leave those views as earlier frames
            	// set them, since only the parking views and icon were changed above.
            	switch(HomeFragment.lastEventType) 
            	{
            		case 1001:
            		case 1011:
            			statusLayout.setVisibility(View.INVISIBLE);
            			statusText.setVisibility(View.VISIBLE);
            			historyText.setVisibility(View.VISIBLE);
                    	statusText.setText(R.string.tap_to_return_lbl);
                    	historyText.setText(R.string.tap_to_details);
            		break;
            		
            		case 1003:
            		case 1005:
            		statusLayout.setVisibility(View.VISIBLE);
                	statusText.setVisibility(View.VISIBLE);
                	historyText.setVisibility(View.VISIBLE);
                	statusText.setText(R.string.tap_to_return_lbl);
                	historyText.setText(R.string.tap_to_details);
                	break;

                	case 1007:
                	case 1009:
                		break;	
                		
            		default:
                		statusLayout.setVisibility(View.VISIBLE);
                    	historyText.setVisibility(View.VISIBLE);
                    	statusText.setVisibility(View.VISIBLE);
                    	statusText.setText(R.string.tap_to_return_lbl);
                    	historyText.setText(R.string.tap_to_details);
            			break;
            	}
            	
            	
            	break;
            default:
            	Log.write(MainActivity.logTag, "ValetFragment refreshDisplay() 'default' displayType: " + HomeFragment.homeMode);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            String message = "ValetFragment refreshDisplay() Exception: " + ex;
            Log.write(MainActivity.logTag, message);
        }
    }

    /**
     * The icon shows only when the active car is paired and BLE use is enabled. When connected it
     * is drawn at full opacity; otherwise a grayed image is drawn at half alpha. The scanning
     * image is used in either case while a command has started but bleConnected is still false.
     */
    void refreshIconBle()
    {
    	try
    	{
        	boolean jokerConfigured = BleManager.isActiveVehiclePaired();
	    	boolean bleUseEnabled = BleManager.isBLEUseEnabled();
	    	boolean jokerEnabled = (jokerConfigured && bleUseEnabled);
	    	bleIcon.setVisibility(jokerEnabled ? View.VISIBLE : View.INVISIBLE);
	    	if(jokerEnabled) {
	    		boolean scan = (BleManager.bleCommandStarted && !BleManager.bleConnected);
	    		if(BleManager.isConnectedForVehicle(MainActivity.getActiveCarId())) {	
		    		bleIcon.setImageResource(scan ? R.drawable.ic_service_get_bluetooth_scaning : R.drawable.ic_service_get_bluetooth_1_blue);
		    		bleIcon.setAlpha(1.0f);
	    		} else {
	    			bleIcon.setImageResource(scan ? R.drawable.ic_service_get_bluetooth_scaning_grayed : R.drawable.ic_service_get_bluetooth_grayed);
            		bleIcon.setAlpha(0.5f);
            	}
	    	}	
    	} catch(Exception ex) {
            ex.printStackTrace();
            String message = "ValetFragment refreshIcon_BLE() Exception: " + ex;
            Log.write(MainActivity.logTag, message);
        }
    }

    /**
     * The label uses the pairing condition with isJokerFunctionEnabled instead of BLE use. Its
     * color follows the active car's connection state and is left unchanged while the label is
     * hidden.
     */
    void refreshTextBle()
    {
    	try
    	{
        	boolean jokerConfigured = BleManager.isActiveVehiclePaired();
	    	boolean jokerEnabled = (jokerConfigured && BleManager.isJokerFunctionEnabled());
	    	bleText.setVisibility((jokerEnabled && BleManager.isJokerFunctionEnabled()) ? View.VISIBLE : View.INVISIBLE);
	    	if(jokerEnabled)
	    	{
                bleText.setTextColor(BleManager.isConnectedForVehicle(MainActivity.getActiveCarId()) ? 0xFF000000 : 0x79797979);
	    	}
    	} catch(Exception ex) {
            ex.printStackTrace();
            String message = "ValetFragment refreshIcon_BLE() Exception: " + ex;
            Log.write(MainActivity.logTag, message);
        }
    }
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	Log.write(MainActivity.logTag, "ValetFragment onCreateView()");
        View ownerView = null;
        try
        {
            // attachToRoot is false because the fragment manager attaches the returned view. If
            // inflation throws, null is returned and the fragment has no view.
            ownerView = inflater.inflate(R.layout.fragment_service, container, false);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return ownerView;
    }


    @Override
    public void onDestroy() 
    {
        Log.write(MainActivity.logTag, "ValetFragment onDestroy()");
        // Also cancels the timer here in case it is still set, so no tick runs after destruction.
        if (refreshTimer != null) 
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // Clears the listener only if it still points here, so a newer fragment that registered
        // afterwards keeps its registration.
        if (BleManager.bleUiListener == this)
            BleManager.bleUiListener = null;
        super.onDestroy();
    }

    

    @Override
    public void bleRefreshUI() {
    	// The posted runnable is empty: the BLE icon and text follow on the next timer tick (500 ms).
    	if(MainActivity.instance != null) {
    		MainActivity.instance.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    			}
    		});
    	}
    }

    @Override
    public void blePairFinish(int rc) {
     }

    /**
     * The redraw is posted to MainActivity's UI thread, so this callback may be called from any
     * thread. Nothing happens when no activity exists.
     */
    @Override
    public void refreshValetState() {
    	if(MainActivity.instance != null) {
    		MainActivity.instance.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				refreshDisplay();
    			}
    		});
    	}
    }    
    
    
    
    /**
     * Ticks run on the Timer thread, so the view work is posted to the UI thread. A tick does
     * nothing while MainActivity.instance is null.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Time is always updated
                        refreshDisplay();
                        refreshIconBle();
                        refreshTextBle();
                        // lastUpdateTime is reset to 0 once more than one second has passed since
                        // its value.
                        if(System.currentTimeMillis() - HomeFragment.lastUpdateTime > 1000L) {
                            HomeFragment.lastUpdateTime = 0;
                        }
                    }
                });
            }
        }
    }    
    
    
}
