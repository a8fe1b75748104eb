/*
 * Data for one settings row. The constructor also fills in the second line when none is given.
 */
package com.evrafen.noteme.lib;

/**
 * One row of the settings list. A null text2 shows the current value.
 */
public class SettingsListItem {
	public SettingsListItemType type;
	public int icon;
	public String db_id;
	public String text1;
	public String text2;
	public Object value;
	public String[] values;
	public String[] titles;

	public SettingsListItem(SettingsListItemType type, int icon, String db_id, String text1,
			String text2, Object value, String[] values, String[] titles) {
		this.type = type;
		this.icon = icon;
		this.db_id = db_id;
		this.text1 = text1;
		this.text2 = text2;
		this.value = value;
		this.values = values;
		this.titles = titles;

		// For a List item, the shown text is the title at the index whose value equals the current
		// value. For example, values {"s","l"}, titles {"Small","Large"} and value "l" give
		// "Large". With no match, text2 stays null.
		if (text2 == null && type == SettingsListItemType.List) {
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(value)) this.text2 = titles[i];
			}
		} else if (text2 == null && type == SettingsListItemType.Text) {
			// A Text item shows its own value, so that value must be a String.
			this.text2 = (String) value;
		}
	}
}
