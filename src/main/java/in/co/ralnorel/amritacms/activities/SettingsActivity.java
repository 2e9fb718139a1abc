/*
 * Shows a list of settings entries and opens the screen matching the tapped one. populateList
 * fills the item list and attaches a SettingsAdapter, whose rows each route their click to
 * handleItemClick. That method switches on the item's title, and "Change Password" starts
 * ChangePasswordActivity.
 */
package in.co.ralnorel.amritacms.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.co.ralnorel.amritacms.R;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {

    private ListView listView;
    private ArrayList<SettingsItem> items = new ArrayList<>();

    private void handleItemClick(SettingsItem item) {
        // Routing is by exact title text, so a title must match its case label character for
        // character; an unmatched title does nothing.
        switch (item.getTitle()) {
            case "Change Password":
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
        }
    }

    /**
     * Appends to items rather than replacing it, so it is called once, from onCreate.
     */
    private void populateList() {
        items.add(new SettingsItem("Change Password"));
        SettingsAdapter adapter = new SettingsAdapter(this, items);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        listView = findViewById(R.id.listView);
        populateList();
    }

    private class SettingsItem {
        private String title;

        SettingsItem(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    public class SettingsAdapter extends ArrayAdapter<SettingsItem> {

        public SettingsAdapter(Context context, ArrayList<SettingsItem> items) {
            // Resource id 0 is passed because getView inflates settings_item itself instead of
            // using ArrayAdapter's default layout.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused; only a null one is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_item, parent, false);
            }
            final SettingsItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());

            View container = convertView.findViewById(R.id.item_layout);
            // The listener is reassigned on each bind so a recycled row always acts on the item
            // now at its position.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemClick(item);
                }
            });
            return convertView;
        }
    }
}
