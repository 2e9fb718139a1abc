/*
 * Renders each pass as one text block with a single action button below it. The block holds name
 * and roll number, pass type and occasion, the date range, the reason and the status, over four
 * lines. Whether the button shows, and what it says, depends on the kind of user in AppState.user
 * and on the pass status. A tap is handed to approvePass or cancelPass on the owning
 * ViewPassesActivity.
 */
package in.co.ralnorel.amritacms.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import in.co.ralnorel.amritacms.R;
import in.co.ralnorel.amritacms.activities.ViewPassesActivity;
import in.co.ralnorel.amritacms.helpers.AppState;
import in.co.ralnorel.amritacms.models.Pass;
import in.co.ralnorel.amritacms.models.Staff;
import in.co.ralnorel.amritacms.models.Student;

import java.util.ArrayList;

public class PassAdapter extends ArrayAdapter<Pass> {
    /**
     * Kept so the button listeners can call back into the screen that owns the list.
     */
    private ViewPassesActivity activity;

    public PassAdapter(ViewPassesActivity activity, ArrayList<Pass> passes) {
        // Resource id 0 is passed because getView inflates pass_item itself and never relies on
        // the adapter's default layout.
        super(activity, 0, passes);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.pass_item, parent, false);
        }
        // Declared final so the anonymous listeners below can capture the pass shown in this row.
        final Pass pass = getItem(position);
        ((TextView) convertView.findViewById(R.id.details)).setText(pass.getName() + " (" + pass.getRollNo() + ")\n"
                + pass.getPassType() + " pass: " + pass.getOccasion() + "\n"
                + pass.getFrom() + " to " + pass.getTo() + "\n"
                + pass.getReason() + "\nStatus: " + pass.getRequestStatus());
        Button action = convertView.findViewById(R.id.action);
        // Hidden on every bind because a recycled row may still show the button from the pass it
        // held before. Without this, a row now showing an issued pass could keep a "Recommend"
        // button.
        action.setVisibility(View.GONE);
        // The status must not be null, since equals is called on it in both branches below.
        String status = pass.getRequestStatus();
        // Staff recommend a pending pass; a student may cancel one that is not yet issued
        if (AppState.user instanceof Staff && status.equals("pending")) {
            action.setText("Recommend");
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.approvePass(pass);
                }
            });
        } else if (AppState.user instanceof Student && (status.equals("pending") || status.equals("forwarded"))) {
            action.setText("Cancel");
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.cancelPass(pass);
                }
            });
        }
        return convertView;
    }
}
