package in.co.ralnorel.amritacms.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import in.co.ralnorel.amritacms.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    public static void showError(Context context) {
        showToast(context, "Something went wrong. Please try again.");
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showDialog(Context context, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void dismissProgress(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return true;
        }
        showToast(context, "No internet connection");
        return false;
    }

    // Every empty field gets an error
    public static boolean validateFields(ArrayList<EditText> fields, Context context) {
        boolean valid = true;
        for (EditText field : fields) {
            if (TextUtils.isEmpty(field.getText())) {
                field.setError("This field is required");
                valid = false;
            }
        }
        return valid;
    }

    public static void showSupportInfo(Context context) {
        showDialog(context, "For help with your account, contact the CMS office of your campus.", "Support");
    }

    // The portal's dates as a person reads them; any other text comes back as it is
    public static String formatDate(String date) {
        try {
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    // True when the access token (a JWT) expires within a minute
    public static boolean shouldRefresh() {
        try {
            String payload = new String(Base64.decode(AppState.authToken.split("\\.")[1], Base64.URL_SAFE));
            return new JSONObject(payload).getLong("exp") - System.currentTimeMillis() / 1000 < 60;
        } catch (Exception e) {
            return false;
        }
    }

    // Logs in again with the session's credentials and keeps the new token
    public static void refresh(Context context) {
        FormBody formBody = new FormBody.Builder()
                .add("username", AppState.username)
                .add("password", AppState.password)
                .build();
        Request request = new Request.Builder()
                .url(context.getString(R.string.domain) + "/api/v1/auth/login")
                .post(formBody)
                .build();
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    AppState.authToken = new JSONObject(response.body().string()).getString("access_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static boolean canProceed(Context context) {
        return AppState.loggedIn && isConnected(context);
    }

    public static boolean isSearchRestricted() {
        return AppState.user.hasRole("student");
    }
}
