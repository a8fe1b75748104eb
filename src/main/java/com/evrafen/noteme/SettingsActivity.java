/*
 * Lists six settings rows built from stored values and writes each change back the moment it is
 * made. onCreate reads the values through Settings and gives the rows to a SettingsListAdapter. A
 * tap on a row opens a dialog that depends on the row's type: a text or password entry, a
 * single-choice list, or, for a boolean row, a direct toggle. Each confirmed change updates the
 * row and passes the key and value to UpdateSettings. The menu key or the menu button opens an
 * options dialog whose first entry resets the storage path. `items` and `settings_list_adapter`
 * are shared by onCreate and all listeners, and both stay null when the settings cannot be opened.
 */
package com.evrafen.noteme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.evrafen.noteme.lib.Settings;
import com.evrafen.noteme.lib.SettingsListAdapter;
import com.evrafen.noteme.lib.SettingsListItem;
import com.evrafen.noteme.lib.SettingsListItemType;
import com.evrafen.noteme.lib.passwd;

public class SettingsActivity extends Activity {
	
	/**
	 * Each key is both the row's db_id and the key written to Settings, so renaming a key orphans
	 * the values already stored under it.
	 */
	static final String 	SETTINGS_FONTSIZE = "FONTSIZE";
	static final String 	SETTINGS_STORAGE = "STORAGE";
	static final String 	SETTINGS_CURSOR_POS = "CURSOR_POS";
	static final String 	SETTINGS_MASTER_PASSWD = "MASTER_PASSWD";
	static final String 	SETTINGS_ENCRYPT_NEW = "ENCRYPT_NEW";
	static final String 	SETTINGS_LIST_TOUCH_VIEW = "LIST_TOUCH_VIEW";
	static final String 	SETTINGS_EDITOR_THEME = "EDITOR_THEME";
	
	/**
	 * The anonymous listeners use `me` to reach the activity, because `this` inside them is the
	 * listener.
	 */
	final SettingsActivity me = this;
	ImageButton settings_back = null;
	ImageButton settings_menu = null;
	ListView settings_list = null;
	/**
	 * Row order is fixed: list clicks index this array by row id, and menu_execute edits index 2
	 * directly.
	 */
	SettingsListItem[] items = null;
	SettingsListAdapter settings_list_adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		settings_back = (ImageButton) findViewById(R.id.settings_back);
		settings_menu = (ImageButton) findViewById(R.id.settings_menu);
		settings_list = (ListView) findViewById(R.id.settings_list);
		
		if (settings_back!=null) settings_back.setOnClickListener(btn_settings_back_OnClick);
		if (settings_menu!=null) settings_menu.setOnClickListener(btn_settings_menu_OnClick);
		
		if (settings_list!=null) {
			Settings settings = new Settings(this.getBaseContext());
			// Rows are built only when Open succeeds. Otherwise the list stays empty and `items`
			// stays null, which is safe only because no click listener is attached then.
			if (settings.Open()) {
				items = new SettingsListItem[6];
				
				// Each Get call passes a value of its own for the case where no stored value is
				// used, such as "s" here.
				items[0] = new SettingsListItem(
													SettingsListItemType.List, 
													R.drawable.format_font_size_less_7332, 
													SETTINGS_FONTSIZE,
													getResources().getString(R.string.settings_fontSize),
													null,
													settings.Get(SETTINGS_FONTSIZE, "s"), 
													getResources().getStringArray(R.array.settings_fontSizeValues), 
													getResources().getStringArray(R.array.settings_fontSizeTitles)
											);

				items[1] = new SettingsListItem(
													SettingsListItemType.List, 
													R.drawable.import_9979, 
													SETTINGS_CURSOR_POS,
													getResources().getString(R.string.settings_cursor),
													null,
													settings.Get(SETTINGS_CURSOR_POS, "begin"), 
													getResources().getStringArray(R.array.settings_cursor_positionValues), 
													getResources().getStringArray(R.array.settings_cursor_position)
											);

				// The storage row's second Get argument is a "fastnote" folder under external
				// storage.
				items[2] = new SettingsListItem(
													SettingsListItemType.Text, 
													R.drawable.database_3484, 
													SETTINGS_STORAGE,
													getResources().getString(R.string.settings_storage_location),
													null,
													settings.Get(SETTINGS_STORAGE, Environment.getExternalStorageDirectory().toString()+"/fastnote"), 
													null, 
													null
											);

				// The password row starts with no value, so its dialog opens empty and the stored
				// value is never shown.
				items[3] = new SettingsListItem(
													SettingsListItemType.Password, 
													R.drawable.password_1035, 
													SETTINGS_MASTER_PASSWD,
													getResources().getString(R.string.settings_master_passwd),
													getResources().getString(R.string.settings_master_passwd_desc),
													null, 
													null, 
													null
											);

				// Any stored string other than "0" becomes true. The click handler writes the flag
				// back as "1" or "0".
				items[4] = new SettingsListItem(
													SettingsListItemType.Boolean, 
													R.drawable.encrypted_2707, 
													SETTINGS_ENCRYPT_NEW,
													getResources().getString(R.string.settings_encrypt_new),
													getResources().getString(R.string.settings_encrypt_new_desc),
													!settings.Get(SETTINGS_ENCRYPT_NEW, "0").equals("0"), 
													null, 
													null
											);

				items[5] = new SettingsListItem(
													SettingsListItemType.List, 
													R.drawable.iconthemes_6350, 
													SETTINGS_EDITOR_THEME,
													getResources().getString(R.string.settings_editorTheme),
													null,
													settings.Get(SETTINGS_EDITOR_THEME, "white"), 
													getResources().getStringArray(R.array.settings_editorThemeValues), 
													getResources().getStringArray(R.array.settings_editorThemeTitles)
											);
				
				settings_list_adapter = new SettingsListAdapter(this.getBaseContext(), 0, items);
				settings_list.setAdapter(settings_list_adapter);
				settings_list.setOnItemClickListener(list_OnClick);
				
				// Settings is closed once the values are read. Later writes in UpdateSettings open
				// their own instance.
				settings.Close();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	// Capture menu key pressing
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// The menu key opens the dialog only when the layout has a menu button. The method then
		// returns false, and every other key gets the default handling.
		if ((settings_menu!=null) && (keyCode == KeyEvent.KEYCODE_MENU)) {
			show_menu();
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	// Show options menu
	public void show_menu() {
		// The index of the chosen title goes to menu_execute, so this array's order must match the
		// indices handled there.
		String[] mChoose = getResources().getStringArray(R.array.settings_option_menu);
		
		// Show dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		  .setTitle(getResources().getString(R.string.menu))
		  .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				  dialog.cancel(); 
			  } 
		  })
		  .setItems(mChoose, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int item) { 
				  menu_execute(item);
			  }
		  });
		
		AlertDialog alert = builder.show();
		// A tap outside the dialog dismisses it, just like Cancel.
		alert.setCanceledOnTouchOutside(true);
	}
	
	// Execute menu item
	public void menu_execute(int item) {
		
		// Reset storage path
		if (item == 0) {
			// Only index 0 has an action; any other index does nothing.
			Settings s = new Settings(this.getBaseContext());
			String n = s.ResetStoragePath();
			
			// Index 2 must stay the storage item. The reset path is shown both as the value and as
			// text2. There are no items when the settings could not be opened.
			if (items != null) {
				items[2].value = n;
				items[2].text2 = n;
				settings_list_adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	// Back button
	public View.OnClickListener btn_settings_back_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			me.finish();
		}
	};
	
	// Menu button
	public View.OnClickListener btn_settings_menu_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			show_menu();
		}
	};
	
	// Click on settings item
	public AdapterView.OnItemClickListener list_OnClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			// The row id is used as the index into `items`, and ids past the end are ignored.
			if (items.length>id) {
				final SettingsListItem item = items[(int) id];
				
				if (item.type == SettingsListItemType.Text || item.type == SettingsListItemType.Password) {
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					final EditText inputName = new EditText(v.getContext());
					
					builder.setTitle(item.text1);
					
					if (item.type == SettingsListItemType.Password) {
						// Masks the typed characters for the password row only.
						inputName.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					
					builder.setView(inputName);
					if (item.value == null) inputName.setText(""); else inputName.setText((String) item.value);
					// Places the cursor after the prefilled text.
					inputName.setSelection(inputName.getText().toString().length());
					
					builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	String txt = inputName.getText().toString();
				        	// For the password row `text2` is left alone, so the typed text never
				        	// appears in the list, and UpdateSettings stores a hash of it.
				        	if (item.type == SettingsListItemType.Password) {
				        		UpdateSettings(item.db_id, txt);
				        	}
				        	else {
				        		item.text2 = txt;
				        		UpdateSettings(item.db_id, txt);
				        	}
				        	// The typed text is kept as the row value, so reopening the dialog
				        	// prefills it.
				        	item.value = txt;
				        	settings_list_adapter.notifyDataSetChanged();
				        }
				    });
					
					AlertDialog alert = builder.show();
					// Makes the keyboard appear as soon as the dialog opens.
					alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					alert.setCanceledOnTouchOutside(true);
				}
				else if (item.type == SettingsListItemType.List) {
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					
					builder.setTitle(item.text1);
					
					builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					// Finds the index of the current value in `values`. If it matches values[1],
					// row 1 starts checked. If nothing matches, the loop stops at values.length
					// and the index becomes -1, so no row is checked.
					int checkedItem = 0;
					for (checkedItem=0; checkedItem<item.values.length; checkedItem++) {
						if (item.values[checkedItem].equals(item.value)) break;
					}
					
					if (item.values.length == checkedItem) checkedItem = -1;
					
					builder.setSingleChoiceItems(item.titles, checkedItem, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	// The tapped index is used in both `titles` and `values`, so the two
					    	// arrays must have the same length and order.
					    	item.text2 = item.titles[id];
					    	item.value = item.values[id];
					    	
					    	UpdateSettings(item.db_id, item.values[id]);
					    	
						    settings_list_adapter.notifyDataSetChanged();
					    	// A single tap both saves the choice and closes the dialog.
					    	dialog.cancel();
					    }
					});

					
					AlertDialog alert = builder.show();
					alert.setCanceledOnTouchOutside(true);
				}
				else if (item.type == SettingsListItemType.Boolean) {
					// The value of a boolean row must be a Boolean (set in onCreate), or this cast
					// throws.
					item.value = !((Boolean)item.value);
					UpdateSettings(item.db_id, (((Boolean)item.value)?"1":"0"));
					settings_list_adapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	
	/**
	 * Opens a new Settings for every write. The master password is stored as the result of
	 * passwd's getHash, and every other key is stored as given.
	 */
	private void UpdateSettings(String id, String data) {
		Settings settings = new Settings(this.getBaseContext());
		if (id.equals(SETTINGS_MASTER_PASSWD)) {
			settings.SetSingle(id, (new passwd()).getHash(data));
		}
		else {
			settings.SetSingle(id, data);
		}

	}

}
