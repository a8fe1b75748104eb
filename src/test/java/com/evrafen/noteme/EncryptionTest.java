/*
 * Checks encryption end to end: toggling it from the editor menu, opening a note the stored master
 * password can't open, and encrypting new notes automatically. The master password is stored as
 * its hash. FileEncoder is given that hash, not the typed password, so decrypt hashes first.
 */
package com.evrafen.noteme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.evrafen.noteme.lib.FileEncoder;
import com.evrafen.noteme.lib.Settings;
import com.evrafen.noteme.lib.passwd;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

public class EncryptionTest extends AppTestBase {

	private String hash(String pwd) {
		return new passwd().getHash(pwd);
	}

	private void setMaster(String pwd) {
		// Writes the hash under MASTER_PASSWD, the same form SettingsAboutTest expects the
		// settings screen to store.
		new Settings(app).SetSingle("MASTER_PASSWD", hash(pwd));
	}

	private String decrypt(File f, String pwd) throws Exception {
		byte[] plain = new FileEncoder().decrypt_file(hash(pwd), Files.readAllBytes(f.toPath()));
		// decrypt_file returns null when the tag check fails, and that null is passed on.
		return plain == null ? null : new String(plain, "UTF-8");
	}

	private void toggleEncryption(ActivityController<? extends Activity> editor) {
		click(editor.get(), R.id.editor_menu);
		// Editor menu item 0 toggles encryption; leaving the editor is what writes the file.
		choose(0);
		leave(editor);
	}

	@Test
	public void encryptAndDecryptWithTheMasterPassword() throws Exception {
		File txt = note(null, "a.txt", "secret text");
		launch();
		ActivityController<? extends Activity> editor = openFirst();
		click(editor.get(), R.id.editor_menu);
		choose(0);
		// With no master password the toggle is refused with a toast, and the plain file stays.
		assertEquals(str(R.string.err_empty_masterpwd), toast());
		leave(editor);
		assertTrue(txt.exists());

		setMaster("pw");
		toggleEncryption(openFirst());
		// Encrypting renames a.txt to a.enctxt in the same folder and removes the plain file.
		File enc = new File(storage(), "a.enctxt");
		assertFalse(txt.exists());
		assertFalse(read(enc).contains("secret"));
		assertEquals("secret text", decrypt(enc, "pw"));
		// A different password fails the GCM tag check.
		assertNull(decrypt(enc, "other"));
		// The list shows the decrypted first line, not an error.
		assertEquals("secret text", rowText(list, R.id.list_list, 0, R.id.list_row_text1));

		editor = openFirst();
		assertEquals("secret text", text(editor).getText().toString());
		toggleEncryption(editor);
		assertFalse(enc.exists());
		assertEquals("secret text", read(txt));
	}

	@Test
	public void aNoteTheStoredPasswordCannotOpenAsksUntilTheRightOne() throws Exception {
		File enc = note(null, "a.enctxt", "");
		// Ciphertext made under the hash of "old", while the stored master password is "new", so
		// opening fails at first.
		Files.write(enc.toPath(), new FileEncoder().encrypt_file(hash("old"), "hidden".getBytes("UTF-8")));
		setMaster("new");
		launch();
		assertEquals(str(R.string.list_decrypt_error), rowText(list, R.id.list_list, 0, R.id.list_row_text1));

		clickRow(list, R.id.list_list, 0);
		// Tapping shows the invalid-password toast and a password dialog. A wrong answer toasts
		// again, opens a new dialog and starts no editor; the right answer opens the editor.
		assertEquals(str(R.string.err_invalid_pwd), toast());
		AlertDialog ask = dialog();
		answer("wrong");
		assertEquals(str(R.string.err_invalid_pwd), toast());
		assertNotSame(ask, dialog());
		assertNull(shadowOf(list).getNextStartedActivity());

		answer("old");
		ActivityController<? extends Activity> editor = follow(list);
		assertEquals("hidden", text(editor).getText().toString());
	}

	@Test
	public void newNotesAreEncryptedWhenTheSettingSaysSo() throws Exception {
		setMaster("pw");
		new Settings(app).SetSingle("ENCRYPT_NEW", "1");
		launch();
		click(list, R.id.list_action_add);
		ActivityController<? extends Activity> editor = follow(list);
		text(editor).setText("private");
		leave(editor);
		File[] files = notes(storage());
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".enctxt"));
		assertEquals("private", decrypt(files[0], "pw"));
	}
}
