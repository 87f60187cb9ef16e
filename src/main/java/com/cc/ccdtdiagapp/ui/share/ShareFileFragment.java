/*
 * An empty fragment; its interface lets the host reopen a Fault tab by index once sharing is done.
 */
package com.cc.ccdtdiagapp.ui.share;

import androidx.fragment.app.Fragment;

public class ShareFileFragment extends Fragment {

    /** Tells the host which fault page to reopen after sharing. */
    public interface SendPageNoAfterShare {
        void sendPageNoAfterShare(int faultPageIndex);
    }

    public ShareFileFragment() {
        // Required empty public constructor
    }
}
