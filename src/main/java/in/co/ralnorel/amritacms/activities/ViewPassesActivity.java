/*
 * Lists gate passes fetched from the server and lets the user filter, search, approve and cancel
 * them. onCreate binds the views, fills the filter spinner, shows the loading indicator and calls
 * loadPasses. loadPasses downloads the passes into AppState.passes and then shows the subset
 * chosen by currentFilter through getPassesByFilter. The spinner listener and the search button
 * both rebuild the list adapter from getPassesByFilter, which also writes the count into the
 * action bar title. approvePass and cancelPass post a pass id, show the server's reply in a
 * dialog, and reload the list when that dialog is cancelled.
 */
package in.co.ralnorel.amritacms.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.ybq.android.spinkit.SpinKitView;

import in.co.ralnorel.amritacms.adapters.PassAdapter;
import in.co.ralnorel.amritacms.models.Pass;
import in.co.ralnorel.amritacms.models.PassRepository;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPassesActivity extends AppCompatActivity {
    SpinKitView progressBar;
    ListView listView;
    Spinner passFilter;
    PassAdapter adapter;
    EditText searchBar;
    Button searchButton;
    TextView filterText;
    /**
     * Lower-cased spinner label, such as "pending", that picks the case in getPassesByFilter. The
     * search button and loadPasses read it, and the spinner listener replaces it.
     */
    String currentFilter;
    /**
     * Shared by approvePass and cancelPass for the wait between sending a request and showing the
     * reply dialog.
     */
    ProgressDialog progressDialog;

    /**
     * Reverses showProgress: hides the loading indicator and shows the filter label, spinner and
     * list again.
     */
    private void showList() {
        progressBar.setVisibility(View.GONE);
        filterText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        passFilter.setVisibility(View.VISIBLE);
    }

    // Also updates the action bar title with the number of passes found
    private ArrayList<Pass> getPassesByFilter(String filter) {
        Log.e("FILTER", filter);
        ArrayList<Pass> passes = new ArrayList<>();
        try {
            // The filter must be a lower-case spinner label. Any string matching no case,
            // including "all", falls to the default branch and lists every pass. For example,
            // "used" calls getUsed(false) and, with 4 matches, sets the title "Used Passes : 4".
            switch (filter) {
                case "pending":
                    passes = PassRepository.getPending();
                    getSupportActionBar().setTitle("Pending Passes : " + passes.size());
                    break;

                case "issued":
                    passes = PassRepository.getIssued();
                    getSupportActionBar().setTitle("Issued Passes : " + passes.size());
                    break;

                case "rejected":
                    passes = PassRepository.getRejected();
                    getSupportActionBar().setTitle("Rejected Passes : " + passes.size());
                    break;

                case "used":
                    passes = PassRepository.getUsed(false);
                    getSupportActionBar().setTitle("Used Passes : " + passes.size());
                    break;

                case "cancelled":
                    passes = PassRepository.getCancelled();
                    getSupportActionBar().setTitle("Cancelled Passes : " + passes.size());
                    break;

                case "expired":
                    passes = PassRepository.getExpired();
                    getSupportActionBar().setTitle("Expired Passes : " + passes.size());
                    break;

                case "forwarded":
                    passes = PassRepository.getForwarded();
                    getSupportActionBar().setTitle("Forwarded Passes : " + passes.size());
                    break;

                default:
                    passes = PassRepository.getAll();
                    getSupportActionBar().setTitle("All Passes : " + passes.size());
                    break;
            }
        } catch (Exception e) {
            AppUtils.showError(ViewPassesActivity.this);
            finish();
        }

        return passes;
    }

    private void setupFilterSpinner() {
        // The order of the labels sets the spinner positions, and onCreate takes position 0
        // ("Pending") as the first filter. Each label, lower-cased, must match a case in
        // getPassesByFilter, except "All", which relies on the default branch.
        ArrayList<String> filterList = new ArrayList<>();
        filterList.add("Pending");
        filterList.add("Issued");
        filterList.add("Rejected");
        filterList.add("Cancelled");
        filterList.add("Forwarded");
        filterList.add("Used");
        filterList.add("Expired");
        filterList.add("All");

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(ViewPassesActivity.this, android.R.layout.simple_list_item_1, filterList);
        passFilter.setAdapter(filterAdapter);
        passFilter.setSelection(0);
    }

    /**
     * Hides the list controls behind the loading indicator while passes are fetched; showList
     * undoes it.
     */
    private void showProgress() {
        filterText.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        passFilter.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the pass id to the recommend endpoint. Once the server answers, the reply's message or
     * error is shown in a dialog whose container turns green on success.
     */
    public void approvePass(Pass pass) {
        progressDialog.setMessage("Approving pass");
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_layout);
        final TextView contentView = dialog.findViewById(R.id.content);
        // Cancelling the reply dialog is what refreshes the screen. It returns to the loading
        // view, refreshes app state when AppUtils says so, and fetches the passes again so the
        // list reflects the new status.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showProgress();
                if (AppUtils.shouldRefresh()) {
                    AppUtils.refresh(ViewPassesActivity.this);
                }
                loadPasses();
            }
        });
        FormBody.Builder formBuilder = new FormBody.Builder().add("id", String.valueOf(pass.getId()));
        FormBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder()
                .url(getString(R.string.domain) + "/api/v1/gpms/recommend")
                .header("Authorization", "Bearer " + AppState.authToken)
                .post(formBody);
        Request request = requestBuilder.build();
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        AppUtils.showError(ViewPassesActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // A successful reply is read for a "message" field and a failed one for an
                        // "error" field. If the body is not JSON or lacks the field, the exception
                        // is only logged and the dialog opens with whatever text it already had.
                        contentView.setText(new JSONObject(response.body().string()).getString("message"));
                        dialog.findViewById(R.id.container).setBackgroundColor(getResources().getColor(R.color.green));
                    } else {
                        JSONObject json = new JSONObject(response.body().string());
                        contentView.setText(json.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Dismissing the progress dialog and showing the reply happen on the UI thread.
                // Any exception there is caught and replaced by the generic error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.dismiss();
                            dialog.show();
                        } catch (Exception e) {
                            AppUtils.showError(ViewPassesActivity.this);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Same flow as approvePass against the cancel endpoint, except that the progress dialog is
     * shown first and the reply dialog keeps its default background on success.
     */
    public void cancelPass(final Pass pass) {
        progressDialog.setMessage("Cancelling pass");
        progressDialog.show();
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_layout);
        final TextView contentView = dialog.findViewById(R.id.content);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showProgress();
                if (AppUtils.shouldRefresh()) {
                    AppUtils.refresh(ViewPassesActivity.this);
                }
                loadPasses();
            }
        });
        FormBody.Builder formBuilder = new FormBody.Builder().add("id", String.valueOf(pass.getId()));
        FormBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder()
                .url(getString(R.string.domain) + "/api/v1/gpms/cancel")
                .header("Authorization", "Bearer " + AppState.authToken)
                .post(formBody);
        Request request = requestBuilder.build();
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        AppUtils.showError(ViewPassesActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        contentView.setText(new JSONObject(response.body().string()).getString("message"));
                    } else {
                        JSONObject json = new JSONObject(response.body().string());
                        contentView.setText(json.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.dismiss();
                            dialog.show();
                        } catch (Exception e) {
                            AppUtils.showError(ViewPassesActivity.this);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the passes with the stored bearer token. On success every entry goes into a new
     * AppState.passes and the list is rebuilt for currentFilter. A network failure restores the
     * list view and shows an error, while a reply reporting success false closes the activity.
     */
    public void loadPasses() {
        Request.Builder requestBuilder = new Request.Builder()
                .url(getString(R.string.domain) + "/api/v1/gpms/passes")
                .header("Authorization", "Bearer " + AppState.authToken)
                .get();
        Request request = requestBuilder.build();
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            // Holds the parsed body between the background onResponse and the UI-thread runnable
            // that reads it.
            private JSONObject json;

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showList();
                        AppUtils.showError(ViewPassesActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // If reading or parsing the body fails, json stays null. json.getBoolean below
                // then throws into the catch that shows the error and finishes the activity.
                try {
                    String passData = response.body().string();
                    json = new JSONObject(passData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A fresh list on every load, so passes from an earlier load are not
                            // kept in it.
                            AppState.passes = new ArrayList<>();
                            if (json.getBoolean("success")) {
                                JSONArray passesJsonArray = json.getJSONArray("passes");
                                Log.i("PASS COUNT", passesJsonArray.length() + "");
                                for (int i = 0; i < passesJsonArray.length(); i++) {
                                    JSONObject passJson = passesJsonArray.getJSONObject(i);
                                    Pass pass = new Pass();
                                    pass.setCaStatus(passJson.getString("ca_status"));
                                    // Date fields go through AppUtils.formatDate, and the reason
                                    // is trimmed. Every key is read with getString or getLong, so
                                    // a missing key in any entry aborts the whole load through the
                                    // catch below.
                                    pass.setEnteredAt(AppUtils.formatDate(passJson.getString("entered_at")));
                                    pass.setExitedAt(AppUtils.formatDate(passJson.getString("exited_at")));
                                    pass.setFrom(AppUtils.formatDate(passJson.getString("from")));
                                    pass.setOccasion(passJson.getString("occasion"));
                                    pass.setTo(AppUtils.formatDate(passJson.getString("to")));
                                    pass.setReason(passJson.getString("reason").trim());
                                    pass.setHostelName(passJson.getString("hostel_name"));
                                    pass.setRoomNo(passJson.getString("room_no"));
                                    pass.setWardenStatus(passJson.getString("warden_status"));
                                    pass.setRequestStatus(passJson.getString("request_status"));
                                    pass.setCfwStatus(passJson.getString("cfw_status"));
                                    pass.setCreatedAt(AppUtils.formatDate(passJson.getString("created_at")));
                                    pass.setPassType(passJson.getString("pass_type"));
                                    pass.setName(passJson.getString("name"));
                                    pass.setRollNo(passJson.getString("roll_no"));
                                    pass.setClassAdvisorName(passJson.getString("class_advisor_name"));
                                    pass.setActedOnByName(passJson.getString("acted_on_by_name"));
                                    pass.setWardenName(passJson.getString("warden_name"));
                                    pass.setId(passJson.getLong("id"));
                                    AppState.passes.add(pass);
                                }

                                // currentFilter is already set here. onCreate assigns it on the UI
                                // thread before returning, and this runnable is posted from the
                                // HTTP thread, so it runs afterwards.
                                adapter = new PassAdapter(ViewPassesActivity.this, getPassesByFilter(currentFilter));
                                listView.setAdapter(adapter);
                                // The list shows the empty view only when the filtered adapter has
                                // no rows.
                                listView.setEmptyView(findViewById(R.id.emptyText));
                            } else {
                                AppUtils.showError(ViewPassesActivity.this);
                                finish();
                            }
                            showList();
                        } catch (Exception e) {
                            AppUtils.showError(ViewPassesActivity.this);
                            finish();
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_passes);
        progressBar = findViewById(R.id.progress);
        filterText = findViewById(R.id.filter_text);
        listView = findViewById(R.id.listView);
        passFilter = findViewById(R.id.pass_filter);
        searchBar = findViewById(R.id.search_bar);
        searchButton = findViewById(R.id.search_button);
        progressDialog = new ProgressDialog(ViewPassesActivity.this);
        setupFilterSpinner();
        PassRepository.reset();
        // The loading view stays up until a loadPasses callback calls showList.
        showProgress();
        if (AppUtils.shouldRefresh()) {
            AppUtils.refresh(ViewPassesActivity.this);
        }
        loadPasses();
        // Search controls stay hidden unless AppUtils reports search as unrestricted.
        if (!AppUtils.isSearchRestricted()) {
            findViewById(R.id.search_container).setVisibility(View.VISIBLE);
        }

        // Position 0 is "Pending", which lowercases to "pending", so the first load shows pending
        // passes.
        currentFilter = (String) passFilter.getItemAtPosition(0);
        currentFilter = currentFilter.toLowerCase();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Matches a case-insensitive substring of each pass's search key within the
                // current filter; an empty query matches every pass.
                ArrayList<Pass> searchResults = new ArrayList<>();
                // getPassesByFilter is called again for each test, and each call rewrites the
                // title, so the title is set only after the loop.
                for (int i = 0; i < getPassesByFilter(currentFilter).size(); i++) {
                    Log.e("CURRENT FILTER SIZE", getPassesByFilter(currentFilter).size() + "");
                    if (getPassesByFilter(currentFilter).get(i).getSearchKey().toLowerCase().contains(searchBar.getText().toString().toLowerCase())) {
                        searchResults.add(getPassesByFilter(currentFilter).get(i));
                        Log.e("SEARCH RES", getPassesByFilter(currentFilter).get(i).getSearchKey());
                    }
                }
                try {
                    // Keeps the text before the colon and puts the hit count after it, so "Pending
                    // Passes : 12" with 3 hits becomes "Pending Passes : 3". Any failure here,
                    // such as a missing action bar, is only logged.
                    String filter = getSupportActionBar().getTitle().toString().split(":")[0];
                    getSupportActionBar().setTitle(filter.concat(": " + searchResults.size()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                adapter = new PassAdapter(ViewPassesActivity.this, searchResults);
                listView.setAdapter(adapter);
                listView.setEmptyView(findViewById(R.id.emptyText));
            }
        });

        passFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Rebuilds the list for the chosen label, then stores the label lower-cased so
                // later searches and reloads use the same filter.
                Log.e("ITEM", (String) passFilter.getItemAtPosition(i));
                adapter = new PassAdapter(ViewPassesActivity.this, getPassesByFilter(((String) passFilter.getItemAtPosition(i)).toLowerCase()));
                listView.setAdapter(adapter);
                listView.setEmptyView(findViewById(R.id.emptyText));
                currentFilter = (String) passFilter.getItemAtPosition(i);
                currentFilter = currentFilter.toLowerCase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected, every pass is shown, but currentFilter and the title are
                // left as they were.
                adapter = new PassAdapter(ViewPassesActivity.this, PassRepository.getAll());
                listView.setAdapter(adapter);
                listView.setEmptyView(findViewById(R.id.emptyText));
            }
        });
    }
}
