/*
 * Lets a logged-in user change their password. The submit button calls changePassword, which
 * checks connectivity and the fields, confirms the two new entries match, then posts the current
 * and new password as a form with the bearer token from AppState. The OkHttp callback runs off the
 * main thread, so every outcome is posted back with runOnUiThread to dismiss the shared progress
 * dialog and show a dialog or error. On success the new password also replaces AppState.password.
 */
package in.co.ralnorel.amritacms.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import in.co.ralnorel.amritacms.R;
import in.co.ralnorel.amritacms.helpers.AppState;
import in.co.ralnorel.amritacms.helpers.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Bound in onCreate; changePassword reads them, so it can only run after that binding, which
     * the click listener guarantees.
     */
    EditText currentPasswordInput, newPasswordInput, confirmPasswordInput;
    ProgressDialog progressDialog;

    private void changePassword() {
        ArrayList<EditText> inputList = new ArrayList<>();
        inputList.add(currentPasswordInput);
        inputList.add(newPasswordInput);
        inputList.add(confirmPasswordInput);
        // Because && short-circuits, validateFields runs only when isConnected returns true; if
        // either fails, nothing is sent and no dialog appears.
        if (AppUtils.isConnected(this) && AppUtils.validateFields(inputList, this)) {
            final String newPassword = newPasswordInput.getText().toString();
            // On a mismatch the error goes on the confirm field and the method returns before the
            // progress dialog or any request starts.
            if (!newPassword.equals(confirmPasswordInput.getText().toString())) {
                confirmPasswordInput.setError("Passwords do not match");
                return;
            }
            progressDialog.setMessage("Changing password");
            progressDialog.show();
            FormBody formBody = new FormBody.Builder()
                    .add("current_password", currentPasswordInput.getText().toString())
                    .add("new_password", newPassword)
                    .build();
            Request request = new Request.Builder()
                    .url(getString(R.string.domain) + "/api/v1/auth/change-password")
                    .addHeader("Authorization", "Bearer " + AppState.authToken)
                    .post(formBody)
                    .build();
            AppState.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.dismissProgress(progressDialog);
                            AppUtils.showError(ChangePasswordActivity.this);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    try {
                        // The body is read and parsed here on the callback thread; a body that is
                        // not JSON throws into the catch below, which still dismisses the dialog
                        // on the UI thread.
                        final JSONObject json = new JSONObject(response.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.dismissProgress(progressDialog);
                                // The HTTP status, not the JSON, picks the branch: a success shows
                                // the server's "message" text, and any other status shows its
                                // "error" text; optString avoids an exception when the key is
                                // absent.
                                if (response.isSuccessful()) {
                                    // Keeps the in-memory credential in step with the server, and
                                    // only after the server reported success.
                                    AppState.password = newPassword;
                                    AppUtils.showDialog(ChangePasswordActivity.this, json.optString("message"), "Password changed");
                                } else {
                                    AppUtils.showDialog(ChangePasswordActivity.this, json.optString("error"), "Error");
                                }
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.dismissProgress(progressDialog);
                                AppUtils.showError(ChangePasswordActivity.this);
                            }
                        });
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        currentPasswordInput = findViewById(R.id.current_password);
        newPasswordInput = findViewById(R.id.new_password);
        confirmPasswordInput = findViewById(R.id.confirm_password);
        progressDialog = new ProgressDialog(this);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }
}
