/*
 * Lists one button per supported language and switches the app to the language that is tapped.
 * onStart posts initButtons to the UI thread, which rebuilds the buttons from the parallel
 * localeCodes and languageLabelIds arrays and tags each button with its index. onClick maps that
 * tag back to a locale code, applies and saves it, then recreates MainActivity on Android 7.0 and
 * later or re-shows the settings screen on older versions. getCurrentLanguageCode is a static
 * helper that MapsFragment also uses to pick a code from this list.
 */
package com.obtera.ds.tytan;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class LanguageFragment extends Fragment implements View.OnClickListener
{	
	LinearLayout buttonContainer;
	
	static String getCurrentLanguageCode()
	{
		// Returns Common.language when it appears in localeCodes and otherwise falls back to the
		// first code; "cz", for example, is not in the list and yields "en".
		String result = Common.language;

		boolean found = false;
		
		for (int i = 0; i < localeCodes.length; i++)
		{
			if (result.equals(localeCodes[i]))
			{
				found = true;
				break;
			}
		}
		
		if (!found) result = localeCodes[0];
		
		return result;
	}
	
	void refreshMainActivity()
	{
		// onClick calls this instead of recreating the activity on versions before 7.0; it
		// re-shows settings, selects the status tab and reruns the startup hook.
		Navigator.showSettingsFragment(getActivity());
		
		if (MainActivity.instance != null)
		{
			MainActivity.instance.selectStatusTab();
			MainActivity.instance.onStartupHook();
		}
	}	
	
	void initButtons()
	{
		Log.info(MainActivity.logTag, "LanguageFragment initButtons()");
		
		try 
		{		
			buttonContainer = (LinearLayout)getActivity().findViewById(R.id.linearLayoutButtons);
			buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			// onStart runs again on return from the background, with the view and its buttons kept
			buttonContainer.removeAllViews();
			
			for (int i = 0; i < localeCodes.length; i++)
			{
				Button button = new Button(getActivity());
				// Label and tag share index i, so localeCodes and languageLabelIds must keep the
				// same length and order.
				button.setText(languageLabelIds[i]);
				button.setOnClickListener(this);
				button.setTag(i);
				button.setTextColor(Color.WHITE);
				
				// The one-argument setTextSize uses scaled pixels: 24 on large screens, 18
				// otherwise.
				if (MainActivity.isLargeScreen(MainActivity.instance))
				{
					button.setTextSize(24);
				}
				else button.setTextSize(18);
				
				LinearLayout.LayoutParams ll;
				
				if (MainActivity.isLargeScreen(MainActivity.instance))
				{
					int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
					int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
					ll = new LinearLayout.LayoutParams(width, height);
				}
				else
				{
					int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
					ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				}
				
				// A 15 dp margin in pixels; every button gets three times that at the sides, and
				// the last one gets five times at the bottom. At density 2, for example, 30 px
				// gives 90 px sides and a 150 px bottom margin.
				int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

				if (i == localeCodes.length - 1)
				{			
					ll.setMargins(margin * 3, margin, margin * 3, margin * 5);
					
				}
				else ll.setMargins(margin * 3, margin, margin * 3, margin);
				
				button.setLayoutParams(ll);
				button.setBackgroundResource(R.drawable.button_special3);
				buttonContainer.addView(button);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.error(MainActivity.logTag, "LanguageFragment initButtons() Exception:" + e.toString());
		}
	}		

	@Override
	public void onStart() 
	{
		super.onStart();
		
		Log.debug(MainActivity.logTag, "HomeFragment onStart() ");
					
		// Posts initButtons to the UI thread so it runs after onStart returns;
		// MainActivity.instance must be set.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				MainActivity.instance.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						initButtons();
					}
				});
			}
		}).start();				
	}		

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		Log.info(MainActivity.logTag, "LanguageFragment onActivityCreated()");
	}		
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Log.info(MainActivity.logTag, "LanguageFragment onCreate()");
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{  
		Log.info(MainActivity.logTag, "LanguageFragment onCreateView()");
		
		View v = null; 

		try
		{
			v = inflater.inflate(R.layout.fragment_language, container, false);  
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

        return v;
    }	
	
	public static String[] localeCodes = 
	{
		"en",
		"pl",
		"de",
		"lt",
		"ee",
		"ru",
		"gr",
		"cs"		
	};

	/**
	 * Same order as localeCodes, differing only in the last entry, cz against cs.
	 */
	public static String[] legacyLanguageCodes = 
	{
		"en",
		"pl",
		"de",
		"lt",
		"ee",
		"ru",		
		"gr",
		"cz"
	};
	
	int[] languageLabelIds = 
	{
		R.string.english,
		R.string.polish,
		R.string.german,
		R.string.lithuanian,
		R.string.estonian,
		R.string.russian,
		R.string.greek,
		R.string.czech
	};
	
	@Override
	public void onClick(View view) 
    {
		// The tag is the array index that initButtons set on the button.
		int tag = (int)view.getTag();
		
		// Tags outside the code table are ignored.
		if (tag >= 0 && tag < localeCodes.length)
		{
			Log.info(MainActivity.logTag, "LanguageFragment onClick() tag: " + tag);					
			
			HomeFragment.lastUpdateTime = System.currentTimeMillis();
			
			Common.setLocale(getActivity(), localeCodes[tag]);
			Common.saveSettings(getActivity());
			
			// From API 24 the whole activity is recreated after two MainActivity flags are set;
			// older versions take the refreshMainActivity path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				MainActivity.temporaryEnterCodeDisabled = true;
				MainActivity.enterCodeSkipped = true;
				
				MainActivity.instance.recreate();				
			}
			else
			{
				refreshMainActivity();
			}
		}
    }	
}
