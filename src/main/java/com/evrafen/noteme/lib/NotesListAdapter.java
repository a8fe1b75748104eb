/*
 * Turns each NotesListItem into a two-line row. The first line is the note's title, or, when the
 * title is null, a string resource saying whether the file failed to decrypt or could not be read.
 * The second line is the modification date, formatted by the adapter's own formatter. A view
 * handed back for reuse is filled in again rather than inflated anew.
 */
package com.evrafen.noteme.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrafen.noteme.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Rows of the notes list: the title (or why there is none) and the modification date.
 */
public class NotesListAdapter extends ArrayAdapter<NotesListItem> {

	/**
	 * Minute precision with no seconds, in the default locale. One formatter is created per
	 * adapter and is used only from getView.
	 */
	private final SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	public NotesListAdapter(Context context, int resource, NotesListItem[] items) {
		super(context, resource, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
		}
		NotesListItem item = getItem(position);

		TextView text1 = (TextView) v.findViewById(R.id.list_row_text1);
		// A null title is how a note whose text could not be had is marked. is_faildecode then
		// picks the decrypt message over the generic read message.
		if (item.title != null) text1.setText(item.title);
		else if (item.is_faildecode) text1.setText(R.string.list_decrypt_error);
		else text1.setText(R.string.list_read_error);

		((TextView) v.findViewById(R.id.list_row_text2)).setText(date_format.format(item.modifydate));
		return v;
	}
}
