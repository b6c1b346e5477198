/*
 * Group screen whose two buttons each build a dialog through ErrorMessages.createDialog; one click
 * handler serves both the fragment's buttons and the controls inside those dialogs. In the find
 * dialog, pressing find reveals a result row. Tapping that row replaces this screen with
 * GroupsListFragment in the activity's R.id.layout container and closes the dialog.
 */
package com.melridor.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.ErrorMessages;

public class GroupsFragment extends Fragment implements View.OnClickListener {
    /**
     * Content views of the most recently built dialogs; findGroupsView must exist for
     * showFoundGroups to do anything.
     */
    View findGroupsView, applyView;
    /**
     * Holds only the latest dialog, so both close and the found row dismiss that one.
     */
    Dialog dialog;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getView().findViewById(R.id.btn_request).setOnClickListener(this);
        getView().findViewById(R.id.btn_add).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids from the dialog views arrive here too, because each show method registers this
        // fragment as their click listener.
        switch (view.getId()) {
            case R.id.btn_request:
                showApplyDialog();
                break;
            case R.id.btn_add:
                showFindGroupsDialog();
                break;
            case R.id.close:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case R.id.btn_find:
                showFoundGroups();
                break;
            case R.id.finded_groups:
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.layout, new GroupsListFragment()).commit();
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
        }
    }

    public void showFindGroupsDialog() {
        findGroupsView = View.inflate(getActivity(), R.layout.groups_find_groups, null);
        findGroupsView.findViewById(R.id.close).setOnClickListener(this);
        findGroupsView.findViewById(R.id.btn_find).setOnClickListener(this);
        dialog = ErrorMessages.createDialog(findGroupsView, false);
    }

    public void showApplyDialog()
    {
        applyView = View.inflate(getActivity(), R.layout.groups_apply, null);
        applyView.findViewById(R.id.close).setOnClickListener(this);
        dialog = ErrorMessages.createDialog(applyView, false);
    }

    public void showFoundGroups() {
        // Does nothing if the find dialog was never built.
        if (findGroupsView != null) {
            LinearLayout finded = (LinearLayout)findGroupsView.findViewById(R.id.finded_groups);
            finded.setVisibility(View.VISIBLE);
            finded.setOnClickListener(this);
        }
    }
}
