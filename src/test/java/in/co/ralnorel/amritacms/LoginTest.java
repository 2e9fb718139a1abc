/*
 * Tests the login screen against PortalTest's fake portal. They cover field checks before any
 * request, and student and staff sessions reaching home with the user held in AppState. They also
 * cover refusals shown in a dialog, the remember-me option, a pending survey answered before home,
 * and the about and support entries.
 */
package in.co.ralnorel.amritacms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.co.ralnorel.amritacms.activities.AboutActivity;
import in.co.ralnorel.amritacms.activities.LoginActivity;
import in.co.ralnorel.amritacms.activities.MainActivity;
import in.co.ralnorel.amritacms.activities.SurveyActivity;
import in.co.ralnorel.amritacms.helpers.AppState;
import in.co.ralnorel.amritacms.models.Staff;
import in.co.ralnorel.amritacms.models.Student;

import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

public class LoginTest extends PortalTest {

    @Test
    public void emptyUsernameIsRefusedWithoutARequest() throws Exception {
        LoginActivity activity = login("", "meera123");
        assertNotNull(((EditText) activity.findViewById(R.id.username)).getError());
        // portal.requests counts calls reaching the fake portal. Zero shows that the empty field
        // stopped the login before any request.
        assertEquals(0, portal.requests);
    }

    @Test
    public void studentAndStaffReachHome() throws Exception {
        assertTrue(follow(login(MEERA, "meera123")) instanceof MainActivity);
        Student student = (Student) AppState.user;
        assertEquals("Meera Krishnan", student.getName());
        // Student fields are read directly, and cgpa is kept as text.
        assertEquals("9.05", student.cgpa);
        assertEquals("Out", student.inStatus);

        // A second login in the same test replaces AppState.user with the staff member.
        follow(login("ravi.k", "ravi123"));
        assertTrue(AppState.user instanceof Staff);
        assertEquals("Ravi Kumar", AppState.user.getName());
    }

    @Test
    public void refusedLoginsSayWhy() throws Exception {
        login(MEERA, "wrong");
        assertEquals("Error: Invalid username or password", dialogText());
        login("gopal.nair", "gopal123");
        assertEquals("Unsupported role: Please login on your browser at portal.example", dialogText());
        // After both refusals no user is kept in AppState.
        assertEquals(null, AppState.user);
    }

    @Test
    public void rememberMeKeepsTheCredentials() throws Exception {
        // The screen is built directly, not through login, so remember-me can be ticked before the
        // button is pressed.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText(MEERA);
        ((EditText) activity.findViewById(R.id.password)).setText("meera123");
        ((CheckBox) activity.findViewById(R.id.remember_me)).setChecked(true);
        activity.findViewById(R.id.login).performClick();
        settle();
        String stored = activity.getSharedPreferences("user", Context.MODE_PRIVATE).getString("password", null);
        // The preference holds the sealed form from AppUtils.encrypt, not the password text.
        assertFalse(stored.contains("meera123"));
        // A fresh login screen fills both fields from the preferences, with the password opened
        // back to its plain text.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MEERA, ((EditText) again.findViewById(R.id.username)).getText().toString());
        assertEquals("meera123", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void pendingSurveyIsAnsweredBeforeHome() throws Exception {
        LoginActivity login = login(ARJUN, "arjun123");
        // Login starts the survey for a result instead of going straight to home.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, started.intent).setup().get();
        LinearLayout questions = survey.findViewById(R.id.questions);
        ((EditText) questions.getChildAt(1)).setText("Good");
        survey.findViewById(R.id.submit).performClick();
        // Hands the survey's result code and intent back to the login screen, as the system would
        // when the survey returns.
        shadowOf(login).receiveResult(started.intent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        settle();
        assertTrue(dialogText().startsWith("Invalid attempt: "));
        JSONObject answers = portal.surveys.getJSONObject(0).getJSONObject("answers");
        // With only the answer at child 1 filled, the portal refuses the attempt and records
        // nothing for Arjun.
        assertFalse(answers.has(ARJUN));

        ((EditText) questions.getChildAt(3)).setText("More fans");
        survey.findViewById(R.id.submit).performClick();
        shadowOf(login).receiveResult(started.intent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        settle();
        // The answer is stored under question key "32".
        assertEquals("More fans", answers.getJSONObject(ARJUN).getString("32"));
        assertTrue(follow(login) instanceof MainActivity);
    }

    @Test
    public void aboutAndSupportInfo() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.copyright).performClick();
        AboutActivity about = follow(activity);
        assertEquals("Amrita CMS\nVersion 1.0", ((TextView) about.findViewById(R.id.about)).getText().toString());
        // The support menu item opens a dialog whose text is checked to begin with its title.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_support_info));
        assertTrue(dialogText().startsWith("Support: "));
    }
}
