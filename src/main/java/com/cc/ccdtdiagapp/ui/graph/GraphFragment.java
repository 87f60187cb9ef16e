/*
 * A fragment that adds nothing to Fragment and has no views.
 */
package com.cc.ccdtdiagapp.ui.graph;

import androidx.fragment.app.Fragment;

public class GraphFragment extends Fragment {

    public GraphFragment() {
        // Required empty public constructor
    }
}
