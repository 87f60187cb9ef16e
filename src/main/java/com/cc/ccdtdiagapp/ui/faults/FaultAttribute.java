/*
 * When its view is created, it registers for "Fault_Attribute_Download" and then sends a
 * FAULT_ATTRIBUTE request carrying the one DTC from its arguments. CCDTReqAndResUtilities parses
 * the reply bytes into FaultDataModel rows, and rows() turns them into the three-column rows of
 * ContainerFragment.RowAdapter. FaultSnapshot uses rows() as well.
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
import java.util.List;

import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.FAULT_ATTRIBUTE;

/**
 * The attributes of one fault: FaultPageAdapter passes its DTC as "sendReqFor".
 */
public class FaultAttribute extends Fragment {

    private RecyclerView detailList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fault_detail, container, false);
        Bundle arguments = requireArguments();
        ((TextView) view.findViewById(R.id.detailTitle)).setText(arguments.getString("dtccode") + "  " + arguments.getString("ecu")
                + "  " + arguments.getString("description") + "  " + arguments.getString("severity"));
        detailList = view.findViewById(R.id.detailList);
        detailList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Registered before the request is sent, so even a fast reply is not missed.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(attributeReceiver, new IntentFilter("Fault_Attribute_Download"));
        // Stores under "ResponseFor" the same action the receiver listens for, and does so before
        // the request leaves.
        PrefManager.setStringDefaults("ResponseFor", "Fault_Attribute_Download", CCDTDiagApp.getAppContext());
        ArrayList<Object> faultCode = new ArrayList<>();
        faultCode.add(arguments.getInt("sendReqFor"));
        // paramNames is empty and paramValues holds only the DTC; the empty didArray adds nothing
        // to the payload, and the non-empty folder "Subscribe" has the request logged under "Fault
        // Attribute Request".
        CCDTDiagApp.startIntentServiceWithGivenExtras(FAULT_ATTRIBUTE, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()),
                0, 0, 1, new ArrayList<>(), faultCode, new byte[]{}, "Subscribe", "Fault Attribute Request");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, so a reply that comes after the view is
        // gone never touches detailList.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(attributeReceiver);
    }

    private final BroadcastReceiver attributeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            detailList.setAdapter(new ContainerFragment.RowAdapter(rows(CCDTReqAndResUtilities.showFaultListAttribute(intent.getByteArrayExtra("responseBytes")))));
        }
    };

    /** Name and value of each row that CCDTReqAndResUtilities made. */
    static List<String[]> rows(List<FaultDataModel> faults) {
        List<String[]> rows = new ArrayList<>();
        // A null result gives an empty list, so the table is cleared instead of failing.
        if (faults != null) {
            // ecuName fills the name column and faultDescription the value column; the unit column
            // is always blank.
            for (FaultDataModel fault : faults)
                rows.add(new String[]{fault.getEcuName(), fault.getFaultDescription(), ""});
        }
        return rows;
    }
}
