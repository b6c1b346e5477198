/*
 * A profile setup step in which the user picks male or female and, for female, whether she is a
 * mother; the choice is written into the host SetUserDataActivity's userProfile. onActivityCreated
 * wires the views and replays the stored gender through onClick, so the icons, mother row and
 * isMale match the profile before the user acts. Pressing next copies isMale and the checkbox into
 * the profile and asks the activity to move to the next page.
 */
package com.melridor.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.SetUserDataActivity;

public class SexFragment extends Fragment implements View.OnClickListener{

    private SetUserDataActivity activity;
    private ImageView maleIcon,femaleIcon;
    private LinearLayout motherLayout;
    private CheckBox motherCheckBox;
    private Button nextButton;
    /**
     * Changes only in onClick and follows the most recently chosen icon; it is false until the
     * replay in onActivityCreated.
     */
    private boolean isMale;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sex, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        // The host must be a SetUserDataActivity, or this cast throws ClassCastException.
        activity = (SetUserDataActivity)getActivity();
        maleIcon = (ImageView) view.findViewById(R.id.male);
        femaleIcon = (ImageView) view.findViewById(R.id.female);
        motherLayout = (LinearLayout) view.findViewById(R.id.isMother);
        motherCheckBox = (CheckBox) view.findViewById(R.id.sex_checkbox);
        nextButton = (Button) view.findViewById(R.id.next);

        maleIcon.setOnClickListener(this);
        femaleIcon.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Any stored gender other than exactly "male", including null, selects female.
        onClick("male".equals(activity.userProfile.getGender()) ? maleIcon : femaleIcon);
        // The checkbox keeps its stored state even while its row is hidden for male, and next
        // saves that state whatever gender is chosen.
        motherCheckBox.setChecked(activity.userProfile.isMother());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.next:
                activity.userProfile.setGender(isMale ? "male" : "female");
                activity.userProfile.setMother(motherCheckBox.isChecked());
                activity.goToNextPage(true);
                break;
            case R.id.male:
                maleIcon.setImageResource(R.drawable.porfile_ic_male_pressed);
                femaleIcon.setImageResource(R.drawable.porfile_ic_female_default);
                motherLayout.setVisibility(View.GONE);
                // Both gender branches enable next with the same background, so next is usable as
                // soon as either icon has been chosen.
                nextButton.setBackgroundResource(R.drawable.ic_login_button);
                nextButton.setEnabled(true);
                isMale = true;
                break;
            case R.id.female:
                maleIcon.setImageResource(R.drawable.porfile_ic_male_default);
                femaleIcon.setImageResource(R.drawable.porfile_ic_female_pressed);
                motherLayout.setVisibility(View.VISIBLE);
                nextButton.setBackgroundResource(R.drawable.ic_login_button);
                nextButton.setEnabled(true);
                isMale = false;
                break;


        }
    }
}
