/*
 * Hosts the health dashboard: a swipeable pager of health pages (steps, sleep, heart rate/SpO2/BP,
 * weight, run) under a shared date bar, with mood, share, calendar and settings controls. The
 * chosen day is kept in selectedDate and shown in timeText. refreshDate clears every page's loaded
 * flag when the day changes and asks only the page on screen to load. Pull-to-refresh acts on the
 * current page; on the steps page it syncs the stored devices one after another, and syncCallback
 * uses mIndex and mLength to start the next one or, after the last success, jump back to today.
 * The mood dialog saves a comment and mood, then reloads the latest step record to redraw the mood
 * button.
 */
package com.melridor.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.melridor.cloud.callback.CommentListeners;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.account.DeviceInfo;
import com.melridor.account.StepRecord;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.adapter.PagerFragmentAdapter;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.ShareActivity;
import com.melridor.ui.util.LoadingDialog;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.DeviceSyncHelper;
import com.melridor.ui.view.IndicatorView;
import com.melridor.ui.view.PullToRefresh;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HealthFragment extends Fragment implements View.OnClickListener {

    /**
     * Pages handed to the pager adapter, in display order; refreshDate and refreshListener map the
     * current pager position back to a page through this list, so it must match the adapter's
     * order.
     */
    private ArrayList<Fragment> mFragments;
    private ViewPager viewPager;
    private IndicatorView indicatorView;

    /**
     * Device type of the sync most recently started by syncDevice; read in syncCallback.onError to
     * decide whether the weight tip applies.
     */
    private AppState.DeviceType2 deviceType;

    private RelativeLayout titleLayout;
    private TextView timeText;
    private TextView backTodayView;

    private RelativeLayout noDeviceLayout;  //无设备界面显示

    private RelativeLayout shareMoodLayout;
    private TextView moodText;
    private ImageView shareButton;
    private ImageView moodButton;
    private RelativeLayout shareLayout;

    private SleepFragment sleepFragment;
    private StepsFragment stepsFragment;
    private SportFragment sportFragment;
    private HrSpo2BpFragment hrSpo2BpFragment;
    private WeightFragment weightFragment;

    private PullToRefresh pullToRefresh;

    /**
     * Position and total count of the device chain being synced; set only when syncDevice actually
     * starts a sync, and compared as mIndex != mLength - 1 to decide whether another device
     * follows.
     */
    private int mIndex;
    private int mLength;
    /**
     * Toggled by toggleShareMood; true means the share/mood layer has been faded out and its
     * buttons made unclickable.
     */
    private boolean moodShown;
    private TextView progressStatusText;

    private SharedPreferences fitPrefs;

    /**
     * Day whose data the pages show; null until refreshDate first runs, after which it is never
     * null because refreshDate substitutes the current time for a null argument.
     */
    private Date selectedDate;

    private final TextWatcher timeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // Posted to the UI thread so the visibility change is safe even if the text is set
            // from a callback thread; skipped once the fragment is detached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Compares formatted strings, so any time on the current day hides the
                        // "back to today" link, and any other day shows it.
                        String today = ErrorMessages.formatDate(new Date());
                        backTodayView.setVisibility(today.equals(s.toString()) ? View.GONE : View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_health, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first, because loadLatestRecord writes into moodText and moodButton,
        // which initView looks up.
        initView();
        loadLatestRecord();
    }

    private void initView() {
        // Without a root view there is nothing to bind, so every field below stays null.
        if (getView() == null) return;

        titleLayout = (RelativeLayout) getView().findViewById(R.id.title);
        noDeviceLayout = (RelativeLayout) getView().findViewById(R.id.no_dev);

        shareMoodLayout = (RelativeLayout) getView().findViewById(R.id.share_mood);

        viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        indicatorView = (IndicatorView) getView().findViewById(R.id.indicatorView);

        pullToRefresh = (PullToRefresh) getView().findViewById(R.id.pulltorefresh);
        timeText = (TextView) getView().findViewById(R.id.txt_time);
        backTodayView = (TextView) getView().findViewById(R.id.back_today);
        moodText = (TextView) getView().findViewById(R.id.txt_mood);

        shareButton = (ImageView) getView().findViewById(R.id.share);
        // Kept invisible but still bound to the click listener; toggleShareMood also forces it
        // back to invisible.
        shareButton.setVisibility(View.INVISIBLE);
        moodButton = (ImageView) getView().findViewById(R.id.mood);

        progressStatusText = (TextView) getView().findViewById(R.id.tv_health_progress_status);

        titleLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moodButton.setOnClickListener(this);
        backTodayView.setOnClickListener(this);
        timeText.setOnClickListener(this);
        getView().findViewById(R.id.img_time).setOnClickListener(this);
        // The watcher is attached before the first setText so that this initial text also passes
        // through it and hides the "back to today" link for the current day.
        timeText.addTextChangedListener(timeWatcher);
        timeText.setText(ErrorMessages.formatDate(new Date()));

        //打开个人设置界面
        ImageView setView = (ImageView) getView().findViewById(R.id.set);
        setView.setOnClickListener(this);

        // Pages are added in a fixed order: steps, sleep, heart rate/SpO2/BP, weight, run. Each
        // one is included only if its "health_item_isShow" entry is true, and a missing entry
        // counts as true. Only the first included page gets setLoadOnCreate(true). isFirstPage
        // stays true until a page claims it.
        if (mFragments != null) {
            // Discards pages from an earlier initView call so a rebuilt view starts with a fresh
            // list.
            mFragments.clear();
            mFragments = null;
        }

        mFragments = new ArrayList<>();
        // Keys read below are "step", "sleep", "hr_spo2_bp", "weight" and "run"; changing a key
        // here silently makes that page always visible unless the writer is changed too.
        SharedPreferences mPreferences = getActivity().getSharedPreferences("health_item_isShow", Context.MODE_PRIVATE);

        // only the first visible page loads on creation
        boolean isFirstPage = true;

        if (mPreferences.getBoolean("step", true)) {
            isFirstPage = false;
            stepsFragment = new StepsFragment();
            mFragments.add(stepsFragment);
            stepsFragment.setRefreshOnCreate(true);
        }
        if (mPreferences.getBoolean("sleep", true)) {
            sleepFragment = new SleepFragment();
            mFragments.add(sleepFragment);
            if (isFirstPage) {
                isFirstPage = false;
                sleepFragment.setLoadOnCreate(true);
            }
        }
        if (mPreferences.getBoolean("hr_spo2_bp", true)) {
            hrSpo2BpFragment = new HrSpo2BpFragment();
            mFragments.add(hrSpo2BpFragment);
            if (isFirstPage) {
                isFirstPage = false;
                hrSpo2BpFragment.setLoadOnCreate(true);
            }
        }
        if (mPreferences.getBoolean("weight", true)) {
            weightFragment = new WeightFragment();
            mFragments.add(weightFragment);
            if (isFirstPage) {
                isFirstPage = false;
                weightFragment.setLoadOnCreate(true);
            }
        }
        if (mPreferences.getBoolean("run", true)) {
            sportFragment = new SportFragment();
            if (isFirstPage) {
                sportFragment.setRefreshOnCreate(true);
            }
            mFragments.add(sportFragment);
        }

        pullToRefresh.setOnRefreshListener(refreshListener);

        PagerFragmentAdapter adapter = new PagerFragmentAdapter(getChildFragmentManager(), mFragments);
        viewPager.setAdapter(adapter);
        // The limit exceeds the five possible pages, so every page stays attached once created and
        // keeps its data-loaded flag between swipes.
        viewPager.setOffscreenPageLimit(6);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reuses the stored day so each page shows the same date; on the first swipe
                // selectedDate is still null, both compared strings are empty, no flags are reset,
                // and today is used.
                refreshDate(selectedDate);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Binds the indicator after the adapter is set so it can read the page count.
        indicatorView.setViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        // Checked before the id switch, so any view tagged "ViewPager" that uses this listener
        // toggles the share/mood layer whatever its id.
        if ("ViewPager".equals(v.getTag())) {
            toggleShareMood();
            return;
        }
        switch (v.getId()) {
            case R.id.share:
                shareScreenshot();
                break;
            case R.id.img_time:
            case R.id.txt_time:
                showCalendar();
                break;
            case R.id.back_today:
                // Setting the text first lets timeWatcher hide the link at once; refreshDate then
                // reloads the current page for today if the day changed.
                timeText.setText(ErrorMessages.formatDate(new Date()));
                refreshDate(new Date());
                break;
            case R.id.mood:
                showMoodDialog();
                break;
            case R.id.set: //设置
                ((MainActivity) getActivity()).settingsButton.setChecked(true);
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // refreshPending is a shared static flag; it is cleared only after the rebuild so the work
        // runs once per request, on the next show or hide of this fragment.
        if (AppState.refreshPending) {
            resetPagesLoaded();
            int current = viewPager.getCurrentItem();
            PagerAdapter adapter = viewPager.getAdapter();
            // Setting the same adapter again makes the pager rebuild its pages; the saved position
            // is restored because setAdapter goes back to the first page.
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(current);
            adapter.notifyDataSetChanged();
            AppState.refreshPending = false;
        }
    }

    private void loadLatestRecord() {
        DataRepository repository = new DataRepository();
        repository.getStepRecords(getContext(), DataRepository.DataSource.Database, 0, new Date(), new DataCallbacks.StepsCallback() {
            @Override
            public void onSuccess(List<StepRecord> records) {
                // The query covers times from 0 up to now in the database; the last list element
                // is taken as the record to display.
                if (!records.isEmpty()) {
                    StepRecord record = records.get(records.size() - 1);
                    moodText.setVisibility(View.VISIBLE);
                    // An empty comment hides the text line; otherwise the line is made visible and
                    // filled.
                    if (record.getComment().isEmpty()) {
                        moodText.setVisibility(View.GONE);
                    } else {
                        moodText.setText(record.getComment());
                    }
                    // Mood tags match the radio button tags saved by showMoodDialog: "bad" shows
                    // the sad icon, "okay" the neutral one, and any other value, including an
                    // unknown tag, shows the smile.
                    switch (record.getMood()) {
                        case "bad":
                            moodButton.setImageResource(R.drawable.home_btn_sad_pressed);
                            break;
                        case "okay":
                            moodButton.setImageResource(R.drawable.home_btn_general_pressed);
                            break;
                        default:
                            moodButton.setImageResource(R.drawable.home_btn_smile_pressed);
                            break;
                    }
                } else {
                    moodText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int i, String s) {
                ErrorMessages.showError(i, s);
            }
        });
    }

    private void toggleShareMood() {
        AlphaAnimation alphaAnimation;
        moodShown = !moodShown;
        if (moodShown) {
            // setFillAfter keeps the final alpha after the 500 ms fade. While the layer is shown,
            // the mood and share buttons cannot be clicked; the next toggle fades it back in and
            // makes them clickable again. The share button always ends up invisible.
            alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        } else {
            alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        }
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);
        shareMoodLayout.startAnimation(alphaAnimation);
        // The layout itself stays visible; only the filled-after animation decides whether it is
        // seen.
        shareMoodLayout.setVisibility(View.VISIBLE);
        moodButton.setClickable(!moodShown);
        shareButton.setClickable(!moodShown);
        shareButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Recognised device types from the last loadDevices call, in storage order; syncCallback reads
     * the next entry from here by index.
     */
    private final List<AppState.DeviceType2> deviceTypes = new ArrayList<>();
    private void loadDevices() {
        // Cleared first so a repeated pull does not append duplicates from an earlier scan.
        deviceTypes.clear();
        DataRepository repository = new DataRepository();
        List<DeviceInfo> devices = repository.getDevices(getContext());

        System.out.println(">>devices>>" + devices.size());

        for (int i = 0; i < devices.size(); i++) {
            DeviceInfo device = devices.get(i);

            String model = device.getDeviceName();
            AppState.DeviceType2 deviceType = null;

            // Only these exact names are recognised; any other stored device is skipped and never
            // synced. For example, stored names "MelriDor_CARE", an unknown name and
            // "MelriDor_CAREX" give a chain of two: Care at index 0, then CareX at index 1.
            switch (model) {
                case "MelriDor_CARE":
                    deviceType = AppState.DeviceType2.MelriDorCare;
                    break;
                case "MelriDor_CARE2":
                    deviceType = AppState.DeviceType2.MelriDorCare2HR;
                    break;
                case "MelriDor_CAREONE":
                    deviceType = AppState.DeviceType2.MelriDorCareOne;
                    break;
                case "MelriDor_CAREX":
                    deviceType = AppState.DeviceType2.MelriDorCareX;
                    break;
                case "MelriDor_CAREXe":
                    deviceType = AppState.DeviceType2.MelriDorCareXe;
                    break;
                case "MelriDor_CAREXc":
                    deviceType = AppState.DeviceType2.MelriDorCareXc;
                    break;
                case "MelriDor_CAREXu":
                    deviceType = AppState.DeviceType2.MelriDorCareXu;
                    break;
                case "MelriDor_CAREXz":
                    deviceType = AppState.DeviceType2.MelriDorCareXz;
                    break;
                case "MelriDor_CAREXPlusHR":
                    deviceType = AppState.DeviceType2.MelriDorCareXHR;
                    break;
            }
            // The no-device panel is hidden as soon as one recognised device is found.
            if (deviceType != null) {
                noDeviceLayout.setVisibility(View.GONE);
                deviceTypes.add(deviceType);
            }
        }

        // With nothing to sync, the refresh is ended through refreshDate, which loads today's data
        // from local storage for the current page.
        if (deviceTypes.size() == 0) {
            noDeviceLayout.setVisibility(View.VISIBLE);
            refreshDate(new Date());
        } else {
            // Only the first device is started here; each later one is started by syncCallback
            // once the previous one reports success or failure.
            syncDevice(deviceTypes.get(0), 0, deviceTypes.size());
        }
    }

    private void syncDevice(final AppState.DeviceType2 deviceType, final int index, final int length) {
        // Only one sync runs at a time through the shared controller; a busy controller means this
        // request is dropped rather than queued.
        if (ContractHelper.getController(getActivity()).isBusy()) {
            // If the running sync belongs to this fragment's own callback, the request is ignored
            // silently and the chain already running continues; otherwise the controller's error
            // code is shown and the pull spinner is stopped.
            if (ContractHelper.getController(getActivity()).getSyncCallback() != syncCallback) {
                Toast.makeText(getActivity(), ErrorMessages.getMessage(ContractHelper.getController(getActivity()).getErrorCode(), null), Toast.LENGTH_SHORT).show();
                if (progressStatusText != null) {
                    progressStatusText.setText("");
                }
                if (pullToRefresh != null) {
                    pullToRefresh.finishRefresh();
                }
            }
        } else {
            // These fields must be set before sync starts, because syncCallback reads them as soon
            // as the controller reports back.
            this.deviceType = deviceType;

            mIndex = index;
            mLength = length;

            ContractHelper.getController(getActivity()).sync(deviceType, syncCallback);
        }
    }

    private void refreshDate(final Date date) {
        // Only the day part is compared, so two times on the same day, such as 08:00 and 23:59,
        // count as equal and keep loaded pages as they are.
        String old = selectedDate == null ? "" : ContractHelper.formatDate(selectedDate, "yyyy-MM-dd");
        String now = date == null ? "" : ContractHelper.formatDate(date, "yyyy-MM-dd");
        if (!old.equals(now)) {
            // A new day invalidates every page, not only the visible one, so swiping later reloads
            // each page for the new day.
            resetPagesLoaded();
        }
        // Stored before posting to the UI thread so the runnable, and later page swipes, read the
        // new day.
        selectedDate = date == null ? new Date() : date;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the page on screen is loaded, and only if it has not loaded yet; the
                    // others load when selected through onPageSelected.
                    Fragment fragment = mFragments.get(viewPager.getCurrentItem());
                    if (fragment == stepsFragment && !stepsFragment.isDataLoaded()) {
                        stepsFragment.loadStepsFromDatabase(selectedDate, pullToRefresh);
                    } else if (fragment == sleepFragment && !sleepFragment.isDataLoaded()) {
                        sleepFragment.loadDay(selectedDate, pullToRefresh);
                    } else if (fragment == hrSpo2BpFragment && !hrSpo2BpFragment.isDataLoaded()) {
                        hrSpo2BpFragment.loadDay(selectedDate, pullToRefresh);
                    } else if (fragment == weightFragment && !weightFragment.isDataLoaded()) {
                        weightFragment.loadDay(selectedDate, pullToRefresh);
                    } else if (fragment == sportFragment && !sportFragment.isDataLoaded()){
                        // The run page takes no date, so it reloads the same data whatever day is
                        // chosen.
                        sportFragment.loadData(pullToRefresh);
                    }
                }
            });
        }
    }

    /**
     * Pages turned off in settings are never created and stay null, hence each check.
     */
    private void resetPagesLoaded() {
        if (stepsFragment != null) {
            stepsFragment.resetDataLoaded();
        }
        if (sleepFragment != null) {
            sleepFragment.resetDataLoaded();
        }
        if (hrSpo2BpFragment != null) {
            hrSpo2BpFragment.resetDataLoaded();
        }
        if (weightFragment != null) {
            weightFragment.resetDataLoaded();
        }
        if (sportFragment != null) {
            sportFragment.resetDataLoaded();
        }
    }


    private final PullToRefresh.OnRefreshListener refreshListener = new PullToRefresh.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // On the steps page a pull syncs all stored devices; the chain ends in syncCallback,
            // which then reloads today.
            if (mFragments.get(viewPager.getCurrentItem()) == stepsFragment) {
                loadDevices();
            } else if (mFragments.get(viewPager.getCurrentItem()) == sleepFragment) {
                // Sleep and vital-sign pulls jump the date bar back to today and load today
                // directly, without touching selectedDate or other pages' flags.
                timeText.setText(ErrorMessages.formatDate(new Date()));
                sleepFragment.loadDay(new Date(), pullToRefresh);
            } else if (mFragments.get(viewPager.getCurrentItem()) == hrSpo2BpFragment) {
                timeText.setText(ErrorMessages.formatDate(new Date()));
                hrSpo2BpFragment.loadDay(new Date(), pullToRefresh);
            } else if (mFragments.get(viewPager.getCurrentItem()) == weightFragment){
                // The weight page syncs MelriDorFitPlus on its own (index 0, length 1). The callback
                // therefore treats it as the last device and never reads deviceTypes.
                syncDevice(AppState.DeviceType2.MelriDorFitPlus, 0, 1);
            } else if (mFragments.get(viewPager.getCurrentItem()) == sportFragment) {
                sportFragment.loadData(pullToRefresh);
            } else {
                // Any page not matched above just stops the spinner so the pull never hangs.
                pullToRefresh.finishRefresh();
            }
        }
    };

// synchronize the device

    private final DeviceSyncHelper.SyncStateListener syncCallback = new DeviceSyncHelper.SyncStateListener() {
        @Override
        public void onProgress(int device, int progress) {

        }

        @Override
        public void onStatus(String status, int device, int progress) {
            if (progressStatusText != null) {
                // Shows the controller's own status text while a sync runs; cleared only when
                // syncDevice rejects a request.
                progressStatusText.setText(status);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (pullToRefresh != null) {
                pullToRefresh.finishRefresh();
            }
            ErrorMessages.showError(errorCode, errorMessage);

            // A failed device does not stop the chain. With 3 devices, an error at index 0 or 1
            // goes on to the next one, and only index 2 (mLength - 1) ends the chain. The weight
            // tip is shown only when the last sync was for MelriDorFitPlus.
            if (mIndex != mLength - 1) {
                AppState.DeviceType2 deviceType = deviceTypes.get(mIndex + 1);
                syncDevice(deviceType, mIndex + 1, mLength);
            } else {
// show weight tip
                if (deviceType == AppState.DeviceType2.MelriDorFitPlus) {
                    showWeightTip();
                }
            }
        }

        @Override
        public void onFailed(int successCount, int failCount) {
            // The device was read and stored, but its upload failed: the chain goes on as after an error.
            onError(ContractHelper.getController(getActivity()).getErrorCode(), null);
        }

        @Override
        public void onSuccess() {
            // More devices remain: start the next one from deviceTypes. With two devices, success
            // at index 0 starts index 1; success at index 1 ends the chain.
            if (mIndex != mLength - 1) {
                AppState.DeviceType2 deviceType = deviceTypes.get(mIndex + 1);
                syncDevice(deviceType, mIndex + 1, mLength);
            } else {
                // After the final success every page is marked stale and the date bar and current
                // page are moved to today, so freshly synced data is read.
                resetPagesLoaded();
                timeText.setText(ErrorMessages.formatDate(new Date()));
                refreshDate(new Date());
            }
        }
    };

    private Dialog weightTipDialog = null;

    private void showWeightTip() {
        // The tip appears only while the weight page is on screen, so a sync finishing after the
        // user swiped away shows nothing.
        if (mFragments.get(viewPager.getCurrentItem()) != weightFragment) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (fitPrefs == null) {
            fitPrefs = getActivity().getSharedPreferences("fit_isShow", Context.MODE_PRIVATE);
        }
        // A missing entry counts as true, so the tip shows until the user ticks the box.
        if (!fitPrefs.getBoolean("isShow", true)) {
            return;
        }
        // Closes any tip still open so only one is ever displayed.
        if (weightTipDialog != null) {
            weightTipDialog.dismiss();
        }
        final View view = View.inflate(getContext(), R.layout.dialog_weight_fragment, null);
        view.findViewById(R.id.ok_iknow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weightTipDialog.dismiss();
            }
        });//点击消失
        ((CheckBox)view.findViewById(R.id.no_tip)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved at once on each tick change; ticking stores false, which stops every later
                // tip.
                fitPrefs.edit().putBoolean("isShow", !isChecked).apply();
            }
        });//不提示GOLiFE FIT+ （weight tip）
        // The dialog is stored in the field before any button can be pressed, so the "OK" listener
        // above can dismiss it.
        weightTipDialog = ErrorMessages.createDialog(view, true);
    }

    private Dialog moodDialog;
    private EditText moodEdit;
    private RadioGroup moodGroup;

    private void showMoodDialog() {
        // The dialog and its views are built once and reused, so text and mood choice stay as the
        // user left them between openings.
        if (moodDialog == null) {
            final View view = View.inflate(getActivity(), R.layout.popupwindow_mood, null);
            moodEdit = (EditText) view.findViewById(R.id.edit_mood);
            moodGroup = (RadioGroup) view.findViewById(R.id.rg_mood);
            view.findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingDialog.show(getContext(), false);

                    String comment = moodEdit.getText().toString();
                    // The mood string saved is the tag of the checked radio button, the same value
                    // loadLatestRecord matches on.
                    RadioButton rb = (RadioButton)view.findViewById(moodGroup.getCheckedRadioButtonId());
                    StepRecord record = new StepRecord();
                    record.setComment(comment);
                    record.setMood(rb.getTag().toString());
                    ArrayList<StepRecord> uploads = new ArrayList<>();
                    uploads.add(record);
                    DataSyncManager manager = new DataSyncManager();
                    // Two uploads start back to back without waiting for each other; only this
                    // database upload closes the dialog, hides the loading spinner and reloads the
                    // record.
                    manager.uploadMoodData(getContext(), DataSyncManager.SyncTarget.Database, uploads, new CommentListeners.CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            moodDialog.dismiss();
                            LoadingDialog.hide();
                            loadLatestRecord();
                        }

                        @Override
                        public void onError(int i, String s) {
                            LoadingDialog.hide();
                            ErrorMessages.showError(i, s);
                        }
                    });
                    // The cloud upload only reports errors; its success changes nothing on screen.
                    manager.uploadMoodData(getContext(), DataSyncManager.SyncTarget.Cloud, uploads, new CommentListeners.CloudSyncCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(int i, String s) {
                            ErrorMessages.showError(i, s);
                        }
                    });
                }
            });
            view.findViewById(R.id.chose_mood).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moodDialog.dismiss();
                }
            });
            // The transparent background lets the layout's own shape show instead of the default
            // dialog frame.
            moodDialog = new Dialog(getActivity());
            moodDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (moodDialog.getWindow() != null) {
                moodDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
            moodDialog.setContentView(view);
        }
        moodDialog.show();
    }

// 分享图

    private void shareScreenshot() {
        LoadingDialog.show(getActivity(), false);

        // Position 0 is the steps page only when steps are enabled; its "no share" part is hidden
        // so it is left out of the captured image.
        if (viewPager.getCurrentItem() == 0) {
            if (stepsFragment != null && stepsFragment.getView() != null) {
                (stepsFragment.getView().findViewById(R.id.no_share_layout)).setVisibility(View.INVISIBLE);
            }
        }
        indicatorView.setVisibility(View.INVISIBLE);

        if (getView() != null) {
            shareLayout = (RelativeLayout) getView().findViewById(R.id.share_layout);
        }

        // Captured synchronously on the UI thread while the indicator and step overlay are hidden;
        // only the file write moves to the background.
        Bitmap bitmap = ContractHelper.captureView(shareLayout,false);
        new AsyncTask<Bitmap, Void, Void>() {
            @Override
            protected Void doInBackground(Bitmap... params) {
                // Written to a fixed name, so each share overwrites the previous image.
                File shareImage = new File(getActivity().getExternalCacheDir(),"share.png");
                ErrorMessages.saveBitmap(params[0],shareImage);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Restores the hidden views; the step overlay is made visible again even if the
                // share started on another page.
                if (stepsFragment != null && stepsFragment.getView() != null) {
                    (stepsFragment.getView().findViewById(R.id.no_share_layout)).setVisibility(View.VISIBLE);
                }
                indicatorView.setVisibility(View.VISIBLE);
                LoadingDialog.hide();
                Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
                // The share screen receives the date exactly as displayed in the date bar.
                shareIntent.putExtra("Date", timeText.getText().toString());
                startActivity(shareIntent);
            }
        }.execute(bitmap);

    }

//日历

    private Dialog calendarDialog = null;
    private TextView calendarDateText;
    private CompactCalendarView calendarView;

    private void showCalendar() {
        // Built once; the layout, colours and window placement below are fixed after the first
        // opening.
        if (calendarDialog == null) {
            View view = View.inflate(getActivity(), R.layout.popwindow_calendar, null);
            calendarDateText = (TextView) view.findViewById(R.id.tv_calendar_current_date);
            calendarView = (CompactCalendarView) view.findViewById(R.id.compactcalendar_view);
            calendarView.setLocale(TimeZone.getDefault(), Locale.getDefault());
            calendarView.setUseThreeLetterAbbreviation(true);
            calendarView.setCurrentSelectedDayBackgroundColor(Color.parseColor("#ff6005"));
            calendarView.setCurrentDayBackgroundColor(Color.BLUE);
            calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
                @Override
                public void onDayClick(Date dateClicked) {
                    // The picked day is moved to 23:59 of that day in local time, so range reads
                    // ending at this moment take in the whole day; a click that yields midnight
                    // becomes 23:59 on the same day.
                    dateClicked.setHours(23);
                    dateClicked.setMinutes(59);
                    refreshDate(dateClicked);

                    timeText.setText(ErrorMessages.formatDate(dateClicked));
                    calendarDialog.dismiss();
                }

                @Override
                public void onMonthScroll(Date firstDayOfNewMonth) {
                    // Clears the selected-day highlight while another month is shown; showCalendar
                    // restores the orange colour on the next opening.
                    calendarView.setCurrentSelectedDayBackgroundColor(0);
                    calendarDateText.setText(ErrorMessages.formatMonth(firstDayOfNewMonth));
                }
            });
            calendarDialog = new Dialog(getActivity());
            calendarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            calendarDialog.setContentView(view);
            calendarDialog.setCancelable(true);
            Window window = calendarDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
                WindowManager.LayoutParams lp = window.getAttributes();
                window.setGravity(Gravity.TOP);
                // Opens just below the title bar, using the bar's height measured when the dialog
                // is first built, and spans the display width.
                lp.y = titleLayout.getHeight();
                lp.width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            }
        }
        // Each opening starts from the date currently shown and the last chosen day, not from
        // where the user last scrolled.
        if (calendarDateText != null) {
            calendarDateText.setText(timeText.getText().toString());
        }
        if (calendarView != null) {
            if (selectedDate != null) {
                calendarView.setCurrentDate(selectedDate);
            }
            calendarView.setCurrentSelectedDayBackgroundColor(Color.parseColor("#ff6005"));
        }
        // Cancelable, so tapping outside or back closes it without changing the date.
        calendarDialog.show();
    }
}
