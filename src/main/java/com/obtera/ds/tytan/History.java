/*
 * Keeps a newest-first list of up to 50 timestamped history events in memory and mirrors it into a
 * 50-slot ring in SharedPreferences, where each slot is a set of keys with the slot number
 * appended. addEvent and addEventWithCode stamp an entry with the current date and time and pass
 * it to addItem. addItem puts the entry at the front, writes it to slot currentIndex through
 * saveLatestItem and then advances that index. loadHistory, run by the constructor, rebuilds the
 * list from the stored slots and the saved index so the newest entry is first again. The title and
 * description lookups turn event and ack ids into strings from MainActivity's resources.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class History {
	
	/**
	 * One stored event; ackId is -1 when it was loaded from a slot with no ack key, and code is an
	 * empty string for entries made through addEvent.
	 */
	public class HistoryItem
	{		
		HistoryItem(int id, int ack, String dat, String tim, String event, String name)
		{
			eventId = id;
			ackId = ack;
			date = dat;
			time = tim;
			code = event;
			carName = name;
		}
				
		public int eventId;
		public int ackId;
		public String date;
		public String time;
		public String code;
		public String carName;
	}	

	/**
	 * Static and shared with HistoryFragment; index 0 is the latest entry, and addItem keeps the
	 * size at or below 50.
	 */
	public static Vector<HistoryItem> items = new Vector<HistoryItem>(50);
		
	public void addEvent(Context context, int eventID, int ackID, String carName)
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

		Calendar cal = Calendar.getInstance();
		Date currDate = new Date();
		cal.setTime(currDate);

		// Built through the static instance rather than this, so the constructor must already have
		// run once.
		HistoryItem item = instance.new HistoryItem(eventID, ackID, dateFormat.format(currDate), timeFormat.format(currDate), "", carName);
		
		addItem(context, item);
	}	
	
	public void addEventWithCode(Context context, int eventID, int ackID, String code, String carName)
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

		Calendar cal = Calendar.getInstance();
		Date currDate = new Date();
		cal.setTime(currDate);

		// Same as addEvent except that the given code is stored with the entry.
		HistoryItem item = instance.new HistoryItem(eventID, ackID, dateFormat.format(currDate), timeFormat.format(currDate), code, carName);
		
		addItem(context, item);		
	}		
	
	public void clearHistory(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(Config.HISTORY_PREFS_NAME, Context.MODE_PRIVATE);
		// apply updates the in-memory preferences at once, so the following commit lands after the
		// clear and leaves only idx, set to 0.
		sp.edit().clear().apply();
		sp.edit().putInt("idx", 0).commit();
		// Resetting the in-memory index and list keeps them in step with the emptied store, so the
		// next addItem writes slot 0.
		currentIndex = 0;
		items.clear();
	}
	
	// Maps an acknowledge ID to its title string resource
    public String getEventTitle(int eventID)
    {
		int resourceID;
		
		// Only ack ids 1 to 13 and 18 to 21 have a title; any other id gives an empty string, and
		// the history row then shows only its number.
		switch (eventID)
		{
			case 1:
				resourceID = R.string.history_ack_title_1;
				break;
			case 2:
				resourceID = R.string.history_ack_title_2;
				break;
			case 3:
				resourceID = R.string.history_ack_title_3;
				break;
			case 4:
				resourceID = R.string.history_ack_title_4;
				break;
			case 5:
				resourceID = R.string.history_ack_title_5;
				break;
			case 6:
				resourceID = R.string.history_ack_title_6;
				break;
			case 7:
				resourceID = R.string.history_ack_title_7;
				break;
			case 8:
				resourceID = R.string.history_ack_title_8;
				break;
			case 9:
				resourceID = R.string.history_ack_title_9;
				break;
			case 10:
				resourceID = R.string.history_ack_title_10;
				break;
			case 11:
				resourceID = R.string.history_ack_title_11;
				break;
			case 12:
				resourceID = R.string.history_ack_title_12;
				break;
			case 13:
				resourceID = R.string.history_ack_title_13;
				break;
			case 18:
				resourceID = R.string.history_ack_title_18;
				break;
			case 19:
				resourceID = R.string.history_ack_title_19;
				break;
			case 20:
				resourceID = R.string.history_ack_title_20;
				break;
			case 21:
				resourceID = R.string.history_ack_title_21;
				break;
			default:
				return "";
		}
		
		return getStringFromResources(resourceID);
    }    
	
	// Maps an event ID to its description string resource
    public String getEventDescription(int eventID)
    {
		int resourceID;
		
		// Several ids share one string, e.g. 5 and 16 both give history_event_desc_5_16; unknown
		// ids give "?" rather than an empty string.
		switch (eventID)
		{
			case 1:
				resourceID = R.string.history_event_desc_1;
				break;
			case 2:
				resourceID = R.string.history_event_desc_2;
				break;
			case 3:
				resourceID = R.string.history_event_desc_3;
				break;
			case 4:
				resourceID = R.string.history_event_desc_4;
				break;
			case 5:
			case 16:
				resourceID = R.string.history_event_desc_5_16;
				break;
			case 6:
			case 17:
				resourceID = R.string.history_event_desc_6_17;
				break;
			case 7:
			case 28:
				resourceID = R.string.history_event_desc_7_28;
				break;
			case 8:
			case 29:
				resourceID = R.string.history_event_desc_8_29;
				break;
			case 9:
				resourceID = R.string.history_event_desc_9;
				break;
			case 10:
				resourceID = R.string.history_event_desc_10;
				break;
			case 11:
			case 20:
				resourceID = R.string.history_event_desc_11_20;
				break;
			case 12:
			case 21:
				resourceID = R.string.history_event_desc_12_21;
				break;
			case 13:
				resourceID = R.string.history_event_desc_13;
				break;
			case 14:
				resourceID = R.string.history_event_desc_14;
				break;
			case 15:
				resourceID = R.string.history_event_desc_15;
				break;
			case 18:
				resourceID = R.string.history_event_desc_18;
				break;
			case 19:
				resourceID = R.string.history_event_desc_19;
				break;
			case 22:
			case 25:
				resourceID = R.string.history_event_desc_22_25;
				break;
			case 23:
			case 26:
				resourceID = R.string.history_event_desc_23_26;
				break;
			case 24:
			case 27:
				resourceID = R.string.history_event_desc_24_27;
				break;
				
			case 1000:
				resourceID = R.string.history_event_desc_1000;
				break;
			case 1001:
				resourceID = R.string.history_event_desc_1001;
				break;
			case 1002:
				resourceID = R.string.history_event_desc_1002;
				break;
			case 1003:
				resourceID = R.string.history_event_desc_1003;
				break;
			case 1004:
				resourceID = R.string.history_event_desc_1004;
				break;
			case 1005:
				resourceID = R.string.history_event_desc_1005;
				break;
			case 1006:
				resourceID = R.string.history_event_desc_1006;
				break;
			case 1007:
				resourceID = R.string.history_event_desc_1007;
				break;
			case 1008:
				resourceID = R.string.history_event_desc_1008;
				break;
			case 1009:
				resourceID = R.string.history_event_desc_1009;
				break;
			case 1010:
				resourceID = R.string.history_event_desc_1010;
				break;
			case 1011:
				resourceID = R.string.history_event_desc_1011;
				break;
			case 1012:
				resourceID = R.string.history_event_desc_1012;
				break;
				
			default:
				return "?";
		}												
		
		return getStringFromResources(resourceID);
    }    	
	
	String getStringFromResources(int resourceID)
	{
		// Stays empty when MainActivity has no instance or the lookup throws, for example on a
		// missing resource; the exception is only logged.
		String s = "";
		
		try
		{
			if (MainActivity.instance != null)
			{
				s = MainActivity.instance.getResources().getString(resourceID);	
			}
		}
		catch (Exception ex)
		{
			Log.debug(MainActivity.logTag, "getStringFromResources Exception");
		}
		
		return s;
	}
	
	public void loadHistory(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(Config.HISTORY_PREFS_NAME, Context.MODE_PRIVATE);

		items.clear();
		
		// Reads slots 0 to 49 in order and stops at the first slot without a stored id, because
		// addItem fills slots from 0 upward and only wraps after slot 49. Inserting each entry at
		// the front leaves the list in reverse slot order.
		for (int i = 0; i < 50; i++)
		{
			int evId = sp.getInt(keyId + i, -1);
			int ackId = sp.getInt(keyAck + i, -1);
			if (evId < 0) break;

			String dat = sp.getString(keyDate + i, "?");
			String tim = sp.getString(keyTime + i, "?");
			String cod = sp.getString(keyCode + i, "?");
			String carName = sp.getString(keyCarName + i, "?");

			HistoryItem item = new HistoryItem(evId, ackId, dat, tim, cod, carName);
			items.insertElementAt(item, 0);
		}
		
		// idx holds the slot of the newest saved entry, so the next free slot is one past it, with
		// 49 wrapping to 0. With no entries the index stays as stored, which is 0 on a fresh or
		// cleared store.
		currentIndex = sp.getInt(keyIndex, 0);
				
		if (items.size() > 0)
		{						
			currentIndex++;
			if (currentIndex >= 50) currentIndex = 0;
		}
		
		// Correct vector order
		if (items.size() < 50) return;
		
		int n;
		// Below 50 entries the reversed order is already newest-first. A full ring reads as slots
		// 49 down to 0, and moving the last element to the front currentIndex times brings the
		// newest slot to index 0. For example, idx 4 gives currentIndex 5, and [49..5,4,3,2,1,0]
		// becomes [4,3,2,1,0,49..5].
		for (n = 0; n < currentIndex; n++)
		{
			HistoryItem item = items.lastElement();
			items.remove(items.size() - 1);
			items.insertElementAt(item, 0);
		}
	}
	
	/**
	 * Slot that the next addItem writes to, kept in 0 to 49.
	 */
	public static int currentIndex;
	
	public void saveLatestItem(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(Config.HISTORY_PREFS_NAME, Context.MODE_PRIVATE);
				
		// Precondition: the list is not empty; addItem calls this right after inserting, so index
		// 0 is the new entry.
		HistoryItem item = items.get(0);
			
		// Each key is committed synchronously through its own editor, so every write reaches
		// storage before the method returns; slot 7, for example, uses id7, ack7, dat7 and so on.
		sp.edit().putInt(keyId + currentIndex, item.eventId).commit();
		sp.edit().putInt(keyAck + currentIndex, item.ackId).commit();
		sp.edit().putString(keyDate + currentIndex, item.date).commit();
		sp.edit().putString(keyTime + currentIndex, item.time).commit();
		sp.edit().putString(keyCode + currentIndex, item.code).commit();
		sp.edit().putString(keyCarName + currentIndex, item.carName).commit();
		
		// Written after the item keys; idx names the slot of the newest entry, which loadHistory
		// relies on.
		sp.edit().putInt(keyIndex, currentIndex).commit();
	}

	void addItem(Context context, HistoryItem item)
	{
		// At the cap, the oldest entry at the end is dropped before the new one goes to the front.
		if (items.size() >= 50) items.remove(items.lastElement());
		items.insertElementAt(item, 0);
		
		// Saving comes before the advance, so the entry lands in slot currentIndex and idx records
		// that slot; after slot 49 the index wraps to 0 and the oldest slot is overwritten next.
		saveLatestItem(context);
		
		currentIndex++;
		if (currentIndex >= 50) currentIndex = 0;		
	}
	
	/**
	 * Prefixes for slot keys; renaming one means keys already stored under the old prefix are no
	 * longer read.
	 */
	public final String keyId = "id";
	public final String keyAck = "ack";
	public final String keyDate = "dat";
	public final String keyTime = "tim";
	public final String keyCode = "code";
	public final String keyCarName = "carName";
	public final String keyIndex = "idx";
	
    History(Context context)
    {
		// Set before loading because addEvent and HistoryFragment reach the history through this
		// static field.
		instance = this;

		loadHistory(context);
    }
    
    public static History instance;
}
