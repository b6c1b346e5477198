/*
 * Lets the user pick height and weight by scrolling two horizontal rulers, and writes the chosen
 * values into the hosting SetUserDataActivity's profile when next is pressed. onActivityCreated
 * reads the profile's unit, height and weight, fills the labels and builds both rulers, then posts
 * a scroll so each ruler starts at the stored value. The scroll listeners turn the X offset back
 * into a value by dividing by scaleFactor, so the fields and the rulers stay linked through that
 * one factor. Weight is kept in kilograms; in imperial mode the weight ruler's offsets are in
 * pounds and are converted each way.
 */
package com.melridor.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.SetUserDataActivity;
import com.melridor.ui.view.MyHorizontalScrollView;

import java.util.Locale;

public class HeightWeightFragment extends Fragment{

    private SetUserDataActivity activity;
    private Button nextButton;
    public TextView heightText;
    public TextView weightText;
    /**
     * Current values, seeded from the profile and then changed only by the scroll listeners;
     * weight is in kilograms whatever the unit.
     */
    public float height;
    public float weight;
    /**
     * Scroll pixels per unit, used both ways: a height of 170 scrolls to 8500 px, and an offset of
     * 8500 px reads back as 170.
     */
    private float scaleFactor = 50f;
    /**
     * Set once in onActivityCreated, then read by the ruler labels, the scroll listeners and the
     * text formatting.
     */
    private boolean isMetric;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_height_weight, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (SetUserDataActivity) getActivity();

        heightText = (TextView) getView().findViewById(R.id.txt_height);
        weightText = (TextView) getView().findViewById(R.id.txt_weight);

        LinearLayout heightScaleLayout = (LinearLayout) getView().findViewById(R.id.scrollView);
        LinearLayout weightScaleLayout = (LinearLayout) getView().findViewById(R.id.scrollView2);
        final MyHorizontalScrollView heightScaleView = (MyHorizontalScrollView) getView().findViewById(R.id.scaleView);
        final MyHorizontalScrollView weightScaleView = (MyHorizontalScrollView) getView().findViewById(R.id.scaleView2);
        nextButton = (Button) getView().findViewById(R.id.next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the field values rather than re-reading the labels, so the profile gets
                // the unrounded scroll result.
                activity.userProfile.setHeight(height);
                activity.userProfile.setWeight(weight);
                activity.goToNextPage(true);
            }
        });

        String unit = activity.userProfile.getUnit();

        // An empty unit string counts as metric.
        isMetric = "".equals(unit) || unit.equalsIgnoreCase("metric");

        height = activity.userProfile.getHeight();
        weight = activity.userProfile.getWeight();

        heightText.setText(ContractHelper.formatHeight(activity, height, isMetric));
        weightText.setText(ContractHelper.formatWeight(activity, weight, isMetric, true));

        // Sets the initial button state before any scroll, so a profile with a zero height or
        // weight starts with next disabled.
        updateNextButton();

        addScaleRuler(heightScaleLayout, heightScaleView, 28, true);
        // Imperial needs more weight segments because its offsets run about 2.2 times longer than
        // kilogram offsets for the same weight.
        addScaleRuler(weightScaleLayout, weightScaleView, isMetric ? 33 : 72, false);

        // Deferred to the main looper so the scroll runs after the rulers added above have been
        // laid out; before then the content may be too narrow to reach the target offset.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                heightScaleView.scrollTo((int) (height * scaleFactor), 0);
                // Imperial converts kilograms to pounds before scaling: 70 kg is 154.32 lb, giving
                // an offset of 7716 px.
                if (isMetric)
                    weightScaleView.scrollTo((int) (weight * scaleFactor), 0);
                else
                    weightScaleView.scrollTo((int) (weight * scaleFactor * 2.2046227f), 0);

            }
        });
    }

    /**
     * Appends rulerCount segments, each a label above a ruler image, then attaches the listener
     * that maps scroll offsets back to height or weight, as chosen by isHeight.
     */
    private void addScaleRuler(LinearLayout linearLayout, MyHorizontalScrollView horizontalScrollView, int rulerCount, final boolean isHeight) {
        for (int i = 0; i < rulerCount; i++) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            ImageView iv = new ImageView(getActivity());
            iv.setImageResource(R.drawable.porfile_ic_ruler);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            // Each segment is 500 px wide, which at scaleFactor 50 spans 10 units and matches the
            // metric labels i * 10.
            iv.setLayoutParams(new ViewGroup.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView textView = new TextView(getActivity());

            // In imperial mode the text view is left empty but is still added to the segment.
            if (isMetric) {
                textView.setTextColor(0xFFFFFFFF);
                textView.setText(String.format(Locale.getDefault(), "%d", i * 10));
            }

            if (i == rulerCount - 1) {
                ImageView iv2 = new ImageView(getActivity());
                iv2.setLayoutParams(new ViewGroup.LayoutParams((int) (iv.getWidth() * 1.5), iv.getHeight()));
            }

            layout.addView(textView);
            layout.addView(iv);
            linearLayout.addView(layout);
        }

        horizontalScrollView.setOnScrollChangeListener(new MyHorizontalScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (isHeight){
                    height = scrollX / scaleFactor;
                    heightText.setText(ContractHelper.formatHeight(activity, height, isMetric));
                }
                else{
                    // Imperial offsets are pounds and are converted to kilograms: 7716 px gives
                    // 154.32 lb, which is about 70.0 kg.
                    if (isMetric)
                        weight = scrollX / scaleFactor;
                    else
                        weight = scrollX / scaleFactor * 0.45359236f;

                    weightText.setText(ContractHelper.formatWeight(activity, weight, isMetric, true));
                }
                // Re-checked on every scroll, so the button follows the ruler live.
                updateNextButton();
            }
        });
    }

    private void updateNextButton() {
        // Rounding makes anything below 0.5 count as zero: a 20 px offset gives 0.4, which keeps
        // next disabled.
        if (Math.round(height) == 0 || Math.round(weight) == 0) {
            nextButton.setBackgroundResource(R.drawable.regsiter_btn);
            nextButton.setEnabled(false);
        } else {
            nextButton.setBackgroundResource(R.drawable.ic_login_button);
            nextButton.setEnabled(true);
        }
    }
}
