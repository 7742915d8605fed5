/*
 * Shows a title, a subtitle and a map page for the position held in its static fields.
 * onActivityCreated fills the text views and loads a local page, chosen by the current language
 * code, into the WebView. About a second later it replaces that page with a map URL built from
 * latitude and longitude.
 */
package com.obtera.ds.tytan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class MapsFragment extends Fragment
{		
	/**
	 * Read once in onActivityCreated, so later changes are not shown until the fragment is set up
	 * again.
	 */
	public static String titleText = "";
	public static String subtitleText = "";	
	public static float latitude;
	public static float longitude;
	
	TextView titleView;	
	TextView subtitleView;	
	
	WebView webView;	
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; the delayed map load is
	 * posted through it.
	 */
	private Handler mainHandler = new Handler();	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
        Activity containerActivity = MainActivity.instance;
		
        try
        {
			titleView = (TextView)containerActivity.findViewById(R.id.titleView);
			subtitleView = (TextView)containerActivity.findViewById(R.id.subtitleView);
			
			webView = (WebView)containerActivity.findViewById(R.id.footerWebView);
			
			titleView.setText(titleText);
			subtitleView.setText(subtitleText);

			// A plain WebViewClient keeps link navigation inside this WebView instead of handing
			// it to another app.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient());			
			
			String currentLanguageCode = LanguageFragment.getCurrentLanguageCode();
			
			// The asset name follows gps-<code>.html, e.g. gps-pl.html when the current language
			// is pl.
			webView.loadUrl("file:///android_asset/gps-" + currentLanguageCode + ".html");
						
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						// The sleep runs off the UI thread; if any setup step above throws, this
						// thread never starts.
						Thread.sleep(1000);
					} 
					catch (Exception e) { }	

					mainHandler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							webView.loadUrl(getMapUrl());							
						}
					});
				}
				
			}).start();	
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
	}	
	
	String getMapUrl()
	{
		// Floats are joined in their default text form, e.g. 52.25 and 21.0 give place/52.25+21.0.
		return "https://www.google.com/maps/place/" + latitude + "+" + longitude;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{  
		View v = null; 
		
        try
        {
			v = inflater.inflate(R.layout.fragment_map, container, false);  
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        
        return v;
    }		
}
