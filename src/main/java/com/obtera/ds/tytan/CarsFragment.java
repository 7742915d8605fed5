/*
 * Shows the user's vehicles from MainActivity.cars in a list, marks the active one and lets a long
 * press make another car active, which saves settings and refreshes the BLE connection state.
 * onStart posts initViews to the UI thread; initViews finds the views, binds a CarAdapter over
 * carItems and fills the header. onResume starts a one-second timer for the date and time text and
 * reloads the items; onPause and onDestroy cancel that timer. Row icons carry tags that pack the
 * row position and an action code, which onClick unpacks. State is shared through static fields of
 * MainActivity (cars, activeCarIndex) and BleManager (inRange, autoRetryEnabled, bleUiListener).
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BLEJokerMovingService;
import com.obtera.ds.ble.BleManager;

import common.BleStateListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CarsFragment extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener, BleStateListener
{
	ListView carsList;
	TextView statusView;
	TextView selectedNameView;
	Button noCarsButton;
	/**
	 * One cooldown serves two throttles: the BLE refresh on long press and the hint toast on short
	 * tap.
	 */
	final long cooldownMillis=3000;
	/**
	 * Time of the last BLE refresh done in onItemLongClick; starting at 0 lets the first long
	 * press pass the cooldown check.
	 */
	long lastSaveTime=0;
	Timer refreshTimer;
	CarAdapter adapter;
	/**
	 * The adapter wraps this same list, so loadCars refills it in place rather than replacing it.
	 */
	ArrayList carItems=new ArrayList();
	/**
	 * These action codes are stored in the lowest byte of a row icon's tag, so each must stay
	 * below 256.
	 */
	final int ACTION_SELECT=1;
	final int ACTION_LOCATE=2;
	final int ACTION_DETAIL=3;
	final int ACTION_STATUS=4;
	/**
	 * Time of the last accepted short tap, used by onItemClick; 0 lets the first tap through.
	 */
	long lastClickTime=0;
	
	/**
	 * Receives taps on the three row icons that CarAdapter.getView registers with this fragment.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getTag()==null)
			return;
		// the tag holds the list position in the upper bits and the action in the lowest byte
		int data=(int) v.getTag();
		// Example: the check icon of row 3 has tag (3<<8)+1 = 769, so index is 769>>8 = 3 and
		// action is 769&0xFF = 1.
		int index=data>>8;
		int action=data&0x000000FF;
		switch (action)
		{
			case ACTION_SELECT:
				// Tapping the check icon of the active car opens its setup; on any other row
				// nothing happens here, since in this class a car becomes active only through a
				// long press.
				if (index==MainActivity.activeCarIndex)
				{
					if (MainActivity.instance!=null)
						MainActivity.instance.openCarSetup(false);
				}
				break;
			case ACTION_STATUS:
				showBleStatus(index);
				break;
		}
	}
	
	/**
	 * Chooses one of four status messages by checking, in order, Bluetooth on and available,
	 * background or joker mode allowed, BLE use enabled, and in range. If Bluetooth is off or
	 * unavailable the message stays null and no toast appears.
	 */
	void showBleStatus(int clickedCarIndex)
	{
		// only the active car reports its connection state
		if ((clickedCarIndex==MainActivity.activeCarIndex) && (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP))
		{
			if (MainActivity.instance==null)
				return;
			if (MainActivity.activeCarIndex<0)
				return;
			
			try 
			{
				boolean bBTAvailable=BleManager.BTAdapterIsAvailable();
				String message=null;
				
				// checkBTAdapterOn is the left operand, so it runs even when the adapter is
				// reported unavailable.
				boolean bBTEnabledForActiveCar=BleManager.checkBTAdapterOn(MainActivity.instance)&&bBTAvailable;
					
				if (bBTEnabledForActiveCar)
				{
					if ((BleManager.isBackgroundAllowed())||(BleManager.isJokerFunctionEnabled()))
					{
						if (BleManager.isBLEUseEnabled())
						{
							if (BleManager.inRange)
								message=MainActivity.instance.getResources().getString(R.string.tx_ble_connection_ok);
							else
								message=MainActivity.instance.getResources().getString(R.string.tx_ble_connection_inrange_notok);
						}
						else
							message=MainActivity.instance.getResources().getString(R.string.tx_ble_connection_bt_ok_tracker_not);
					}
					else
						message=MainActivity.instance.getResources().getString(R.string.tx_ble_connection_probablyturned_off);
				}
				
				if (message!=null)
				{
					// Only the active car reaches this point, so the placeholder is filled with
					// the clicked car's title.
					message=message.replace("#vehicleName#",MainActivity.getActiveCarTitle());
					showToast(message);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the Timer's background thread, so the text update is posted to the UI thread; ticks
	 * are dropped while no MainActivity instance exists.
	 */
	class StatusRefreshTask extends TimerTask 
	{
		@Override
	    public void run() 
		{
			if (MainActivity.instance!=null)
			{
				MainActivity.instance.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						updateStatusText();
					}
				});
			}
		}
	}
	 
	/**
	 * The rename item is consumed with no further action; any other item goes to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_rename:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, which is why onResume creates a fresh one; the
     * catch absorbs a timer that was never created.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            refreshTimer.cancel();
        } catch (Exception e) {
        }
    }
	
	/**
	 * Must run on the UI thread once the layout is attached, since the views are looked up through
	 * the activity. This fragment becomes the BLE UI listener only when auto retry is on, so
	 * bleRefreshUI is only called back in that mode.
	 */
	void initViews()
	{
		Log.debug(MainActivity.logTag,"CarsFragment _init()");

		if (BleManager.autoRetryEnabled)
		{
			BleManager.bleUiListener=this;
		}
		
		carsList=(ListView) getActivity().findViewById(R.id.list_cars);
		statusView=(TextView) getActivity().findViewById(R.id.cars_status);
		selectedNameView=(TextView) getActivity().findViewById(R.id.selected_car);
		noCarsButton=(Button) getActivity().findViewById(R.id.no_cars_button);

		// The list is set up before the header text so the date and time appear at once, without
		// waiting for the first timer tick.
		setupList();

		updateStatusText();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        try {
            // Start TimerTask to updates time and date in the header
            refreshTimer = new Timer();
            // The first tick comes after 1000 ms and then every 1000 ms until cancelled.
            refreshTimer.schedule(new StatusRefreshTask(), 1000, 1000);

            // loadCars leaves the list untouched when there are no cars, so clearing it here is
            // what empties the list in that case.
            carItems.clear();
            loadCars();
            // Redraws the visible rows so the check marks follow a changed active index.
            carsList.invalidateViews();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	void setupList()
	{
		try
		{
			bindAdapter();
			carsList.setOnItemLongClickListener(this);
			carsList.setOnItemClickListener(this);
			selectedNameView.setText(MainActivity.getActiveCarTitle());
			// With no cars the no-cars button is made invisible; otherwise its visibility stays as
			// the layout sets it.
			if (carItems.size()<1)
				noCarsButton.setVisibility(View.INVISIBLE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * carItems is filled before the adapter is built over that same list.
	 */
	void bindAdapter()
	{
		loadCars();
		adapter=new CarAdapter(getActivity(),0,carItems);
		carsList.setAdapter(adapter);
	}
	
	/**
	 * The background thread only posts initViews onto the UI thread, so initViews runs in a later
	 * pass of the UI loop, after onStart has returned; MainActivity.instance must not be null
	 * here.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		Log.debug(MainActivity.logTag,"CarsFragment onStart() ");
		
		new Thread(new Runnable() 
		{
			public void run() 
			{
				MainActivity.instance.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						initViews();
					}
				});
			}
		}).start();		
	}

	/**
	 * The stored language is applied before inflating so the layout's strings resolve in it; if
	 * inflation fails the error is logged and null is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		MainActivity mainActivity = MainActivity.instance;
		if (mainActivity!=null)
			Common.setLocale(mainActivity,Common.language);
		View v=null;
		
		try
		{
			v=inflater.inflate(R.layout.layout_cars,container,false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.debug(MainActivity.logTag,"CarsFragment onCreateView() Exception");
			Debug.log("CarsFragment onCreateView() Exception e:"+e.toString()); 
		} 
		
		return v;
	}
	
	void updateStatusText()
	{
		// The timer can fire before initViews has looked up this view, hence the null check.
		if (statusView!=null)
			statusView.setText(Common.getCurrentDate()+" "+Common.getCurrentTime());
	}
	
	void refreshAdapter()
	{
		try
		{
			// The adapter stays null until bindAdapter has run.
			if (adapter!=null)
				adapter.notifyDataSetChanged();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void showToast(String message)
	{
		try
		{
			// Uses the activity instance as context and shows the toast at the top of the screen
			// for the long duration.
			Toast toast=Toast.makeText(MainActivity.instance,message,Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP,0,0);
			toast.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}					
	}
	
	/**
	 * Builds one CarItem per car, in list order, so a row position equals the car index stored in
	 * MainActivity.activeCarIndex. The subtitle is the registration number and carType is the
	 * connection type.
	 */
	void loadCars()
	{
		if (MainActivity.cars.size()>0)
		{
			CarItem carItem;
			carItems.clear();
			for (int r=0;r<MainActivity.cars.size();r++)
			{
				carItem=new CarItem();
				carItem.title=MainActivity.cars.get(r).title;
				carItem.subtitle=MainActivity.cars.get(r).registrationNumber;
				carItem.carType=MainActivity.cars.get(r).connectionType;
				carItems.add(carItem);
			}
		}
	}
	
	/**
	 * Makes the pressed row the active car, saves settings, and animates the header name from the
	 * old title to the new one. On Lollipop and later it also restarts BLE handling for the new
	 * car. Example: active car 0, long press on row 2 gives bCarHasChanged true and refreshes at
	 * once; another long press on row 2 within 3000 ms changes nothing and is under the cooldown,
	 * so the refresh block is skipped. Returning true consumes the press, so onItemClick does not
	 * also fire.
	 */
	public boolean onItemLongClick(AdapterView parent,View v,int position,long id)
	{
		String previousTitle=MainActivity.getActiveCarTitle();
		int previousCarIndex=MainActivity.activeCarIndex;
		// switch to another car 
		MainActivity.activeCarIndex=position;
		Common.saveSettings(getActivity());
		// Compared after the assignment, so pressing the already active row gives false.
		boolean bCarHasChanged=(MainActivity.activeCarIndex!=previousCarIndex);

		carsList.invalidateViews();
		
		if (MainActivity.instance!=null)
		{
			MainActivity.instance.refreshConnectionType();
			selectedNameView.setText(MainActivity.getActiveCarTitle());
		}
		HomeFragment.animateVehicleName(selectedNameView,previousTitle,MainActivity.getActiveCarTitle());
		
		try
		{
			if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			{
				// Elapsed time since the last refresh done by this block.
				long currentTime=System.currentTimeMillis();
				long deltaMillis=currentTime-lastSaveTime;
				
				if (BleManager.autoRetryEnabled)
				{
					// Bluetooth is checked only when the newly active car has a pairing record
					// (index 0 or more).
					int index=BleManager.getPairedIndexForVehicle(MainActivity.instance,MainActivity.getActiveCarId());
					if (index>=0)
					{
						BleManager.checkBTAdapterOn(MainActivity.instance);
					}
				}
				
				if (bCarHasChanged)
					BleManager.connectSoundTimeMs=System.currentTimeMillis();

				// refresh the BLE state on a car change, otherwise at most once per cooldown period
				if ((bCarHasChanged)||(deltaMillis>cooldownMillis)) 
				{
					try
					{
						if (bCarHasChanged)
						{
							// The previous index identifies the car being left, whose persistent
							// connection is stopped before the state is rebuilt for the new car.
							BleManager.sendPersistConnStop(MainActivity.instance,MainActivity.getCarIdAt(previousCarIndex));
							BleManager.unregisterGattReceiver();
						}
						
						BleManager.updateBLEStateForVehicle(MainActivity.instance,true);
						
						if (bCarHasChanged)
						{
							// Clearing inRange keeps the new car from showing as in range until
							// BLE reports on it.
							BleManager.inRange=false;
							BLEJokerMovingService.jokerMovingActive=false;
							carsList.invalidate();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.error(MainActivity.logTag,"CarsFragment onItemClick() Exception:"+e.toString());
					}
					
					if (bCarHasChanged)
					{
						try
						{
							HomeFragment.homeMode=1;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					Log.debug(MainActivity.logTag,"CarsFragment onItemClick() settingsSave");
					Common.saveSettings(MainActivity.instance);
					adapter.notifyDataSetChanged();
				
					// post a delayed refresh of the car list
					Handler carHandler=new Handler();
					// The rows are redrawn again 1000 ms later, so the status icons show the BLE
					// state read at that moment.
					carHandler.postDelayed(new Runnable() 
					{
						@Override
						public void run() 
						{
							try
							{
								adapter.notifyDataSetChanged();
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Log.debug(MainActivity.logTag,"CarsFragment onItemClick() postDelayed Exception:"+e.toString());
							}
						}
					}, 1000);

					// Only refreshes that actually ran reset the cooldown, so it counts from the
					// last real refresh.
					lastSaveTime=currentTime;
				}
			}
			
			// Runs on every API level, so the rows are redrawn even when the BLE block is skipped.
			refreshAdapter();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return true;
	}
	
	/**
	 * A short tap only shows a hint on how to select a vehicle, at most once per 3000 ms.
	 */
	public void onItemClick(AdapterView parent,View v,int position,long id)
    {
		Log.debug(MainActivity.logTag,"CarsFragment onItemClick: "+position);
		long currentTime=System.currentTimeMillis();
		long deltaMillis=currentTime-lastClickTime;
		if (deltaMillis<cooldownMillis)
			return;
		lastClickTime=currentTime;

		showToast(getString(R.string.fragment_selectVehicleHint));
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * The listener is cleared only if it still points to this instance, so a registration made by
	 * another fragment is kept.
	 */
	@Override
	public void onDestroy()
	{
		if (refreshTimer!=null)
		{
			refreshTimer.cancel();
			refreshTimer=null;
		}
		if (BleManager.bleUiListener==this)
			BleManager.bleUiListener=null;
		super.onDestroy();
	}
	
	@Override
	public void refreshValetState() 
	{
	}
	
	/**
	 * Posts to the UI thread so the call works from whatever thread invokes it.
	 */
	@Override
	public void bleRefreshUI() 
	{
		if (MainActivity.instance!=null)
		{
			MainActivity.instance.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					refreshAdapter();
				}
			});
		}
	}
	
	@Override
	public void blePairFinish(int rc) 
	{
	}
	
	class CarAdapter extends ArrayAdapter<CarItem>
	{
		/**
		 * Reassigned from the row's tag on every getView call, so it holds no state between rows.
		 */
		ViewHolder holder;
		LayoutInflater inflater;
		
		public CarAdapter(Context context,int resource,ArrayList<CarItem>items)
		{
			super(context,resource,items);
			inflater=LayoutInflater.from(context);
		}
		
		private class ViewHolder 
		{
		    TextView nameText;
		    TextView detailText;
		    LinearLayout rowLayout;
		    ImageView iconImage;
		    ImageView signalImage;
		    ImageView actionImage;
		}
		
		 @Override
        public CarItem getItem(int position) 
		 {
			 // Reads the same list that was passed to the superclass, cast from the raw ArrayList.
			 return (CarItem) carItems.get(position);
		 }		 
		
		 @Override
		 public View getView(int position,View convertView,ViewGroup parent) 
		 {
		    View v=convertView;
		    if (v==null) 
		    {
		    	v=inflater.inflate(R.layout.listitem_cars,null);
		    	holder=new ViewHolder();
		    	holder.nameText=(TextView)v.findViewById(R.id.txt_car_name);
		        holder.detailText=(TextView)v.findViewById(R.id.txt_car_details);
		        holder.iconImage=(ImageView) v.findViewById(R.id.car_icon);
		        holder.signalImage=(ImageView) v.findViewById(R.id.status_icon);
		        holder.actionImage=(ImageView) v.findViewById(R.id.car_active);
		        holder.rowLayout=(LinearLayout) v.findViewById(R.id.row_layout);
		        // Click listeners are set once per created row; the tags below are rewritten on
		        // every bind, so a recycled row reports its current position.
		        holder.signalImage.setOnClickListener(CarsFragment.this);
		        holder.iconImage.setOnClickListener(CarsFragment.this);
		        holder.actionImage.setOnClickListener(CarsFragment.this);
		        v.setTag(holder);
		    }
	        
	        holder=(ViewHolder) v.getTag();
	        CarItem carItem=getItem(position);
	        // Numbering starts at 1: position 0 shows "1. " followed by the title.
	        holder.nameText.setText((1+position)+". "+carItem.title);
	        holder.detailText.setText(carItem.subtitle);
	        
	        // mark the active car
	        if (position==MainActivity.activeCarIndex)
	        {
	        	holder.actionImage.setImageResource(R.drawable.checkicon);
	        	holder.rowLayout.setBackgroundResource(R.drawable.btn_selected);
	        }
	        else
	        {
	        	holder.actionImage.setImageResource(R.drawable.uncheckicon);
	        	holder.rowLayout.setBackgroundResource(R.drawable.btn_flat_inactive);
	        }
				        
	        // Example for position 2: the check icon gets 513, the car icon 514 and the status
	        // icon 516.
	        holder.actionImage.setTag((position<<8)+ACTION_SELECT);
	        holder.iconImage.setTag((position<<8)+ACTION_LOCATE);
	        holder.signalImage.setTag((position<<8)+ACTION_STATUS);

	        boolean bBTStateForCurrentCarIsGood=false;
	        // The status icon is shown only with auto retry on and API 18 or later. Its image
	        // depends on whether a connected device exists for this row's car id. It is visible
	        // only when a pairing record exists, which is looked up on API 21 and later, so on API
	        // 18 to 20 the index stays -1 and the icon is hidden.
	        if (BleManager.autoRetryEnabled)
	        {
	        	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
	        	{
	        		if (position==MainActivity.activeCarIndex)
	        		{
	        			bBTStateForCurrentCarIsGood=BleManager.inRange;
	        		}
	        	
	        		boolean bConnectionStateForConcreteCarIndex=BleManager.getConnectedDeviceForVehicle(MainActivity.getCarIdAt(position))!=null;
	        		// a car without a pairing record gets no status icon
	        		int index=-1;
	        		if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
	        			index=BleManager.getPairedIndexForVehicle(MainActivity.instance,MainActivity.getCarIdAt(position));
	        		
	        		holder.signalImage.setImageResource((bConnectionStateForConcreteCarIndex)?R.drawable.status_ok:R.drawable.status_nok);
	        	
	        		if (index<0)
	        			holder.signalImage.setVisibility(View.INVISIBLE);
	        		else
	        			holder.signalImage.setVisibility(View.VISIBLE);
	        	}
	        }
	        else 
	        {
	        	holder.signalImage.setVisibility(View.INVISIBLE);
	        }
	        	
	        // Connection types 101 and 102 get their own icons; 100 and any other value get the
	        // default car icon.
	        switch (carItem.carType)
	        {
	        	case 101: 
	        		holder.iconImage.setImageResource(R.drawable.caricon_red);
	        		break;
	        	case 102: 
	        		holder.iconImage.setImageResource(R.drawable.status_ok);
	        		break;
	        	case 100: 
		        default: 
	        		holder.iconImage.setImageResource(R.drawable.caricon);
	        		break;
	        }
	        
		    return v;
		 }
	}

    /**
     * One list row: the car title, its registration number as subtitle, and its connection type.
     */
    private class CarItem {
        String title;
        String subtitle;
        int carType;
    }
}
