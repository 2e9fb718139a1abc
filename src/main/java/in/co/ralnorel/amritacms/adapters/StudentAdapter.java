/*
 * Lists students with the name on the first line and the username on the second, using the
 * platform two-line row. A tap opens ProfileActivity for that student with username, name and
 * self=false as extras.
 */
package in.co.ralnorel.amritacms.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.co.ralnorel.amritacms.activities.ProfileActivity;
import in.co.ralnorel.amritacms.models.Student;

import java.util.ArrayList;

public class StudentAdapter extends ArrayAdapter<Student> {

    public StudentAdapter(Context context, ArrayList<Student> students) {
        super(context, 0, students);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // Declared final so the row listener opens the student bound in this call.
        final Student student = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(student.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(student.getUsername());
        // The listener is set again on each bind. A recycled row therefore opens the student it
        // now shows, not the one it held before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), ProfileActivity.class)
                        .putExtra("username", student.getUsername())
                        .putExtra("name", student.getName())
                        .putExtra("self", false));
            }
        });
        return convertView;
    }
}
