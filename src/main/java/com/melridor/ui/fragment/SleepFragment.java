/*
 * Shows one day's sleep chart together with the light, deep and combined sleep durations. loadDay
 * fixes the query time, reads records from the local database through DataRepository and shows
 * them, then requests the same day from the cloud. When that request succeeds, the database is
 * read again without a second cloud request. View updates run on the UI thread, and dataLoaded
 * becomes true once the texts are filled; callers can read it or reset it. Calling
 * setLoadOnCreate(true) before onActivityCreated loads today as soon as the views exist.
 */
package com.melridor.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.account.SleepRecord;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.TrendChartActivity;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.view.PullToRefresh;
import com.melridor.ui.view.SleepView;

import java.util.Date;
import java.util.List;

public class SleepFragment extends Fragment implements View.OnClickListener{

    private SleepView sleepView;
    private TextView totalTimeText,lightTimeText,deepTimeText;
    /**
     * Returned by SleepView.setRecords. Index 0 is light sleep and index 1 is deep sleep, both in
     * milliseconds, as Time.set reads them below.
     */
    private long[] sleepTimes;
    /**
     * Null until the first loadDay. The trend chart click reads it, so loadDay must run before
     * that click.
     */
    private Date selectedDate;
    private final DataRepository sleepDataManager = new DataRepository();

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
        return inflater.inflate(R.layout.fragment_sleep, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            getView().setTag("ViewPager");
            // Assumes the host is MainActivity, whose pageClickListener handles taps on the whole
            // page.
            getView().setOnClickListener(((MainActivity) getActivity()).pageClickListener);
            getView().findViewById(R.id.img_trend_chart).setOnClickListener(this);
            sleepView = (SleepView)getView().findViewById(R.id.sleep_view);

            totalTimeText = (TextView)getView().findViewById(R.id.total_time);
            lightTimeText = (TextView)getView().findViewById(R.id.light_time);
            deepTimeText = (TextView)getView().findViewById(R.id.deep_time);

            if (loadOnCreate) {
                loadDay(new Date(), null);
            }
        }
    }

    public void loadDay(Date date, final PullToRefresh pullToRefresh) {
        // Query point is 20:59:59 of the given day
        selectedDate = new Date(date.getTime());
        selectedDate.setHours(20);
        selectedDate.setMinutes(59);
        selectedDate.setSeconds(59);

        loadFromDatabase(selectedDate, true, pullToRefresh);
    }

    /**
     * loadCloud is true only when called from loadDay. The reload after the cloud fetch passes false,
     * so each loadDay reaches the cloud once.
     */
    private void loadFromDatabase(final Date date, final boolean loadCloud, final PullToRefresh pullToRefresh) {
        sleepDataManager.getSleepRecords(getContext(), DataRepository.DataSource.Database, 0, date, new DataCallbacks.SleepListener() {
            @Override
            public void onSuccess(final List<SleepRecord> records) {
                // If the fragment has been detached, nothing is shown and the chain stops here.
                // The pull-to-refresh is finished by the cloud callbacks, not on this database
                // path.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSleepData(records, date, loadCloud, pullToRefresh);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A database error ends the chain with no cloud request, so the refresh is
                // finished here.
                ErrorMessages.showError(errorCode, errorMsg);
                if (pullToRefresh != null) {
                    pullToRefresh.finishRefresh();
                }
            }
        });
    }

    private void showSleepData(List<SleepRecord> sleepVals, Date date, boolean loadCloud, PullToRefresh pullToRefresh) {
        // Only the last record in the list is drawn, and an empty list passes null to the view.
        sleepTimes = sleepView.setRecords(0 == sleepVals.size() ? null : sleepVals.get(sleepVals.size() - 1).getSleepRecords());

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Time values are read as UTC, so milliseconds map directly to clock fields.
                    // For example, light 3,600,000 plus deep 5,400,000 gives 9,000,000, shown as
                    // hour 2 and minute 30.
                    long totalTime = sleepTimes[0] + sleepTimes[1];

                    Time totalTimeTime = new Time("GMT+0");
                    Time lightTimeTime = new Time("GMT+0");
                    Time deepTimeTime = new Time("GMT+0");

                    totalTimeTime.set(totalTime);
                    lightTimeTime.set(sleepTimes[0]);
                    deepTimeTime.set(sleepTimes[1]);

                    totalTimeText.setText(getString(R.string.String_Sleep_Time_Format,
                            totalTimeTime.hour,
                            totalTimeTime.minute));

                    lightTimeText.setText(getString(R.string.String_Sleep_Time_Format,
                            lightTimeTime.hour,
                            lightTimeTime.minute));

                    deepTimeText.setText(getString(R.string.String_Sleep_Time_Format,
                            deepTimeTime.hour,
                            deepTimeTime.minute));

                    dataLoaded = true;
                }
            });
        }

        // The cloud request starts right after the display is scheduled; it does not wait for the
        // texts to be filled.
        if (loadCloud) {
            fetchFromCloud(date, pullToRefresh);
        }
    }

    private void fetchFromCloud(final Date date, final PullToRefresh pullToRefresh) {
        sleepDataManager.getSleepRecords(getContext(), DataRepository.DataSource.Cloud, 1, date, new DataCallbacks.SleepListener() {
            @Override
            public void onSuccess(List<SleepRecord> sleepVals) {
                if (getActivity() != null) {
                    // Passing false to loadFromDatabase stops a second cloud request, so each
                    // loadDay reaches the cloud only once.
                    loadFromDatabase(date, false, pullToRefresh);
                }

                // The refresh is finished whenever the cloud call succeeds, even if the fragment
                // has been detached.
                if (pullToRefresh != null) {
                    pullToRefresh.finishRefresh();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (pullToRefresh != null) {
                    pullToRefresh.finishRefresh();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_trend_chart:
                // Sends the selected day's 20:59:59 query time in milliseconds, along with "sleep"
                // as the source.
                startActivity(new Intent(getActivity(), TrendChartActivity.class)
                                .putExtra("source", "sleep")
                                .putExtra("date", selectedDate.getTime())
                );
                break;
        }
    }
}
