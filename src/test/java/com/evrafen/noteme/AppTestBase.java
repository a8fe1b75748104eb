/*
 * Drives the app end to end under Robolectric. Tests launch the list activity, click views and
 * rows, answer dialogs, and follow started intents into new activities. Helpers write and read
 * note files under the "fastnote" folder of external storage. After each interaction the main
 * looper is idled, so posted work runs before assertions. list_ctl and list are set only by
 * launch, so launch must come before any helper that uses them.
 */
package com.evrafen.noteme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app from its launcher entry and drives it through the real views and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	protected ActivityController<? extends Activity> list_ctl;
	protected Activity list;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity named by the manifest. */
	protected void launch() {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		list_ctl = start(i);
		list = list_ctl.get();
	}

	protected ActivityController<? extends Activity> start(Intent i) {
		try {
			// The activity class is loaded by the name in the intent's component, so every intent
			// passed here needs an explicit component.
			Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
			// setup runs the activity through create, start, resume and becoming visible.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i).setup();
			idle();
			return c;
		} catch (ClassNotFoundException e) {
			// A class that can't be found becomes a test failure instead of a checked exception.
			throw new AssertionError(e);
		}
	}

	/** Follows the intent that the activity started last into the activity it names. */
	protected ActivityController<? extends Activity> follow(Activity from) {
		// Relies on the activity having just started another one. getNextStartedActivity consumes
		// that intent, so a second follow gets the next one or null.
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Leaves an activity as the system does, and brings the list back to the front. */
	protected void leave(ActivityController<? extends Activity> c) {
		// The finished activity is destroyed first. The list is then paused and resumed, so
		// whatever it does on resume runs again after the edit.
		c.pause().stop().destroy();
		list_ctl.pause().resume();
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected void clickRow(Activity a, int id, int position) {
		ListView lv = (ListView) a.findViewById(id);
		// setSelection brings the row on screen. The child index is the position minus the first
		// visible position, e.g. position 5 with row 3 first visible is child 2.
		lv.setSelection(position);
		idle();
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, lv.getItemIdAtPosition(position));
		idle();
	}

	protected void longClickRow(Activity a, int id, int position) {
		ListView lv = (ListView) a.findViewById(id);
		// Calls the listener directly, with getChildAt(position) and no offset, so the row is
		// assumed to be among the visible children; the position doubles as the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
		idle();
	}

	/** Taps the first note of the list and follows it into the editor. */
	protected ActivityController<? extends Activity> openFirst() {
		clickRow(list, R.id.list_list, 0);
		return follow(list);
	}

	protected EditText text(ActivityController<? extends Activity> editor) {
		return (EditText) editor.get().findViewById(R.id.editor_text);
	}

	protected View row(Activity a, int list_id, int position) {
		ListView lv = (ListView) a.findViewById(list_id);
		// Builds a fresh row from the adapter with no convertView. It reflects the current adapter
		// data even when the row is off screen.
		return lv.getAdapter().getView(position, null, lv);
	}

	protected String rowText(Activity a, int list_id, int position, int text_id) {
		return ((TextView) row(a, list_id, position).findViewById(text_id)).getText().toString();
	}

	protected AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected void choose(int item) {
		// Clicks by index on the latest dialog that shows a list of items.
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	protected void answer(String text) {
		AlertDialog d = dialog();
		// The dialog's custom view is taken to be an EditText. Null types nothing, which is what
		// confirmation dialogs need.
		if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String str(int id) {
		return app.getString(id);
	}

	protected File storage() {
		// The same folder ResetStoragePath stores, so files made here are found with the default
		// setting.
		return new File(Environment.getExternalStorageDirectory(), "fastnote");
	}

	protected File note(String folder, String name, String text) throws Exception {
		File d = (folder == null) ? storage() : new File(storage(), folder);
		// Creates the storage and the folder when they are missing, so a test can write a note
		// before the app ever runs.
		d.mkdirs();
		File f = new File(d, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	protected String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	protected File[] notes(File dir) {
		return dir.listFiles(File::isFile);
	}
}
