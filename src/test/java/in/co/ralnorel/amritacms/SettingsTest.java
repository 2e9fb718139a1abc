/*
 * Runs the settings flows against the local PortalServer. One test changes a password through the
 * change password screen. It covers a mismatch caught in the app with no request sent, the
 * server's refusal shown in a dialog, and a success followed by a login with the new password. The
 * other test checks that a token close to expiry is replaced by a new one before the student list
 * loads.
 */
package in.co.ralnorel.amritacms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import in.co.ralnorel.amritacms.activities.ChangePasswordActivity;
import in.co.ralnorel.amritacms.activities.MainActivity;
import in.co.ralnorel.amritacms.activities.SettingsActivity;
import in.co.ralnorel.amritacms.activities.ViewStudentsActivity;
import in.co.ralnorel.amritacms.helpers.AppState;
import in.co.ralnorel.amritacms.helpers.AppUtils;

import org.junit.Test;

public class SettingsTest extends PortalTest {

    /**
     * The new password is always lotus456, so any confirmation other than lotus456 is a mismatch.
     */
    private static void changePassword(ChangePasswordActivity activity, String current, String repeated) throws Exception {
        ((EditText) activity.findViewById(R.id.current_password)).setText(current);
        ((EditText) activity.findViewById(R.id.new_password)).setText("lotus456");
        ((EditText) activity.findViewById(R.id.confirm_password)).setText(repeated);
        activity.findViewById(R.id.submit).performClick();
        settle();
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        MainActivity home = follow(login(MEERA, "meera123"));
        shadowOf((ListView) home.findViewById(R.id.listView)).performItemClick(2);
        SettingsActivity settings = follow(home);
        ListView items = settings.findViewById(R.id.listView);
        // Clicks a freshly built row for position 0, whose click starts the change password screen
        // that the next line follows.
        items.getAdapter().getView(0, null, items).performClick();
        ChangePasswordActivity activity = follow(settings);

        // Counting the server's requests proves the mismatch is caught in the app: the count must
        // not change.
        int requests = portal.requests;
        changePassword(activity, "meera123", "lotus457");
        assertEquals("Passwords do not match", ((EditText) activity.findViewById(R.id.confirm_password)).getError());
        assertEquals(requests, portal.requests);
        changePassword(activity, "wrong", "lotus456");
        assertEquals("Error: Current password is incorrect", dialogText());
        changePassword(activity, "meera123", "lotus456");
        assertEquals("Password changed: Password changed", dialogText());
        assertTrue(follow(login(MEERA, "lotus456")) instanceof MainActivity);
    }

    @Test
    public void tokenAboutToExpireIsReplacedByANewLogin() throws Exception {
        // A 30-second token falls inside the one-minute refresh window, so shouldRefresh is
        // already true right after login.
        portal.tokenLifetime = 30;
        MainActivity home = follow(login("ravi.k", "ravi123"));
        String token = AppState.authToken;
        assertTrue(AppUtils.shouldRefresh());
        // Tokens issued from here on live an hour, so the new login made when the list opens gives
        // a token that needs no refresh.
        portal.tokenLifetime = 3600;
        shadowOf((ListView) home.findViewById(R.id.listView)).performItemClick(0);
        ViewStudentsActivity students = follow(home);
        assertNotEquals(token, AppState.authToken);
        assertFalse(AppUtils.shouldRefresh());
        // The list shows the students whose advisor_id is ravi.k, which the server's /students
        // route selects.
        assertEquals(2, ((ListView) students.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
