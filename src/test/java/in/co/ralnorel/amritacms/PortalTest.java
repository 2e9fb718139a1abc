/*
 * Base class for Robolectric tests that run the app against a local PortalServer, which it stops
 * after each test. Its helpers type credentials into the login screen, open whatever activity was
 * started last, and wait for OkHttp calls with settle. Subclasses call login, then follow, and
 * call settle after any click that reaches the network.
 */
package in.co.ralnorel.amritacms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import in.co.ralnorel.amritacms.activities.LoginActivity;
import in.co.ralnorel.amritacms.helpers.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import keystore.AndroidKeyStore;
import portal.PortalServer;

// Starts the portal stand-in on the address of R.string.domain, and a fresh keystore, for each test
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    protected static final String ARJUN = "cb.en.u4cse20101", MEERA = "cb.en.u4cse20102";
    protected PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        String domain = RuntimeEnvironment.getApplication().getString(R.string.domain);
        portal = new PortalServer(Uri.parse(domain).getPort());
        // Removing and re-adding the provider with an emptied key map means no key made in one
        // test is seen in the next.
        AndroidKeyStore.install();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    // Waits for the app's calls to come back and runs what they hand to the main thread
    protected static void settle() throws InterruptedException {
        // The inner wait gives up after ten seconds, but the outer loop repeats for as long as any
        // call is running, because the main-thread tasks run by idle can send further calls.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            while (AppState.httpClient.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (AppState.httpClient.dispatcher().runningCallsCount() > 0);
    }

    protected static LoginActivity login(String username, String password) throws InterruptedException {
        // setupActivity takes the activity through create, start and resume, so its views exist
        // before text is typed into them.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        settle();
        return activity;
    }

    // Opens the activity that the app started last, as the system would
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next started activity; if none was started the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The same intent is passed to the new activity so its extras reach it; the unchecked cast
        // relies on the caller's T matching the started class.
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Reads the latest dialog as "title: message", e.g. "Error: Current password is incorrect"; it
     * throws if either view is missing.
     */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + ": " + message.getText();
    }
}
