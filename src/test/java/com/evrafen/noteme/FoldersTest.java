/*
 * Exercises folder management from the list screen: adding, switching, renaming and deleting
 * folders. The folder button's label names the active folder. In the folder panel, row 0 is the
 * no-folder entry and the other folders follow by name, ignoring case. The row positions used here
 * depend on that order.
 */
package com.evrafen.noteme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;

public class FoldersTest extends AppTestBase {

	private String label() {
		return ((Button) list.findViewById(R.id.list_folder)).getText().toString();
	}

	private int shown() {
		return ((ListView) list.findViewById(R.id.list_list)).getCount();
	}

	@Test
	public void addFolderRefusesSlashesAndTakenNames() throws Exception {
		launch();
		click(list, R.id.list_folder_add);
		answer("Work");
		assertTrue(new File(storage(), "Work").isDirectory());
		assertEquals("Work", label());

		click(list, R.id.list_folder_add);
		// Uniqueness ignores case, so "wORK" clashes with "Work".
		answer("wORK");
		assertEquals(str(R.string.list_folder_exists), toast());
		click(list, R.id.list_folder_add);
		// Names containing either kind of slash are refused. None of the refused names made a
		// directory, so storage still holds only Work.
		answer("a/b");
		assertEquals(str(R.string.list_folder_name_invalid), toast());
		click(list, R.id.list_folder_add);
		answer("c\\d");
		assertEquals(str(R.string.list_folder_name_invalid), toast());
		assertEquals(1, storage().listFiles().length);

		// Item 0 of the folder button's menu also adds a folder.
		click(list, R.id.list_folder);
		choose(0);
		answer("Home");
		assertTrue(new File(storage(), "Home").isDirectory());
		assertEquals("Home", label());
	}

	@Test
	public void switchFromFolderMenuAndFromPanel() throws Exception {
		note(null, "r.txt", "root");
		note("b", "1.txt", "one");
		note("b", "2.txt", "two");
		launch();
		assertEquals(1, shown());
		click(list, R.id.list_folder);
		// Picking b from the folder menu makes it active, and its two notes are shown.
		choose(2);
		assertEquals("b", label());
		assertEquals(2, shown());

		clickRow(list, R.id.list_folder_list, 0);
		assertEquals(1, shown());
		assertEquals(str(R.string.list_without_folder), label());
		clickRow(list, R.id.list_folder_list, 1);
		assertEquals(2, shown());
		assertEquals("b", label());
	}

	@Test
	public void renameFolderIncludingCaseOnlyButNotRoot() throws Exception {
		note("work", "1.txt", "one");
		note("other", "2.txt", "two");
		launch();
		// Row 2 is "work": the rows sort as no-folder, "other", "work".
		clickRow(list, R.id.list_folder_list, 2);
		click(list, R.id.list_menu);
		choose(1);
		// A change of case only is allowed, even though the two names are equal when case is
		// ignored.
		answer("Work");
		assertTrue(new File(storage(), "Work/1.txt").exists());
		assertFalse(new File(storage(), "work").exists());
		assertEquals("Work", label());

		click(list, R.id.list_menu);
		choose(1);
		answer("other");
		assertEquals(str(R.string.list_folder_exists), toast());
		assertTrue(new File(storage(), "Work").exists());

		// Long-press menu on the no-folder entry: item 0 renames and item 1 deletes. Both are
		// refused for the root.
		longClickRow(list, R.id.list_folder_list, 0);
		choose(0);
		assertEquals(str(R.string.list_cannot_rename_root), toast());
	}

	@Test
	public void deleteFolderWithNotesButNotRoot() throws Exception {
		note("work", "1.txt", "one");
		launch();
		clickRow(list, R.id.list_folder_list, 1);
		click(list, R.id.list_menu);
		choose(2);
		// answer(null) confirms without typing anything.
		answer(null);
		assertFalse(new File(storage(), "work").exists());
		// Deleting the active folder, notes included, switches back to the no-folder entry.
		assertEquals(str(R.string.list_without_folder), label());

		longClickRow(list, R.id.list_folder_list, 0);
		choose(1);
		assertEquals(str(R.string.cannot_delete_root), toast());
	}
}
