/*
 * Shows the notes of one folder next to a folder list, and opens, moves, clones and deletes notes
 * through NotesDbAdapter and the EditorActivity screen. Folders are directories under
 * db.getStorageLocation(), and the activity creates, renames and deletes them directly with File
 * operations. All of this turns on the shared active_folder value: null means notes without a
 * folder, and each folder change is followed by update_list() (and update_folders_list() where the
 * folder set changed). onResume reloads both lists and then restores the scroll positions kept
 * across instance-state saves. Every menu is an AlertDialog whose chosen index is dispatched to a
 * matching *_execute method.
 */
package com.evrafen.noteme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.evrafen.noteme.db.NotesDbAdapter;
import com.evrafen.noteme.lib.FolderListItem;
import com.evrafen.noteme.lib.FoldersListAdapter;
import com.evrafen.noteme.lib.NotesListAdapter;
import com.evrafen.noteme.lib.NotesListItem;
import com.evrafen.noteme.lib.Settings;
import com.evrafen.noteme.lib.passwd;

import java.io.File;
import java.util.Locale;

public class ListActivity extends Activity {

	/**
	 * Lets anonymous listeners call this activity's private methods without a qualified this, as
	 * delete_note_q does.
	 */
	final ListActivity me = this;
	
	private NotesDbAdapter db = null;

	/**
	 * Loaded by update_folders_list; update_active_folder and menu_folder_execute treat index 0 as
	 * the entry for notes without a folder and real folders as index 1 onward.
	 */
	private FolderListItem[] folders = null;
	private FoldersListAdapter list_folder_adapter = null;
	/**
	 * Null selects notes without a folder; otherwise a folder directory name under the storage
	 * location, used both for fetchAllNotes and for building note file paths.
	 */
	private String active_folder = null;

	/**
	 * Holds the rows currently shown in list_list, so list positions index straight into it.
	 */
	private NotesListItem[] items = null;
	private NotesListAdapter list_adapter = null;

	/**
	 * These hold first visible row positions, not pixel offsets, and are passed back to
	 * setSelection.
	 */
	int mListCurrentY = 0;
	int mFolderCurrentY = 0;

	Button list_folder = null;
	Button list_folder_add = null;
	ImageButton list_action_add = null;
	ImageButton list_menu = null;
	ListView list_folder_list = null;
	ListView list_list = null;
	Button list_add = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		// navbar
		list_folder = (Button) findViewById(R.id.list_folder);
		list_folder_add = (Button) findViewById(R.id.list_folder_add);

		// buttons
		list_action_add = (ImageButton) findViewById(R.id.list_action_add);
		list_menu = (ImageButton) findViewById(R.id.list_menu);

		// folder_list, list
		list_folder_list = (ListView) findViewById(R.id.list_folder_list);
		list_list = (ListView) findViewById(R.id.list_list);

		// empty list action
		list_add = (Button) findViewById(R.id.list_add);

		// associate events
		if (list_folder != null) {
			list_folder.setOnClickListener(btn_list_folder_OnClick);
		}
		if (list_folder_add != null) {
			list_folder_add.setOnClickListener(btn_list_folder_add_OnClick);
		}

		if (list_action_add != null) {
			list_action_add.setOnClickListener(btn_list_action_add_OnClick);
		}
		if (list_menu != null) {
			list_menu.setOnClickListener(btn_list_menu_OnClick);
		}
		if (list_list != null) {
			// attach the AdapterView.OnItemClickListener
			list_list.setOnItemClickListener(list_OnClick);
			list_list.setOnItemLongClickListener(list_OnLongClick);
		}

		if (list_add != null) {
			list_add.setOnClickListener(btn_list_add_OnClick);
		}

		if (list_folder_list != null) {
			list_folder_list.setOnItemClickListener(list_folder_list_OnClick);
			list_folder_list
					.setOnItemLongClickListener(list_folder_list_OnLongClick);
		}

		// restore instancestate
		do_restoreInstanceState(savedInstanceState);

		// open db
		if (db == null) {
			// Only created when still null, after the saved state has been read; the lists
			// themselves are loaded in onResume, not here.
			db = new NotesDbAdapter(getBaseContext());
		}
	}

	@Override
	protected void onResume() {

		// The lists are rebuilt on every resume so edits made in EditorActivity show up. Selection
		// is reapplied after the adapters are set, because setSelection during restore runs before
		// any adapter exists.
		update_folders_list();
		update_list();

		if (list_list != null) {
			list_list.setSelection(mListCurrentY);
		}
		if (list_folder_list != null) {
			list_folder_list.setSelection(mFolderCurrentY);
		}

		super.onResume();
	}

	/**
	 * Runs from both onCreate and onRestoreInstanceState; a null or empty bundle leaves the
	 * current folder and positions unchanged.
	 */
	private void do_restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		if (savedInstanceState.isEmpty()) {
			return;
		}

		// May restore null, which means the no-folder view again.
		active_folder = savedInstanceState.getString("active_folder");

		mListCurrentY = savedInstanceState.getInt("mListCurrentY");
		if (list_list != null) {
			list_list.setSelection(mListCurrentY);
		}

		mFolderCurrentY = savedInstanceState.getInt("mFolderCurrentY");
		if (list_folder_list != null) {
			list_folder_list.setSelection(mFolderCurrentY);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		do_restoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState == null) {
			return;
		}

		savedInstanceState.putString("active_folder", active_folder);

		// If a list view was never found, the call throws; the catch turns that into position 0 so
		// saving still completes.
		try {
			mListCurrentY = list_list.getFirstVisiblePosition();
		} catch (Exception e) {
			mListCurrentY = 0;
		}
		savedInstanceState.putInt("mListCurrentY", mListCurrentY);

		try {
			mFolderCurrentY = list_folder_list.getFirstVisiblePosition();
		} catch (Exception e) {
			mFolderCurrentY = 0;
		}
		savedInstanceState.putInt("mFolderCurrentY", mFolderCurrentY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same dialog as the menu button, but only when that
		// button exists in the layout; returning false keeps the default menu from being handled
		// as well.
		if ((list_menu != null) && (keyCode == KeyEvent.KEYCODE_MENU)) {
			// use default menu to show our menu
			show_menu();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears every is_active flag and then marks exactly one entry, or none if the active folder
	 * name is not in the list. The folder button caption is changed only when an entry is marked.
	 */
	private void update_active_folder() {
		if (folders == null) {
			return;
		}

		for (int i = 0; i < folders.length; i++) {
			folders[i].is_active = false;
		}

		if (active_folder != null) {
			// Starts at 1 because entry 0 is the no-folder entry, which matches only when
			// active_folder is null.
			for (int i = 1; i < folders.length; i++) {
				if (folders[i].name.equals(active_folder)) {
					folders[i].is_active = true;
					if (list_folder != null) {
						list_folder.setText(folders[i].name);
					}
					return;
				}
			}
			// With no matching name, nothing stays marked and the button keeps its old caption.
			return;
		}

		folders[0].is_active = true;
		if (list_folder != null) {
			list_folder.setText(folders[0].name);
		}
	}

	/**
	 * Reloads folders from the database. On a null result the previous array is kept, the database
	 * error message is shown, and the adapter is still rebuilt from whatever folders holds.
	 */
	private void update_folders_list() {
		if (db != null) {
			folders = db.fetchAllFolders();
		}
		if (folders == null) {
			Toast.makeText(getBaseContext(), db.errMsg, Toast.LENGTH_LONG)
					.show();
		} else {
			update_active_folder();
		}

		if (list_folder_list != null) {
			list_folder_adapter = new FoldersListAdapter(getBaseContext(), 0,
					folders);
			list_folder_list.setAdapter(list_folder_adapter);
		}
	}

	/**
	 * Reloads the notes of active_folder and rebinds the list. On a null result the old adapter
	 * stays and only the error message is shown.
	 */
	private void update_list() {
		if (db != null) {
			items = db.fetchAllNotes(active_folder);
		}
		if (items == null) {
			Toast.makeText(getBaseContext(), db.errMsg, Toast.LENGTH_LONG)
					.show();
		} else {
			list_adapter = new NotesListAdapter(getBaseContext(), 0, items);
			list_list.setAdapter(list_adapter);
		}
	}

	/**
	 * Asks for a password and retries opening the note with its hash. Together with
	 * show_editor_with_custom_pwd this repeats until the note decodes or the user cancels.
	 */
	public void show_editor_with_ask_pwd(final NotesListItem item,
			final boolean is_readonly, final boolean is_clone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.list_enter_pwd));
		final EditText inputName = new EditText(this);
		inputName.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);
		builder.setView(inputName);
		inputName.setSelection(inputName.getText().toString().length());

		builder.setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String inputText = inputName.getText().toString();
						// The typed text is never passed on; only the value from passwd.getHash
						// reaches fetchNote.
						show_editor_with_custom_pwd(item, is_readonly,
								is_clone, new passwd().getHash(inputText));
					}
				});

		AlertDialog dialog = builder.show();
		// Forces the soft keyboard open so the password can be typed at once.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * A null item creates a new note; otherwise the note text is loaded with pwd. Cloning keeps
	 * the loaded text but swaps in a fresh item, so the editor saves it as a new note in the
	 * active folder.
	 */
	public void show_editor_with_custom_pwd(NotesListItem item,
			boolean is_readonly, boolean is_clone, String pwd) {
		boolean is_new = false;
		String text = "";

		if (item == null) {
			is_new = true;
		} else {
			// fetchNote is expected to set is_faildecode on the item when pwd cannot decrypt an
			// encoded note, and the next check relies on that.
			text = db.fetchNote(item, pwd);
			// A wrong or missing password reopens the password prompt instead of showing the
			// editor.
			if ((item.is_encoded) && (item.is_faildecode)) {
				Toast.makeText(this,
						getResources().getString(R.string.err_invalid_pwd),
						Toast.LENGTH_SHORT).show();
				show_editor_with_ask_pwd(item, is_readonly, is_clone);
				return;
			}
		}

		if (is_clone) {
			is_new = true;
		}

		if (is_new) {
			item = new NotesListItem();
			item.folder = active_folder;
			// New and cloned notes are encrypted only when the ENCRYPT_NEW setting is exactly "1";
			// the default "0" leaves them plain.
			item.is_encoded = new Settings(this).GetSingle("ENCRYPT_NEW", "0")
					.equals("1");
		}

		Intent i = new Intent(this, EditorActivity.class);
		i.putExtra("note", item);
		i.putExtra("text", text);
		i.putExtra("is_new", is_new);
		i.putExtra("is_readonly", is_readonly);
		i.putExtra("is_clone", is_clone);
		startActivity(i);
	}

	/**
	 * Tries the stored master password first (null if unset); the prompt appears only when that
	 * fails to decode an encoded note.
	 */
	public void show_editor(NotesListItem item, boolean is_readonly,
			boolean is_clone) {
		String masterPwd = (new Settings(getBaseContext())).GetSingle(
				"MASTER_PASSWD", null);
		show_editor_with_custom_pwd(item, is_readonly, is_clone, masterPwd);
	}

	public void show_menu() {
		String[] mChoose = getResources().getStringArray(
				R.array.list_option_menu);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.menu))
				.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setItems(mChoose, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						menu_execute(item);
					}
				});
		AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(true);
	}

	/**
	 * The indices follow the order of R.array.list_option_menu: 0 settings, 1 rename the active
	 * folder, 2 delete it, 3 about. Reordering that array changes which action runs.
	 */
	public void menu_execute(int item) {
		if (item == 0) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if (item == 1) {
			rename_active_folder();
		} else if (item == 2) {
			delete_active_folder_q();
		} else if (item == 3) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		}
	}

	public void show_folder_list_menu(final String fl) {
		String[] mChoose = getResources().getStringArray(
				R.array.list_folder_list_menu);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.menu))
				.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).setItems(mChoose, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						menu_folder_list_execute(fl, item);
					}
				});
		AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(true);
	}

	public void menu_folder_list_execute(String fl, int item) {
		if (item == 0) {
			rename_folder(fl);
		} else if (item == 1) {
			delete_folder_q(fl);
		}
	}

	/**
	 * Builds a chooser with "add folder" first and then one entry per folder with its note count.
	 * The counts are recomputed from disk each time and written back into the folder items.
	 */
	public void show_folder_menu() {
		if (folders == null)
			return;

		int initial_count = 1;
		int folders_count = initial_count;
		if ((folders != null) && (folders.length != 0)) {
			folders_count += folders.length;
		}
		// For example, 3 folders give 4 entries: entry 0 adds a folder and entries 1 to 3 map to
		// folders[0] to folders[2].
		final String[] mChoose = new String[folders_count];

		mChoose[0] = getResources().getString(R.string.list_add_folder);
		File f = db.getStorageLocation();
		for (int i = initial_count; i < folders_count; i++) {
			// A folder with a null path resolves to the storage root itself, so its count is the
			// number of notes without a folder.
			File fl = new File(f,
					folders[i - initial_count].path == null ? "" : folders[i
							- initial_count].name);
			folders[i - initial_count].count = db.getNotesCountInFolder(fl);
			mChoose[i] = folders[i - initial_count].name + " ("
					+ folders[i - initial_count].count + ")";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.menu))
				.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setItems(mChoose, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						menu_folder_execute(item);
					}
				});
		AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(true);
	}

	/**
	 * Undoes the +1 offset from show_folder_menu. Dialog entry 1 becomes folders[0] (no folder,
	 * active_folder null), and entry 3 becomes folders[2].
	 */
	public void menu_folder_execute(int item) {
		if (item == 0) {
			add_new_folder();
		} else if (item >= 1) {
			// 0 is add_folder
			item = item - 1;
			if (item == 0) {
				// null is without_folder
				active_folder = null;
				list_folder.setText(getResources().getString(
						R.string.list_without_folder));
			} else {
				// Sets active_folder from the folder name here, while a tap in the folder list
				// uses the path field.
				active_folder = folders[item].name;
				list_folder.setText(active_folder);
			}
			update_list();
		}
	}

	/**
	 * Compares names case-insensitively against a fresh database read rather than the cached
	 * folders array. This makes "Work" and "work" count as the same folder, and with no database
	 * or no result it reports that the folder does not exist.
	 */
	private boolean is_folder_exists(String fname) {
		if (db == null) {
			return false;
		}
		String s = fname.toLowerCase(Locale.getDefault());
		FolderListItem[] l = db.fetchAllFolders();
		if (l == null) {
			return false;
		}

		for (int i = 0; i < l.length; i++) {
			if (l[i].name.toLowerCase(Locale.getDefault()).equals(s))
				return true;
		}

		return false;
	}

	public void add_new_folder() {
		get_folder_name(null);
	}

	/**
	 * Deletes depth-first, because File.delete removes only empty directories. A plain file passed
	 * in is simply deleted.
	 */
	private void recurse_delete(File d) {
		if (d.isDirectory()) {
			File[] f = d.listFiles();
			// listFiles returns null on an I/O error; treating that as an empty directory still
			// lets the final delete be tried.
			if (f == null) f = new File[0];
			for (int i = 0; i < f.length; i++) {
				if (f[i].isDirectory()) {
					recurse_delete(f[i]);
				}
				f[i].delete();
			}
		}
		d.delete();
	}

	/**
	 * A null name is the no-folder entry, which cannot be renamed; otherwise the name dialog opens
	 * prefilled.
	 */
	public void rename_folder(final String fl) {
		if (fl == null) {
			Toast.makeText(
					getBaseContext(),
					getResources().getString(R.string.list_cannot_rename_root),
					Toast.LENGTH_SHORT).show();
			return;
		}
		get_folder_name(fl);
	}

	public void rename_active_folder() {
		rename_folder(active_folder);
	}

	/**
	 * Asks for confirmation and then removes the folder directory with all notes in it. Afterwards
	 * the view falls back to notes without a folder, since the active one may be gone.
	 */
	public void delete_folder_q(final String fl) {
		if (fl == null) {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.cannot_delete_root),
					Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.delete_alert_title))
				.setMessage(
						getResources().getString(
								R.string.delete_folder_alert_msg))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (fl != null) {
									recurse_delete(new File(db
											.getStorageLocation(), fl));
									active_folder = null;
									if (list_folder != null) {
										list_folder
												.setText(getResources()
														.getString(
																R.string.list_without_folder));
									}
									update_folders_list();
									update_list();
								}
							}
						})
				.setNeutralButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.show();

        alert.setCanceledOnTouchOutside(true);
	}

	public void delete_active_folder_q() {
		delete_folder_q(active_folder);
	}

	/**
	 * A null cur opens the dialog for creating a folder; a non-null cur renames that folder.
	 * Either way the entered text goes to apply_folder_name.
	 */
	public void get_folder_name(final String cur) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.list_enter_folder_name));
		final EditText inputName = new EditText(getBaseContext());
		builder.setView(inputName);

		if (cur == null) {
			inputName.setText("");
		} else {
			inputName.setText(cur);
		}
		inputName.setSelection(inputName.getText().toString().length());

		builder.setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String inputText = inputName.getText().toString();
						apply_folder_name(cur, inputText);
					}
				});

		AlertDialog dialog = builder.show();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Creates or renames a folder directory, makes it active and reloads both lists. Duplicate
	 * names, compared case-insensitively, are refused with a message.
	 */
	private void apply_folder_name(final String cur, final String new_name) {
		if ((new_name == null) || (new_name.length() == 0)) {
			return;
		}
		// Surrounding spaces are dropped, so "  Work " is stored as "Work".
		String s = new_name.trim();
		// Rejects names that would leave the storage directory or point at it or its parent when
		// joined as a path child.
		if (s.contains("/") || s.contains("\\") || s.equals(".") || s.equals("..")) {
			Toast.makeText(
					getBaseContext(),
					getResources().getString(
							R.string.list_folder_name_invalid),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (cur == null) {
			if (is_folder_exists(s)) {
				Toast.makeText(
						getBaseContext(),
						getResources().getString(R.string.list_folder_exists),
						Toast.LENGTH_SHORT).show();
			} else {
				// The directory exists only on disk; update_folders_list reads it back through the
				// database adapter.
				File f = new File(db.getStorageLocation(), s);
				try {
					f.mkdirs();
				} catch (Exception e) {
					Toast.makeText(
							getBaseContext(),
							getResources().getString(R.string.list_folder_name_invalid),
							Toast.LENGTH_SHORT).show();
				}
				// The new folder becomes active even if the catch above ran.
				active_folder = s;
				if (list_folder != null) {
					list_folder.setText(active_folder);
				}
				update_folders_list();
				update_list();
			}
		} else {
			// Also true for an unchanged name. Checking existence here would find the folder
			// itself and refuse a rename such as "work" to "Work".
			if (cur.equalsIgnoreCase(s)) {
				// case-only rename, don't check if exists
				File st = db.getStorageLocation();
				File f_cur = new File(st, cur);
				File f_new = new File(st, s);
				f_cur.renameTo(f_new);
				active_folder = s;
				if (list_folder != null) {
					list_folder.setText(active_folder);
				}
				update_folders_list();
				update_list();
			} else {
				// target name must not exist yet
				if (is_folder_exists(s)) {
					Toast.makeText(
							getBaseContext(),
							getResources().getString(
									R.string.list_folder_exists),
							Toast.LENGTH_SHORT).show();
				} else {
					File st = db.getStorageLocation();
					File f_cur = new File(st, cur);
					File f_new = new File(st, s);
					f_cur.renameTo(f_new);
					active_folder = s;
					if (list_folder != null) {
						list_folder.setText(active_folder);
					}
					update_folders_list();
					update_list();
				}
			}
		}
	}

	/**
	 * Opens the action menu for the note at a list position, titled with the note's title
	 * shortened to at most 10 characters plus an ellipsis.
	 */
	public void menu_item(final int item) {
		final NotesListItem note = items[item];
		String title = getResources().getString(R.string.menu);
		if ((note != null) && (note.title != null)) {
			if (note.title.length() > 10) {
				title = note.title.substring(0, 10) + "...";
			} else {
				title = note.title;
			}
		}
		String[] mChoose = getResources().getStringArray(R.array.list_item_menu);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).setItems(mChoose, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Uses the note captured when the menu opened, not items[item], so a list
						// reload while the dialog is open does not change the target.
						menu_item_execute(note, item);
					}
				});
		AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(true);
	}

	/**
	 * The indices follow R.array.list_item_menu: 0 view read-only, 1 edit, 2 clone, 3 delete after
	 * confirming, 4 move to another folder.
	 */
	public void menu_item_execute(NotesListItem note, int item) {
		if (note == null) {
			return;
		}
		if (item == 0) {
			show_editor(note, true, false);
		} else if (item == 1) {
			show_editor(note, false, false);
		} else if (item == 2) {
			show_editor(note, false, true);
		} else if (item == 3) {
			delete_note_q(note);
		} else if (item == 4) {
			change_folder(note);
		}
	}

	/**
	 * Reloads the list so the deleted row disappears.
	 */
	private void delete_note(NotesListItem item) {
		db.deleteNote(item);
		update_list();
	}

	public void delete_note_q(final NotesListItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.delete_alert_title))
				.setMessage(
						getResources().getString(R.string.delete_alert_msg))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								me.delete_note(item);
							}
						})
				.setNeutralButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.show();

        alert.setCanceledOnTouchOutside(true);

	}

	/**
	 * Offers every folder, the no-folder entry included, with no offset, so the chosen dialog
	 * index is also the folders index.
	 */
	public void change_folder(final NotesListItem item) {
		final NotesListItem p_item = item;

		int folders_count = 0;
		if ((folders != null) && (folders.length != 0)) {
			folders_count += folders.length;
		}
		final String[] mChoose = new String[folders_count];

		File f = db.getStorageLocation();
		for (int i = 0; i < folders_count; i++) {
			File fl = new File(f, folders[i].path == null ? "" : folders[i].name);
			folders[i].count = db.getNotesCountInFolder(fl);
			mChoose[i] = folders[i].name + " (" + folders[i].count + ")";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(
				getResources().getString(R.string.list_change_folder))
				.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).setItems(mChoose, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Passes the folder path; a null path moves the note into the storage
						// root.
						change_folder_execute(p_item, folders[item].path);
					}
				});
		AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(true);
	}

	/**
	 * Moves the note file from the active folder's directory to the target directory by renaming
	 * it. The note's filename is kept apart from any prefix added to avoid a clash.
	 */
	private void change_folder_execute(NotesListItem p_item, String newfolder) {
		File f = db.getStorageLocation();
		File f_old = new File(new File(f, active_folder == null ? ""
				: active_folder), p_item.filename);
		File f_new = new File(new File(f, newfolder == null ? "" : newfolder),
				p_item.filename);
		// prefix the name until it no longer collides
		while (f_new.exists()) {
			// Each clash adds one "0 " prefix, so "a.txt" becomes "0 a.txt", then "0 0 a.txt",
			// until the name is free in the target directory.
			f_new = new File(f_new.getParentFile(), "0 " + f_new.getName());
		}
		f_old.renameTo(f_new);
		update_list();
	}

	public View.OnClickListener btn_list_folder_OnClick = new Button.OnClickListener() {
		public void onClick(View v) {
			show_folder_menu();
		}
	};

	public View.OnClickListener btn_list_folder_add_OnClick = new Button.OnClickListener() {
		public void onClick(View v) {
			add_new_folder();
		}
	};

	AdapterView.OnItemClickListener list_folder_list_OnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long id) {
			// Guards against a tap on a row beyond the folder array.
			if (folders.length <= position)
				return;

			// The no-folder entry's path sets active_folder to null, which update_active_folder
			// then maps back to entry 0.
			active_folder = folders[position].path;
			update_active_folder();
			update_list();
			// The adapter shares the folders array, so redrawing it is enough to show the new
			// is_active marks.
			list_folder_adapter.notifyDataSetChanged();
		}
	};

	AdapterView.OnItemLongClickListener list_folder_list_OnLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View v,
				int position, long id) {
			if (folders.length <= position)
				return false;
			// Passes the folder path; rename_folder and delete_folder_q refuse null, which
			// protects the no-folder entry.
			show_folder_list_menu(folders[position].path);
			return true;
		}
	};

	public View.OnClickListener btn_list_action_add_OnClick = new Button.OnClickListener() {
		public void onClick(View v) {
			show_editor(null, false, false);
		}
	};

	public View.OnClickListener btn_list_menu_OnClick = new Button.OnClickListener() {
		public void onClick(View v) {
			show_menu();
		}
	};

	public View.OnClickListener btn_list_add_OnClick = new Button.OnClickListener() {
		public void onClick(View v) {
			show_editor(null, false, false);
		}
	};

	AdapterView.OnItemClickListener list_OnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long id) {
			// Guards against a position beyond the loaded notes array.
			if (items.length <= position)
				return;

			show_editor(items[position], false, false);
		}
	};

	AdapterView.OnItemLongClickListener list_OnLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View v,
				int position, long id) {
			if (items.length <= position)
				return false;

			// Returning true consumes the long press so a normal click does not also open the
			// editor.
			menu_item(position);

			return true;
		}
	};

}
