/*
 * Views over AppState.passes. getAll returns the shared session list itself. Each status getter
 * builds a new list of matching passes, in stored order, so editing a filtered list leaves the
 * session untouched. reset swaps in a fresh list.
 */
package in.co.ralnorel.amritacms.models;

import in.co.ralnorel.amritacms.helpers.AppState;

import java.util.ArrayList;

// The passes of the session, by their request status
public class PassRepository {

    public static void reset() {
        AppState.passes = new ArrayList<>();
    }

    public static ArrayList<Pass> getAll() {
        return AppState.passes;
    }

    private static ArrayList<Pass> getByStatus(String status) {
        ArrayList<Pass> passes = new ArrayList<>();
        for (Pass pass : AppState.passes) {
            // The constant is the receiver of equals, so a pass whose status is null is skipped
            // instead of throwing.
            if (status.equals(pass.getRequestStatus())) {
                passes.add(pass);
            }
        }
        return passes;
    }

    public static ArrayList<Pass> getPending() {
        return getByStatus("pending");
    }

    public static ArrayList<Pass> getForwarded() {
        return getByStatus("forwarded");
    }

    public static ArrayList<Pass> getIssued() {
        return getByStatus("issued");
    }

    public static ArrayList<Pass> getRejected() {
        return getByStatus("rejected");
    }

    public static ArrayList<Pass> getCancelled() {
        return getByStatus("cancelled");
    }

    public static ArrayList<Pass> getExpired() {
        return getByStatus("expired");
    }

    // Used passes; with returned, only those whose holder has come back in
    public static ArrayList<Pass> getUsed(boolean returned) {
        ArrayList<Pass> passes = new ArrayList<>();
        for (Pass pass : getByStatus("used")) {
            String enteredAt = pass.getEnteredAt();
            // With returned false, every used pass is kept. With true, a pass whose enteredAt is
            // null or the text "null" is left out.
            if (!returned || (enteredAt != null && !enteredAt.equals("null"))) {
                passes.add(pass);
            }
        }
        return passes;
    }
}
