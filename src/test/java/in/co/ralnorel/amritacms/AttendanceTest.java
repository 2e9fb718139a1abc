/*
 * Drives a staff member through marking attendance against the fake portal of PortalTest. The flow
 * goes from home to a class, one student tapped absent, then the hours dialog. The test checks
 * that the dialog refuses a submission with no hour ticked and that a valid one sends the expected
 * record. settle is called after each step that reaches the portal.
 */
package in.co.ralnorel.amritacms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import in.co.ralnorel.amritacms.activities.MainActivity;
import in.co.ralnorel.amritacms.activities.MarkAttendanceActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AttendanceTest extends PortalTest {

    private static void confirm(Dialog hours) throws Exception {
        // Submitting the hours dialog raises a confirmation. Its positive button is pressed so the
        // request is sent, and settle lets the reply be handled.
        hours.findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void staffMarkAnAbsenteeForTheHoursTicked() throws Exception {
        MainActivity home = follow(login("ravi.k", "ravi123"));
        // Item 2 is Mark Attendance in the staff home order that HomeTest checks.
        shadowOf((ListView) home.findViewById(R.id.listView)).performItemClick(2);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        MarkAttendanceActivity marking = follow(home);
        GridView students = marking.findViewById(R.id.students_list);
        // Tapping cell 1 flips that student's flag, which must reach the portal as the single
        // absentee MEERA.
        students.getAdapter().getView(1, null, students).performClick();
        marking.findViewById(R.id.submit).performClick();
        Dialog hours = ShadowDialog.getLatestDialog();

        confirm(hours);
        // With no hour ticked, an error dialog appears and nothing is recorded.
        assertEquals("Error: Choose at least one hour", dialogText());
        assertTrue(portal.attendance.isEmpty());

        GridView hoursGrid = hours.findViewById(R.id.hours);
        ((CheckBox) hoursGrid.getAdapter().getView(0, null, hoursGrid)).setChecked(true);
        ((CheckBox) hoursGrid.getAdapter().getView(2, null, hoursGrid)).setChecked(true);
        confirm(hours);
        JSONObject marked = portal.attendance.get(0);
        assertEquals(7, marked.getLong("classId"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), marked.getString("entered_on"));
        assertEquals("[\"1\",\"5\"]", marked.getJSONArray("hours").toString());
        assertEquals("[\"" + MEERA + "\"]", marked.getJSONArray("absentees").toString());
        assertEquals("Attendance marked for 2 hour(s)", ShadowToast.getTextOfLatestToast());
        // After a successful submission the marking screen closes itself.
        assertTrue(marking.isFinishing());
    }
}
