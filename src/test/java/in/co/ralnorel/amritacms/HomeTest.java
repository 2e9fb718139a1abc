/*
 * Tests the home list and the screens opened from it, each starting with a login against
 * PortalTest's fake portal. They cover the entries each role sees and a student's own profile with
 * its details, SGPA list, signature and photo. They also cover staff listing, opening and
 * searching their students, and a profile request for a username the portal does not know.
 */
package in.co.ralnorel.amritacms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.co.ralnorel.amritacms.activities.MainActivity;
import in.co.ralnorel.amritacms.activities.ProfileActivity;
import in.co.ralnorel.amritacms.activities.SearchStudentsActivity;
import in.co.ralnorel.amritacms.activities.SettingsActivity;
import in.co.ralnorel.amritacms.activities.ViewPassesActivity;
import in.co.ralnorel.amritacms.activities.ViewStudentsActivity;
import in.co.ralnorel.amritacms.helpers.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends PortalTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int imageWidth(ImageView view) {
        // The width of the decoded bitmap tells which image reached the view (120 for the photo,
        // 300 for the signature) without comparing pixels.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    // Checks the entries of home and the screen that each opens (Mark Attendance has its own test)
    private static void assertEntries(MainActivity home, String entries, Class<?>... screens) {
        ListView list = home.findViewById(R.id.listView);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(i > 0 ? ", " : "").append(list.getAdapter().getItem(i));
            if (screens[i] != null) {
                shadowOf(list).performItemClick(i);
                // getNextStartedActivity takes that intent off the queue, so each click is checked
                // against its own launch.
                assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
        }
        assertEquals(entries, shown.toString());
    }

    @Test
    public void homeOffersEachRoleItsScreens() throws Exception {
        assertEntries(follow(login(MEERA, "meera123")), "Profile, Passes, Settings",
                ProfileActivity.class, ViewPassesActivity.class, SettingsActivity.class);
        // Mark Attendance has null because it opens a class dialog rather than starting a screen.
        assertEntries(follow(login("ravi.k", "ravi123")), "Students, Passes, Mark Attendance, Settings",
                ViewStudentsActivity.class, ViewPassesActivity.class, null, SettingsActivity.class);
    }

    @Test
    public void ownProfileShowsDetailsSgpaSignatureAndPhoto() throws Exception {
        // An empty answer for Arjun in the first survey keeps login from stopping at the pending
        // survey that LoginTest walks through.
        portal.surveys.getJSONObject(0).getJSONObject("answers").put(ARJUN, new JSONObject());
        MainActivity home = follow(login(ARJUN, "arjun123"));
        shadowOf((ListView) home.findViewById(R.id.listView)).performItemClick(0);
        ProfileActivity profile = follow(home);
        assertEquals("Arjun's Profile", profile.getSupportActionBar().getTitle());
        assertEquals("Arjun Nair", text(profile, R.id.name));
        // Each name is followed by a newline, the last one included.
        assertEquals("Anil Das\nBeena Thomas\n", text(profile, R.id.cfws));
        assertEquals("Father (Primary Contact)", text(profile, R.id.father));
        assertEquals(120, imageWidth(profile.findViewById(R.id.profile_image)));

        profile.findViewById(R.id.sgpa_button).performClick();
        ListView sgpas = ShadowDialog.getLatestDialog().findViewById(R.id.sgpa_list);
        assertEquals(2, sgpas.getAdapter().getCount());
        // Item 1 is the second semester, so items read "Semester n - value" in order.
        assertEquals("Semester 2 - 8.7", sgpas.getAdapter().getItem(1));

        profile.findViewById(R.id.signature).performClick();
        // The signature arrives through a request, so settle runs before the dialog's image is
        // read.
        settle();
        assertEquals(300, imageWidth(ShadowDialog.getLatestDialog().findViewById(R.id.signature)));
    }

    @Test
    public void staffListSearchAndOpenTheirStudents() throws Exception {
        MainActivity home = follow(login("ravi.k", "ravi123"));
        shadowOf((ListView) home.findViewById(R.id.listView)).performItemClick(0);
        ViewStudentsActivity students = follow(home);
        ListView list = students.findViewById(R.id.listView);
        // Ravi sees two students, and the row at position 1 opens Meera's profile.
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).performClick();
        ProfileActivity profile = follow(students);
        assertEquals("Meera's Profile", profile.getSupportActionBar().getTitle());
        assertEquals("Meera Krishnan", text(profile, R.id.name));
        assertEquals("Mother (Primary Contact)", text(profile, R.id.mother));
        assertEquals(View.GONE, profile.findViewById(R.id.hostel_details).getVisibility());

        students.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        SearchStudentsActivity search = follow(students);
        EditText box = search.findViewById(R.id.search);
        ListView results = search.findViewById(R.id.list);
        box.setText("me");
        settle();
        // A two-letter query sets no adapter at all; three letters ("mee") bring one result.
        assertNull(results.getAdapter());
        box.setText("mee");
        settle();
        assertEquals(1, results.getAdapter().getCount());
        assertEquals(MEERA, ((TextView) results.getAdapter().getView(0, null, results).findViewById(android.R.id.text2)).getText());

        // Two searches whose responses both arrive before the main thread runs either
        box.setText("meera");
        box.setText("meer");
        // Polls the OkHttp dispatcher until both calls have finished on their worker threads, so
        // both replies wait before settle runs the main thread. The list must still end with one
        // entry.
        while (AppState.httpClient.dispatcher().runningCallsCount() > 0) {
            Thread.sleep(10);
        }
        settle();
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void unknownStudentsProfileSaysSoAndCloses() throws Exception {
        follow(login("ravi.k", "ravi123"));
        // Built by hand with the same extras StudentAdapter sends, using a username the portal
        // does not know.
        Intent intent = new Intent().putExtra("username", "nobody").putExtra("name", "No Body").putExtra("self", false);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        settle();
        assertEquals("Student not found", ShadowToast.getTextOfLatestToast());
        // The profile screen closes itself after the toast.
        assertEquals(true, profile.isFinishing());
    }
}
