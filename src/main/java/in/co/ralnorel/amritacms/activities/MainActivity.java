/*
 * Builds the home menu from the logged-in user's type: a Student gets Profile and Passes, any
 * other user gets Students, Passes and Mark Attendance, and Settings always ends the list. Tapping
 * a row passes its label to handleItemClick, which switches on that exact text, so menu labels and
 * case strings must stay identical. Mark Attendance opens no screen at once; it fetches today's
 * classes with the bearer token from AppState, offers them in a dialog, then starts
 * MarkAttendanceActivity with the chosen class's id, name and date.
 */
package in.co.ralnorel.amritacms.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import in.co.ralnorel.amritacms.R;
import in.co.ralnorel.amritacms.helpers.AppState;
import in.co.ralnorel.amritacms.helpers.AppUtils;
import in.co.ralnorel.amritacms.models.Student;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Home after login: what the user's role may open
public class MainActivity extends AppCompatActivity {
    /**
     * Filled once in onCreate; both the adapter and the click listener index into this list, so
     * row positions map one-to-one to labels.
     */
    private ArrayList<String> items = new ArrayList<>();

    private void handleItemClick(String item) {
        // A label with no matching case does nothing.
        switch (item) {
            case "Profile":
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case "Students":
                startActivity(new Intent(this, ViewStudentsActivity.class));
                break;
            case "Passes":
                startActivity(new Intent(this, ViewPassesActivity.class));
                break;
            case "Mark Attendance":
                pickClass();
                break;
            case "Settings":
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    // Asks which of today's classes to mark, then opens it
    private void pickClass() {
        // Formatted once and reused for the query and the marking-date extra, so the opened screen
        // gets the same day the classes were fetched for; Locale.ENGLISH keeps the digits ASCII on
        // any device locale.
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        Request request = new Request.Builder()
                .url(getString(R.string.domain) + "/api/v1/attendance/classes?entered_on=" + today)
                .addHeader("Authorization", "Bearer " + AppState.authToken)
                .get()
                .build();
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showError(MainActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Parsing runs on the callback thread; a missing "classes" array or a class
                    // without a "name" throws into the catch, which reports an error on the UI
                    // thread.
                    final JSONArray classes = new JSONObject(response.body().string()).getJSONArray("classes");
                    final String[] names = new String[classes.length()];
                    for (int i = 0; i < classes.length(); i++) {
                        names[i] = classes.getJSONObject(i).getString("name");
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty list gives a toast instead of a dialog with no choices.
                            if (names.length == 0) {
                                AppUtils.showToast(MainActivity.this, "No classes today");
                                return;
                            }
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Mark Attendance")
                                    .setItems(names, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which indexes both names and classes because names
                                            // was filled in the same order; optLong gives 0 when a
                                            // class has no id.
                                            startActivity(new Intent(MainActivity.this, MarkAttendanceActivity.class)
                                                    .putExtra("classId", classes.optJSONObject(which).optLong("id"))
                                                    .putExtra("classname", names[which])
                                                    .putExtra("marking-date", today));
                                        }
                                    })
                                    .show();
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showError(MainActivity.this);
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
        setContentView(R.layout.activity_main);
        // Only the runtime type decides the menu: a Staff user, or a null user, fails instanceof
        // and gets the staff entries.
        if (AppState.user instanceof Student) {
            items.add("Profile");
            items.add("Passes");
        } else {
            items.add("Students");
            items.add("Passes");
            items.add("Mark Attendance");
        }
        items.add("Settings");
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes items directly, because the adapter shows items in list order.
                handleItemClick(items.get(position));
            }
        });
    }
}
