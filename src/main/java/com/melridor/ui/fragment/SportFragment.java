/*
 * Shows run, swim and cycle totals from the user's profile, refreshing them in two passes.
 * loadData reads the profile from the Database source, and showSportTotals fills the three rows on
 * the UI thread. loadCloudData then fetches the profile from the Cloud source and, on success,
 * rereads the Database source once more with loadCloud false, so the chain stops there. Every pass
 * writes to the view fields bound in onActivityCreated, so loading relies on that binding having
 * run first. dataLoaded tells the host whether a pass has been drawn.
 */
package com.melridor.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.account.ProfileRecord;
import com.melridor.contract.ContractHelper;
import com.melridor.customizeclass.sport.SportTotal;
import com.melridor.customizeclass.sport.SportTotals;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.ActivityTrackerActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.SportListActivity;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.view.PullToRefresh;

import java.util.Date;

public class SportFragment extends Fragment {

    // UI views
    private LinearLayout runLayout, swimLayout, cycleLayout;

    /**
     * Count and distance labels of the run row; the swim and cycle pairs below follow the same
     * pattern.
     */
    private TextView runCountView, runDistanceView;

    private TextView swimCountView, swimDistanceView;

    private TextView cycleCountView, cycleDistanceView;

    private TextView sportTipView;

    // Data manager
    private final DataRepository dataManager = new DataRepository();

    // Flag to load data when fragment created
    private boolean refreshOnCreate = false;

    // Flag to check whether data download
    private boolean dataLoaded = false;

    // Public methods. 
    public void setRefreshOnCreate(boolean refreshOnCreate) {
        // The flag is read only in onActivityCreated, so it has an effect only if set before that
        // callback runs.
        this.refreshOnCreate = refreshOnCreate;
    }

    // Check if all data loaded
    public boolean isDataLoaded() {
        // True once showSportTotals has drawn a pass with an activity attached. It is set before
        // the cloud pass returns, so it marks the first drawn pass, not the cloud result.
        return dataLoaded;
    }

    // Reset data loaded to redraw
    public void resetDataLoaded() {
        // Clearing the flag reloads nothing; the views change only when loadData is called again.
        this.dataLoaded = false;
    }
    // End of methods. 

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_sport, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is null if onCreateView produced no view; then nothing is bound and no load
        // starts.
        if (getView() != null) {
            // The listener set next casts the host to MainActivity, so any other host activity
            // throws ClassCastException here.
            getView().setTag("ViewPager");

            // Set the main activity's click listener on the root view. 
            getView().setOnClickListener(((MainActivity) getActivity()).pageClickListener);

            // Set OnClickListeners. 
            getView().findViewById(R.id.all_sport).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(getActivity(), SportListActivity.class));
                        }
                    }
            );

            getView().findViewById(R.id.start_sport).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(getActivity(), ActivityTrackerActivity.class));
                        }
                    }
            );

            // Get views. 
            runLayout = (LinearLayout) getView().findViewById(R.id.r1);
            // Row containers whose visibility showSportTotals sets and then reads back to decide
            // whether the tip is shown.
            swimLayout = (LinearLayout) getView().findViewById(R.id.r2);
            cycleLayout = (LinearLayout) getView().findViewById(R.id.r3);

            runCountView = (TextView) getView().findViewById(R.id.run_conut);
            runDistanceView = (TextView) getView().findViewById(R.id.run_dis);

            swimCountView = (TextView) getView().findViewById(R.id.sw_count);
            swimDistanceView = (TextView) getView().findViewById(R.id.sw_dis);

            cycleCountView = (TextView) getView().findViewById(R.id.cyc_count);
            cycleDistanceView = (TextView) getView().findViewById(R.id.cyc_dis);

            // The month title below is formatted once from the current date with pattern "MMM" and
            // is not updated by later loads.
            sportTipView = (TextView) getView().findViewById(R.id.sport_tip);

            // Set as current month. 
            ((TextView) getView().findViewById(R.id.all_sport_month)).setText(
                    getString(R.string.String_Activity_Title, 
                            ContractHelper.formatDate(new Date(), "MMM"))
            );

            // Start first loading when activity created. 
            if (refreshOnCreate) {
                // Passing null starts the two-pass load without a refresh widget, so no
                // finishRefresh is attempted.
                loadData(null);
            }
        }
    }

    // Load data from database. 
    public void loadData(final PullToRefresh pullToRefresh) {

        // load from local db first
        loadLocalData(true, pullToRefresh);
    }

    /**
     * loadData passes true and the cloud success path passes false, so one loadData call makes at
     * most two database reads and one cloud request.
     */
    private void loadLocalData(final boolean loadCloud, final PullToRefresh pullToRefresh) {
        dataManager.getProfile(
                getContext(),
                DataRepository.DataSource.Database,
                new DataCallbacks.ProfileCallback() {
                    @Override
                    public void onSuccess(final ProfileRecord record) {
                        // If the fragment is detached, the record is dropped: no totals are drawn,
                        // no cloud pass starts and the refresh widget is left running.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSportTotals(record, loadCloud, pullToRefresh);
                                }
                            });
                        }
                    }

                    // A database error ends the chain here. No cloud load follows, and a pending
                    // refresh animation is finished.
                    @Override
                    public void onError(int errCode, String errMessage) {
                        // Show error message. 
                        ErrorMessages.showError(errCode, errMessage);
                        if (pullToRefresh != null) {
                            pullToRefresh.finishRefresh();
                        }
                    }
                }
        );
    }

    /**
     * Called only from a runnable already on the UI thread, so the nested runOnUiThread runs at
     * once rather than being queued. The rows are filled before dataLoaded is set.
     */
    private void showSportTotals(ProfileRecord record, boolean loadCloud, PullToRefresh pullToRefresh) {
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Show column data according to units. 
                    boolean isMetric = ContractHelper.getInstance(getActivity())
                            .getSettings()
                            .getUnit()
                            .equalsIgnoreCase("metric");

                    // isMetric is true only when the unit setting equals "metric", ignoring case;
                    // any other value formats the distances below as imperial.
                    SportTotals totals = record.getSportTotals();
                    SportTotal runSportTotal = totals.getRunTotal();

                    // A zero count shows a distance of 0 whatever distance is stored, and both
                    // branches leave the row visible. Each sport passes its own fixed argument to
                    // formatDistance: run 1, swim 3, cycle 2.
                    if (runSportTotal.getCount() == 0) {
                        runLayout.setVisibility(View.VISIBLE);

                        runDistanceView.setText(ContractHelper.formatDistance(getActivity(), 0, isMetric, 1, true));
                        runCountView.setText(getString(R.string.String_Activity_Total_Count, 0));
                    } else {
                        runLayout.setVisibility(View.VISIBLE);

                        runDistanceView.setText(ContractHelper.formatDistance(getActivity(), runSportTotal.getDistance(), isMetric, 1, true));
                        runCountView.setText(getString(R.string.String_Activity_Total_Count, runSportTotal.getCount()));
                    }

                    SportTotal swimSportTotal = totals.getSwimTotal();

                    if (swimSportTotal.getCount() == 0) {
                        swimLayout.setVisibility(View.VISIBLE);

                        swimDistanceView.setText(ContractHelper.formatDistance(getActivity(), 0, isMetric, 3, true));
                        swimCountView.setText(getString(R.string.String_Activity_Total_Count, 0));
                    } else {
                        swimLayout.setVisibility(View.VISIBLE);

                        swimDistanceView.setText(ContractHelper.formatDistance(getActivity(), swimSportTotal.getDistance(), isMetric, 3, true));
                        swimCountView.setText(getString(R.string.String_Activity_Total_Count, swimSportTotal.getCount()));
                    }

                    SportTotal cycleSportTotal = totals.getCycleTotal();

                    if (cycleSportTotal.getCount() == 0) {
                        cycleLayout.setVisibility(View.VISIBLE);

                        cycleDistanceView.setText(ContractHelper.formatDistance(getActivity(), 0, isMetric, 2, true));
                        cycleCountView.setText(getString(R.string.String_Activity_Total_Count, 0));
                    } else {
                        cycleLayout.setVisibility(View.VISIBLE);

                        cycleDistanceView.setText(ContractHelper.formatDistance(getActivity(), cycleSportTotal.getDistance(), isMetric, 2, true));
                        cycleCountView.setText(getString(R.string.String_Activity_Total_Count, cycleSportTotal.getCount()));
                    }

                    // Show the tip when no sport row is visible
                    if ((runLayout.getVisibility() == View.INVISIBLE &&
                            swimLayout.getVisibility() == View.INVISIBLE &&
                            cycleLayout.getVisibility() == View.INVISIBLE)) {
                        // The tip appears only when all three rows are INVISIBLE; a row set to
                        // GONE does not count.
                        sportTipView.setVisibility(View.VISIBLE);
                    } else {
                        sportTipView.setVisibility(View.INVISIBLE);
                    }

                }
            });

            // Set data loaded flag. 
            dataLoaded = true;
        }

        // Reached even if the activity detached before drawing, so the cloud request can be made
        // with nothing on screen.
        if (loadCloud) {
            // load from cloud finally
            loadCloudData(pullToRefresh);
        }
    }

    /**
     * The cloud record is not drawn directly. Success instead triggers a fresh Database read
     * through loadLocalData(false).
     */
    private void loadCloudData(final PullToRefresh pullToRefresh) {
        dataManager.getProfile(
                getContext(),
                DataRepository.DataSource.Cloud,
                new DataCallbacks.ProfileCallback() {
                    @Override
                    public void onSuccess(final ProfileRecord record) {
                        if (getActivity() != null) {
                            loadLocalData(false, pullToRefresh);
                        }

                        // Stop loading animation. 
                        if (pullToRefresh != null) {
                            // finishRefresh runs as soon as the reread is requested, so the
                            // animation can stop before the rows are redrawn.
                            pullToRefresh.finishRefresh();
                        }
                    }

                    // A cloud failure keeps the totals from the first database pass and shows no
                    // error message.
                    @Override
                    public void onError(int errCode, String errMessage) {
                        // Stop loading animation. 
                        if (pullToRefresh != null) {
                            pullToRefresh.finishRefresh();
                        }
                    }
                }
        );
    }
}
