/*
 * Shows the stored event history as a numbered, newest-first list, with a ticking clock and the
 * active car's title in the footer. onStart posts initViews to the UI thread. initViews finds the
 * views in the activity, copies every History.items entry into a HistoryListItem through
 * createListItem and hands that list to HistoryAdapter, whose getView picks each row's text, title
 * color and marker from the event and ack ids. A Timer started in onResume refreshes the clock
 * each second until onPause or onDestroy cancels it. Tapping a row whose event has details saves
 * the scroll position in static fields and opens the details screen, and initViews restores that
 * position on the next build.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener
{	
	/**
	 * Holds HistoryListItem objects in the same order as History.items, so a list position is also
	 * a history index.
	 */
	ArrayList listItems = new ArrayList();
	
	TextView emptyView;
	
	ListView listView;
	HistoryAdapter adapter;
	
	TextView clockView;
	TextView footerText;
	
	Timer refreshTimer;

	/**
	 * Static so they outlive this fragment instance; onItemClick sets them and the next initViews
	 * reads them.
	 */
	static boolean restoreScroll;
	static int selectedPosition = -1;	
	static int savedFirstVisible = -1;
	static int savedTop;

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		try
		{
			// A Timer cannot be restarted once cancelled, so onResume always builds a new one; a
			// null timer's exception is absorbed by the empty catch.
			refreshTimer.cancel();
		}
		catch (Exception ex) { }
	}
	
	void initViews()
	{
		Log.debug(MainActivity.logTag, "HistoryFragment _init() ");
		
		// Views are looked up in the activity rather than in this fragment's own view; one that is
		// not found stays null.
		listView = (ListView)getActivity().findViewById(R.id.listView);
		emptyView = (TextView)getActivity().findViewById(R.id.emptyView);
		
		clockView = (TextView)getActivity().findViewById(R.id.clockView);
		footerText = (TextView)getActivity().findViewById(R.id.footerText);
		
		setupList();
		
		if (restoreScroll && savedFirstVisible >= 0 && listView != null)
		{
			// restore the scroll position saved before opening the details
			listView.setSelectionFromTop(savedFirstVisible, savedTop);
		}
		
		// Cleared on every build, so a rebuild that does not follow a details visit stays at the
		// top of the list.
		restoreScroll = false;		
		
		updateClock();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Updates the clock once a second. The timer is cancelled in onPause and onDestroy.
		refreshTimer = new Timer();
		refreshTimer.schedule(new RefreshTask(), 1000, 1000);
	}	
	
	String getEventTitle(int eventID)
	{
		String title = "";
		
		// Gives an empty string once detached or before History has been constructed.
		if (isDetached()) return title;		
		
		if (History.instance != null) title = History.instance.getEventTitle(eventID);
		
		return title;
	}		
	
	String getEventDescription(int eventID)
	{
		String title = "";
		
		if (isDetached()) return title;		
		
		if (History.instance != null) title = History.instance.getEventDescription(eventID);
		
		return title;
	}	
	
	public static HistoryListItem createListItem(Context context, int num)
	{
		HistoryListItem newItem = new HistoryListItem();
		newItem.eventId = History.items.get(num).eventId;
		newItem.ackId = History.items.get(num).ackId;
		newItem.date = History.items.get(num).date;
		newItem.time = History.items.get(num).time;
		newItem.carName = History.items.get(num).carName;
		// Event 1010 keeps its stored code as plain text, while every other event's code goes
		// through Parser.parseHexForDisplay; entries made with addEvent have an empty code.
		newItem.text = newItem.eventId == 1010 ? History.items.get(num).code : Parser.parseHexForDisplay(context, History.items.get(num).code);
		
		// Coordinates come from Parser's static fields at build time, not from the stored history
		// entry.
		newItem.latitude = Parser.latitude;
		newItem.longitude = Parser.longitude;
				
		return newItem;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		Log.debug(MainActivity.logTag, "HistoryFragment onStart() ");
					
		// The thread only posts initViews back to the UI thread, so initViews runs after onStart
		// has returned; MainActivity.instance must already be set.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				MainActivity.instance.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						initViews();		
					}
				});
			}
		}).start();				
	}	
	
	void setupList()
	{
	  try
	  {
		// Any exception here, such as from a view that initViews could not find, is printed, and
		// the rest of the setup is skipped.
		setupAdapter();
		
		footerText.setText(MainActivity.getActiveCarTitle());
		
		listView.setOnItemClickListener(this);
	  }
	  catch (Exception ex) { ex.printStackTrace(); }
	}
	
	void setupAdapter()
	{		
		loadListItems();
		
		// Resource 0 is passed because HistoryAdapter inflates its own row layout in getView;
		// setting a new adapter also puts the list back at the top.
		adapter = new HistoryAdapter(getActivity(), 0, listItems);
		listView.setAdapter(adapter);
	}
	
	void updateClock()
	{ 		
		// clockView stays null if initViews has not run yet or could not find the view.
		if (clockView != null)
		{
			String currentTime = Common.getCurrentDate() + " " + Common.getCurrentTime();
			clockView.setText(currentTime);   
		}
	}	
	
	void loadListItems()
	{
		listItems.clear();
		
		for (int i = 0; i < History.items.size(); i++)
		{
			HistoryListItem li = createListItem(getActivity(), i);
			listItems.add(li);
		}

		if (History.items.size() < 1)
		{
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
		}
	}	
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);		
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		View v = null;

		// The locale is applied before inflation so that the layout's strings use the chosen
		// language; a failed inflation returns null.
		Common.setLocale(getActivity(), Common.language);
		
		try
		{
			v = inflater.inflate(R.layout.fragment_history, container, false);  
		}
		catch (Exception ex)
		{
			Log.debug(MainActivity.logTag, "HistoryFragment onCreateView() Exception");
			Debug.log("HistoryFragment onCreateView() Exception e:" + ex.toString());
			ex.printStackTrace();
		}

        return v;
    }	

	@Override
	public void onDestroy() 
	{
		if (refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
		
		super.onDestroy();
	}	
	
	@Override  
	public void onItemClick(AdapterView adapter, View v, int pos, long id)   
	{ 
		// pos indexes listItems directly, which is the same list the adapter was built from.
		HistoryListItem li = (HistoryListItem)listItems.get(pos); 

		if (li.text == null) return;
		
		Log.debug(MainActivity.logTag, "HistoryFragment onItemClick() item.eventID:" + li.eventId);
		
		boolean allow = false;
		
		// All case labels fall through to one branch, so only events 5, 6, 1000 to 1006, 1008 and
		// 1010 to 1012 open details; 1007 or 1009, for example, leave allow false and the tap does
		// nothing.
		switch (li.eventId)
		{
			case 5: 	
			case 6: 	
				
			case 1000:
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			case 1006:
			case 1008:

			case 1010:
			case 1011:
			case 1012:

				allow = true;
				break;
		}
		
		if (!allow) return;
		
		// Stores the first visible row and its pixel offset so that initViews can restore the same scroll
		// position when the list is shown again.
		if (listView != null)
		{
			// remember view position (for later coming back)
			savedFirstVisible = listView.getFirstVisiblePosition(); 
			View topView = listView.getChildAt(0);
			// With no child row the pixel offset falls back to 0.
			savedTop = (topView == null) ? 0 : topView.getTop();
		}

		selectedPosition = pos;
		
		restoreScroll = true;
		
		// The list position doubles as the History.items index for DetailsFragment.
		DetailsFragment.cachedIndex = pos;
		Navigator.showDetailsFragment(getActivity(), li, true); 
	}
	
	class RefreshTask extends TimerTask 
	{
		/**
		 * Runs on the Timer's own thread, so the clock update is posted to the UI thread, where
		 * views may be changed.
		 */
		public void run() 
		{
			if (MainActivity.instance != null)
			{
				MainActivity.instance.runOnUiThread(new Runnable() 
				{
					public void run()
					{
						updateClock();
					}
				});
			}
		}
	}	
	
	class HistoryAdapter extends ArrayAdapter
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
			
		private List items;
		
		public HistoryAdapter(Context context, int resource, List items) 
		{
			super(context, resource, items);
			
			this.items = items;			
		}
		
		@Override 
		public HistoryListItem getItem(int position) 
		{
			return (HistoryListItem)items.get(position);
		}
		
		@Override
		public View getView(int position, View itemView, ViewGroup parent) 
		{
			// Rows are recycled, so color, marker and texts are set on every call, not just when a
			// row is inflated.
			if (itemView == null)
			{
				itemView = inflater.inflate(R.layout.item_history, null);
			} 	
			
			// While the fragment is being removed, the row is returned unchanged and may still
			// show an earlier item.
			if (isRemoving()) return(itemView);				
			
			HistoryListItem item = getItem(position);        
			
    		if (item != null) 
    		{
    			TextView tTitle = (TextView)itemView.findViewById(R.id.titleText);
    			TextView tDescription = (TextView)itemView.findViewById(R.id.descriptionText);
				TextView tDate = (TextView)itemView.findViewById(R.id.dateText);	 

				ImageView ast = (ImageView)itemView.findViewById(R.id.asterisk); 
				
				// Opaque ARGB values; ids without a case here, e.g. event 5, keep the white
				// default.
				int color = 0xFFFFFFFF;
				
				switch (item.eventId)
				{					
					case 1:
						
						color = 0xFFFF0000;
						break;		
						
					case 2:
						
						color = 0xFF227F0F;
						break;									
						
					case 1000:
					case 1002:
					case 1003:
					case 1004:
					case 1005:
					case 1006:
					case 1007:
					case 1008:
					case 1009:
						    
						color = 0xFF909090;						    
						break;							    
						
				    case 1001: 
				    case 1011: 
				    	
				    	color = 0xFFF58220;
				    	break;	
				    	
				    case 1010: 
				    case 1012: 

				    	color = 0xFF16C1F3;
				    	break;				    			    	
				}				
				
		    	tTitle.setTextColor(color);				

				if (ast != null)
				{
					int imageRes = 0;
					
					// Ids 16 to 18, 20, 21 and 25 to 29 get the BLE marker, and the detail ids get
					// the details marker. Every other id, including 5 and 6, which can still open
					// details, hides the marker with INVISIBLE, so the row keeps its space.
					switch (item.eventId)
					{	
						case 16:
						case 17:
						case 18:
						case 20:
						case 21:
						case 25:
						case 26:
						case 27:
						case 28:
						case 29:
							
							imageRes = R.drawable.history_marker_ble;
							ast.setVisibility(View.VISIBLE);
							ast.setImageResource(imageRes);
							break;
							
						case 1000:
						case 1001:
						case 1002:
						case 1003:
						case 1004:
						case 1005:
						case 1006:
						case 1008:
						case 1010:
						case 1011:
						case 1012:
							
							imageRes = R.drawable.history_marker_details;
							ast.setVisibility(View.VISIBLE);
							ast.setImageResource(imageRes);
							break;													
							
						default:
							
							ast.setVisibility(View.INVISIBLE);
							break;						
					}					

				}				
    			
    			if (tTitle != null)
    			{
    				// Numbered from 1; a negative ackId uses the event description, otherwise the
    				// ack title. For example, the entry at position 2 with ackId -1 and eventId 16
    				// shows "3. " followed by the history_event_desc_5_16 text.
    				tTitle.setText((position + 1) + ". " + (item.ackId < 0 ? getEventDescription(item.eventId) : getEventTitle(item.ackId)));
    			} 
    			
    			if (tDescription != null)
    			{
    				tDescription.setText(item.carName);
    			}
    			
    			if (tDate != null)
    			{
    				tDate.setText(item.date + "   " + item.time);
    			}    			
    		}         
			
			return itemView;
		}	
	}
}
