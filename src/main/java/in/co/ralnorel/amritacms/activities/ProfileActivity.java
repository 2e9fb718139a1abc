/*
 * Shows one student's profile, either the signed-in user taken from AppState.user or another
 * student fetched from the server by the "username" intent extra, chosen by the "self" extra.
 * onCreate binds every view, sets the action-bar title from the student's name, and either calls
 * showDetails at once or shows a progress dialog and calls fetchProfile. fetchProfile runs an
 * OkHttp request whose callback builds a Student on a background thread and then hops to the UI
 * thread to call showDetails. The shared student field is read later by the SGPA button, which
 * lists each semester's value in a dialog.
 */
package in.co.ralnorel.amritacms.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import in.co.ralnorel.amritacms.models.Student;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import in.co.ralnorel.amritacms.R;
import in.co.ralnorel.amritacms.helpers.AppState;
import in.co.ralnorel.amritacms.helpers.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    /**
     * Each is bound once in onCreate; sgpaButton is typed as TextView and is used only as a click
     * target for the SGPA dialog.
     */
    TextView nameView, rollNoView, mobileView, emailView, genderView, fatherView, motherView, campusView, programView, branchView, sectionView, joiningView, dobView, bloodGroupView, advisorView, cgpaView, currentArrearsView, totalArrearsView, semesterView, totalPassesView, statusView, fatherNameView, fatherMobileView, fatherEmailView, motherNameView, motherMobileView, motherEmailView, commAddressView, perAddressView, hostelNameView, roomNoView, wardenView, cfwsView, sgpaButton, activeDispActionView, totalDispActionView;
    /**
     * Set either to AppState.user in onCreate or to a new Student inside fetchProfile's callback;
     * showDetails and the SGPA button read it.
     */
    Student student;
    /**
     * Shown only while fetchProfile is pending; every callback path dismisses it, and cancelling
     * it finishes the activity.
     */
    ProgressDialog progressDialog;

    /**
     * Copies the fields of student into the bound views and must run on the UI thread. One try
     * block covers everything, so the first exception, such as a missing JSON key in a parent or
     * address object, stops every view after it from being filled.
     */
    private void showDetails() {
        try {
            nameView.setText(student.getName());
            rollNoView.setText(student.getUsername());
            mobileView.setText(student.getMobile());
            emailView.setText(student.getEmail());
            genderView.setText(student.getGender());
            campusView.setText(student.campus);
            programView.setText(student.program);
            branchView.setText(student.branch);
            sectionView.setText(student.section);
            joiningView.setText(student.joiningYear);
            dobView.setText(student.dob);
            bloodGroupView.setText(student.bloodGroup);
            advisorView.setText(student.advisor);
            cgpaView.setText(student.cgpa);
            currentArrearsView.setText(String.valueOf(student.currentArrears));
            totalArrearsView.setText(String.valueOf(student.totalArrears));
            semesterView.setText(student.currentSemester);
            totalPassesView.setText(String.valueOf(student.totalPasses));
            statusView.setText(student.inStatus);
            totalDispActionView.setText(String.valueOf(student.totalDispAction));
            // A count of 0 reads "Inactive" on colorPrimary; any other value reads "Active" on
            // red.
            activeDispActionView.setText((student.activeDispAction == 0) ? "Inactive" : "Active");
            activeDispActionView.setBackgroundColor((student.activeDispAction == 0) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.red));
            // Comparison ignores case, so "IN" or "In" keeps the default background and any other
            // status turns red.
            if (!student.inStatus.toLowerCase().equals("in")) {
                statusView.setBackgroundColor(getResources().getColor(R.color.red));
            }

            // Joins the "name" of each entry with a newline after every one, so two entries give
            // "a\nb\n" and an empty array leaves the view blank.
            if (student.isResident) {
                String cfws = "";
                for (int iter = 0; iter < student.cfws.length(); iter++) {
                    JSONObject cf = student.cfws.getJSONObject(iter);
                    cfws += (cf.getString("name") + "\n");
                }
                hostelNameView.setText(student.hostelName);
                roomNoView.setText(student.roomNo);
                wardenView.setText(student.warden);
                cfwsView.setText(cfws);
            } else {
                // Non-residents have no hostel fields set, so both sections are hidden instead of
                // showing empty text.
                findViewById(R.id.hostel_details).setVisibility(View.GONE);
                findViewById(R.id.other_details_container).setVisibility(View.GONE);
            }
            JSONObject father = student.father;
            JSONObject mother = student.mother;
            JSONObject communication = student.communicationAddress;
            JSONObject permanent = student.permanentAddress;

            // The mother is marked as primary contact whenever the father is not
            if (father.getInt("is_primary") == 1) {
                // Appends to whatever label text the view already holds rather than replacing it.
                fatherView.setText(fatherView.getText().toString().concat(" (Primary Contact)"));
            } else {
                motherView.setText(motherView.getText().toString().concat(" (Primary Contact)"));
            }
            fatherNameView.setText(father.getString("name"));
            fatherMobileView.setText(father.getString("mobile"));
            // The text "null" is shown as "N/A"; any other value is shown as returned.
            fatherEmailView.setText((father.getString("email").equals("null") ? "N/A" : father.getString("email")));
            motherNameView.setText(mother.getString("name"));
            motherMobileView.setText(mother.getString("mobile"));
            motherEmailView.setText((mother.getString("email").equals("null") ? "N/A" : mother.getString("email")));

            // Produces, for example, "12 Main Rd Taluk, District, State, Country\nPincode :
            // 600001"; both addresses use the same format.
            String communicationAddress = communication.getString("line") + " " + communication.getString("taluk") + ", " + communication.getString("district") + ", " + communication.getString("state") + ", " + communication.getString("country") + "\nPincode : " + communication.getString("pin");
            String permanentAddress = permanent.getString("line") + " " + permanent.getString("taluk") + ", " + permanent.getString("district") + ", " + permanent.getString("state") + ", " + permanent.getString("country") + "\nPincode : " + permanent.getString("pin");

            commAddressView.setText(communicationAddress);
            perAddressView.setText(permanentAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an authenticated GET for the student named by the "username" intent extra and hands
     * the result to the UI thread. Every outcome dismisses progressDialog; only success calls
     * showDetails, while server errors, unparsable bodies and network failures all close the
     * screen with onBackPressed.
     */
    public void fetchProfile() {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Authorization", "Bearer " + AppState.authToken);
        builder.url(getString(R.string.domain) + "/api/v1/student-details?username=" + getIntent().getStringExtra("username"));
        builder.get();
        Request request = builder.build();
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            // Kept as a field of the callback so the Runnables posted below can read the parsed
            // body.
            JSONObject json;

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is parsed before the status check so that error responses can
                    // supply their "error" message; a body that is not JSON jumps to the outer
                    // catch.
                    json = new JSONObject(response.body().string());
                    if (response.isSuccessful()) {
                        // Assigns the shared field from OkHttp's background thread; views are
                        // touched only inside the posted Runnable.
                        student = new Student(getIntent().getStringExtra("username"), null);
                        student.setBasicDetails(json.getString("name"), json.getString("mobile"), json.getString("email"), json.getString("gender"));
                        student.setDob(json.getString("dob"));
                        student.setAcademicDetails(json.getString("campus"), json.getString("academic_program"), json.getString("branch"), json.getString("section"), json.getString("advisor"));
                        // Only is_resident equal to 1 reads the "hostel" object; any other value
                        // stores no hostel data, which showDetails later turns into hidden
                        // sections.
                        if (json.getInt("is_resident") == 1) {
                            JSONObject hostel = json.getJSONObject("hostel");
                            student.setHostelDetails(true, hostel.getString("name"), hostel.getString("room"), hostel.getString("warden"), hostel.getJSONArray("cfws"));
                        } else {
                            student.setHostelDetails(false, null, null, null, null);
                        }
                        student.setPersonalDetails(json.getString("blood_group"), json.getString("dob"), json.getString("cgpa"), json.getString("mother_tongue"), json.getString("uuid"), json.getString("joining_year"), json.getJSONArray("sgpa"), json.getInt("current_arrears"), json.getInt("total_arrears"), json.getString("current_semester"), json.getInt("activeDispAction"), json.getInt("totalDispAction"));
                        student.setPassStatus(json.getString("in_status"), json.getInt("total_passes_taken"));
                        JSONObject parents = json.getJSONObject("parents");
                        student.setFamilyDetails(parents.getJSONObject("father"), parents.getJSONObject("mother"), parents.getJSONObject("guardian"), json.getJSONObject("communication_address"), json.getJSONObject("permanent_address"));
                        // showDetails runs after student is fully built, and the profile image is
                        // requested after the text views are filled.
                        ProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.dismissProgress(progressDialog);
                                showDetails();
                                student.loadImage(findViewById(R.id.profile_image), ProfileActivity.this, "profile-pic");
                            }
                        });
                    } else {
                        // A non-2xx status shows the server's "error" text; if that key is missing
                        // the generic error is shown instead, and the screen closes either way.
                        ProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppUtils.showToast(ProfileActivity.this, json.getString("error"));
                                    AppUtils.dismissProgress(progressDialog);
                                } catch (Exception e) {
                                    AppUtils.showError(ProfileActivity.this);
                                    e.printStackTrace();
                                }
                                onBackPressed();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Reached when the body is not JSON or any required key is absent; the partly
                    // built student is never displayed.
                    ProfileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.dismissProgress(progressDialog);
                            AppUtils.showError(ProfileActivity.this);
                            onBackPressed();
                        }
                    });
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                ProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.dismissProgress(progressDialog);
                        AppUtils.showError(ProfileActivity.this);
                        e.printStackTrace();
                        onBackPressed();
                    }
                });
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        rollNoView = findViewById(R.id.rollno);
        nameView = findViewById(R.id.name);
        mobileView = findViewById(R.id.mobile);
        emailView = findViewById(R.id.email);
        campusView = findViewById(R.id.campus);
        programView = findViewById(R.id.program);
        branchView = findViewById(R.id.branch);
        sectionView = findViewById(R.id.section);
        joiningView = findViewById(R.id.joining);
        dobView = findViewById(R.id.dob);
        bloodGroupView = findViewById(R.id.blood_group);
        advisorView = findViewById(R.id.advisor);
        cgpaView = findViewById(R.id.cgpa);
        currentArrearsView = findViewById(R.id.current_arrears);
        totalArrearsView = findViewById(R.id.total_arrears);
        activeDispActionView = findViewById(R.id.active_disp_action);
        totalDispActionView = findViewById(R.id.total_disp_action);
        hostelNameView = findViewById(R.id.hostel_name);
        roomNoView = findViewById(R.id.room_no);
        wardenView = findViewById(R.id.warden);
        cfwsView = findViewById(R.id.cfws);
        fatherNameView = findViewById(R.id.father_name);
        fatherMobileView = findViewById(R.id.father_mobile);
        fatherEmailView = findViewById(R.id.father_email);
        motherNameView = findViewById(R.id.mother_name);
        motherMobileView = findViewById(R.id.mother_mobile);
        motherEmailView = findViewById(R.id.mother_email);
        commAddressView = findViewById(R.id.comm_address);
        perAddressView = findViewById(R.id.per_address);
        totalPassesView = findViewById(R.id.total_passes);
        statusView = findViewById(R.id.status);
        sgpaButton = findViewById(R.id.sgpa_button);
        genderView = findViewById(R.id.gender);
        fatherView = findViewById(R.id.father);
        motherView = findViewById(R.id.mother);
        semesterView = findViewById(R.id.semester);
        // Cancelling the dialog, for example with the back button during a fetch, finishes the
        // activity instead of leaving an empty profile.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait..");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // "self" defaults to true, so only an explicit false loads another student; that path
        // needs the "name" and "username" extras.
        if (!getIntent().getBooleanExtra("self", true)) {
            String searchName[] = getIntent().getStringExtra("name").split(" ");
            String name = "Student";
            // A short first word (e.g. an initial) is skipped in favour of the second word
            try {
                // A short first word is skipped only when a second word exists: "AB CD" gives
                // "CD's Profile", "ABCD EF" gives "ABCD's Profile" and a single word "AB" is kept.
                if (searchName[0].length() <= 3 && searchName.length != 1) {
                    name = searchName[1];
                } else {
                    name = searchName[0];
                }
            } catch (Exception e) {
            }
            getSupportActionBar().setTitle(name + "'s Profile");
            progressDialog.show();
            fetchProfile();
            // The signature is only offered on the user's own profile.
            findViewById(R.id.signature).setVisibility(View.GONE);
        } else {
            // Same title rule as above, applied to the signed-in user's name.
            String searchName[] = AppState.user.getName().split(" ");
            String name = "Student";
            try {
                if (searchName[0].length() <= 3 && searchName.length != 1) {
                    name = searchName[1];
                } else {
                    name = searchName[0];
                }
            } catch (Exception e) {
            }
            getSupportActionBar().setTitle(name + "'s Profile");
            // No network call is needed here, so showDetails below runs immediately with the
            // stored user.
            student = (Student) AppState.user;
            student.loadImage(findViewById(R.id.profile_image), this, "profile-pic");
            // Each tap inflates a new signature layout and loads the "signature" image into it
            // before showing the dialog.
            findViewById(R.id.signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                    builder.setTitle("Your Signature");
                    View signatureView = View.inflate(ProfileActivity.this, R.layout.signature_layout, null);
                    signatureView.setBackgroundColor(Color.parseColor("#ffffff"));
                    builder.setView(signatureView);
                    student.loadImage(signatureView.findViewById(R.id.signature), ProfileActivity.this, "signature");
                    builder.show();
                }
            });
            showDetails();
        }

        // Reads student.sgpa at tap time, so on a fetched profile the list reflects whatever the
        // request has loaded by then.
        sgpaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> sgpas = new ArrayList<>();
                for (int iter = 0; iter < student.sgpa.length(); iter++) {
                    try {
                        JSONObject sgpa = student.sgpa.getJSONObject(iter);
                        // An entry is dropped only when its semester contains "vacation" and its
                        // value is exactly "0": {"vacation 1","0"} is skipped, while {"3","0"}
                        // appears as "Semester 3 - 0".
                        if (!sgpa.getString("semester").contains("vacation") || !sgpa.getString("sgpa").equals("0"))
                            sgpas.add("Semester " + sgpa.getString("semester") + " - " + sgpa.getString("sgpa"));
                    } catch (Exception e) {
                        // A bad entry is skipped on its own; the rest of the list is still built.
                        e.printStackTrace();
                    }
                }

                ArrayAdapter adapter = new ArrayAdapter(ProfileActivity.this, android.R.layout.simple_list_item_1, sgpas);

                Dialog sgpasDialog = new Dialog(ProfileActivity.this);
                sgpasDialog.setContentView(R.layout.sgpa_dialog);
                ListView list = sgpasDialog.findViewById(R.id.sgpa_list);
                list.setAdapter(adapter);
                sgpasDialog.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow behaves like the back button; true is returned for every item,
        // so no menu item falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
