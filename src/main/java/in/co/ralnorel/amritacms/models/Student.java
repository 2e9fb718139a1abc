/*
 * Holds a student's profile as public fields, filled in groups by setters that store their
 * arguments as given, with the parent, guardian and address records and some lists kept as raw
 * JSON. It also fetches the student's images: loadImage sends a GET on the app domain with the
 * username as a query parameter and the bearer token from AppState, decodes the body into a bitmap
 * on the callback thread, and posts it to the view on the UI thread. Fields never set keep Java
 * defaults: null, 0 or false.
 */
package in.co.ralnorel.amritacms.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import in.co.ralnorel.amritacms.R;
import in.co.ralnorel.amritacms.helpers.AppState;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Student extends User {
    public String campus, program, branch, section, advisor;
    public String dayPassHours;
    public int passExpiry, pendingPassesAllowed;
    public boolean isResident;
    public String hostelName, roomNo, warden;
    public JSONArray cfws;
    public String bloodGroup, cgpa, motherTongue, uuid, joiningYear, currentSemester;
    public JSONArray sgpa;
    public int currentArrears, totalArrears, activeDispAction, totalDispAction;
    public String inStatus;
    public int totalPasses;
    public JSONObject father, mother, guardian, communicationAddress, permanentAddress;

    public Student(String username, String password) {
        super(username, password);
    }

    public void setAcademicDetails(String campus, String program, String branch, String section, String advisor) {
        this.campus = campus;
        this.program = program;
        this.branch = branch;
        this.section = section;
        this.advisor = advisor;
    }

    public void setPassDetails(String dayPassHours, int passExpiry, int pendingPassesAllowed) {
        this.dayPassHours = dayPassHours;
        this.passExpiry = passExpiry;
        this.pendingPassesAllowed = pendingPassesAllowed;
    }

    public void setResident(boolean isResident) {
        this.isResident = isResident;
    }

    /**
     * Also writes isResident, so whichever of this and setResident runs last decides the flag.
     */
    public void setHostelDetails(boolean isResident, String hostelName, String roomNo, String warden, JSONArray cfws) {
        this.isResident = isResident;
        this.hostelName = hostelName;
        this.roomNo = roomNo;
        this.warden = warden;
        this.cfws = cfws;
    }

    /**
     * dob is the public field inherited from User, the same one setDob assigns, so the later of
     * the two calls wins.
     */
    public void setPersonalDetails(String bloodGroup, String dob, String cgpa, String motherTongue, String uuid,
                                   String joiningYear, JSONArray sgpa, int currentArrears, int totalArrears,
                                   String currentSemester, int activeDispAction, int totalDispAction) {
        this.bloodGroup = bloodGroup;
        this.dob = dob;
        this.cgpa = cgpa;
        this.motherTongue = motherTongue;
        this.uuid = uuid;
        this.joiningYear = joiningYear;
        this.sgpa = sgpa;
        this.currentArrears = currentArrears;
        this.totalArrears = totalArrears;
        this.currentSemester = currentSemester;
        this.activeDispAction = activeDispAction;
        this.totalDispAction = totalDispAction;
    }

    public void setPassStatus(String inStatus, int totalPasses) {
        this.inStatus = inStatus;
        this.totalPasses = totalPasses;
    }

    public void setFamilyDetails(JSONObject father, JSONObject mother, JSONObject guardian,
                                 JSONObject communicationAddress, JSONObject permanentAddress) {
        this.father = father;
        this.mother = mother;
        this.guardian = guardian;
        this.communicationAddress = communicationAddress;
        this.permanentAddress = permanentAddress;
    }

    // Loads the student's image of the given type ("profile-pic" or "signature") into the view
    public void loadImage(final ImageView view, final Context context, String type) {
        Request request = new Request.Builder()
                .url(context.getString(R.string.domain) + "/api/v1/" + type + "?username=" + getUsername())
                .addHeader("Authorization", "Bearer " + AppState.authToken)
                .get()
                .build();
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are only logged, and the view keeps whatever image it already
                // shows.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-successful status leaves the view unchanged; context must be an Activity,
                // because the bitmap is posted through its runOnUiThread after a cast.
                if (response.isSuccessful()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }
}
