/*
 * Edits the text of one note, which either arrives through intent extras ('note', 'is_readonly',
 * 'is_new', 'is_clone', 'text') or comes from another app's plain-text share and becomes a new
 * note. is_modify tracks unsaved changes. The text watcher sets it only while allow_text_changed
 * is true, and onResume enables that while onPause clears it, so the setText in onCreate does not
 * count as an edit. Changes are written through NotesDbAdapter when the save button is pressed and
 * automatically in onPause. A menu toggles encryption, deletes the note, or exits without saving.
 */
package com.evrafen.noteme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evrafen.noteme.db.NotesDbAdapter;
import com.evrafen.noteme.lib.NotesListItem;
import com.evrafen.noteme.lib.Settings;

public class EditorActivity extends Activity {

	final EditorActivity me = this;

	ImageButton editor_back = null;
	ImageButton editor_save = null;
	ImageButton editor_share = null;
	ImageButton editor_menu = null;
	EditText editor_text = null;
	NotesListItem p_item;
	boolean p_is_readonly;
	boolean p_is_new;
	boolean p_is_clone;
	/**
	 * Unsaved-changes flag: restored from instance state after recreation, and cleared by a
	 * successful save, by a delete, and by the discard-and-exit menu item.
	 */
	boolean is_modify = false;
	/**
	 * Gates the text watcher so only edits made while the activity is resumed mark the note
	 * modified.
	 */
	boolean allow_text_changed = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		
		editor_back  = (ImageButton)findViewById(R.id.editor_back);
		editor_save  = (ImageButton)findViewById(R.id.editor_save);
		editor_share = (ImageButton)findViewById(R.id.editor_share);
		editor_menu  = (ImageButton)findViewById(R.id.editor_menu);
		editor_text  = (EditText)findViewById(R.id.editor_text);
		
		if (editor_back != null) {
			editor_back.setOnClickListener(btn_editor_back_OnClick);
		}
		if (editor_save != null) {
			editor_save.setOnClickListener(btn_editor_save_OnClick);
		}
		if (editor_share != null) {
			editor_share.setOnClickListener(btn_editor_share_OnClick);
		}
		if (editor_menu != null) {
			editor_menu.setOnClickListener(btn_editor_menu_OnClick);
		}

		Settings s = new Settings(this.getBaseContext());
		
		if (editor_text != null) {
			editor_text.addTextChangedListener(txt_editor_OnChange);
			
			// Maps the FONTSIZE setting to sp sizes: xs=15, s=18, m=24, l=30. Any other value
			// keeps the default of 18.
			String fs = s.GetSingle("FONTSIZE", "s");
			float text_size = 18;
			if (fs.equals("xs")) text_size = 15;
			else
			if (fs.equals("s")) text_size = 18;
			else
			if (fs.equals("m")) text_size = 24;
			else
			if (fs.equals("l")) text_size = 30;
			editor_text.setTextSize(text_size);
		}
		
		String text = "";
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		boolean is_action_send = false;
		// A text/plain share with non-null EXTRA_TEXT becomes a new note with no folder, encrypted
		// according to the ENCRYPT_NEW setting. It is marked as a clone so it counts as modified
		// and gets saved even if the user never edits it.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (sharedText != null) {
					text = sharedText;
					is_action_send = true;
					
					p_item = new NotesListItem();
					p_item.folder = null;
					
					Settings settings = new Settings(this);
					p_item.is_encoded = settings.GetSingle("ENCRYPT_NEW", "0").equals("1");
					
					p_is_readonly = false;
					p_is_new = true;
					p_is_clone = true;
				}
	        }
		}
		
		// Otherwise the note and its flags come from the launching intent, and is_new defaults to
		// true when the extra is absent.
		if (!is_action_send) {
			p_item = getIntent().getParcelableExtra("note");
			p_is_readonly = getIntent().getBooleanExtra("is_readonly", false);
			p_is_new = getIntent().getBooleanExtra("is_new", true);
			p_is_clone = getIntent().getBooleanExtra("is_clone", false);
			text = getIntent().getStringExtra("text");
		}
		
		if (text != null) {
			editor_text.setText(text);
			
			// 'begin' collapses the selection at offset 0 and 'end' puts the cursor after the last
			// character. Any other value leaves the position that setText produced.
			String curs_pos = s.GetSingle("CURSOR_POS", "begin");
			if (curs_pos.equals("begin")) {
				editor_text.setSelection(0);
				editor_text.extendSelection(0);
				editor_text.setSelection(0);
			} else if (curs_pos.equals("end")) {
				editor_text.setSelection(text.length(), text.length());
			}
		}
		
		// Called with the current value mainly to apply the theme colours. It can still drop a
		// requested encryption when no master password is set, but any is_modify change it makes
		// is reassigned just below from p_is_clone.
		set_encrypted(p_item.is_encoded);
		
		if (p_is_clone) {
			is_modify = true;
		} else {
			is_modify = false;
		}
		
		// After recreation, the saved flag overrides the one derived from p_is_clone.
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			is_modify = savedInstanceState.getBoolean("is_modify");
		}
		
		// Read-only notes cannot be focused for editing and have no save button. save(), delete()
		// and delete_q() also check the flag.
		if (p_is_readonly) {
			editor_text.setFocusable(false);
			editor_save.setVisibility(View.GONE);
		}

	}
	
	public OnClickListener btn_editor_back_OnClick = new OnClickListener() {
		public void onClick(View v) {
			me.finish();
		}
	};

	public OnClickListener btn_editor_save_OnClick = new OnClickListener() {
		public void onClick(View v) {
			if (p_is_readonly) return;
			// An unchanged note is not written on this click, and no toast is shown.
			if (is_modify) do_save();
		}
	};
	
	public OnClickListener btn_editor_share_OnClick = new OnClickListener() {
		public void onClick(View v) {
			shareIt();
		}
	};

	public OnClickListener btn_editor_menu_OnClick = new OnClickListener() {
		public void onClick(View v) {
			show_menu();
		}
	};
	
	public TextWatcher txt_editor_OnChange = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			if (allow_text_changed) is_modify = true;
		}

		public void beforeTextChanged(CharSequence s, int start, int length, int after) {}

		public void onTextChanged(CharSequence s, int start, int length, int after) {}
		
	};

	
	/**
	 * Writes pending edits whenever the activity leaves the foreground. The watcher is then
	 * disabled, so text changes made outside the resumed state, such as view state restoration, do
	 * not mark the note modified.
	 */
	@Override
	protected void onPause() {
		/* save */
		if (!p_is_readonly && is_modify) {
			do_save();
		}
		
		allow_text_changed = false;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		allow_text_changed = true;
		// Keeps the display awake while the editor is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			savedInstanceState.putBoolean("is_modify", is_modify);
		}
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Only the menu key, and only when the layout has a menu button, opens the custom dialog.
		// Every other key goes to the default handling.
		if (editor_menu == null || keyCode!=KeyEvent.KEYCODE_MENU) return super.onKeyDown(keyCode, event);
		show_menu();
		return false;
	}

	public void show_menu() {
		String[] mChoose = getResources().getStringArray(R.array.editor_option_menu);
		// Item 0 is the encryption toggle, and for an already encrypted note its label becomes the
		// decrypt string. Item positions must stay in step with menu_execute.
		if (p_item.is_encoded) mChoose[0] = getResources().getString(R.string.editor_decrypt);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.menu))
		.setNeutralButton(android.R.string.cancel,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setItems(mChoose,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	menu_execute(item);
		    }
		});
		AlertDialog alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * 0 toggles encryption, 1 asks before deleting, and 2 exits discarding changes. is_modify is
	 * cleared first so that onPause does not save.
	 */
	public void menu_execute(int item) {
		if (item == 0) set_encrypted(!p_item.is_encoded);
		else
		if (item == 1) delete_q();
		else
		if (item == 2) {is_modify = false; me.finish();}
	}
	
	/**
	 * Applies a requested encryption state, then recolours the editor. Turning encryption on with
	 * no MASTER_PASSWD setting shows an error and reverts to unencrypted, and is_modify is set
	 * only when the effective state changed. Read-only notes keep their state but are still
	 * recoloured. Encrypted notes get a tinted background (grey on the black theme, light green on
	 * white). A theme other than black or white leaves the colours untouched.
	 */
	private void set_encrypted(boolean new_encoded) {
		boolean was_encoded = p_item.is_encoded;
		if (!p_is_readonly) {
			p_item.is_encoded = new_encoded;
			
			if (new_encoded) {
				Settings settings = new Settings(this.getBaseContext());
				String m_pwd = settings.GetSingle("MASTER_PASSWD", null);
				if (m_pwd == null) {
					Toast.makeText(this, getResources().getString(R.string.err_empty_masterpwd), Toast.LENGTH_SHORT).show();
					p_item.is_encoded = false;
				}
			}
			
			if (was_encoded != p_item.is_encoded) is_modify = true;
		}

		Settings settings = new Settings(this.getBaseContext());
		String theme = settings.GetSingle("EDITOR_THEME", "white");

		if (editor_text != null) {
			if (theme.equals("black")) {
				if (p_item.is_encoded) {
					editor_text.setBackgroundColor(Color.parseColor("#595959"));
				} else {
					editor_text.setBackgroundColor(Color.BLACK);
				}
				editor_text.setTextColor(Color.WHITE);
			} else if (theme.equals("white")) {
				if (p_item.is_encoded) {
					editor_text.setBackgroundColor(Color.parseColor("#C9FFC9"));
				} else {
					editor_text.setBackgroundColor(Color.WHITE);
				}
				editor_text.setTextColor(Color.BLACK);
			}
		}
	}
	
	/**
	 * is_modify is cleared before finishing so that onPause does not write the deleted note back.
	 */
	private void delete() {
		if (p_is_readonly) return;
		NotesDbAdapter db = new NotesDbAdapter(getBaseContext());
		db.deleteNote(p_item);
		is_modify = false;
		me.finish();
	}
	
	public void delete_q() {
		if (p_is_readonly) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.delete_alert_title))
		.setMessage(getResources().getString(R.string.delete_alert_msg))
		.setPositiveButton(android.R.string.yes,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	me.delete();
		    }
		})
		.setNeutralButton(android.R.string.no,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		AlertDialog alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(true);

	}
	
	private void shareIt() {
	    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    
	    // A selection made backwards starts after its end
	    int s_start = Math.min(editor_text.getSelectionStart(), editor_text.getSelectionEnd());
	    int s_end = Math.max(editor_text.getSelectionStart(), editor_text.getSelectionEnd());
	    // Only the selected range is shared when there is a selection; otherwise the whole text is
	    // shared.
	    String shareBody = editor_text.getText().toString();
	    if (s_start != s_end) {
	    	shareBody = shareBody.substring(s_start, s_end);
	    }

	    if (shareBody == null || shareBody.length()<=0) {
	    	Toast.makeText(this.getBaseContext(), getResources().getString(R.string.editor_share_nothing), Toast.LENGTH_SHORT).show();
	    	return;
	    }
	    
	    // The subject is the first line, cut at the first CRLF, else at the first LF, else the
	    // whole body. For example, 'Buy milk\neggs' gives the subject 'Buy milk'.
	    int ind = shareBody.indexOf("\r\n");
	    if (ind==-1) ind = shareBody.indexOf("\n");
	    if (ind==-1) ind = shareBody.length();
	    
	    String subj = shareBody.substring(0, ind);

	    // The signature is appended after the subject is taken, so it never appears in the
	    // subject.
	    shareBody += "\r\n\r\n--\r\n" + getResources().getString(R.string.sent_from);
	    
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
	    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
	    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
	}
	
	public void do_save() {
		// The success toast appears only when save() returns true. Failures already show their own
		// message inside save().
		if (save()) Toast.makeText(this.getBaseContext(), getResources().getString(R.string.editor_saved), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns true both when nothing needs writing (read-only or unmodified) and after a
	 * successful write. It returns false when an encrypted note has no master password or
	 * updateNote fails, and in that case is_modify stays set so a later save or onPause tries
	 * again.
	 */
	private boolean save() {
		if (p_is_readonly) return true;
		if (!is_modify) return true;
		Settings settings = new Settings(this.getBaseContext());
		String m_pwd = settings.GetSingle("MASTER_PASSWD", null);

		if (p_item.is_encoded && m_pwd == null) {
			Toast.makeText(this, getResources().getString(R.string.err_empty_masterpwd), Toast.LENGTH_SHORT).show();
			return false;
		}

		NotesDbAdapter db = new NotesDbAdapter(this);
		// The master password is passed even for unencrypted notes and may be null. On failure the
		// adapter's errMsg is shown.
		if (!db.updateNote(p_item, editor_text.getText().toString(), m_pwd)) {
			Toast.makeText(this, db.errMsg, Toast.LENGTH_SHORT).show();
			return false;
		}
		// After the first successful save, a new or cloned note is treated as an ordinary existing
		// note for the rest of this activity.
		if (p_is_new) {
			p_is_new = false;
			p_is_clone = false;
		}
		is_modify = false;
		return true;
	}
	
}
