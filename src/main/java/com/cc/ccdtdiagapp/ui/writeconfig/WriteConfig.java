/*
 * A fragment with no views or behaviour beyond Fragment's own.
 */
package com.cc.ccdtdiagapp.ui.writeconfig;

import androidx.fragment.app.Fragment;

public class WriteConfig extends Fragment {

    public WriteConfig() {
        // Required empty public constructor
    }
}
