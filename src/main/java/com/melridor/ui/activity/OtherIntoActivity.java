/*
 * Screen with one checkbox that links or unlinks a QQ login. At start and at the end of every
 * attempt, the checkbox state is recomputed from whether ContractHelper holds a QQ login, so it
 * shows the stored result rather than the user's tap. Checking it runs the login controller's QQ
 * login and then uploads the stored login through DataSyncManager. Unchecking only clears the
 * stored login locally.
 */
package com.melridor.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melridor.cloud.callback.CommentListeners;
import com.melridor.bluetooth.callback.ConnectCallback;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.bluetooth.pairing.LoginType;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;

public class OtherIntoActivity extends LoginControllerActivity {
    private CheckBox qqCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The theme and the custom title feature are set before setContentView, since window
        // features must be requested before content is added.
        setTheme(R.style.TitleTheme);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_other_into);
        // The custom title layout is attached after the content is set, and its title view is then
        // filled.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
        ((TextView) findViewById(R.id.title)).setText(R.string.String_Third_Access);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        qqCheckBox = (CheckBox) findViewById(R.id.qq_checkbox);
        qqCheckBox.setChecked(ContractHelper.getQqLogin(this) != null);
        qqCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LoadingDialog.show(OtherIntoActivity.this, true);
                    // The loading dialog stays up through both the login and the upload, and each
                    // end path hides it.
                    loginController.login(LoginType.PlatformType.QQ, OtherIntoActivity.this, new ConnectCallback.ConnectResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            // The upload runs whatever success flag the login reports, sending the
                            // login ContractHelper now holds.
                            new DataSyncManager().uploadQqLogin(
                                    OtherIntoActivity.this,
                                    ContractHelper.getQqLogin(OtherIntoActivity.this),
                                    false,
                                    new CommentListeners.CloudSyncCallback() {
                                        @Override
                                        public void onSuccess() {
                                            LoadingDialog.hide();
                                            // Success and error end the same way: the box follows
                                            // whether a login is stored, and no message is shown
                                            // for upload errors.
                                            qqCheckBox.setChecked(ContractHelper.getQqLogin(OtherIntoActivity.this) != null);
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            LoadingDialog.hide();
                                            qqCheckBox.setChecked(ContractHelper.getQqLogin(OtherIntoActivity.this) != null);
                                        }
                                    });
                        }

                        @Override
                        public void onError(int errorcode, String message) {
                            LoadingDialog.hide();
                            // If no login is stored, resetting the box to unchecked fires this
                            // listener again with false. That call clears the already empty login
                            // and stops.
                            qqCheckBox.setChecked(ContractHelper.getQqLogin(OtherIntoActivity.this) != null);
                            ErrorMessages.showError(errorcode, message);
                        }
                    });
                }
                else {
                    // Only the local value is cleared and nothing is uploaded. The box is already
                    // unchecked, so setChecked does not fire the listener again.
                    ContractHelper.setQqLogin(OtherIntoActivity.this, null);
                    qqCheckBox.setChecked(ContractHelper.getQqLogin(OtherIntoActivity.this) != null);
                }
            }
        });
	}

}
