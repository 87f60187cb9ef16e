/*
 * Binds a list of FaultDataModel rows into a RecyclerView whose columns and content depend on the
 * page string fixed at construction. "List All" and "List Reset" show six columns colored by
 * whether the fault is active, "Active" shows four columns on alternating backgrounds, and "Snap
 * Shot" shows two. Column weights are set once per view holder, while text and colors are set on
 * every bind. Tapping a row hides the hosting SubHome's clear and reset buttons and adds a detail
 * fragment through its fragment manager, so the context must be a SubHome.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.util.List;

public class FaultPageAdapter extends RecyclerView.Adapter<FaultPageAdapter.MyViewHolder> {

    /**
     * Assigned by reference, so later changes to the caller's list appear once the adapter is
     * notified.
     */
    private List<FaultDataModel> faultsList;
    /**
     * Compared by exact string equality. Any other value leaves rows unfilled and at their
     * inflated weights, but still clickable, and a click opens the attribute view.
     */
    private String page;
    private Context context;

    public FaultPageAdapter(List<FaultDataModel> fList,String page,Context context){
        this.faultsList =fList;
        this.page=page;
        this.context=context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        TextView ecu, dtc, desc, countTotal, sinceReset, severity;
        LinearLayout panel;

        MyViewHolder(View itemView){
            super(itemView);
            ecu= itemView.findViewById(R.id.ecu);
            dtc= itemView.findViewById(R.id.dtccode);
            desc= itemView.findViewById(R.id.description);
            countTotal= itemView.findViewById(R.id.counttotal);
            sinceReset = itemView.findViewById(R.id.countreset);
            severity = itemView.findViewById(R.id.severity);
            panel= itemView.findViewById(R.id.rowPanel);

            // For "Active" the weights add up to 0.8+0.4+2.4+0+0+0.4 = 4, matching the weight sum,
            // so the description gets 2.4/4 = 60% of the weighted width and both count columns get
            // none. The list pages keep the weights from the inflated layout.
            if(page.equals("Active")){
                ecu.setLayoutParams( setParams(ecu, 0.8f) );
                dtc.setLayoutParams( setParams(dtc, 0.4f) );
                desc.setLayoutParams( setParams(desc, 2.4f) );
                countTotal.setLayoutParams( setParams(countTotal,0) );
                sinceReset.setLayoutParams( setParams(sinceReset, 0) );
                severity.setLayoutParams( setParams(severity, 0.4f) );

                panel.setWeightSum(4f);
            }
            else if(page.equals("Snap Shot")){
                ecu.setLayoutParams( setParams(ecu, 1) );
                dtc.setLayoutParams( setParams(dtc, 0) );
                desc.setLayoutParams( setParams(desc, 1) );
                countTotal.setLayoutParams( setParams(countTotal,0) );
                sinceReset.setLayoutParams( setParams(sinceReset, 0) );
                severity.setLayoutParams( setParams(severity, 0) );

                panel.setWeightSum(2f);
            }
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself, and passing the
        // parent still gives the row layout params of the right type.
        View itemView= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fault_recyclerlayout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try {
            final FaultDataModel fault = faultsList.get(position);

            switch (page) {
                case "List All":
                case "List Reset":
                    holder.ecu.setText(fault.getEcuName());
                    holder.dtc.setText("" + fault.getDtcCode());
                    holder.desc.setText(fault.getFaultDescription());
                    holder.countTotal.setText("" + fault.getFaultCountTotal());
                    holder.sinceReset.setText("" + fault.getFaultCountSinceReset());
                    holder.severity.setText(fault.getFaultSeverity());

                    // Active faults get red text on a #ADAFAF panel and inactive ones get white
                    // text on #4D4F53. Both branches set every column, so a recycled holder never
                    // keeps the other state's colors.
                    int vColor;
                    if (fault.isActiveFault()){
                        vColor= Color.RED;
                        holder.panel.setBackgroundColor(Color.parseColor("#ADAFAF"));
                    }else{
                        vColor= Color.WHITE;
                        holder.panel.setBackgroundColor(Color.parseColor("#4D4F53"));
                    }
                    holder.ecu.setTextColor(vColor);
                    holder.dtc.setTextColor(vColor);
                    holder.desc.setTextColor(vColor);
                    holder.countTotal.setTextColor(vColor);
                    holder.sinceReset.setTextColor(vColor);
                    holder.severity.setTextColor(vColor);

                    break;
                case "Active":
                    // Backgrounds alternate by position: row 0 gets #ADAFAF, row 1 gets #4D4F53,
                    // and row 2 gets #ADAFAF again.
                    if (position % 2 == 1) {
                        holder.itemView.setBackgroundColor(Color.parseColor("#4D4F53"));
                    } else {
                        holder.itemView.setBackgroundColor(Color.parseColor("#ADAFAF"));
                    }
                    holder.ecu.setText(fault.getEcuName());
                    holder.dtc.setText("" + fault.getDtcCode());
                    holder.desc.setText(fault.getFaultDescription());
                    holder.severity.setText(fault.getFaultSeverity());

                    break;
                case "Snap Shot":
                    if (position % 2 == 1) {
                        holder.itemView.setBackgroundColor(Color.parseColor("#4D4F53"));
                    } else {
                        holder.itemView.setBackgroundColor(Color.parseColor("#ADAFAF"));
                    }
                    // The ECU slot shows the description and the description slot shows the ECU
                    // name, the reverse of the other pages. The zero-weight DTC column is still
                    // filled.
                    holder.ecu.setText(fault.getFaultDescription());
                    holder.dtc.setText("" + fault.getDtcCode());
                    holder.desc.setText(fault.getEcuName());

                    break;
            }
            /* To open more details about fault if clicked */
            holder.panel.setOnClickListener(view -> {
                if(page.equals("Snap Shot")) {
                    // Snapshot requests are 1-based, so the row at position 0 asks for snapshot 1.
                    int sendReqFor=position+1;

                    // The "Vehicle Time" row opens nothing.
                    if(!fault.getEcuName().equals("Vehicle Time")) {
                        ((SubHome) context).clearFaultsBtn.setVisibility(View.INVISIBLE);
                        ((SubHome) context).resetFaultsBtn.setVisibility(View.INVISIBLE);

                        // Snapshot details pass empty strings, so only the page and request number
                        // in the Bundle carry data.
                        loadFragment(new FaultSnapshot(), "", "", "", "", R.id.frameLayoutHead, true,sendReqFor,"Snapshot_Attribute");
                    }
                }
                else {
                    // "Unknown Fault" rows open nothing. The DTC is parsed from the bound text at
                    // click time, which is outside the try block around the binding.
                    if (!fault.getFaultDescription().equals("Unknown Fault")) {
                        ((SubHome) context).clearFaultsBtn.setVisibility(View.INVISIBLE);
                        ((SubHome) context).resetFaultsBtn.setVisibility(View.INVISIBLE);

                        loadFragment(new FaultAttribute(), fault.getEcuName(), fault.getFaultDescription(), fault.getFaultSeverity(), "" + fault.getDtcCode(), R.id.frameLayoutHead,true,Integer.parseInt(holder.dtc.getText().toString()), "Fault_Attribute");
                    }
                }
            });
        }
        catch (Exception e){
            // On any failure, such as a position past the list's end, the error is logged and the
            // holder keeps its earlier text and click listener.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onBindViewHolder - FaultFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Edits the view's existing LinearLayout params in place and returns the same object. The cast
     * requires every column to sit directly in a LinearLayout.
     */
    private LinearLayout.LayoutParams setParams(TextView v, float weight) {
        LinearLayout.LayoutParams param= (LinearLayout.LayoutParams) v.getLayoutParams();
        param.weight= weight;

        return param;
    }

    @Override
    public int getItemCount() {
        try {
            // A null list makes size() throw; the error is logged and the list is reported as
            // empty.
            return faultsList.size();
        }
        catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - getItemCount - FaultFragment", CCDTDiagApp.getAppContext());
        }

        return 0;
    }

    /**
     * Adds the detail fragment over the container and hides the container, with its arguments
     * and the current page in a Bundle. fragStatus true puts the transaction on the back stack so
     * Back removes it and shows the container again; both callers pass true.
     */
    private void loadFragment(Fragment fragment, String ecu, String desc, String sev, String dtcCode, int frameLayoutId, Boolean fragStatus,int sendReqFor,String tag) {
        FragmentManager manager = ((SubHome) context).getSupportFragmentManager();

        FragmentTransaction ft = manager.beginTransaction();
        Bundle bundle= new Bundle();
        bundle.putString("ecu",ecu);
        bundle.putString("description",desc);
        bundle.putString("severity",sev);
        bundle.putString("dtccode",dtcCode);
        bundle.putString("page",page);
        bundle.putInt("sendReqFor",sendReqFor);

        fragment.setArguments(bundle);

        ft.add(frameLayoutId, fragment,tag);
        // The fragment is hidden rather than replaced, so it keeps its state when the back stack
        // pops.
        ft.hide(manager.findFragmentById(R.id.centerinside));

        if(fragStatus){ft.addToBackStack(null);}
        ft.commit();
    }


}
