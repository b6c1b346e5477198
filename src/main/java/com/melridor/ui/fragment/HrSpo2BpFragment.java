/*
 * Shows the latest pulse, SpO2 and blood pressure reading of a chosen day in a ViewPager page of
 * MainActivity. loadDay runs three chained database reads and posts the result to the views. It
 * then chains the same three reads against the cloud and, on their success while attached, reloads
 * once from the database without reaching the cloud again. The pull-to-refresh indicator passed to
 * loadDay is finished when the cloud chain ends, whether it succeeds or fails. dataLoaded is set
 * each time the views are filled, and the host reads and clears it through isDataLoaded and
 * resetDataLoaded.
 */
package com.melridor.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melridor.account.DetailRecord;
import com.melridor.account.IntervalRecord;
import com.melridor.account.WorkoutRecord;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.view.PullToRefresh;

import java.util.Date;
import java.util.List;

/**
 * Shows one day's latest pulse (DetailRecord), SpO2 (IntervalRecord) and blood pressure
 * (WorkoutRecord). Like SleepFragment, it loads from the local database, then fetches the day from
 * the cloud, then reloads from the database.
 */
public class HrSpo2BpFragment extends Fragment {

    /**
     * Null until onActivityCreated finds them, so loadDay must not be called before that.
     */
    private TextView pulseText, pulseTimeText, spo2Text, spo2TimeText, bpText, bpTimeText;
    private final DataRepository repository = new DataRepository();

    /**
     * Set by the host before the view exists. When true, onActivityCreated loads today without a
     * refresh indicator.
     */
    private boolean loadOnCreate = false;
    /**
     * True once showRecords has filled the views, even with no readings; only resetDataLoaded
     * clears it.
     */
    private boolean dataLoaded = false;

    public void setLoadOnCreate(boolean load) {
        this.loadOnCreate = load;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void resetDataLoaded() {
        dataLoaded = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hr_spo2_bp, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            // The tag and the click listener come from MainActivity's page handling; the cast
            // means this fragment works only inside MainActivity.
            getView().setTag("ViewPager");
            getView().setOnClickListener(((MainActivity) getActivity()).pageClickListener);
            pulseText = (TextView) getView().findViewById(R.id.pulse_value);
            pulseTimeText = (TextView) getView().findViewById(R.id.pulse_time);
            spo2Text = (TextView) getView().findViewById(R.id.spo2_value);
            spo2TimeText = (TextView) getView().findViewById(R.id.spo2_time);
            bpText = (TextView) getView().findViewById(R.id.bp_value);
            bpTimeText = (TextView) getView().findViewById(R.id.bp_time);

            if (loadOnCreate) {
                // Today, with no pull-to-refresh, so finishRefresh has nothing to finish.
                loadDay(new Date(), null);
            }
        }
    }

    public void loadDay(Date date, PullToRefresh pullToRefresh) {
        loadFromDatabase(date, true, pullToRefresh);
    }

    /**
     * loadCloud is true only when called from loadDay, so each loadDay reaches the cloud once.
     */
    private void loadFromDatabase(final Date date, final boolean loadCloud, final PullToRefresh pullToRefresh) {
        // Each read starts from the previous one's success, so all three lists are at hand
        // together. The first error shows a message and stops the chain before the cloud step.
        repository.getDetailRecords(getContext(), DataRepository.DataSource.Database, 0, date, new DataCallbacks.DetailsCallback() {
            @Override
            public void onSuccess(final List<DetailRecord> pulses) {
                repository.getIntervalRecords(getContext(), DataRepository.DataSource.Database, 0, date, new DataCallbacks.IntervalsCallback() {
                    @Override
                    public void onSuccess(final List<IntervalRecord> spo2s) {
                        repository.getWorkoutRecords(getContext(), DataRepository.DataSource.Database, 0, date, new DataCallbacks.WorkoutsCallback() {
                            @Override
                            public void onSuccess(final List<WorkoutRecord> pressures) {
                                // A detached fragment skips the display but still goes on to the
                                // cloud when loadCloud is set. The views are touched only on the
                                // UI thread, whatever thread this callback runs on.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showRecords(pulses, spo2s, pressures);
                                        }
                                    });
                                }
                                // Starts right after the display is posted, so the cloud requests
                                // run while the database values are being drawn.
                                if (loadCloud) {
                                    fetchFromCloud(date, pullToRefresh);
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                ErrorMessages.showError(code, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        ErrorMessages.showError(code, message);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                ErrorMessages.showError(code, message);
            }
        });
    }

    /** The last record of each list is the day's latest; an empty list shows "--". */
    private void showRecords(List<DetailRecord> pulses, List<IntervalRecord> spo2s, List<WorkoutRecord> pressures) {
        if (pulses.isEmpty()) {
            showValue(pulseText, pulseTimeText, null, null);
        } else {
            DetailRecord pulse = pulses.get(pulses.size() - 1);
            showValue(pulseText, pulseTimeText, getString(R.string.health_pulse_value, pulse.getPulse()), pulse.getTimestamp());
        }
        if (spo2s.isEmpty()) {
            showValue(spo2Text, spo2TimeText, null, null);
        } else {
            IntervalRecord spo2 = spo2s.get(spo2s.size() - 1);
            showValue(spo2Text, spo2TimeText, getString(R.string.health_spo2_value, spo2.getSpo2()), spo2.getTimestamp());
        }
        if (pressures.isEmpty()) {
            showValue(bpText, bpTimeText, null, null);
        } else {
            WorkoutRecord bp = pressures.get(pressures.size() - 1);
            showValue(bpText, bpTimeText, getString(R.string.health_blood_pressure_value, bp.getSystolic(), bp.getDiastolic()), bp.getTimestamp());
        }
        dataLoaded = true;
    }

    /**
     * A null value shows the no-value text, and a null time clears the time line. Otherwise the
     * time is shown as 24-hour hours and minutes inside the measured-at text, so five past two in
     * the afternoon reads 14:05.
     */
    private void showValue(TextView valueText, TextView timeText, String value, Date time) {
        valueText.setText(value == null ? getString(R.string.health_no_value) : value);
        timeText.setText(time == null ? "" : getString(R.string.health_measured_at, ContractHelper.formatDate(time, "HH:mm")));
    }

    /**
     * Pulse, then SpO2, then blood pressure for the day (1 day back, as the other pages ask), then
     * one database reload. Any cloud error ends the chain; the refresh indicator is finished either
     * way.
     */
    private void fetchFromCloud(final Date date, final PullToRefresh pullToRefresh) {
        // The lists the cloud returns are not shown directly; the view is redrawn only by the
        // database reload that follows the third success.
        repository.getDetailRecords(getContext(), DataRepository.DataSource.Cloud, 1, date, new DataCallbacks.DetailsCallback() {
            @Override
            public void onSuccess(List<DetailRecord> records) {
                repository.getIntervalRecords(getContext(), DataRepository.DataSource.Cloud, 1, date, new DataCallbacks.IntervalsCallback() {
                    @Override
                    public void onSuccess(List<IntervalRecord> records) {
                        repository.getWorkoutRecords(getContext(), DataRepository.DataSource.Cloud, 1, date, new DataCallbacks.WorkoutsCallback() {
                            @Override
                            public void onSuccess(List<WorkoutRecord> records) {
                                // The reload passes false so it does not start another cloud
                                // fetch, and it is skipped once the fragment is detached.
                                if (getActivity() != null) {
                                    loadFromDatabase(date, false, pullToRefresh);
                                }
                                // Called as soon as the reload is started, not when it finishes.
                                finishRefresh(pullToRefresh);
                            }

                            @Override
                            public void onError(int code, String message) {
                                // On any cloud error the indicator still stops, and the database
                                // values already shown stay.
                                finishRefresh(pullToRefresh);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        finishRefresh(pullToRefresh);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                finishRefresh(pullToRefresh);
            }
        });
    }

    /**
     * A null indicator (loads started in onActivityCreated) or a detached fragment skips the call;
     * otherwise finishRefresh runs on the UI thread.
     */
    private void finishRefresh(final PullToRefresh pullToRefresh) {
        if (pullToRefresh != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pullToRefresh.finishRefresh();
                }
            });
        }
    }
}
