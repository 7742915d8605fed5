/*
 * Shows one history event in detail. setItem stores the event, then onActivityCreated looks up the
 * views through the activity and calls setupDetails, which fills in the title, date, description
 * and an HTML body in a WebView, and wires map and route buttons for two event types. The header
 * shows the current date and time, refreshed each second by a timer that onDestroyView cancels.
 * The static fromHistory flag decides footer visibility, what back does and which navigator page
 * the map opens.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class DetailsFragment extends Fragment
{
	WebView webView;
	Timer refreshTimer=null;
	TextView headerText;
	TextView footerText;
	TextView vehicleNameText;
	TextView titleText;
	TextView dateText;
	TextView backButton;
	TextView contentText;
	LinearLayout actionLayout;
	TextView mapButton;
	TextView routeButton;
	static int cachedIndex=-1;
	/**
	 * Static, so it is shared by all instances and must be set before the fragment is shown.
	 */
	public static boolean fromHistory=false;
	/**
	 * While null, setupDetails fills only the vehicle name, footer and header.
	 */
	HistoryListItem item=null;
	
	void setupDetails()
	{
	    Log.debug(MainActivity.logTag,"DetailsFragment init()");
		try
		{
			if (MainActivity.instance!=null)
				vehicleNameText.setText(MainActivity.getActiveCarTitle());
		    backButton.setOnClickListener(new View.OnClickListener() 
		    {
		        @Override
		        public void onClick(View v) 
		        {
		        	goBack();
		        }
		    });

		    if (item!=null)
		    {
		    	titleText.setText(item.carName);
		    	dateText.setText(item.date+"  "+item.time);
		    	contentText.requestFocus();
		    	
		    	// A negative ackId means the event's own description is shown; otherwise the title
		    	// for the ackId is shown.
		    	if (item.ackId<0)
		    		contentText.setText(History.instance.getEventDescription(item.eventId));
		    	else
		    		contentText.setText(History.instance.getEventTitle(item.ackId));
		    	
		        // JavaScript is off, and long clicks are consumed and disabled so no selection
		        // menu opens on the web content.
		        webView.getSettings().setJavaScriptEnabled(false);
		        webView.setOnLongClickListener(new View.OnLongClickListener() 
		        {
		            @Override
		            public boolean onLongClick(View v) 
		            {
		                return true;
		            }
		        });
		        webView.setLongClickable(false);

		        // Events 1001 and 1011 get one background color and all others another; those two
		        // also get a drawable background after loading, and their layout is replaced
		        // further down.
		        if ((item.eventId==1001)||(item.eventId==1011))
		        {
					webView.setBackgroundColor(Color.parseColor("#FF7300"));
		        }
				else
				{
					webView.setBackgroundColor(Color.parseColor("#1AB6FF"));
				}

		        String strHTML="";
				if (MainActivity.isLargeScreen(MainActivity.instance))
				{
					Log.debug(MainActivity.logTag,"DetailsFragment init() is tablet");
					// On large screens a style rule that sets every element to 27pt is placed
					// before the body.
					strHTML="<style>*{font-size:27pt;}</style>";
				}
				else
				{
					Log.debug(MainActivity.logTag,"DetailsFragment init() is no tablet");
				}
				
		        // embed HTML; this event type is escaped and shown as plain text
				if (item.eventId==1010)
				{
					// Example: the text "a<b" followed by a newline and "c" becomes
					// "a&#60;b<br>c". replaceAll takes a regex, but these patterns have no special
					// characters.
					strHTML+=item.text.replaceAll("<","&#60;").replaceAll(">","&#62;").replaceAll("\n","<br>");
				}
				else
					strHTML+=item.text;

				Log.debug(MainActivity.logTag,"strHTML.:\n"+strHTML);
		        // The body is Base64 encoded and loaded with the "base64" encoding, so characters
		        // such as '#' or '%' in the HTML are not read as part of a data URL.
		        String encodedHtml=Base64.encodeToString(strHTML.getBytes(),Base64.NO_PADDING);
		        webView.loadData(encodedHtml,"text/html","base64");
				if ((item.eventId==1001)||(item.eventId==1011))
				{
					webView.setBackgroundResource(R.drawable.webview_background);
				}
				
		        // Only events 1003 and 1005 get map and route actions; for every other event both
		        // buttons and their row are hidden.
		        if ((item.eventId==1003)||(item.eventId==1005))
		        {
		            mapButton.setOnClickListener(new View.OnClickListener() 
		            {
		                @Override
		                public void onClick(View v) 
		                {
		                	showOnMap();
		                }
		            });
		            routeButton.setOnClickListener(new View.OnClickListener() 
		            {
		                @Override
		                public void onClick(View v) 
		                {
		                	openInBrowser();
		                }
		            });
		        }		        
		        else
		        {
		            mapButton.setVisibility(View.GONE);
		            actionLayout.setVisibility(View.GONE);
		            routeButton.setVisibility(View.GONE);
		        }		        
		    }
		    
			footerText.setVisibility((fromHistory)?View.VISIBLE:View.GONE);
			if ((item!=null)&&((item.eventId==1001)||(item.eventId==1011)))
			{
				LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with a parent attaches the new layout and returns that parent, so root
				// is details_root itself. Removing its children then leaves only the lock content.
				ViewGroup root=(RelativeLayout)inflater.inflate(R.layout.layout_details,(ViewGroup)getActivity().findViewById(R.id.details_root));
				RelativeLayout content=(RelativeLayout)inflater.inflate(R.layout.item_lock,null,false);
				root.removeAllViews();
				root.addView(content);
			}
		    
			// The header is filled at once rather than waiting for the first timer tick.
			updateHeader();
		    // One second header refresh, cancelled in onDestroyView.
		    refreshTimer=new Timer();
		    refreshTimer.schedule(new HeaderRefreshTask(),1000,1000);		    	
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.debug(MainActivity.logTag,"DetailsFragment init() Exception:"+e);
		}
	}
	
	void goBack()
	{
		// Opened from History: back goes there, so home is not reset first.
		if (!fromHistory)
			HomeFragment.instance.showHome();
	    Navigator.pressBack(getActivity());
	}
	
	/**
	 * Opens a map web address that is centered on the event's coordinates, marks them and uses
	 * zoom level 16, through ACTION_VIEW. If no app can handle it, the exception is logged.
	 */
	void openInBrowser()
	{
	    Log.debug(MainActivity.logTag,"DetailsFragment onClickOpenBrowser()");
	    try 
	    {   
	    	String strUri="https://maps.google.com/?ll="+item.latitude+","+item.longitude+"&q="+item.latitude+","+item.longitude+"&z=16";
	        Intent openBrowser=new Intent(Intent.ACTION_VIEW);
	        openBrowser.setData(Uri.parse(strUri));
	        startActivity(openBrowser);
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        Log.debug(MainActivity.logTag,"DetailsFragment onClickOpenBrowser() Exception:"+e);
	    }
	}
    /**
     * Passes the coordinates and labels through static MapsFragment fields before opening the
     * navigator page, with page argument 2 when opened from history and 1 otherwise.
     */
    void showOnMap()
    {
        MapsFragment.latitude=item.latitude;
        MapsFragment.longitude=item.longitude;
        MapsFragment.titleText=item.carName;
        MapsFragment.subtitleText=item.date+", "+item.time;
        if (MainActivity.instance!=null)
        	MainActivity.instance.openNavigatorPage(false,(fromHistory)?2:1);
    }
	
	/**
	 * Must be called before onActivityCreated, because setupDetails reads the item only once.
	 */
	public void setItem(HistoryListItem item)
	{
		this.item=item;
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.debug(MainActivity.logTag,"DetailsFragment onActivityCreated()");
		// The views are looked up through the activity, so this relies on the view from
		// onCreateView already being attached.
		vehicleNameText=(TextView) getActivity().findViewById(R.id.txt_details_vehicle);
		footerText=(TextView) getActivity().findViewById(R.id.txt_details_footer);
		headerText=(TextView) getActivity().findViewById(R.id.text_details_header);
		titleText=(TextView) getActivity().findViewById(R.id.details_title);
		dateText=(TextView) getActivity().findViewById(R.id.details_date);
		contentText=(TextView) getActivity().findViewById(R.id.details_content);
		backButton=(TextView) getActivity().findViewById(R.id.details_button);
		actionLayout=(LinearLayout) getActivity().findViewById(R.id.details_action);
		mapButton=(TextView) getActivity().findViewById(R.id.details_map);
		routeButton=(TextView) getActivity().findViewById(R.id.details_route);
		webView=(WebView) getActivity().findViewById(R.id.details_webview);
    	setupDetails();
	}
	
	/**
	 * Runs on the Timer thread and posts the header update to the UI thread; ticks are dropped
	 * while no MainActivity instance exists.
	 */
	class HeaderRefreshTask extends TimerTask 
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
	                	updateHeader();
	                }
	            });
	        }
	    }
	}
	    
	void updateHeader()
	{
		try
		{
		    if (headerText!=null)
		    {
		    	String headerString=Common.getCurrentDate()+"  "+Common.getCurrentTime();
		    	// When the debug flag is set, Parser.lastStatus plus one is appended after "v:".
		    	if (Common.debugTestDetailsAppearance)
		    		headerString+="   v:"+(Parser.lastStatus+1);
		    	headerText.setText(headerString);
		    }
		   
		    contentText.setSelectAllOnFocus(true);
		    contentText.setSelected(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The timer is cancelled but not cleared, and setupDetails builds a new one the next time
		// it runs.
		if (refreshTimer!=null)
			refreshTimer.cancel();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View v=null;
		
		try
		{
			// If inflation throws, the error is printed and null is returned.
			v=inflater.inflate(R.layout.layout_details,container,false);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		
		return v;
	}
}
