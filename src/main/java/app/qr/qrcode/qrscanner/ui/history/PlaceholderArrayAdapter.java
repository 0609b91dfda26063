/*
 * Spinner adapter over a list of strings whose first entry is a hint: in the dropdown that entry
 * is drawn gray and can't be picked, and every other entry is drawn white.
 */
package app.qr.qrcode.qrscanner.ui.history;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

class PlaceholderArrayAdapter extends ArrayAdapter<String> {

    PlaceholderArrayAdapter(Context context, List<String> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // The cast holds for the dropdown layout the fragment sets, whose root is a single
        // TextView.
        TextView tv = (TextView) view;
        if (position == 0) {
            tv.setTextColor(Color.GRAY);
        } else {
            tv.setTextColor(Color.WHITE);
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // The first item is a hint and can't be selected
        return position != 0;
    }
}
