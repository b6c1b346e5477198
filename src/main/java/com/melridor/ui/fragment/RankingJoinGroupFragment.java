/*
 * Lets the user either create a ranking group by name or join one by code. The mode is picked by
 * comparing the fragment's title with two localized strings. newInstance stores the title in the
 * arguments, onCreate reads it back, and onViewCreated uses it to label the input, hint, button
 * and instruction and to wire the button. A click sends the typed text to DataSyncManager's
 * createTeam or joinTeam with the cloud target. A success reply is shown as a toast and, if it
 * parses as JSON, opens the group detail screen for the returned team; a failure is shown as an
 * error toast.
 */
package com.melridor.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.cloud.callback.CommentListeners;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.RankingGroupDetailActivity;
import com.melridor.ui.tab.BaseFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RankingJoinGroupFragment extends BaseFragment implements View.OnClickListener{
    private TextView tvLabel;
    private EditText etInput;
    private Button btnAction;
    private TextView tvInstruction;
    /**
     * One instance per fragment, and both the create and the join request go through it.
     */
    private final DataSyncManager groupService = new DataSyncManager();

    /**
     * Empty until onCreate copies the title from the arguments, and every mode check compares
     * against it. A title matching neither the create nor the join string leaves the layout's
     * default texts, and the button then does nothing.
     */
    private String title = "";

    /**
     * The title goes both to setTitle and into the arguments under "name". The framework keeps
     * arguments when it recreates a fragment, and onCreate reads the mode from there, so a
     * recreated fragment keeps its mode.
     */
    public static RankingJoinGroupFragment newInstance(String title, int indicatorColor, int dividerColor) {
        RankingJoinGroupFragment joinGroupFragment = new RankingJoinGroupFragment();
        joinGroupFragment.setTitle(title);
        joinGroupFragment.setIndicatorColor(indicatorColor);
        joinGroupFragment.setDividerColor(dividerColor);

        Bundle args = new Bundle();
        args.putString("name", title);
        joinGroupFragment.setArguments(args);

        return joinGroupFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments with a "name" entry, as newInstance sets them. A null name would make
        // the equalsIgnoreCase calls in onViewCreated and onClick throw.
        title = getArguments().getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ranking_join_group, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvLabel = (TextView) view.findViewById(R.id.tv_edit_join_group);
        etInput = (EditText) view.findViewById(R.id.et_edit_join_group);
        btnAction = (Button) view.findViewById(R.id.btn_edit_join_group);
        tvInstruction = (TextView) view.findViewById(R.id.tv_edit_join_group_instruction);

        // Filters run in order: alphanumericFilter may drop the inserted text first, then
        // LengthFilter caps the field at 10 characters.
        etInput.setFilters(new InputFilter[] { alphanumericFilter, new InputFilter.LengthFilter(10) });

        // equalsIgnoreCase against the localized resource text, so the title must be that same
        // text in any letter case, as the caller passed it to newInstance.
        if (title.equalsIgnoreCase(getContext().getString(R.string.String_Ranking_Create_Group))) {
            tvLabel.setText(getString(R.string.String_Ranking_Group_Name));
            etInput.setHint(getString(R.string.String_Ranking_Group_Name_Hint));
            btnAction.setText(getString(R.string.String_Ranking_Btn_Create_Group));
            tvInstruction.setText(getString(R.string.String_Ranking_Create_Group_Instruction));
        } else if (title.equalsIgnoreCase(getContext().getString(R.string.String_Ranking_Join_Group))) {
            tvLabel.setText(getString(R.string.String_Ranking_Group_Code));
            etInput.setHint(getString(R.string.String_Ranking_Group_Code_Hint));
            btnAction.setText(getString(R.string.String_Ranking_Btn_Join_Group));
            tvInstruction.setText(getString(R.string.String_Ranking_Join_Group_Instruction));
        }

        initView();
    }

    /**
     * Called from onViewCreated, where getView() already returns the inflated view; the button
     * found here is the same one held in btnAction.
     */
    private void initView() {
        if (getView() != null) {
            getView().findViewById(R.id.btn_edit_join_group).setOnClickListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Results from the detail screen, which is started with request code 0 after a success, are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_edit_join_group:
                // The answer may come after the screen is left, when getActivity() is null: the
                // toasts use the activity taken here.
                final Context context = getActivity();
                // Re-checks the title, so the click takes the same branch that labelled the
                // screen.
                if (title.equalsIgnoreCase(getContext().getString(R.string.String_Ranking_Create_Group))) {
                    String groupName = etInput.getText().toString();
                    // An empty name is rejected before any request is sent. It is shown with the
                    // local code 400 in the same "errorCode : …, reason : …" form that server
                    // errors use.
                    if (groupName.length() <= 0 || groupName.length() > 10) {
                        Toast.makeText(getActivity(), "errorCode : " + 400 + ", reason : " + getActivity().getString(R.string.String_Ranking_Group_Name_Invalid), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    groupService.createTeam(getContext(), DataSyncManager.SyncTarget.Cloud, groupName, new CommentListeners.GroupRequestCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // The raw reply is shown to the user before it is parsed.
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();

                            try {
                                // A reply that is not a JSON object throws and is caught below, so
                                // only the toast appears and no detail screen opens. optInt and
                                // optString give 0 and an empty name when a field is missing.
                                JSONObject obj = new JSONObject(response);

                                Intent intent = new Intent(context, RankingGroupDetailActivity.class);
                                // selfTeam is true here, while the main ranking screen's self row
                                // sends false.
                                intent.putExtra("selfTeam", true);
                                intent.putExtra("teamID", obj.optInt("teamID"));
                                intent.putExtra("teamName", obj.optString("teamName"));

                                startActivityForResult(intent, 0);
                            } catch(Exception e) {

                            }
                        }

                        @Override
                        public void onError(int errorCode, String reason) {
                            // Code 601 is swapped for a localized message about the device network
                            // being off; any other code shows the server's reason as it came.
                            if (errorCode == 601) {
                                reason = context.getString(R.string.ERR_601_DEVICE_NETWORK_NOT_ENABLE);
                            }

                            Toast.makeText(context, "errorCode : " + errorCode + ", reason : " + reason, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (title.equalsIgnoreCase(getContext().getString(R.string.String_Ranking_Join_Group))) {
                    // The join code gets no local check: an empty code is sent as it is, and any
                    // rejection comes back through onError.
                    String groupCode = etInput.getText().toString();

                    groupService.joinTeam(getContext(), DataSyncManager.SyncTarget.Cloud, groupCode, new CommentListeners.GroupRequestCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // Same reply handling as the create branch: a toast, then the detail
                            // screen for the returned team.
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();

                            try {
                                JSONObject obj = new JSONObject(response);

                                Intent intent = new Intent(context, RankingGroupDetailActivity.class);
                                intent.putExtra("selfTeam", true);
                                intent.putExtra("teamID", obj.optInt("teamID"));
                                intent.putExtra("teamName", obj.optString("teamName"));

                                startActivityForResult(intent, 0);
                            } catch(Exception e) {

                            }
                        }

                        @Override
                        public void onError(int errorCode, String reason) {
                            if (errorCode == 601) {
                                reason = context.getString(R.string.ERR_601_DEVICE_NETWORK_NOT_ENABLE);
                            }

                            Toast.makeText(context, "errorCode : " + errorCode + ", reason : " + reason, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    // Only letters, digits, '|' and CJK ideographs may be typed
    InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The pattern is tested against the whole source text, so a paste such as "ab-c" is
            // dropped entirely rather than trimmed to "abc".
            Pattern pattern = Pattern.compile("[a-zA-Z0-9|\u4E00-\u9FA5]+");
            Matcher matcher = pattern.matcher(source.toString());

            // Returning "" replaces the insertion with nothing, and null keeps it. A deletion
            // arrives as an empty source, which fails the "+" pattern, yet "" still leaves the
            // range deleted, so backspace keeps working.
            if (!matcher.matches()) {
                return "";
            }

            return null;
        }
    };
}
