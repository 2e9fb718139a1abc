/*
 * Searches students as the user types and lists the matches. Each text change past two characters
 * sends an authenticated GET with the query encoded into the path, and the callback parses the
 * JSON "data" array into Student objects on the UI thread. A new StudentAdapter then replaces the
 * list's contents. Server errors show the server's message in a dialog; parse and network failures
 * show a generic error.
 */
package in.co.ralnorel.amritacms.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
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

public class SearchStudentsActivity extends AppCompatActivity {
    EditText searchBox;
    ListView resultList;
    /**
     * Replaced with a new list on every successful response rather than appended to.
     */
    ArrayList<Student> students = new ArrayList<>();

    /**
     * Runs asynchronously on OkHttp's thread; each call is independent, so several requests can be
     * in flight while the user keeps typing.
     */
    private void searchStudents(String searchQuery) {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Authorization", "Bearer " + AppState.authToken);
        // Uri.encode keeps spaces and slashes in the query from breaking the path segment.
        builder.url(getString(R.string.domain) + "/api/v1/search-students/" + Uri.encode(searchQuery));
        builder.get();
        Request request = builder.build();

        AppState.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json;
                try {
                    // Parsed before the status check so error responses can supply an "error"
                    // field; a non-JSON body goes to the outer catch.
                    json = new JSONObject(response.body().string());
                    if (response.isSuccessful()) {
                        SearchStudentsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If any entry lacks a key, the exception skips setAdapter,
                                    // leaving the previous results on screen and showing the
                                    // generic error.
                                    students = new ArrayList<>();
                                    JSONArray studentsArray = json.getJSONArray("data");
                                    for (int iter = 0; iter < studentsArray.length(); iter++) {
                                        JSONObject s = studentsArray.getJSONObject(iter);
                                        // roll_no becomes the Student's username, which
                                        // StudentAdapter can pass on; no other profile data is
                                        // filled in here.
                                        Student student = new Student(s.getString("roll_no"), null);
                                        student.setBasicDetails(s.getString("name"), s.getString("mobile"), s.getString("email"), s.getString("gender"));
                                        student.setResident(s.getInt("is_resident") == 1);
                                        students.add(student);
                                    }
                                    resultList.setAdapter(new StudentAdapter(SearchStudentsActivity.this, students));
                                } catch (Exception e) {
                                    AppUtils.showError(SearchStudentsActivity.this);
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        SearchStudentsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppUtils.showDialog(SearchStudentsActivity.this, json.getString("error"), "Error");
                                } catch (JSONException e) {
                                    AppUtils.showError(SearchStudentsActivity.this);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Reached when the body cannot be read or parsed as JSON.
                    SearchStudentsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showError(SearchStudentsActivity.this);
                        }
                    });

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                SearchStudentsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showError(SearchStudentsActivity.this);
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_students);
        searchBox = findViewById(R.id.search);
        resultList = findViewById(R.id.list);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs AppUtils.refresh with the base context whenever AppUtils.shouldRefresh
                // reports true, before the length check.
                if (AppUtils.shouldRefresh())
                    AppUtils.refresh(getBaseContext());
                // Queries shorter than three characters send nothing: "ab" is ignored, "abc"
                // triggers a search.
                if (s.length() > 2)
                    searchStudents(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
