/*
 * Builds step 1 of adding a device from the host ConnectDeviceActivity's deviceId. A switch maps
 * each known id to a name string, a picture and a set-up tip, and Next calls the activity's
 * showNextStep. The only shared state is the activity. The fragment reads its deviceId and assumes
 * its host is a ConnectDeviceActivity, so the cast fails under any other host.
 */
package com.melridor.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.ConnectDeviceActivity;

/**
 * Step 1 of adding a device: the model's picture, name and how to get it ready, and Next.
 */
public class ConnectDeviceFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The activity is cast once when the view is created. It is final because the Next
        // listener below captures it.
        final ConnectDeviceActivity activity = (ConnectDeviceActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_connect_device, container, false);
        // Zero means no model matched. In that case the layout's own name and picture are left
        // untouched below.
        int name = 0;
        int picture = 0;
        // This is the default tip for ids that set none. careone, wxpro2, w790 and any unknown id
        // all keep the watch tip.
        int tip = R.string.connect_tip_watch;
        // A null deviceId is switched on as "" because switching on a null String throws
        // NullPointerException. "" matches no case, so, like any unknown id, it shows only the
        // default tip.
        switch (activity.deviceId == null ? "" : activity.deviceId) {
            // The care band ids from here through carexz all set the band tip.
            case "care":
                name = R.string.String_MelriDor_Care;
                picture = R.drawable.connectcare_pic_care;
                tip = R.string.connect_tip_band;
                break;
            case "carex":
                name = R.string.String_MelriDor_Care_X;
                picture = R.drawable.connectcarex_pic_carex;
                tip = R.string.connect_tip_band;
                break;
            case "carexhr":
                name = R.string.String_MelriDor_Care_X_HR;
                picture = R.drawable.connectcarexhr_pic_carexhr;
                tip = R.string.connect_tip_band;
                break;
            case "carexe":
                name = R.string.String_MelriDor_Care_Xe;
                picture = R.drawable.connectcarex_pic_carexe;
                tip = R.string.connect_tip_band;
                break;
            case "carexc":
                name = R.string.String_MelriDor_Care_Xc;
                picture = R.drawable.connectcarex_pic_carexc;
                tip = R.string.connect_tip_band;
                break;
            case "carexu":
                name = R.string.String_MelriDor_Care_Xu;
                picture = R.drawable.connectcarex_pic_carexu;
                tip = R.string.connect_tip_band;
                break;
            case "carexz":
                name = R.string.String_MelriDor_Care_Xz;
                picture = R.drawable.connectcarex_pic_carexz;
                tip = R.string.connect_tip_band;
                break;
            // careone sets no tip, so unlike the other care ids it keeps the watch default.
            case "careone":
                name = R.string.String_MelriDor_Care_One;
                picture = R.drawable.connectcareone_pic_careone;
                break;
            // wxpro, w110i, w110iplus and carewatch all show the pin tip.
            case "wxpro":
                name = R.string.String_GoWatch_X_PRO;
                picture = R.drawable.connectxpro_pic_xpro;
                tip = R.string.connect_tip_watch_pin;
                break;
            case "w110i":
                name = R.string.String_GoWatch_110i;
                picture = R.drawable.connect110i_pic_110i;
                tip = R.string.connect_tip_watch_pin;
                break;
            case "w110iplus":
                name = R.string.String_GoWatch_110i_Plus;
                picture = R.drawable.connect110iplue_pic_110iplue;
                tip = R.string.connect_tip_watch_pin;
                break;
            case "carewatch":
                name = R.string.String_GoWatch_Care_Watch;
                picture = R.drawable.connectcarewatch_pic_carewatch;
                tip = R.string.connect_tip_watch_pin;
                break;
            // w820i is the only id with its own watch tip.
            case "w820i":
                name = R.string.String_GoWatch_820i;
                picture = R.drawable.connect820i_pic_820i;
                tip = R.string.connect_tip_820i;
                break;
            // wxpro2 and w790 set only a name and a picture, so they keep the default watch tip.
            case "wxpro2":
                name = R.string.String_GoWatch_XPRO2;
                picture = R.drawable.connectxpro2_pic_xpro2;
                break;
            case "w790":
                name = R.string.String_GoWatch_790;
                picture = R.drawable.connect790_pic_790;
                break;
            // fit and fitplus share the scale tip.
            case "fit":
                name = R.string.String_MelriDor_Fit;
                picture = R.drawable.connectfit_pic_fit;
                tip = R.string.connect_tip_scale;
                break;
            case "fitplus":
                name = R.string.String_MelriDor_FitPlus;
                picture = R.drawable.connectfitplus_pic_fitplus;
                tip = R.string.connect_tip_scale;
                break;
            // pulse has its own tip.
            case "pulse":
                name = R.string.String_MelriDor_Pulse;
                picture = R.drawable.connectxueyaji_pic_xueyaji;
                tip = R.string.connect_tip_pulse;
                break;
        }
        // Every matched case sets both the name and the picture, so one check covers both. For
        // example, "care" sets the name, the picture and the band tip, while an unknown id such as
        // "abc" skips this block and gets only the watch tip.
        if (name != 0) {
            ((TextView) view.findViewById(R.id.connect_name)).setText(name);
            ((ImageView) view.findViewById(R.id.connect_img)).setImageResource(picture);
        }
        ((TextView) view.findViewById(R.id.connect_tip)).setText(tip);
        // Next only calls showNextStep, so moving between steps is left to the activity.
        view.findViewById(R.id.connect_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showNextStep();
            }
        });
        return view;
    }
}
