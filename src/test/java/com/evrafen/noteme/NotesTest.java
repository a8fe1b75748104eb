/*
 * Covers the life of a note through the list and the editor: creating, editing, viewing read-only,
 * cloning, deleting, moving, sharing, closing without saving, and receiving shared text.
 * Long-press menu items used here are 0 view, 2 clone, 3 delete and 4 move. Editor menu items are
 * 0 encrypt, 1 delete and 2 close without saving.
 */
package com.evrafen.noteme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class NotesTest extends AppTestBase {

	@Test
	public void openShowsNotesAndFoldersWithActiveMark() throws Exception {
		// The list title is the first line of the file, so "Shopping\nmilk" shows as "Shopping".
		note(null, "a.txt", "Shopping\nmilk");
		note("work", "b.txt", "Report");
		launch();
		assertEquals("Shopping", rowText(list, R.id.list_list, 0, R.id.list_row_text1));
		// Folder rows read "name (count)". After launch only the no-folder entry is marked active.
		assertEquals("Without folder (1)", rowText(list, R.id.list_folder_list, 0, R.id.list_folder_row_text1));
		assertEquals("work (1)", rowText(list, R.id.list_folder_list, 1, R.id.list_folder_row_text1));
		assertEquals(View.VISIBLE, row(list, R.id.list_folder_list, 0).findViewById(R.id.list_folder_row_tr).getVisibility());
		assertEquals(View.INVISIBLE, row(list, R.id.list_folder_list, 1).findViewById(R.id.list_folder_row_tr).getVisibility());
	}

	@Test
	public void newNoteIsSavedByButtonAndOnLeaving() throws Exception {
		launch();
		click(list, R.id.list_action_add);
		ActivityController<? extends Activity> editor = follow(list);
		text(editor).setText("First\nline two");
		click(editor.get(), R.id.editor_save);
		assertEquals(str(R.string.editor_saved), toast());
		File[] files = notes(storage());
		assertEquals(1, files.length);
		// A new note is named from a timestamp of digits, like dddd-dd-dd-dd-dd-dd.txt.
		assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.txt"));
		assertEquals("First\nline two", read(files[0]));
		leave(editor);
		// Removed so that the next saved note is the only file in storage.
		files[0].delete();

		// list_add also starts a new note. Leaving saves it even without the save button.
		click(list, R.id.list_add);
		editor = follow(list);
		text(editor).setText("Second");
		leave(editor);
		assertEquals("Second", read(notes(storage())[0]));
	}

	@Test
	public void tappedNoteIsEditedAndListShowsItsFirstLine() throws Exception {
		File f = note(null, "a.txt", "old");
		launch();
		ActivityController<? extends Activity> editor = openFirst();
		assertEquals("old", text(editor).getText().toString());
		text(editor).setText("new title\r\nbody");
		leave(editor);
		// The file keeps "\r\n" as typed, while the title stops before the "\r".
		assertEquals("new title\r\nbody", read(f));
		assertEquals("new title", rowText(list, R.id.list_list, 0, R.id.list_row_text1));
	}

	@Test
	public void viewIsReadOnly() throws Exception {
		File f = note(null, "a.txt", "keep");
		launch();
		longClickRow(list, R.id.list_list, 0);
		choose(0);
		ActivityController<? extends Activity> editor = follow(list);
		// In view mode the save button is gone, and edits are dropped on leaving.
		assertEquals(View.GONE, editor.get().findViewById(R.id.editor_save).getVisibility());
		text(editor).setText("changed");
		leave(editor);
		assertEquals("keep", read(f));
	}

	@Test
	public void cloneWritesANewFileWithTheSameText() throws Exception {
		note("work", "a.txt", "twin");
		launch();
		clickRow(list, R.id.list_folder_list, 1);
		longClickRow(list, R.id.list_list, 0);
		choose(2);
		// The clone opens an editor, and leaving it writes a second file in the same folder.
		leave(follow(list));
		File[] files = notes(new File(storage(), "work"));
		assertEquals(2, files.length);
		assertEquals("twin", read(files[0]));
		assertEquals("twin", read(files[1]));
	}

	@Test
	public void deleteFromListAndFromEditorAfterConfirming() throws Exception {
		File a = note(null, "a.txt", "a");
		launch();
		longClickRow(list, R.id.list_list, 0);
		choose(3);
		assertTrue(a.exists());
		// Delete waits for confirmation: the file is still there until the dialog is answered.
		answer(null);
		assertFalse(a.exists());
		assertEquals(0, ((ListView) list.findViewById(R.id.list_list)).getCount());

		File b = note(null, "b.txt", "b");
		// Pausing and resuming the list makes it pick up b, written after launch.
		list_ctl.pause().resume();
		ActivityController<? extends Activity> editor = openFirst();
		click(editor.get(), R.id.editor_menu);
		choose(1);
		answer(null);
		// Deleting from the editor finishes it. For an unsaved new note, no file is ever written.
		assertTrue(editor.get().isFinishing());
		leave(editor);
		assertFalse(b.exists());

		click(list, R.id.list_action_add);
		editor = follow(list);
		text(editor).setText("never saved");
		click(editor.get(), R.id.editor_menu);
		choose(1);
		answer(null);
		assertTrue(editor.get().isFinishing());
		leave(editor);
		assertEquals(0, notes(storage()).length);
	}

	@Test
	public void moveToFolderPrefixesATakenName() throws Exception {
		note(null, "a.txt", "moved");
		File taken = note("work", "a.txt", "there");
		launch();
		longClickRow(list, R.id.list_list, 0);
		choose(4);
		// Index 1 of the folder choice is work, the only folder.
		choose(1);
		assertEquals(0, notes(storage()).length);
		assertEquals("there", read(taken));
		// a.txt is already taken in work, so the moved note becomes "0 a.txt" and the existing
		// file is untouched.
		assertEquals("moved", read(new File(taken.getParentFile(), "0 a.txt")));
	}

	@Test
	public void shareSendsTextOrSelectionWithFirstLineAsSubject() throws Exception {
		note(null, "a.txt", "Buy milk\r\neggs");
		launch();
		ActivityController<? extends Activity> editor = openFirst();
		click(editor.get(), R.id.editor_share);
		Intent send = shadowOf(editor.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Buy milk", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text is the note plus "\r\n\r\n--\r\n" and more; the subject is the first
		// line.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Buy milk\r\neggs\r\n\r\n--\r\n"));

		// Offsets 10 to 14 are "eggs": "Buy milk" is 8 characters and "\r\n" takes 8 and 9.
		text(editor).setSelection(10, 14);
		click(editor.get(), R.id.editor_share);
		send = shadowOf(editor.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("eggs", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// A backward selection from 14 to 10 gives the same subject, so the ends are ordered
		// before use.
		text(editor).setSelection(14);
		text(editor).extendSelection(10);
		click(editor.get(), R.id.editor_share);
		send = shadowOf(editor.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("eggs", send.getStringExtra(Intent.EXTRA_SUBJECT));

		text(editor).setText("");
		click(editor.get(), R.id.editor_share);
		// With empty text nothing is shared, and a toast says so.
		assertEquals(str(R.string.editor_share_nothing), toast());
	}

	@Test
	public void closeWithoutSavingKeepsTheFile() throws Exception {
		File f = note(null, "a.txt", "keep");
		launch();
		ActivityController<? extends Activity> editor = openFirst();
		text(editor).setText("lost");
		click(editor.get(), R.id.editor_menu);
		choose(2);
		assertTrue(editor.get().isFinishing());
		leave(editor);
		assertEquals("keep", read(f));
	}

	@Test
	public void textSharedFromAnotherAppBecomesANote() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from outside");
		send.setPackage(app.getPackageName());
		// Resolved to this app's activity that handles a plain-text SEND, so start gets an
		// explicit component.
		send.setComponent(app.getPackageManager().resolveActivity(send, 0).getComponentInfo().getComponentName());
		launch();
		leave(start(send));
		File[] files = notes(storage());
		assertEquals(1, files.length);
		assertEquals("from outside", read(files[0]));
	}
}
