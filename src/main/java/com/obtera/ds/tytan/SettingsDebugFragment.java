/*
 * Fragment that inflates the fragment_settings layout and adds no behaviour of its own;
 * onActivityCreated only defers to the superclass.
 */
package com.obtera.ds.tytan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SettingsDebugFragment extends Fragment {
    int pendingCount = 0;
    int requestCode = 1001;
    public SettingsDebugFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // If inflation throws, the stack trace is printed and null is returned, leaving the
            // fragment without a view.
            return inflater.inflate(R.layout.fragment_settings, container, false);
        }   catch  (Exception e)  {
            e.printStackTrace();
            return null;
        }
    }
}
