/*
 * Downloads the student list from the server and shows it, and offers a menu action that opens the
 * student search screen. onCreate refreshes app state when AppUtils asks for it and calls
 * loadStudents. Its callback parses the reply on the HTTP thread and fills the list on the UI
 * thread. A failed request, an unparsable reply or a server error each ends in an error dialog,
 * with the loading indicator left visible.
 */
package in.co.ralnorel.amritacms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import in.co.ralnorel.amritacms.adapters.StudentAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewStudentsActivity extends AppCompatActivity {
    private ListView studentList;
    /**
     * Replaced by a new list at the start of each response, then filled on the UI thread and
     * handed to the adapter.
     */
    private ArrayList<Student> students = new ArrayList<>();

    private void loadStudents() {
        // Sends the stored bearer token. On success the reply's JSON is read for a "data" array,
        // otherwise for an "error" string.
        Request.Builder requestBuilder = new Request.Builder()
                .addHeader("Authorization", "Bearer " + AppState.authToken)
                .url(getString(R.string.domain) + "/api/v1/students")
                .get();
        Request request = requestBuilder.build();
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showError(ViewStudentsActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    students = new ArrayList<>();
                    // The body is parsed before the status is checked, so an error reply must also
                    // be JSON. If parsing fails, the outer catch shows the generic error on the UI
                    // thread.
                    final JSONObject json = new JSONObject(response.body().string());
                    if (response.isSuccessful()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray studentsJsonArray = json.getJSONArray("data");
                                    for (int i = 0; i < studentsJsonArray.length(); i++) {
                                        JSONObject studentJson = studentsJsonArray.getJSONObject(i);
                                        // The second constructor argument is passed as null; name,
                                        // mobile, email and gender come from the entry. An
                                        // is_resident of 1 marks a resident, and any other number
                                        // a non-resident.
                                        Student student = new Student(studentJson.getString("roll_no"), null);
                                        student.setBasicDetails(studentJson.getString("name"),
                                                studentJson.getString("mobile"),
                                                studentJson.getString("email"),
                                                studentJson.getString("gender"));
                                        student.setResident(studentJson.getInt("is_resident") == 1);
                                        students.add(student);
                                    }
                                    studentList.setAdapter(new StudentAdapter(ViewStudentsActivity.this, students));
                                    // The loading indicator is hidden only after the adapter is
                                    // set, so it stays up on every error path.
                                    findViewById(R.id.progress).setVisibility(View.GONE);
                                    studentList.setEmptyView(findViewById(R.id.emptyText));
                                } catch (Exception e) {
                                    AppUtils.showError(ViewStudentsActivity.this);
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Shows the server's own error text, or the generic error when
                                    // that field is missing.
                                    AppUtils.showDialog(ViewStudentsActivity.this, json.getString("error"), "Error");
                                } catch (JSONException e) {
                                    AppUtils.showError(ViewStudentsActivity.this);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showError(ViewStudentsActivity.this);
                        }
                    });
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_students);
        studentList = findViewById(R.id.listView);
        if (AppUtils.shouldRefresh()) {
            AppUtils.refresh(getBaseContext());
        }
        loadStudents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both menu actions run only when AppUtils.canProceed allows. The search action first
        // refreshes app state if needed, and the call reaches the superclass either way.
        if (AppUtils.canProceed(ViewStudentsActivity.this)) {
            if (id == R.id.action_search) {
                if (AppUtils.shouldRefresh()) {
                    AppUtils.refresh(getBaseContext());
                }
                startActivity(new Intent(this, SearchStudentsActivity.class));
            } else if (id == android.R.id.home) {
                onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
