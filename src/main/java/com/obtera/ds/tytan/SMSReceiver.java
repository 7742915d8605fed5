/*
 * Handles incoming SMS broadcasts. It rebuilds each sender's text from the PDU parts, keeps only
 * senders whose number matches a configured car, and hands their bodies to the app. When
 * MainActivity is in the foreground, the bodies go straight to processSmsBody with the car's
 * index. Otherwise any running instance is finished, the bodies and car indexes are written to a
 * private preferences file, and MainActivity.checkSms is called. The broadcast is aborted only
 * when at least one sender matched a car, so other messages still pass on to other receivers.
 */
package com.obtera.ds.tytan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import java.util.Vector;

public class SMSReceiver extends BroadcastReceiver {
	
	// Returns the index in cars of the car whose phone number matches the sender, -1 if none
	static int findCarIndex(String src)
	{
		if(MainActivity.cars.size() < 1)
			return -1; // car not found
		// Scans in list order and returns the first match, so if two cars share a number the lower
		// index wins.
		for(int i = 0; i < MainActivity.cars.size(); i++)
		{
			// Phone-number comparison, not string equality, so a number stored in one format still
			// matches a sender address written in another (for example with or without a country
			// prefix).
			if(PhoneNumberUtils.compare(MainActivity.cars.get(i).phoneNumber, src))
				return i;
		}
		return -1; // car not found
	}
	
	@Override
	public void onReceive(Context context, Intent smsIntent)
	{
		try {
			// This line has its own try so that an exception while building or writing the log
			// line does not end onReceive.
			Log.write(MainActivity.logTag, ">>> SMSReceiver onReceive:" + smsIntent.getAction());  
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if(smsIntent != null && smsIntent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
		{
		try 
		{
		    // The framework puts the raw PDUs under the "pdus" extra, and a long message arrives
		    // as several PDUs.
		    Object[] pdus = (Object[]) smsIntent.getExtras().get("pdus");
		    SmsMessage[] messages = new SmsMessage[pdus.length];
		    SmsMessage[] msgs = new SmsMessage[messages.length];
		    int messagesnumber = messages.length;
		    for (int i=0; i<pdus.length; i++) 
		    {
		    	messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
		    	msgs[i] = messages[i];
		    }
		    Vector<String> smsFrom = new Vector<String>();
		    Vector<String> smsBody = new Vector<String>();

		    // The first part decides the path. A single PDU or a replace-type message is taken
		    // whole from part 0, and any further parts are not read on that path.
		    SmsMessage sms = messages[0];
		    
		    if (messagesnumber == 1 || sms.isReplace()) 
		    {
			        smsFrom.add(sms.getOriginatingAddress());
			        smsBody.add(sms.getMessageBody());

			        Log.write(MainActivity.logTag, "one partial sms from:" + sms.getOriginatingAddress() );
			        Log.write(MainActivity.logTag, "one partial sms body:\n" + sms.getMessageBody() );
			        
		    }
		    else
		    {
		        // Construct the sms body from the parts of the
		        // message and store it with the originating address
		        for (int i = 0; i < messagesnumber; i += 1) 
		        {
		            String smsaddr = messages[i].getOriginatingAddress();
			        String smstext = messages[i].getMessageBody();
			        Log.write(MainActivity.logTag, "[" + i +"] partial sms from:" + smsaddr );
		            Log.write(MainActivity.logTag, "[" + i +"] partial sms body:\n" + smstext );
		            // Parts are grouped by originating address. A part whose sender is already in
		            // smsFrom is appended to that sender's body at the same index; otherwise the
		            // sender and text start a new pair. For example, parts from A, A, B give
		            // smsFrom [A, B] and smsBody [A1+A2, B1], so both vectors stay index-aligned.
		            boolean concat = false;
		            if(smsFrom.size() > 0) {
			        	for(int n = 0; n < smsFrom.size(); n++) {
			        		if(smsFrom.get(n).equals(smsaddr)) {
			        			// Text is joined in PDU order with no separator.
			        			smsBody.set(n, smsBody.get(n) + smstext);
			        			concat = true;
			        			break;
			        		}
			        	}
			        	if(!concat)
			        	{
			        		smsFrom.add(smsaddr);
			        	}
			        } else {
			        	smsFrom.add(smsaddr);
			        }
		            if(!concat)
		            	smsBody.add(smstext);
		      }
		    }

		    // Settings are reloaded before senders are matched against MainActivity.cars.
		    if(smsFrom.size() > 0)
		    {
		    	Log.write(MainActivity.logTag, "--- onReceive - loadSettings()");
		    	Common.loadSettings(context);
		    	
		    	boolean isSMSfromCarList = false;
		    	// Foreground path: each matched sender's body is processed at once on the running
		    	// MainActivity, and unmatched senders are skipped.
		    	if(MainActivity.instance != null && !MainActivity.instance.inBackground)
		    	{  // already running - show on its display
		    			Log.write(MainActivity.logTag, "--- onReceive - try show information on 'display' on running MainActivity");
		    			Debug.write("--- onReceive - try show information on 'display' on running MainActivity");
		    			for(int i = 0; i < smsFrom.size(); i++)
				    	{
		    				int carindex = findCarIndex(smsFrom.get(i));
		    	    		if(carindex >= 0)
		    	    		{
		    		        	isSMSfromCarList = true;

		    	    			Log.write(MainActivity.logTag, "--- onReceive - try show information on 'display' on running MainActivity     call checkSMS");
		    		        	MainActivity.instance.processSmsBody(smsBody.get(i), carindex);
		    	    		}
				    	}
		        }
		    	else
		    	{  // MainActivity closed - try start
		    		Log.write(MainActivity.logTag, "--- onReceive - try context.startActivity(in)");
		    		Debug.write("--- onReceive - try context.startActivity(in)");
		        
		    		// Background path: matches are collected into parallel vectors, so each body
		    		// stays paired with its car index, and are then copied into arrays.
		    		Vector<String> carSmsBodies = new Vector<String>();
		    		Vector<Integer> carsIndexes = new Vector<Integer>();
		    		
		    		for(int i = 0; i < smsFrom.size(); i++)
			    	{
			        	int carindex = findCarIndex(smsFrom.get(i));
			        	if(carindex >= 0)
			        	{
			        		carSmsBodies.add(smsBody.get(i));
			        		carsIndexes.add(carindex);
			        		isSMSfromCarList = true;
			        	}
			    	}
		    		
		    		if(isSMSfromCarList)
		    		{
		    			Common.setSmsBody(context, true);
		    			
		    			Log.write(MainActivity.logTag, "--- onReceive - try context.startActivity(in)   isSMSfromCarList:" + isSMSfromCarList);
		    			Debug.write("--- onReceive - try context.startActivity(in)   isSMSfromCarList:" + isSMSfromCarList);

			    		int carsNumber = carSmsBodies.size();
			    		String[] smsbodies = new String[carsNumber];
			    		int[] carindexes = new int[carsNumber];
			    		for (int i = 0; i < carsNumber; i++)
			    		{
			    			smsbodies[i] = carSmsBodies.get(i);
			    			carindexes[i] = carsIndexes.get(i);
			    		}
			    		
			    		// An existing background instance is finished and the static reference
			    		// cleared before saving, meeting the precondition noted at the checkSms
			    		// call.
			    		if(MainActivity.instance != null)
						{
							try {
								MainActivity.instance.finish();
								MainActivity.instance = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
			    		
			    		// Save the bodies for MainActivity to process
			    		SharedPreferences mPrefs = context.getSharedPreferences("com.obtera.ds.tytan.smsbodies", Context.MODE_PRIVATE);
			        	// Each body and its car index share the suffix i (sms_body0 with
			        	// sms_body_car_index0, and so on). The count is written after the loop, so
			        	// a reader can loop from 0 to sms_bodies_number - 1; commit() writes
			        	// synchronously, so all values are stored before checkSms runs.
			        	for(int i=0; i<smsbodies.length; i++)
			            {
			        		mPrefs.edit().putString("sms_body" + i, smsbodies[i]).commit();
			            	mPrefs.edit().putInt("sms_body_car_index" + i, carindexes[i]).commit();
			            }
			        	mPrefs.edit().putInt("sms_bodies_number", smsbodies.length).commit();
			        	
			        	new History(context);
			            	
			        	Common.initSoundManager(context);
			        	
			        	MainActivity.checkSms(context); // MainActivity.instance must be null before
			        }
		    	}

		    	// Aborting this ordered broadcast only when a car matched leaves messages from
		    	// other numbers for other receivers.
		    	if(isSMSfromCarList)
		    		abortBroadcast();

		    	Log.write(MainActivity.logTag, "-----------------------------------");
		    }
		    
        } catch (Exception e) {
        	// Any failure in parsing or dispatch is only printed, and the END log line below still
        	// runs.
        	e.printStackTrace();
        }
		}
		Log.write(MainActivity.logTag, "--- SMSReceiver onReceive - END");
	}
}
