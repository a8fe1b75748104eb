/*
 * Checks the settings screen, what the stored values change in the editor and in storage, and the
 * fallbacks when storage or the settings database can't be used. It ends with the about screen.
 * List menu item 0 opens settings and item 3 opens about.
 */
package com.evrafen.noteme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrafen.noteme.lib.Settings;
import com.evrafen.noteme.lib.passwd;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class SettingsAboutTest extends AppTestBase {

	private ActivityController<? extends Activity> openFromMenu(int item) {
		click(list, R.id.list_menu);
		choose(item);
		return follow(list);
	}

	@Test
	public void eachSettingIsStoredAndUsedByEditorAndStorage() throws Exception {
		launch();
		ActivityController<? extends Activity> settings = openFromMenu(0);
		Activity s = settings.get();
		// Settings rows by position: 0 font size, 1 cursor position, 2 storage, 3 master password,
		// 4 encrypt new notes, 5 editor theme. Choice 3 of the font size list is stored as "l".
		clickRow(s, R.id.settings_list, 0);
		choose(3);
		clickRow(s, R.id.settings_list, 1);
		choose(1);
		clickRow(s, R.id.settings_list, 5);
		choose(1);
		clickRow(s, R.id.settings_list, 3);
		answer("pw");
		// The Boolean row flips on a tap, with no dialog.
		clickRow(s, R.id.settings_list, 4);
		File other = new File(app.getFilesDir(), "elsewhere");
		clickRow(s, R.id.settings_list, 2);
		answer(other.getPath());

		Settings st = new Settings(app);
		assertEquals("l", st.GetSingle("FONTSIZE", null));
		assertEquals("end", st.GetSingle("CURSOR_POS", null));
		assertEquals("black", st.GetSingle("EDITOR_THEME", null));
		assertEquals(new passwd().getHash("pw"), st.GetSingle("MASTER_PASSWD", null));
		assertEquals("1", st.GetSingle("ENCRYPT_NEW", null));
		assertEquals(other.getPath(), st.GetSingle("STORAGE", null));
		assertEquals("Large", rowText(s, R.id.settings_list, 0, R.id.settings_row_text2));
		assertEquals(other.getPath(), rowText(s, R.id.settings_list, 2, R.id.settings_row_text2));
		assertTrue(((CheckBox) row(s, R.id.settings_list, 4).findViewById(R.id.settings_row_boolean)).isChecked());
		leave(settings);

		click(list, R.id.list_action_add);
		ActivityController<? extends Activity> editor = follow(list);
		EditText text = text(editor);
		// The "l" size gives 30, and the black theme gives white text on #595959.
		assertEquals(30f, text.getTextSize(), 0.01f);
		assertEquals(Color.WHITE, text.getCurrentTextColor());
		assertEquals(Color.parseColor("#595959"), ((ColorDrawable) text.getBackground()).getColor());
		text.setText("stored elsewhere");
		leave(editor);
		// The new note lands in the new storage, encrypted, because a master password is set and
		// ENCRYPT_NEW is "1".
		assertTrue(notes(other)[0].getName().endsWith(".enctxt"));

		settings = openFromMenu(0);
		click(settings.get(), R.id.settings_menu);
		// Settings menu item 0 resets storage to the default and updates row 2 at once.
		choose(0);
		String reset = Environment.getExternalStorageDirectory() + "/fastnote";
		assertEquals(reset, st.GetSingle("STORAGE", null));
		assertEquals(reset, rowText(settings.get(), R.id.settings_list, 2, R.id.settings_row_text2));
	}

	@Test
	public void aStorageThatCannotBeMadeGivesAToast() throws Exception {
		File file = new File(app.getFilesDir(), "a file");
		// The storage path is put under a regular file, so that directory can't be made, and a
		// toast reports it.
		file.getParentFile().mkdirs();
		file.createNewFile();
		launch();
		ActivityController<? extends Activity> settings = openFromMenu(0);
		clickRow(settings.get(), R.id.settings_list, 2);
		answer(new File(file, "notes").getPath());
		leave(settings);
		assertEquals(str(R.string.err_cannot_find_storage), toast());
	}

	@Test
	public void settingsThatCannotBeOpenedFallBackToTheDefaults() throws Exception {
		note(null, "a.txt", "still here");
		// A directory in the database file's place makes opening the settings fail. Notes still
		// list, and the settings list comes up empty.
		app.getDatabasePath("fastnotedb").mkdirs();
		launch();
		assertEquals("still here", rowText(list, R.id.list_list, 0, R.id.list_row_text1));
		ActivityController<? extends Activity> settings = openFromMenu(0);
		click(settings.get(), R.id.settings_menu);
		choose(0);
		assertEquals(0, ((ListView) settings.get().findViewById(R.id.settings_list)).getCount());
	}

	@Test
	public void aboutShowsVersionAndSharesTheLink() {
		launch();
		ActivityController<? extends Activity> about = openFromMenu(3);
		// The title shows the version name after "Notes: ".
		assertEquals("Notes: 1.0", ((TextView) about.get().findViewById(R.id.about_appname)).getText().toString());
		click(about.get(), R.id.about_vk);
		Intent chooser = shadowOf(about.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(str(R.string.gp_link)));
		click(about.get(), R.id.about_back);
		assertTrue(about.get().isFinishing());
	}
}
