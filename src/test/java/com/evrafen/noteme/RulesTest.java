/*
 * Checks the rules below the screens directly: GCM tamper detection, a failed encrypted write,
 * note order and folder, folder order, setting replacement, and parcel round trips.
 */
package com.evrafen.noteme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.evrafen.noteme.db.NotesDbAdapter;
import com.evrafen.noteme.lib.FileEncoder;
import com.evrafen.noteme.lib.FolderListItem;
import com.evrafen.noteme.lib.NotesListItem;
import com.evrafen.noteme.lib.Settings;

import org.junit.Test;

import java.io.File;
import java.util.Date;

public class RulesTest extends AppTestBase {

	@Test
	public void damagedDataNeverDecrypts() {
		FileEncoder fe = new FileEncoder();
		byte[] enc = fe.encrypt_file("key", "text".getBytes());
		// Flipping one bit at the end, inside the GCM tag, makes decryption return null. Three
		// bytes are fewer than the 12-byte IV; the copy throws, and that is caught as null too.
		enc[enc.length - 1] ^= 1;
		assertNull(fe.decrypt_file("key", enc));
		assertNull(fe.decrypt_file("key", new byte[3]));
	}

	@Test
	public void aFailedEncryptionLeavesTheNoteAsItWas() throws Exception {
		File f = note(null, "a.txt", "plain");
		NotesListItem item = new NotesListItem();
		item.filename = "a.txt";
		item.is_encoded = true;
		// Encryption is requested with a null third argument. The update reports false, and the
		// plain file is neither changed nor joined by another.
		assertEquals(false, new NotesDbAdapter(app).updateNote(item, "new", null));
		assertEquals("plain", read(f));
		assertEquals(1, notes(storage()).length);
	}

	@Test
	public void notesGetTheirFolderAndComeNewestFirst() throws Exception {
		// Modification times 1000000000000 and 1500000000000 ms put new.txt before old.txt.
		note("work", "old.txt", "old").setLastModified(1000000000000L);
		note("work", "new.txt", "new").setLastModified(1500000000000L);
		note(null, "root.txt", "root");
		NotesDbAdapter db = new NotesDbAdapter(app);
		NotesListItem[] work = db.fetchAllNotes("work");
		assertEquals("new", work[0].title);
		assertEquals("old", work[1].title);
		assertEquals("work", work[0].folder);
		// Notes in the storage root carry a null folder.
		assertNull(db.fetchAllNotes(null)[0].folder);
	}

	@Test
	public void noFolderEntryComesFirstThenNamesIgnoringCase() throws Exception {
		storage().mkdirs();
		// Ignoring case gives AAA, b, C, after the no-folder entry with its null path.
		for (String name : new String[] {"b", "AAA", "C"}) new java.io.File(storage(), name).mkdir();
		FolderListItem[] f = new NotesDbAdapter(app).fetchAllFolders();
		assertNull(f[0].path);
		assertEquals("AAA", f[1].name);
		assertEquals("b", f[2].name);
		assertEquals("C", f[3].name);
	}

	@Test
	public void aNewSettingValueReplacesTheOld() {
		Settings s = new Settings(app);
		s.SetSingle("FONTSIZE", "m");
		// SetSingle deletes the old row first, so the second value replaces the first instead of
		// clashing on the key.
		s.SetSingle("FONTSIZE", "xs");
		assertEquals("xs", s.GetSingle("FONTSIZE", "s"));
	}

	@Test
	public void aNoteCrossesAParcelWithItsNulls() {
		NotesListItem item = new NotesListItem();
		item.filename = "a.enctxt";
		item.is_encoded = true;
		item.modifydate = new Date(5);
		Parcel p = Parcel.obtain();
		item.writeToParcel(p, 0);
		// Rewinding to the start is needed before reading back what was just written.
		p.setDataPosition(0);
		NotesListItem back = NotesListItem.CREATOR.createFromParcel(p);
		assertEquals("a.enctxt", back.filename);
		assertEquals(true, back.is_encoded);
		assertNull(back.folder);
		assertNull(back.createdate);
		assertEquals(new Date(5), back.modifydate);
	}
}
