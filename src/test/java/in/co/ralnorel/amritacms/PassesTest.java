/*
 * Drives the pass list screen end to end against the local PortalServer: each test logs in, opens
 * the pass list and checks the action bar title, row counts, dialog text and the pass records the
 * server keeps. Filter choices and searches are checked through the title. Recommend and cancel
 * are checked both in the dialog the app shows and in the server's request_status for pass 1.
 */
package in.co.ralnorel.amritacms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import in.co.ralnorel.amritacms.activities.MainActivity;
import in.co.ralnorel.amritacms.activities.ViewPassesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PassesTest extends PortalTest {

    /**
     * Logs in, follows to the home screen, clicks position 1 of its menu list and follows the
     * activity that click starts, with any network calls settled at each step.
     */
    private static ViewPassesActivity openPasses(String username, String password) throws Exception {
        MainActivity home = follow(login(username, password));
        shadowOf((ListView) home.findViewById(R.id.listView)).performItemClick(1);
        return follow(home);
    }

    private static String title(ViewPassesActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    // Taps the action of the first pass in the list and returns what the dialog says
    private static String actOnFirstPass(ViewPassesActivity activity, String action) throws Exception {
        ListView list = activity.findViewById(R.id.listView);
        // Passing no view to reuse builds a new row for position 0, so the click goes to the
        // button that row gets from the adapter.
        Button button = list.getAdapter().getView(0, null, list).findViewById(R.id.action);
        // The label must match the expected action before the click, e.g. Recommend for a staff
        // account and Cancel for a student.
        assertEquals(action, button.getText().toString());
        button.performClick();
        // settle waits for the call the click sends and runs its results on the main thread, so
        // the dialog exists before its text is read.
        settle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void filtersAndSearchShowTheirPasses() throws Exception {
        ViewPassesActivity activity = openPasses("ravi.k", "ravi123");
        Spinner filter = activity.findViewById(R.id.pass_filter);
        String[] titles = {"Pending Passes : 1", "Issued Passes : 1", "Rejected Passes : 1", "Cancelled Passes : 1",
                "Forwarded Passes : 1", "Used Passes : 2", "Expired Passes : 1", "All Passes : 8"};
        // Spinner position i must give titles[i]; the used filter shows 2 passes and the all
        // filter 8 for this data.
        for (int i = 0; i < titles.length; i++) {
            filter.setSelection(i);
            // A spinner selection is delivered through the main looper, so the looper is idled
            // before the title is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(titles[i], title(activity));
        }
        ((EditText) activity.findViewById(R.id.search_bar)).setText("b-214");
        activity.findViewById(R.id.search_button).performClick();
        assertEquals("All Passes : 4", title(activity));
        assertEquals(4, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());

        // The MEERA account gets no search bar: its container is GONE.
        assertEquals(View.GONE, openPasses(MEERA, "meera123").findViewById(R.id.search_container).getVisibility());
    }

    @Test
    public void staffRecommendAPendingPassOnce() throws Exception {
        ViewPassesActivity activity = openPasses("ravi.k", "ravi123");
        assertEquals("Pass recommended", actOnFirstPass(activity, "Recommend"));
        // The server's recommend moves pass 1 from pending to forwarded, so a second tap is
        // refused with 422 and that refusal's message is what the dialog shows.
        assertEquals("forwarded", portal.pass(1).getString("request_status"));
        assertEquals("This pass is not pending", actOnFirstPass(activity, "Recommend"));
        // Cancelling the dialog and settling lets the screen update, after which the title shows
        // no pending passes.
        ShadowDialog.getLatestDialog().cancel();
        settle();
        assertEquals("Pending Passes : 0", title(activity));
    }

    @Test
    public void studentCancelsTheirPass() throws Exception {
        // An empty answer for ARJUN in the first survey makes the server's isPending false for it,
        // so /auth/me no longer lists that survey for him.
        portal.surveys.getJSONObject(0).getJSONObject("answers").put(ARJUN, new JSONObject());
        ViewPassesActivity activity = openPasses(ARJUN, "arjun123");
        assertEquals("Pass cancelled", actOnFirstPass(activity, "Cancel"));
        assertEquals("cancelled", portal.pass(1).getString("request_status"));
    }
}
