/*
 * Shows a help page loaded from the app's assets in a WebView. Long presses are consumed and
 * JavaScript is turned off. The page is chosen by language code, with a tablet variant on large
 * screens and English as the fallback.
 */
package com.obtera.ds.tytan;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.IOException;

public class HelpFragment extends Fragment {

	WebView helpWebView;

	/**
	 * Opens and immediately closes the asset; an IOException means it is missing, so the method
	 * returns false.
	 */
	public static boolean assetExists(Context context, String path) {
		try {
			context.getAssets().open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * For example, "help-de" gives "help-de/help.html" on a phone and "help-de/help_tablets.html"
	 * on a large screen. A null MainActivity.instance selects the phone page.
	 */
	String buildHelpPath(final String code) {
		String path = "";
		if (MainActivity.instance == null || !MainActivity.isLargeScreen(MainActivity.instance)) {
			path = code + "/help.html";
		} else {
			path = code + "/help_tablets.html";
		}
		return path;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		helpWebView = (WebView) getActivity().findViewById(R.id.WebView_Help);
		try {
			// Alpha 1 out of 255 gives an almost fully transparent background.
			helpWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			helpWebView.getSettings().setJavaScriptEnabled(false);
			// Returning true consumes the long press, so the WebView's own long-press handling
			// does not run.
			helpWebView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
			helpWebView.setLongClickable(false);

			// fall back to English help when no localized asset exists
			String helpFilePath = buildHelpPath("help-" + LanguageFragment.getCurrentLanguageCode());
			// The English fallback keeps the same phone or tablet variant.
			if (!assetExists(getActivity(), helpFilePath)) {
				helpFilePath = buildHelpPath("help-en");
			}
			Log.d(MainActivity.logTag, "HelpFragment " + " helpFilePath:" + helpFilePath);
			helpWebView.loadUrl("file:///android_asset/" + helpFilePath);
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(R.layout.fragment_help, container, false);
		} catch (Exception ie) {
			ie.printStackTrace();
		}
		return view;
	}

}
