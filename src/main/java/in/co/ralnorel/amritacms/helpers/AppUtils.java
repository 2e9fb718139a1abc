/*
 * Shared helpers for the activities: toasts and dialogs, connectivity and form checks, date
 * display, token upkeep, and sealing of the remembered password. The token helpers work on
 * AppState. shouldRefresh reads the token's expiry, and refresh logs in again with the stored
 * username and password to replace the token. encrypt and decrypt share one AES-GCM key held in
 * the Android Keystore under the alias "credentials". encrypt produces text of the form
 * "iv:ciphertext", and that is exactly the form decrypt takes apart.
 */
package in.co.ralnorel.amritacms.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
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
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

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

    /**
     * A null or already hidden dialog is skipped, so callers can dismiss without checking first.
     */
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
        // The toast is shown here on failure, so callers only test the result and stop.
        showToast(context, "No internet connection");
        return false;
    }

    // Every empty field gets an error
    public static boolean validateFields(ArrayList<EditText> fields, Context context) {
        boolean valid = true;
        for (EditText field : fields) {
            // Only null or zero-length text counts as empty; a field holding spaces passes.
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
            // Locale.ENGLISH keeps month names and AM/PM in English whatever the device language.
            // A 24-hour time such as 14:30 comes out as 02:30 PM after the day, short month name
            // and year.
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    // True when the access token (a JWT) expires within a minute
    public static boolean shouldRefresh() {
        try {
            // The token is split on dots, and the second segment is decoded as URL-safe Base64
            // into JSON text. exp is in seconds, hence the milliseconds divided by 1000. If exp
            // minus now is 45 the result is true; if it is 120 the result is false.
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
        // The call is asynchronous, so refresh returns before the new token arrives. A request
        // sent straight after still carries the old token. onResponse runs on an OkHttp worker
        // thread and writes AppState.authToken from there.
        AppState.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A reply that is not JSON, or that lacks access_token, throws JSONException,
                    // and the old token stays in place.
                    AppState.authToken = new JSONObject(response.body().string()).getString("access_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // The key that seals the remembered password; it stays in the Android Keystore
    private static SecretKey credentialsKey() throws GeneralSecurityException, IOException {
        // AES keys in the Android Keystore need API 23. Below that, encrypt returns null and
        // decrypt returns null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            throw new GeneralSecurityException("No keystore AES keys before Android 6");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with a null parameter, before aliases can be
        // queried.
        keyStore.load(null);
        // The existing key is reused so that passwords sealed earlier can still be opened. A newly
        // generated key could not open them.
        if (keyStore.containsAlias("credentials")) {
            return (SecretKey) keyStore.getKey("credentials", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding here must match the "AES/GCM/NoPadding" cipher used by encrypt and
        // decrypt, since the key is limited to these modes.
        generator.init(new KeyGenParameterSpec.Builder("credentials",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    // Seals a password for the preferences; null, so nothing is kept, where it can't be sealed
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates one. It is read back through getIV below
            // so that decrypt can use the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, credentialsKey());
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Both halves are Base64 without line breaks. Base64 never contains a colon, so
            // decrypt's split on ":" is unambiguous.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Opens what encrypt sealed; null for nothing, or for anything that it did not seal
    public static String decrypt(String sealed) {
        try {
            // Text with no colon leaves parts with one element. parts[1] then throws, and the
            // catch returns null.
            String[] parts = sealed.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits. A changed ciphertext or IV fails the tag check in
            // doFinal, which throws and so yields null.
            cipher.init(Cipher.DECRYPT_MODE, credentialsKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean canProceed(Context context) {
        // The && short-circuits, so the no-connection toast appears only for a logged-in user.
        return AppState.loggedIn && isConnected(context);
    }

    public static boolean isSearchRestricted() {
        // AppState.user must be set before this is called. A user with the "student" role gets
        // restricted search.
        return AppState.user.hasRole("student");
    }
}
