/*
 * Loads the roster and hour slots for one class on one date from the server, lets the user mark
 * absentees and tick hours, then posts the result back. onCreate reads the class id, name and date
 * from the launching intent, shows a blocking progress dialog and calls loadAttendance. That
 * call's callback fills the shared students and hours lists and refreshes the grid. The submit
 * button opens an hour picker backed by HourAdapter, whose submit leads to showConfirmation and,
 * on confirm, to submitAttendance. Both requests complete on OkHttp's background thread and hop
 * back through runOnUiThread before touching views or lists.
 */
package in.co.ralnorel.amritacms.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import in.co.ralnorel.amritacms.R;
import in.co.ralnorel.amritacms.helpers.AppState;
import in.co.ralnorel.amritacms.helpers.AppUtils;
import in.co.ralnorel.amritacms.attendance.adapters.StudentAdapter;
import in.co.ralnorel.amritacms.attendance.models.Student;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarkAttendanceActivity extends AppCompatActivity {

    /**
     * True for two seconds after the first back press; a second press inside that window really
     * leaves the screen.
     */
    private boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.backPressedOnce = true;
        AppUtils.showToast(this, "Please click back again to exit");
        // Clears the flag after 2000 ms so a lone earlier press does not count toward a later one;
        // Handler() binds to the main looper, where back presses arrive.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }


    /**
     * Sent as a query parameter when loading and as a form field when submitting; it is 0 if the
     * intent carries no "classId" extra.
     */
    long classId;
    /**
     * One dialog serves both the initial load and the submission, so each completion path must
     * dismiss it.
     */
    ProgressDialog progressDialog;
    String className;
    /**
     * Passed unchanged to both endpoints as entered_on; it is neither parsed nor checked here.
     */
    String markingDate;
    Button submitButton;

    /**
     * Shared with StudentAdapter, so it is filled in place and followed by notifyDataSetChanged
     * rather than replaced.
     */
    ArrayList<Student> students = new ArrayList<>();
    StudentAdapter attendanceAdapter;
    GridView studentsGrid;
    /**
     * Hour slots from the server; HourAdapter flips their checked flags and showConfirmation reads
     * them.
     */
    ArrayList<HourSlot> hours = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_attendance);
        studentsGrid = findViewById(R.id.students_list);
        submitButton = findViewById(R.id.submit);
        className = getIntent().getStringExtra("classname");
        markingDate = getIntent().getStringExtra("marking-date");
        classId = getIntent().getLongExtra("classId", 0);
        getSupportActionBar().setTitle(className);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait");
        progressDialog.setCancelable(false);
        // Not cancelable, so the user cannot act on the empty grid until loadAttendance's callback
        // dismisses it.
        progressDialog.show();
        attendanceAdapter = new StudentAdapter(MarkAttendanceActivity.this, students);
        studentsGrid.setAdapter(attendanceAdapter);
        loadAttendance();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap, but its adapter wraps the same hours list, so
                // earlier ticks stay checked when it reopens.
                final Dialog hourSelector = new Dialog(MarkAttendanceActivity.this);
                hourSelector.setContentView(R.layout.hours_selection_dialog);
                hourSelector.setCancelable(false);
                GridView hoursGrid = hourSelector.findViewById(R.id.hours);
                hoursGrid.setAdapter(new HourAdapter(MarkAttendanceActivity.this, hours));
                hourSelector.show();
                View cancel = hourSelector.findViewById(R.id.cancel), submit = hourSelector.findViewById(R.id.submit);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hourSelector.dismiss();
                    }
                });
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The hour dialog stays open behind the confirmation, so choosing Close
                        // there returns the user to the hour picker.
                        showConfirmation();
                    }
                });
            }
        });
    }

    /**
     * Any network failure, unparsable body or non-2xx status ends in finish(), so the screen never
     * stays open without a roster.
     */
    private void loadAttendance() {
        Request.Builder builder = new Request.Builder();
        builder.header("Authorization", "Bearer " + AppState.authToken);
        builder.url(getString(R.string.domain) + "/api/v1/attendance/class-details?entered_on=" + markingDate + "&classId=" + classId);
        builder.get();

        Request request = builder.build();
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.dismissProgress(progressDialog);
                        AppUtils.showError(getBaseContext());
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is parsed before the status check, so an error response without a
                    // JSON body lands in the outer catch and shows the generic error instead of
                    // the server's message.
                    final JSONObject json = new JSONObject(response.body().string());
                    if (response.isSuccessful()) {
                        // Request is successful
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.v("HI", json.toString());
                                    JSONArray studentsArray = json.getJSONArray("students");
                                    for (int i = 0; i < studentsArray.length(); i++) {
                                        JSONObject student = studentsArray.getJSONObject(i);
                                        // Every student starts as present; the user marks
                                        // absentees, and submitAttendance sends only those.
                                        students.add(new Student(student.getString("name"), student.getString("roll_no"), true));
                                    }
                                    JSONArray hoursArray = json.getJSONArray("entered_hours");
                                    for (int i = 0; i < hoursArray.length(); i++) {
                                        // Hours start unticked; for example, entered_hours [1,2,3]
                                        // yields three unchecked slots labelled 1, 2 and 3.
                                        hours.add(new HourSlot(hoursArray.getInt(i), false));
                                    }
                                    attendanceAdapter.notifyDataSetChanged();
                                    studentsGrid.setBackgroundColor(getResources().getColor(R.color.black));
                                } catch (Exception e) {
                                    AppUtils.showError(getBaseContext());
                                    finish();
                                    e.printStackTrace();
                                }
                                // Runs after both the success and the parse-failure branch, so the
                                // progress dialog is released either way.
                                AppUtils.dismissProgress(progressDialog);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Shows the server's "error" text and falls back to the
                                    // generic error when that key is absent.
                                    AppUtils.showToast(getApplicationContext(), json.getString("error"));
                                } catch (Exception e) {
                                    AppUtils.showError(getApplicationContext());
                                }
                                AppUtils.dismissProgress(progressDialog);
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.dismissProgress(progressDialog);
                            AppUtils.showError(getBaseContext());
                            finish();
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mark_attendance, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Sets every student back to present, clearing all marked absences.
            case R.id.action_clear_all_absent:
                for (int i = 0; i < students.size(); i++) {
                    students.get(i).setPresent(true);
                }
                attendanceAdapter.notifyDataSetChanged();
                break;
            case R.id.action_mark_all_absent:
                for (int i = 0; i < students.size(); i++) {
                    students.get(i).setPresent(false);
                }
                attendanceAdapter.notifyDataSetChanged();
                break;
            case android.R.id.home:
                // Goes through the double-press guard, so the Up arrow needs two taps within two
                // seconds to leave.
                onBackPressed();
                break;
        }

        // Handled ids also reach the superclass, and its return value is what the menu receives.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ticked flag lives here rather than in the CheckBox because grid cells are recycled
     * between positions.
     */
    private class HourSlot {
        int hour;
        boolean checked;

        public HourSlot(int hour, boolean checked) {
            this.hour = hour;
            this.checked = checked;
        }

        public int getHour() {
            return hour;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    public class HourAdapter extends ArrayAdapter<HourSlot> {

        public HourAdapter(Context context, ArrayList<HourSlot> hours) {
            // Resource id 0 is passed because getView inflates its own layout and never uses the
            // adapter's default one.
            super(context, 0, hours);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.hour_item_with_checkbox, parent, false);
            }
            final HourSlot hourSlot = getItem(position);
            CheckBox hour = convertView.findViewById(R.id.hour);
            hour.setText(String.valueOf(hourSlot.getHour()));
            // Detach the listener of a recycled view before restoring the checked state
            hour.setOnCheckedChangeListener(null);
            // Without the detach above, this call would fire the previous position's listener and
            // overwrite that slot's flag.
            hour.setChecked(hourSlot.isChecked());
            hour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener is replaced on each bind, so a toggle always updates the slot
                    // currently shown.
                    hourSlot.setChecked(isChecked);
                }
            });
            return convertView;
        }
    }

    private void showConfirmation() {
        int presentCount = 0, absentCount = 0;
        if (AppUtils.shouldRefresh()) {
            AppUtils.refresh(getBaseContext());
        }
        // Each student falls in exactly one bucket, so the total equals students.size(); for
        // example, 40 students with 3 absent gives 37 present, 3 absent, total 40.
        for (int i = 0; i < students.size(); i++) {
            Student student = students.get(i);
            if (student.isPresent()) {
                presentCount++;
            } else {
                absentCount++;
            }
        }
        // Only ticked hours are collected, in list order, as strings; ArrayList.toString renders
        // them as [1, 3] in the message.
        ArrayList<String> hoursPresent = new ArrayList<>();
        for (int j = 0; j < hours.size(); j++) {
            if (hours.get(j).isChecked()) {
                hoursPresent.add(String.valueOf(hours.get(j).getHour()));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MarkAttendanceActivity.this);
        builder.setTitle("Confirmation");
        // The counts are fixed when the dialog opens; toggles made afterward do not update this
        // text.
        builder.setMessage(Html.fromHtml("This is to acknowledge that you are marking attendance for <strong>" + className +
                "</strong> on <strong>" + markingDate + "</strong><br><br>" +
                "Students Present : <strong><font color='#28b62c'>" + presentCount + " </font></strong><br>" +
                "Students Absent  : <strong><font color='#AA0000'>" + absentCount + " </font></strong><br>" +
                "Total            : <strong><font color='#16202b'>" + (absentCount + presentCount) + " </font></strong><br>" +
                "Hours marked     : <strong><font color='#AA0000'>" + hoursPresent.toString() + " </font></strong>"));
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This list was built when the dialog opened, so the request carries exactly the
                // hours shown, even if ticks change later.
                submitAttendance(hoursPresent);
            }
        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Only absentees are sent; when nobody is absent the absentees field is an empty string.
     */
    private void submitAttendance(ArrayList<String> hoursPresent) {
        ArrayList<String> absentees = new ArrayList<>();
        for (Student student : students) {
            if (!student.isPresent()) {
                absentees.add(student.getRollNo());
            }
        }
        // Values are joined with commas: hours [1, 3] and absentees with roll numbers 12 and 15
        // become "1,3" and "12,15"; no ticked hours gives an empty string.
        FormBody formBody = new FormBody.Builder()
                .add("classId", String.valueOf(classId))
                .add("entered_on", markingDate)
                .add("hours", TextUtils.join(",", hoursPresent))
                .add("absentees", TextUtils.join(",", absentees))
                .build();
        Request request = new Request.Builder()
                .url(getString(R.string.domain) + "/api/v1/attendance/mark")
                .header("Authorization", "Bearer " + AppState.authToken)
                .post(formBody)
                .build();
        // The same dialog from the initial load is shown again, and every callback path below
        // dismisses it.
        progressDialog.show();
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.dismissProgress(progressDialog);
                        // On failure the activity stays open, so the markings survive and the user
                        // can submit again.
                        AppUtils.showError(MarkAttendanceActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.dismissProgress(progressDialog);
                            if (response.isSuccessful()) {
                                // Only a successful response closes the screen; optString yields
                                // an empty string when "message" is missing.
                                AppUtils.showToast(getApplicationContext(), json.optString("message"));
                                finish();
                            } else {
                                // A server rejection shows a dialog and keeps the screen, leaving
                                // the marks intact for another attempt.
                                AppUtils.showDialog(MarkAttendanceActivity.this, json.optString("error"), "Error");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the body cannot be read or is not a JSON object; the screen
                    // stays open.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.dismissProgress(progressDialog);
                            AppUtils.showError(MarkAttendanceActivity.this);
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }
}
