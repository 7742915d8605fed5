/*
 * Shows the About page: it picks a localized HTML asset, inserts the app's version name and loads
 * the result into a WebView. The asset path is built from the current language code and screen
 * size, and falls back to the English folder when the localized file is absent. The two static
 * helpers read the asset into a string, and return an empty string when there is no MainActivity
 * instance. Failures are printed and leave the page or version text at its default instead of
 * stopping the fragment.
 */
package com.obtera.ds.tytan;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * О программе, текст на форме
 */
public class AboutFragment extends Fragment
{
    /** Чтение потока в строку */
    public static String readStream(InputStream is) throws IOException
    {
        // Lines are read one at a time and each gets a "\n" appended, so the result always ends
        // with a newline when the stream had any content, and "\r\n" endings come out as "\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
        {
            sb.append(line);
            sb.append("\n");
        }
        // Closing the reader also closes the stream passed in.
        reader.close();
        return sb.toString();
    }

    /** Чтение ассета в строку */
    public static String readAsset(String assetFileName) throws IOException
    {
        String str = "";
        // Assets are reached through the running MainActivity, so with no instance this returns
        // the empty string without opening anything; an IOException from open or read propagates
        // to the caller.
        if (MainActivity.instance != null)
        {
            AssetManager am = MainActivity.instance.getAssets();
            InputStream is = am.open(assetFileName);
            str = readStream(is);
            is.close();
        }

        return str;
    }

    WebView webView;
    TextView statusText;
    TextView titleText, subtitleText;
    Button okButton;


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up in the activity, which works because this callback runs after
        // onCreateView's layout is attached.
        webView = (WebView) getActivity().findViewById(R.id.webView);
        okButton = (Button) getActivity().findViewById(R.id.okButton);
        titleText = (TextView) getActivity().findViewById(R.id.title);
        subtitleText = (TextView) getActivity().findViewById(R.id.subtitle);
        statusText = (TextView) getActivity().findViewById(R.id.about_status_text);

        try
        {
            // An alpha of 1 out of 255 makes the WebView background almost fully transparent, so
            // whatever is behind it shows through.
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Returning true marks the long press as handled, so the WebView's own
                    // long-press handling does not run.
                    return true;
                }
            });
            webView.setLongClickable(false);

            statusText.setText("");

            //подбираем локализированную версию файла
            String htmlFileName = "about.html";
            if (MainActivity.isLargeScreen(MainActivity.instance))
                htmlFileName = "about_tablets.html";

            Log.debug(MainActivity.logTag, "AboutFragment onActivityCreated()  htmlFileName:" + htmlFileName);
            // For example, with a language code of "de" on a phone this gives
            // "about-de/about.html", and the check below swaps in "about-en/about.html" if that
            // file is missing.
            String strAboutFilePath = "about-" + LanguageFragment.getCurrentLanguageCode() + "/" + htmlFileName;

            //проверка на существование
            if (!HelpFragment.assetExists(getActivity(), strAboutFilePath))
                strAboutFilePath = "about-en" + "/" + htmlFileName;

            //версия
            Log.debug(MainActivity.logTag, "AboutFragment onActivityCreated() localized strAboutFilePath:" + strAboutFilePath);
            String versionName = "not found";
            try
            {
                // If the package lookup fails, the page shows the text "not found" in place of the
                // version.
                versionName = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0).versionName;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            //текст страницы
            String strHTML = "";
            try
            {
                strHTML = readAsset(strAboutFilePath);
                // Each %version_name% placeholder in the HTML is replaced; if reading the asset
                // fails, strHTML stays empty and a blank page is loaded.
                strHTML = strHTML.replace("%version_name%", versionName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            Log.debug(MainActivity.logTag, "AboutFragment onActivityCreated() strHTML:" + strHTML);

            // Passing the page as base64 stops loadData from treating characters such as % or # in
            // the markup as URL syntax.
            String str64 = Base64.encodeToString(strHTML.getBytes(), Base64.NO_PADDING);
            webView.loadData(str64, "text/html", "base64");

            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MainActivity.instance.showExitDialog(false);
                }
            });

            // The shared title and subtitle views are hidden while this page is shown.
            titleText.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }


}
