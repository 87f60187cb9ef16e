/*
 * Shows one section of the home page, chosen by the "homepage" argument, as a row of tabs over a
 * RecyclerView. Selecting a tab, or resuming, calls requestPage, which asks the host activity for
 * that tab's data; the host must implement SendPageNumber. Replies arrive as local broadcasts
 * whose actions come from GROUPS, and the receiver is registered only between onResume and
 * onPause. Fault replies become FaultDataModel lists for FaultPageAdapter, and all other replies
 * are JSON turned into name, value and unit rows for RowAdapter.
 */
package com.cc.ccdtdiagapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.ui.faults.FaultPageAdapter;
import com.cc.ccdtdiagapp.ui.header.Header;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.FAULTLIST_ALL;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.FAULTLIST_SINCE_RESET;

/**
 * The tabbed page of Car, BMS, VCM, MCU, Fault and Settings. A tab change asks the host (SubHome) for that
 * tab's request; the reply is shown as rows, the Fault tabs through FaultPageAdapter.
 */
public class ContainerFragment extends Fragment {

    /**
     * Static and shared by every instance: true from onPause until the next onResume of any
     * ContainerFragment.
     */
    public static boolean isContainerPaused = false;

    public interface SendPageNumber {
        void sendPageNumber(int position, String clickedItem);
    }

    /**
     * Tab titles for each section; the index of the selected tab is what requestPage sends to the
     * host.
     */
    private static final Map<String, int[]> TABS = new HashMap<>();
    /**
     * Broadcast actions each section listens for. Fault has six actions for four tabs: the last
     * two are replies to clear requests, which only trigger a fresh request.
     */
    private static final Map<String, String[]> GROUPS = new HashMap<>();
    /**
     * Indexed by Fault tab position, so its order must match the Fault entry of TABS.
     */
    private static final String[] FAULT_PAGES = {"Active", "List All", "List Reset", "Snap Shot"};

    static {
        TABS.put("Car", new int[]{R.string.tab_general, R.string.tab_about, R.string.tab_configuration, R.string.tab_usage, R.string.tab_factory, R.string.tab_eps});
        TABS.put("BMS", new int[]{R.string.tab_general, R.string.tab_about, R.string.tab_usage});
        TABS.put("MCU", new int[]{R.string.tab_general, R.string.tab_about, R.string.tab_usage});
        TABS.put("VCM", new int[]{R.string.tab_general, R.string.tab_about, R.string.tab_signals_in, R.string.tab_signals_out});
        TABS.put("Fault", new int[]{R.string.tab_active, R.string.tab_list_all, R.string.tab_list_reset, R.string.tab_snapshot});
        // Settings has no tabs, so requestPage returns at once and no request is ever sent for it.
        TABS.put("Settings", new int[]{});
        GROUPS.put("Car", new String[]{"CarGeneralId", "CarAboutId", "CarConfigurationid", "CarUsageId", "FactoryConfiguration", "EPS"});
        GROUPS.put("BMS", new String[]{"BMSGeneralId", "BMSAboutId", "BMSUsageId"});
        GROUPS.put("MCU", new String[]{"MCUGeneralId", "MCUAboutId", "MCUUsageId"});
        GROUPS.put("VCM", new String[]{"VCMGeneralId", "VCMAboutId", "VCMSignalsInputId", "VCMSignalsOutputId"});
        GROUPS.put("Fault", new String[]{"ActiveFault", "FAULTLIST_ALL_COMMAND_ID", "FAULTLIST_SINCE_RESET_COMMAND_ID",
                "FAULT_SNAPSHOT_LIST_COMMAND_ID", "Faults_ClearFaults", "Faults_ClearFaultCounts"});
        GROUPS.put("Settings", new String[]{});
    }

    private String item;
    private TabLayout tabLayout;
    private RecyclerView dataList;
    /**
     * Fault rows gathered across several list replies; the field keeps them between replies so the
     * sets add up.
     */
    private final ArrayList<FaultDataModel> faultList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_container, container, false);
        Bundle arguments = getArguments();
        // The argument must be a key of TABS and GROUPS; any other value makes the map lookups
        // return null and the loops over them fail.
        item = arguments.getString("homepage");
        tabLayout = view.findViewById(R.id.tabLayout);
        dataList = view.findViewById(R.id.dataList);
        dataList.setLayoutManager(new LinearLayoutManager(getContext()));
        for (int tab : TABS.get(item)) {
            tabLayout.addTab(tabLayout.newTab().setText(tab));
        }
        if (item.equals("Settings")) {
            Button enableLog = view.findViewById(R.id.btnEnableLog);
            enableLog.setVisibility(View.VISIBLE);
            enableLog.setOnClickListener(v -> Header.EnableLogWrite(requireActivity()));
        }
        // The share page hands back the Fault tab that was open.
        if (arguments.getBoolean("fromSharePage", false)) {
            // Selected before the listener is added below, so this selection sends no request
            // itself; the request in onResume then asks for the tab selected here.
            tabLayout.getTabAt(arguments.getInt("position", 0)).select();
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only onTabSelected sends a request; tapping the tab that is already selected
                // sends nothing.
                requestPage();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        isContainerPaused = false;
        IntentFilter filter = new IntentFilter();
        // The filter is built from the same section key, so only this section's replies reach
        // pageReceiver.
        for (String action : GROUPS.get(item)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(pageReceiver, filter);
        // Sent only after the receiver is registered, so the reply cannot arrive before anyone is
        // listening.
        requestPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        isContainerPaused = true;
        // Replies that arrive while paused are dropped; the request in onResume fetches the data
        // again.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(pageReceiver);
    }

    /**
     * Sends the selected tab's request through the host, ending a periodic one first.
     */
    private void requestPage() {
        if (tabLayout.getTabCount() == 0)
            return;
        if (AppConstant.isPrevOnePeriodicReq)
            AppUtility.sendUnsubscribeRequest();
        ((SendPageNumber) requireActivity()).sendPageNumber(tabLayout.getSelectedTabPosition(), item);
    }

    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception, such as a missing extra or malformed JSON, is caught below and
                // logged, and the list keeps what it showed before.
                switch (intent.getAction()) {
                    case "ActiveFault":
                        // Active faults go to tab 0 and replace the shown list outright; nothing
                        // is gathered for them.
                        showFaults(CCDTReqAndResUtilities.updateActiveFaults(intent.getIntegerArrayListExtra("activeFaults")), 0);
                        break;
                    case "FAULTLIST_ALL_COMMAND_ID":
                    case "FAULTLIST_SINCE_RESET_COMMAND_ID":
                        // One reply a fault set; the first set starts the list again.
                        byte[] response = intent.getByteArrayExtra("responseBytes");
                        // The action chooses both the list kind passed to the parser and the
                        // target tab: list-all goes to tab 1, since-reset to tab 2.
                        boolean listAll = intent.getAction().equals("FAULTLIST_ALL_COMMAND_ID");
                        if (response[10] == 1)
                            faultList.clear();
                        faultList.addAll(CCDTReqAndResUtilities.updateListAllFaults(response, listAll ? FAULTLIST_ALL : FAULTLIST_SINCE_RESET));
                        // A copy is shown, so a later clear or add on faultList does not change
                        // the adapter's data under it.
                        showFaults(new ArrayList<>(faultList), listAll ? 1 : 2);
                        break;
                    case "FAULT_SNAPSHOT_LIST_COMMAND_ID":
                        // Snapshot replies arrive as a map rather than raw bytes and go to tab 3.
                        showFaults(CCDTReqAndResUtilities.updateFaultsSnapshotList((HashMap<String, ArrayList<Integer>>) intent.getSerializableExtra("snapshotMap")), 3);
                        break;
                    case "Faults_ClearFaults":
                    case "Faults_ClearFaultCounts":
                        // After a clear, the selected tab is requested again so that it shows the
                        // data as it is now.
                        requestPage();
                        break;
                    default:
                        // Every non-fault action carries its reply as a JSON string under
                        // "responseBytes", not as a byte array.
                        dataList.setAdapter(new RowAdapter(parameterRows(intent.getStringExtra("responseBytes"))));
                        break;
                }
            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - pageReceiver - ContainerFragment", CCDTDiagApp.getAppContext());
            }
        }
    };

    private void showFaults(List<FaultDataModel> faults, int tab) {
        // A reply for a tab that is no longer selected is dropped instead of being shown under the
        // wrong tab.
        if (tabLayout.getSelectedTabPosition() == tab)
            dataList.setAdapter(new FaultPageAdapter(faults, FAULT_PAGES[tab], requireActivity()));
    }

    /**
     * Name, value and unit of each parameter of a reply in the Mapper's form.
     */
    private static List<String[]> parameterRows(String json) {
        List<String[]> rows = new ArrayList<>();
        // Expects an object holding a "Parameters" object; if that is missing, the lookup returns
        // null and the loop below fails.
        JsonObject parameters = new Gson().fromJson(json, JsonObject.class).getAsJsonObject("Parameters");
        for (Map.Entry<String, JsonElement> entry : parameters.entrySet()) {
            JsonObject parameter = entry.getValue().getAsJsonObject();
            // Example: {"Parameters":{"Speed":{"Value":"12","Unit":"km/h"}}} gives one row of
            // Speed, 12 and km/h; without "Unit" the third cell is empty. Rows follow the key
            // order of the JSON.
            rows.add(new String[]{entry.getKey(), parameter.get("Value").getAsString(),
                    parameter.has("Unit") ? parameter.get("Unit").getAsString() : ""});
        }
        return rows;
    }

    /**
     * Rows of name, value and unit; FaultAttribute and FaultSnapshot show theirs with it too.
     */
    public static class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowHolder> {
        /**
         * Each entry must hold at least three strings, in the order name, value, unit.
         */
        private final List<String[]> rows;

        public RowAdapter(List<String[]> rows) {
            this.rows = rows;
        }

        static class RowHolder extends RecyclerView.ViewHolder {
            final TextView name, value, unit;

            RowHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.rowName);
                value = itemView.findViewById(R.id.rowValue);
                unit = itemView.findViewById(R.id.rowUnit);
            }
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // One data_row layout per visible row; RecyclerView reuses holders, so binding sets
            // all three fields every time.
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.data_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            holder.name.setText(rows.get(position)[0]);
            holder.value.setText(rows.get(position)[1]);
            holder.unit.setText(rows.get(position)[2]);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
