/*
 * Placeholder fragment that only inflates the dummy_fragment layout into its container, without
 * attaching it, and has no other behavior.
 */
package com.obtera.ds.tytan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class DummyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dummy_fragment,container,false);
    }
}
