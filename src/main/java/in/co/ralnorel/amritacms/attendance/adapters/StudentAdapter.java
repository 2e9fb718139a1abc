/*
 * Binds attendance Student objects to single-text cells. The present flag lives on each Student,
 * so the adapter's list is itself the attendance record. A tap changes that record in place and
 * then redraws the grid.
 */
package in.co.ralnorel.amritacms.attendance.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.co.ralnorel.amritacms.attendance.models.Student;

import in.co.ralnorel.amritacms.R;

import java.util.ArrayList;

// A cell per student, green when present and red when absent; a tap toggles presence
public class StudentAdapter extends ArrayAdapter<Student> {

    public StudentAdapter(Context context, ArrayList<Student> students) {
        super(context, 0, students);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        final Student student = getItem(position);
        // The cast holds because the root view of simple_list_item_1 is itself a TextView.
        TextView cell = (TextView) convertView;
        cell.setText(student.getRollNo() + "\n" + student.getName());
        // The colour is picked from the flag on every bind, so a recycled cell takes the colour of
        // the student it now shows.
        cell.setBackgroundColor(getContext().getResources().getColor(student.isPresent() ? R.color.green : R.color.red));
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                student.setPresent(!student.isPresent());
                // The whole grid is redrawn so the new flag shows at once. For example, a present
                // student (green) becomes absent (red) after one tap and present again after a
                // second.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
