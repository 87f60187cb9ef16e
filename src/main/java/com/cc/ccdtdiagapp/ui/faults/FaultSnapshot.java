/*
 * Sends one SNAPSHOT request for the snapshot number in its arguments and shows the reply as name
 * and value rows. The receiver is registered before the request and removed in onDestroyView, so
 * only replies that arrive while the view exists are shown.
 * CCDTReqAndResUtilities.showSnapshotList does the parsing, and FaultAttribute.rows turns its
 * FaultDataModel list into rows for ContainerFragment.RowAdapter.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ContainerFragment;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.util.ArrayList;

import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.SNAPSHOT;

/**
 * The contents of one snapshot: FaultPageAdapter passes its 1-based number as "sendReqFor".
 */
public class FaultSnapshot extends Fragment {

    private RecyclerView detailList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fault_detail, container, false);
        int snapshot = requireArguments().getInt("sendReqFor");
        ((TextView) view.findViewById(R.id.detailTitle)).setText("SnapShot " + snapshot);
        detailList = view.findViewById(R.id.detailList);
        detailList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Registered before the request goes out, so the reply cannot arrive with no one
        // listening.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(snapshotReceiver, new IntentFilter("Snapshot_Attribute_Download"));
        // "ResponseFor" names the same action the receiver listens for, and is set before the
        // request leaves.
        PrefManager.setStringDefaults("ResponseFor", "Snapshot_Attribute_Download", CCDTDiagApp.getAppContext());
        ArrayList<Object> snapshotNumber = new ArrayList<>();
        snapshotNumber.add(snapshot);
        // The snapshot number is the only value sent, and paramNames and didArray are empty; for
        // example, snapshot 2 sends paramValues [2]. The request is logged in "Subscribe" under
        // "Snapshot Request".
        CCDTDiagApp.startIntentServiceWithGivenExtras(SNAPSHOT, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()),
                0, 0, 1, new ArrayList<>(), snapshotNumber, new byte[]{}, "Subscribe", "Snapshot Request");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(snapshotReceiver);
    }

    private final BroadcastReceiver snapshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            detailList.setAdapter(new ContainerFragment.RowAdapter(FaultAttribute.rows(CCDTReqAndResUtilities.showSnapshotList(intent.getByteArrayExtra("responseBytes")))));
        }
    };
}
