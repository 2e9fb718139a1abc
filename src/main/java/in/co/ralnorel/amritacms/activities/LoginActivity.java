/*
 * Runs the sign-in screen. The login call stores the returned access token in AppState, then syncs
 * the Firebase messaging token, then builds the signed-in user from the profile. Each network step
 * is queued on AppState.httpClient, and its callback starts the next step on the UI thread, in the
 * order login, checkFcmToken, optionally sendDeviceToken, then fetchUserProfile. The one shared
 * progressDialog is shown at the start of that chain and dismissed on its error paths or at its
 * end. A profile that reports a survey opens SurveyActivity with request code 23. onActivityResult
 * checks and submits the answers, and opens each further pending survey the same way until
 * MainActivity replaces the task. Remembered credentials live in the "user" preferences, with the
 * password passed through AppUtils.encrypt and AppUtils.decrypt.
 */
package in.co.ralnorel.amritacms.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.xwray.passwordview.PasswordView;

import in.co.ralnorel.amritacms.models.Staff;
import in.co.ralnorel.amritacms.models.Student;
import in.co.ralnorel.amritacms.models.User;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import in.co.ralnorel.amritacms.R;
import in.co.ralnorel.amritacms.helpers.AppState;
import in.co.ralnorel.amritacms.helpers.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText usernameInput;
    PasswordView passwordInput;
    CheckBox rememberMeCheckBox;
    /**
     * Filled only by restoreCredentials. The login flow reads the input fields directly, not
     * these.
     */
    String username, password;
    /**
     * Created in onCreate and replaced by a new instance when answers are submitted, so
     * dismissProgress always acts on whichever dialog was assigned last.
     */
    ProgressDialog progressDialog;
    /**
     * Survey list from the profile response. Only its first element is opened.
     */
    private JSONArray surveys;
    /**
     * Taken from the profile's "survey_available" flag. It decides between opening MainActivity
     * and opening a survey.
     */
    private boolean surveyAvailable = false;
    /**
     * serverFcmToken is the id the server returns. deviceFcmToken is the id stored under "token"
     * in the "firebase" preferences. checkFcmToken compares the two to decide whether a POST is
     * needed.
     */
    private String serverFcmToken, deviceFcmToken;

    /**
     * Checks for null and for a dialog that is not showing, and swallows any exception. Callbacks
     * that arrive after the window has changed therefore cannot crash here.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GETs the messaging id the server holds for this user, using the bearer token. It only sends
     * a request when AppState.authToken is set and non-empty.
     */
    private void checkFcmToken() {
        final String url = getString(R.string.domain) + "/api/v1/android/fcm-id";
        if (AppState.authToken != null && !AppState.authToken.isEmpty()) {
            Request.Builder requestBuilder = new Request.Builder();
            Request request = requestBuilder.url(url).addHeader("Authorization", "Bearer " + AppState.authToken).get().build();
            AppState.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // The body is parsed whatever the HTTP status. A missing "data" key throws
                        // JSONException into the catch below.
                        final JSONObject json = new JSONObject(response.body().string());
                        serverFcmToken = json.getString("data");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The preferences are read inside the UI-thread runnable, so
                                // deviceFcmToken is written on the same thread that later reads it
                                // in sendDeviceToken.
                                deviceFcmToken = getSharedPreferences("firebase", MODE_PRIVATE).getString("token", null);
                                Log.d("FCM", "Server : " + serverFcmToken + "\nDevice : " + deviceFcmToken);
                                // With no stored device id, the server's id is adopted and saved,
                                // so the comparison below matches and no POST is made. Example:
                                // device null and server "abc" means "abc" is stored, and
                                // fetchUserProfile runs directly.
                                if (deviceFcmToken == null) {
                                    getSharedPreferences("firebase", MODE_PRIVATE)
                                            .edit().putString("token", serverFcmToken).apply();
                                    deviceFcmToken = serverFcmToken;
                                }
                                // A null server id, or one that differs from the stored device id,
                                // sends the device id to the server first. Only a match skips
                                // straight to the profile.
                                if (serverFcmToken != null && serverFcmToken.equals(deviceFcmToken))
                                    fetchUserProfile();
                                else
                                    sendDeviceToken();
                            }
                        });
                    } catch (Exception e) {
                        dismissProgress();
                        AppUtils.showError(LoginActivity.this);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, IOException exception) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            AppUtils.showError(LoginActivity.this);
                        }
                    });
                }
            });
        }
    }

    /**
     * Fills the input fields from the "user" preferences. The stored password goes through
     * AppUtils.decrypt, so it must have been written by saveCredentials through AppUtils.encrypt.
     */
    private void restoreCredentials() {
        SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
        username = preferences.getString("username", null);
        password = AppUtils.decrypt(preferences.getString("password", null));
        usernameInput.setText(username);
        passwordInput.setText(password);
        // Moves the cursor to the end of the restored password.
        passwordInput.setSelection(passwordInput.getText().length());
        // Remember me is ticked again only when a username was restored. This matches
        // saveCredentials, which stores the username only while the box is ticked.
        if (!TextUtils.isEmpty(usernameInput.getText().toString()))
            rememberMeCheckBox.setChecked(true);
    }

    /**
     * GETs the signed-in user's profile with the bearer token. On a 2xx response it builds a
     * Student or Staff object from the fields and publishes it to AppState. It then moves on to
     * MainActivity or to a survey.
     */
    private void fetchUserProfile() {
        final String url = getString(R.string.domain) + "/api/v1/auth/me";
        if (AppState.authToken != null && !AppState.authToken.isEmpty()) {
            final Request.Builder requestBuilder = new Request.Builder();
            Request request = requestBuilder.addHeader("Authorization", "Bearer " + AppState.authToken).url(url).get().build();
            AppState.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        // A non-2xx reply carries its message under "errors", which the else
                        // branch shows.
                        if (response.isSuccessful()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.e("last_login", json.getString("last_login"));
                                        JSONArray roles = json.getJSONArray("roles");
                                        Log.v("USER-ROLES", roles.toString());
                                        // These keys are read before any role check, so a profile
                                        // missing them goes to the catch below as a generic error,
                                        // for every role.
                                        surveyAvailable = json.getBoolean("survey_available");
                                        surveys = json.getJSONArray("surveys");
                                        // Scans for a student or staff role; the index is not used afterwards
                                        int i = 0;
                                        while (i < roles.length()) {
                                            if (roles.getString(i).contains("student") || roles.getString(i).contains("staff"))
                                                break;
                                            i++;
                                        }
                                        // The base User is built from the typed credentials only
                                        // so that hasRole can be asked. It is then replaced by a
                                        // Student or Staff built from the same username and
                                        // password.
                                        User mUser = new User(usernameInput.getText().toString(), passwordInput.getText().toString());
                                        mUser.setRoles(roles);
                                        // Student is checked first, so an account with both
                                        // student and staff roles is treated as a student.
                                        if (mUser.hasRole("student")) {
                                            Student mStudent = new Student(mUser.getUsername(), mUser.getPassword());
                                            mUser = mStudent;
                                            // Roles are set again because mUser now points at the
                                            // new Student instance, not the User the roles were
                                            // first set on.
                                            mUser.setRoles(roles);
                                            mUser.setBasicDetails(json.getString("name"),
                                                    json.getString("mobile"),
                                                    json.getString("email"),
                                                    json.getString("gender"));
                                            mUser.setLastLogin(json.getString("last_login"));
                                            mUser.setDob(json.getString("dob"));
                                            // The student branch needs every key read below. Any
                                            // missing key or wrong type throws JSONException, and
                                            // the user stays logged out.
                                            mStudent.setAcademicDetails(json.getString("campus"),
                                                    json.getString("academic_program"),
                                                    json.getString("branch"),
                                                    json.getString("section"),
                                                    json.getString("advisor"));
                                            mStudent.setPassDetails(json.getString("dayPassHours"),
                                                    json.getInt("passExpiry"),
                                                    json.getInt("pendingPassesAllowed"));

                                            // Only the exact value 1 counts as resident. Any other
                                            // integer stores non-resident with null hostel fields.
                                            if (json.getInt("is_resident") == 1) {
                                                JSONObject hostelJson = json.getJSONObject("hostel");
                                                mStudent.setHostelDetails(true,
                                                        hostelJson.getString("name"),
                                                        hostelJson.getString("room"),
                                                        hostelJson.getString("warden"),
                                                        hostelJson.getJSONArray("cfws"));
                                            } else {
                                                mStudent.setHostelDetails(false, null, null, null, null);
                                            }

                                            // "dob" is passed here as well as through setDob
                                            // above.
                                            mStudent.setPersonalDetails(json.getString("blood_group"),
                                                    json.getString("dob"),
                                                    json.getString("cgpa"),
                                                    json.getString("mother_tongue"),
                                                    json.getString("uuid"),
                                                    json.getString("joining_year"),
                                                    json.getJSONArray("sgpa"),
                                                    json.getInt("current_arrears"),
                                                    json.getInt("total_arrears"),
                                                    json.getString("current_semester"),
                                                    json.getInt("activeDispAction"),
                                                    json.getInt("totalDispAction"));
                                            mStudent.setPassStatus(json.getString("in_status"),
                                                    json.getInt("total_passes_taken"));
                                            JSONObject parentsJson = json.getJSONObject("parents");
                                            mStudent.setFamilyDetails(parentsJson.getJSONObject("father"),
                                                    parentsJson.getJSONObject("mother"),
                                                    parentsJson.getJSONObject("guardian"),
                                                    json.getJSONObject("communication_address"),
                                                    json.getJSONObject("permanent_address"));
                                        } else if (mUser.hasRole("staff") || mUser.hasRole("faculty")) {
                                            mUser = new Staff(mUser.getUsername(), mUser.getPassword());
                                            mUser.setRoles(roles);
                                            mUser.setBasicDetails(json.getString("name"),
                                                    json.getString("mobile"),
                                                    json.getString("email"),
                                                    json.getString("gender"));
                                            mUser.setLastLogin(json.getString("last_login"));
                                            mUser.setDob(json.getString("dob"));
                                        } else {
                                            dismissProgress();
                                            AppUtils.showDialog(LoginActivity.this, "Please login on your browser at portal.example", "Unsupported role");
                                            return;
                                        }
                                        // AppState is filled before navigation so that the next
                                        // activity can read the user.
                                        AppState.user = mUser;
                                        AppState.loggedIn = true;
                                        dismissProgress();
                                        if (!surveyAvailable) {
                                            // NEW_TASK combined with CLEAR_TASK removes this login
                                            // screen from the back stack, so Back from
                                            // MainActivity does not return here.
                                            startActivity(new Intent(LoginActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                        } else {
                                            // When the flag is true but the list is empty, nothing
                                            // is opened and the login screen stays, with the
                                            // progress dialog already dismissed.
                                            if (surveys.length() > 0) {
                                                Log.v("JSON", json.getJSONArray("surveys").toString());
                                                // Only the first survey is opened. Later ones arrive
                                                // through the submission reply handled in
                                                // onActivityResult.
                                                JSONObject survey = json.getJSONArray("surveys").getJSONObject(0);
                                                openSurvey(survey);
                                            }
                                        }
                                    } catch (Exception exception) {
                                        dismissProgress();
                                        exception.printStackTrace();
                                        AppUtils.showError(LoginActivity.this);
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    try {
                                        AppUtils.showDialog(LoginActivity.this, json.getString("errors"), "Error");
                                    } catch (JSONException e) {
                                        AppUtils.showError(LoginActivity.this);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                AppUtils.showError(LoginActivity.this);
                                exception.printStackTrace();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException exception) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            AppUtils.showError(LoginActivity.this);
                        }
                    });
                    exception.printStackTrace();
                }
            });
        } else {
            // Without an auth token no request is made and a generic error is shown.
            AppUtils.showError(LoginActivity.this);
        }
    }

    /**
     * Runs before the login request is sent, so the remember-me choice is saved even if the login
     * later fails.
     */
    private void saveCredentials() {
        SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stays null when remember me is off. With the username also set to null, both stored
        // values are cleared.
        String password = null;
        if (rememberMeCheckBox.isChecked()) {
            editor.putString("username", usernameInput.getText().toString());
            password = AppUtils.encrypt(passwordInput.getText().toString());
        } else
            editor.putString("username", null);

        editor.putString("password", password);
        // apply writes in the background, which does not block the click handler that called this.
        editor.apply();
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the chain of requests is still running.
     */
    private void showProgress() {
        progressDialog.setMessage("Logging in");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Request code 23 is the only code onActivityResult handles. The survey is passed as its JSON
     * text under "json_survey".
     */
    private void openSurvey(JSONObject survey) {
        Intent intent = new Intent(this, SurveyActivity.class);
        intent.putExtra("json_survey", survey.toString());
        startActivityForResult(intent, 23);
    }

    /**
     * POSTs the device messaging id as the form field "id". Only a reply with "success" true goes
     * on to fetchUserProfile.
     */
    private void sendDeviceToken() {
        final String url = getString(R.string.domain) + "/api/v1/android/fcm-id";
        if (AppState.authToken != null && !AppState.authToken.isEmpty()) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            // deviceFcmToken was set by checkFcmToken, which is this method's only caller.
            FormBody formBody = formBuilder.add("id", deviceFcmToken).build();
            Request.Builder requestBuilder = new Request.Builder();
            Request request = requestBuilder.url(url).addHeader("Authorization", "Bearer " + AppState.authToken).post(formBody).build();
            AppState.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A false "success" stops the chain with a generic error. A
                                    // reply without that key only logs the JSONException.
                                    if (json.getBoolean("success")) {
                                        fetchUserProfile();
                                    } else {
                                        dismissProgress();
                                        AppUtils.showError(LoginActivity.this);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                AppUtils.showError(LoginActivity.this);
                                exception.printStackTrace();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException exception) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            AppUtils.showError(LoginActivity.this);
                        }
                    });
                }
            });
        }
    }

    /**
     * Takes a View so it can serve as a click handler. Connectivity is checked first, and the &&
     * short-circuit means the fields are validated only when a connection exists.
     */
    public void login(View v) {
        ArrayList<EditText> inputList = new ArrayList<>();
        inputList.add(usernameInput);
        inputList.add(passwordInput);
        if (AppUtils.isConnected(this) && AppUtils.validateFields(inputList, this)) {
            saveCredentials();
            showProgress();
            FormBody.Builder formBuilder = new FormBody.Builder();
            // The credentials are sent as the form fields username and password. This request
            // carries no Authorization header because no token exists yet.
            FormBody formBody = formBuilder.add("username", usernameInput.getText().toString()).add("password", passwordInput.getText().toString()).build();
            final String url = getString(R.string.domain) + "/api/v1/auth/login";
            Request.Builder requestBuilder = new Request.Builder();
            Request request = requestBuilder.url(url).post(formBody).build();
            AppState.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        if (response.isSuccessful()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The typed credentials and the returned access token are
                                        // kept in AppState before checkFcmToken reads the token.
                                        AppState.username = usernameInput.getText().toString();
                                        AppState.password = passwordInput.getText().toString();
                                        AppState.authToken = json.getString("access_token");
                                        checkFcmToken();
                                    } catch (Exception e) {
                                        AppUtils.showError(LoginActivity.this);
                                        dismissProgress();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The login endpoint reports failures under "error",
                                        // unlike the profile endpoint's "errors".
                                        AppUtils.showDialog(LoginActivity.this, json.getString("error"), "Error");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    dismissProgress();
                                }
                            });
                        }
                    } catch (Exception exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showError(LoginActivity.this);
                                dismissProgress();
                            }
                        });
                        exception.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, final IOException exception) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showError(LoginActivity.this);
                            dismissProgress();
                            exception.printStackTrace();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 23 && resultCode == RESULT_OK) {
            try {
                // The answers come back as one JSON string under "answers". That same string later
                // becomes the request body.
                String json = data.getExtras().getString("answers");
                boolean gotSurveyAnswers = true;
                if (json == null || json.trim().equals(""))
                    gotSurveyAnswers = false;
                Log.d("SURVEY_ID", String.valueOf(requestCode));
                Log.d("****", "****************** WE HAVE ANSWERS ******************");
                Log.v("ANSWERS JSON", json);
                Log.d("****", "*****************************************************");


                JSONObject answers = new JSONObject(json);
                // An answers object with no keys counts as an invalid attempt.
                if (answers.length() < 1) {
                    gotSurveyAnswers = false;
                }
                // Any blank text answer makes the whole attempt invalid
                for (Iterator<String> keys = answers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Only string answers are checked for blanks. Numbers, booleans and nested
                    // values pass whatever they hold.
                    if (answers.get(key) instanceof String) {
                        if (answers.get(key) == null || ((String) answers.get(key)).trim().equals("")) {
                            gotSurveyAnswers = false;
                            break;
                        }
                    }
                }

                // An invalid attempt sends nothing. It shows a dialog and leaves the user on the
                // login screen.
                if (!gotSurveyAnswers) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle("Invalid attempt");
                    alertDialog.setMessage("You did not attend the survey properly. SurveyAnswers are not recorded.");
                    alertDialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                } else {
                    // A new dialog replaces the field, so dismissProgress in the callbacks below
                    // closes this one. Unlike showProgress, it is left cancelable.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Submitting survey");
                    progressDialog.show();
                    final String url = getString(R.string.domain) + "/api/v1/submit-survey";
                    // The unmodified answers string is sent as the JSON body, with the same bearer
                    // token as the earlier calls.
                    RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
                    Request.Builder requestBuilder = new Request.Builder();
                    Request request = requestBuilder.url(url).addHeader("Authorization", "Bearer " + AppState.authToken).post(formBody).build();

                    AppState.httpClient.newCall(request).enqueue(new Callback() {
                        // Held as a field of the callback so that the UI-thread runnables below
                        // can read the parsed reply.
                        private JSONObject submission;

                        @Override
                        public void onResponse(final Call call, final Response response) {
                            try {
                                submission = new JSONObject(response.body().string());
                                Log.v("Submission", submission.toString());
                                if (response.isSuccessful()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress();
                                            try {
                                                // No pending survey leads to MainActivity with the
                                                // back stack cleared. Otherwise the first listed
                                                // survey opens, and its result comes back to this
                                                // method, which repeats until the server reports
                                                // none pending.
                                                if (!submission.getBoolean("survey_pending")) {
                                                    startActivity(new Intent(LoginActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                                } else {
                                                    openSurvey(submission.getJSONArray("surveys").getJSONObject(0));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress();
                                            try {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                                builder.setTitle("Invalid attempt");
                                                // A rejected submission shows the server's "error"
                                                // text as the dialog message.
                                                builder.setMessage(submission.getString("error"));
                                                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                builder.create().show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Reached when the reply body is not JSON. The exception is only
                                // logged here.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call call, final IOException exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                }
                            });
                            exception.printStackTrace();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Called for every request code, including 23 after its handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The views must be bound before restoreCredentials, which writes into them. progressDialog is
     * also created here, before any login click can show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        rememberMeCheckBox = findViewById(R.id.remember_me);
        progressDialog = new ProgressDialog(this);
        restoreCredentials();

        AppState.load();

        findViewById(R.id.copyright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), AboutActivity.class));
            }
        });
        findViewById(R.id.login_logo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), AboutActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the support menu visible.
        getMenuInflater().inflate(R.menu.support_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the support item gets extra handling. Every selection still goes to super, whose
        // result is returned.
        if (item.getItemId() == R.id.action_support_info) {
            AppUtils.showSupportInfo(LoginActivity.this);
        }
        return super.onOptionsItemSelected(item);
    }

}
