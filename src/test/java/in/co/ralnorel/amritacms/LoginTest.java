package in.co.ralnorel.amritacms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import in.co.ralnorel.amritacms.activities.LoginActivity;
import in.co.ralnorel.amritacms.activities.MainActivity;
import in.co.ralnorel.amritacms.helpers.AppState;
import in.co.ralnorel.amritacms.models.Staff;
import in.co.ralnorel.amritacms.models.Student;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends PortalTest {

    @Test
    public void emptyUsernameIsRefusedWithoutARequest() throws Exception {
        LoginActivity activity = login("", "meera123");
        assertNotNull(((EditText) activity.findViewById(R.id.username)).getError());
        assertEquals(0, portal.requests);
    }

    @Test
    public void studentAndStaffReachHome() throws Exception {
        assertTrue(follow(login(MEERA, "meera123")) instanceof MainActivity);
        Student student = (Student) AppState.user;
        assertEquals("Meera Krishnan", student.getName());
        assertEquals("9.05", student.cgpa);
        assertEquals("Out", student.inStatus);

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
        assertEquals(null, AppState.user);
    }

    @Test
    public void rememberMeKeepsTheUsername() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText(MEERA);
        ((EditText) activity.findViewById(R.id.password)).setText("meera123");
        ((CheckBox) activity.findViewById(R.id.remember_me)).setChecked(true);
        activity.findViewById(R.id.login).performClick();
        settle();
        EditText username = Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.username);
        assertEquals(MEERA, username.getText().toString());
    }
}
