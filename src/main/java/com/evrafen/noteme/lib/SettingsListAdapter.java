/*
 * Renders the settings rows with two layouts chosen by item type: Boolean items get a layout with
 * a check box, and every other type gets the text layout. getViewTypeCount and getItemViewType
 * tell the list which recycled views fit which row. That lets getView trust that a non-null
 * convertView already has the right layout.
 */
package com.evrafen.noteme.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrafen.noteme.R;

/**
 * Rows of the settings list: Boolean items with a check box, the others with their value.
 */
public class SettingsListAdapter extends ArrayAdapter<SettingsListItem> {

	public SettingsListAdapter(Context context, int resource, SettingsListItem[] items) {
		super(context, resource, items);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, matching the values 0 and 1 returned by getItemViewType. The list only
		// passes back a convertView of the same type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).type == SettingsListItemType.Boolean ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingsListItem item = getItem(position);
		boolean is_boolean = item.type == SettingsListItemType.Boolean;
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(
					is_boolean ? R.layout.settings_row_boolean : R.layout.settings_row_text, parent, false);
		}
		((ImageView) v.findViewById(R.id.settings_row_icon)).setImageResource(item.icon);
		((TextView) v.findViewById(R.id.settings_row_text1)).setText(item.text1);
		((TextView) v.findViewById(R.id.settings_row_text2)).setText(item.text2);
		if (is_boolean) {
			// The value of a Boolean item must be a Boolean; the cast unboxes it, so a null value
			// would throw.
			boolean on = (Boolean) item.value;
			CheckBox cb = (CheckBox) v.findViewById(R.id.settings_row_boolean);
			cb.setChecked(on);
			// The drawable follows the checked state. It is set every time the row is bound,
			// because a reused view may carry the other state.
			cb.setButtonDrawable(on ? R.drawable.btn_check_on_holo_dark : R.drawable.btn_check_off_holo_dark);
		}
		return v;
	}
}
