package com.evrafen.noteme.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrafen.noteme.R;

/**
 * Rows of the folder panel: "name (count)", and a mark on the active folder.
 */
public class FoldersListAdapter extends ArrayAdapter<FolderListItem> {

	/** Null items, when the storage can't be found, give an empty panel. */
	public FoldersListAdapter(Context context, int resource, FolderListItem[] items) {
		super(context, resource, items == null ? new FolderListItem[0] : items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_folder_row, parent, false);
		}
		FolderListItem item = getItem(position);
		((TextView) v.findViewById(R.id.list_folder_row_text1)).setText(item.name + " (" + item.count + ")");
		v.findViewById(R.id.list_folder_row_tr).setVisibility(item.is_active ? View.VISIBLE : View.INVISIBLE);
		return v;
	}
}
