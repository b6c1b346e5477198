/*
 * Shows the latest weight of a chosen day, taken from HeartRateRecord, in a ViewPager page of
 * MainActivity, and opens the weight trend for that day. loadDay keeps a copy of the date, reads
 * the day from the database and shows it. It then fetches the day from the cloud and, on success
 * while attached, reads the database once more without another cloud fetch. The refresh indicator
 * is finished after the cloud step whether it succeeds or fails, and dataLoaded records that the
 * views have been filled.
 */
package com.melridor.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melridor.account.DeviceInfo2;
import com.melridor.account.HeartRateRecord;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.TrendChartActivity;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.view.PullToRefresh;

import java.util.Date;
import java.util.List;

/**
 * Shows one day's latest weight (HeartRateRecord holds the weight). Like SleepFragment, it loads
 * from the local database, then fetches the day from the cloud, then reloads from the database.
 * The trend button opens the weight trend. The FIT+ sync on pull-to-refresh and its tip dialog are
 * HealthFragment's.
 */
public class WeightFragment extends Fragment implements View.OnClickListener {

    private TextView weightText, weightTimeText;
    /**
     * The day last passed to loadDay, or null before the first load; the trend button starts from
     * it.
     */
    private Date selectedDate;
    private final DataRepository repository = new DataRepository();

    /**
     * When the host sets this before the view exists, onActivityCreated loads today.
     */
    private boolean loadOnCreate = false;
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
        return inflater.inflate(R.layout.fragment_weight, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            getView().setTag("ViewPager");
            getView().setOnClickListener(((MainActivity) getActivity()).pageClickListener);
            getView().findViewById(R.id.img_trend_chart).setOnClickListener(this);
            weightText = (TextView) getView().findViewById(R.id.weight_value);
            weightTimeText = (TextView) getView().findViewById(R.id.weight_time);

            if (loadOnCreate) {
                loadDay(new Date(), null);
            }
        }
    }

    public void loadDay(Date date, PullToRefresh pullToRefresh) {
        // Copied because Date is mutable: a caller changing its own Date afterwards moves neither
        // the shown day nor the trend date.
        selectedDate = new Date(date.getTime());
        loadFromDatabase(selectedDate, true, pullToRefresh);
    }

    /**
     * loadCloud is true only when called from loadDay, so each loadDay reaches the cloud once.
     */
    private void loadFromDatabase(final Date date, final boolean loadCloud, final PullToRefresh pullToRefresh) {
        repository.getHeartRateRecords(getContext(), DataRepository.DataSource.Database, 0, date, new DataCallbacks.WeightListener() {
            @Override
            public void onSuccess(final List<HeartRateRecord> records) {
                // The display is posted to the UI thread and skipped once detached; the cloud step
                // below still runs when loadCloud is set.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWeight(records);
                        }
                    });
                }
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

    /** The last record is the day's latest; with none, "--" shows. */
    private void showWeight(List<HeartRateRecord> records) {
        if (records.isEmpty()) {
            weightText.setText(R.string.health_no_value);
            weightTimeText.setText("");
        } else {
            HeartRateRecord record = records.get(records.size() - 1);
            // Weight shows in metric units when there is no local profile or its unit reads
            // "metric" in any letter case; any other unit gives the non-metric form.
            DeviceInfo2 profile = repository.getLocalDeviceInfo2(getActivity());
            boolean metric = profile == null || "metric".equalsIgnoreCase(profile.getUnit());
            weightText.setText(ContractHelper.formatWeight(getActivity(), record.getWeight(), metric, true));
            weightTimeText.setText(getString(R.string.health_measured_at, ContractHelper.formatDate(record.getTimestamp(), "HH:mm")));
        }
        dataLoaded = true;
    }

    private void fetchFromCloud(final Date date, final PullToRefresh pullToRefresh) {
        repository.getHeartRateRecords(getContext(), DataRepository.DataSource.Cloud, 1, date, new DataCallbacks.WeightListener() {
            @Override
            public void onSuccess(List<HeartRateRecord> records) {
                // The cloud list itself is not shown. The database reload with loadCloud false
                // redraws the view and ends the chain.
                if (getActivity() != null) {
                    loadFromDatabase(date, false, pullToRefresh);
                }
                // The indicator is finished right after the reload starts, and likewise on error.
                finishRefresh(pullToRefresh);
            }

            @Override
            public void onError(int code, String message) {
                finishRefresh(pullToRefresh);
            }
        });
    }

    private void finishRefresh(final PullToRefresh pullToRefresh) {
        // Loads from onActivityCreated pass a null indicator, so nothing runs for them.
        if (pullToRefresh != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pullToRefresh.finishRefresh();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_trend_chart) {
            // Before the first load there is no day yet; the trend then ends at today.
            startActivity(new Intent(getActivity(), TrendChartActivity.class)
                    .putExtra("source", "weight")
                    .putExtra("date", (selectedDate == null ? new Date() : selectedDate).getTime()));
        }
    }
}
