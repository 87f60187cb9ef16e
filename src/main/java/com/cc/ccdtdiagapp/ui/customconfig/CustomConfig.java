/*
 * A fragment that adds nothing to Fragment and shows no views.
 */
package com.cc.ccdtdiagapp.ui.customconfig;

import androidx.fragment.app.Fragment;

public class CustomConfig extends Fragment {

    public CustomConfig() {
        // Required empty public constructor
    }
}
