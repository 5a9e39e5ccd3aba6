/*
 * Robolectric tests of newrecord, the entry editor, each reached the way a user does: main is
 * started, and its add button or its long-press Edit dialog launches newrecord. The test then
 * builds newrecord from the captured launch intent. The tests type into views, pick items in the
 * latest dialog, and play the camera and the gallery. They check outcomes by reading the app's
 * SQLite file directly with query and extras. Results going back to main or newrecord are passed
 * by hand with receiveResult through the IntentForResult each opener can keep. MapsTest imports
 * these static helpers.
 */
package app.garsanex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.garsanex.db.dbinterface;
import app.garsanex.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Writing an entry in newrecord, run from the list screen (main). Helpers are shared with the
 * other tests. Native graphics: the camera path decodes through ImageDecoder (MediaStore.insertImage).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewRecordTest {

	@Before
	public void setUp() {
		TestApp.reset();
	}

	// ---- shared helpers ----

	static main startMain() throws Exception {
		// setup runs create, start and resume; settle is called before any row is looked up in the
		// list.
		main m = Robolectric.buildActivity(main.class).setup().get();
		TestApp.settle();
		return m;
	}

	/** The screen main opened last (its request is kept for handing the result back). */
	static ActivityController<newrecord> open(Activity from, IntentForResult[] request) {
		// Takes the next launch request from the shadow of from; it is consumed, so each open
		// matches exactly one click. A null request array means the caller does not need to pass a
		// result back.
		IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		if (request != null) request[0] = r;
		return Robolectric.buildActivity(newrecord.class, r.intent).setup();
	}

	static ActivityController<newrecord> openNew(main m, IntentForResult[] request) {
		m.findViewById(R.id.IBAdd).performClick();
		return open(m, request);
	}

	/** Long-press on the list row of the entry, then "Edit". */
	static ActivityController<newrecord> openEdit(main m, int id, IntentForResult[] request) throws Exception {
		ListView lv = m.findViewById(R.id.listViewRecords);
		int pos = position(lv, id);
		// The long-click listener is called directly with a null view; the row position comes from
		// position and the entry id is passed as the row id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, id);
		click(R.id.textViewEdit);
		return open(m, request);
	}

	static int position(ListView lv, int id) {
		// Linear scan: an adapter item matches when it equals the boxed id, so the adapter's items
		// are the entry ids. An id absent from the list fails the test instead of returning -1.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).equals(id)) return i;
		throw new AssertionError("entry " + id + " not in the list");
	}

	/** The list row of the entry, once it is bound. */
	static View row(main m, int id) throws Exception {
		ListView lv = m.findViewById(R.id.listViewRecords);
		// Binds a fresh row with no recycled view; the row turns visible only once its data is
		// bound, so the helper waits for that.
		View v = lv.getAdapter().getView(position(lv, id), null, lv);
		TestApp.waitFor(() -> v.getVisibility() == View.VISIBLE);
		return v;
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void click(int id) throws Exception {
		// Acts on the most recently shown dialog only, so a call right after a click reaches the
		// dialog that click opened.
		dialog().findViewById(id).performClick();
		TestApp.settle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void pressBack(Activity a) throws Exception {
		// Both the down and the up event are sent, as a complete key press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestApp.settle();
	}

	/** Rows of a query on the app's database, each column as text. */
	static List<String[]> query(String sql, String... args) {
		// A separate read-only connection on the app's database file, so checks see what the app
		// has written without going through dbinterface.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("private_diary_free.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String[]> rows = new ArrayList<String[]>();
		try (Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				String[] r = new String[c.getColumnCount()];
				// Every column is read with getString, so numbers come back as text, e.g. a stored
				// latitude as "48.8584".
				for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
				rows.add(r);
			}
		}
		db.close();
		return rows;
	}

	static int idOf(String title) {
		return Integer.parseInt(query("SELECT _id FROM records WHERE note_title=?", title).get(0)[0]);
	}

	static List<String> extras(int id, String type) {
		List<String> values = new ArrayList<String>();
		// Ordered by _id, so values come back in the order their rows were inserted.
		for (String[] r : query("SELECT value FROM records_add WHERE record_id=? AND type=? ORDER BY _id", "" + id, type))
			values.add(r[0]);
		return values;
	}

	/** An entry as another session left it: text, category, date and extra rows (type, value pairs). */
	static int storeEntry(String title, long date, String... extraRows) {
		dbinterface db = new dbinterface(RuntimeEnvironment.getApplication());
		// Every stored entry gets the body "Body of " plus its title, the category Ideas and a
		// guid built from the title; the date is passed twice.
		int id = (int) db.Records_insert(0, date, title, "Body of " + title, "Ideas", date, "guid-" + title);
		// extraRows must come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last type.
		for (int i = 0; i < extraRows.length; i += 2) db.RecordsADD_insert(0, id, extraRows[i], extraRows[i + 1]);
		db.close();
		return id;
	}

	static File writeImage(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Plays the camera: writes the picture where EXTRA_OUTPUT says and answers RESULT_OK; returns the preview offered. */
	static IntentForResult takePhoto(newrecord a) throws Exception {
		a.findViewById(R.id.IBMake_photo).performClick();
		IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The picture is written through the content resolver to the URI the app asked for, as a
		// camera would.
		try (java.io.OutputStream o = a.getContentResolver().openOutputStream(out)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// No data intent is returned; the app has to find the picture where EXTRA_OUTPUT pointed.
		shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
		return preview(a);
	}

	static IntentForResult preview(newrecord a) throws Exception {
		IntentForResult[] p = new IntentForResult[1];
		// The preview request is started later, so each attempt is stored in p[0] and the wait
		// ends at the first non-null request.
		TestApp.waitFor(() -> (p[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		assertEquals(imagepreview.class.getName(), p[0].intent.getComponent().getClassName());
		return p[0];
	}

	// ---- the jobs ----

	@Test
	public void newEntry_pickersCategoryTagsEmotion_saveStays_saveAndCloseReturnsToList() throws Exception {
		main m = startMain();
		IntentForResult[] req = new IntentForResult[1];
		newrecord a = openNew(m, req).get();

		type(a, R.id.editTextNoteTitle, "Hello world");
		type(a, R.id.editTextNote, "one two three");
		// Counts cover title and body together: "Hello world" is 11 characters and "one two three"
		// is 13, giving 24; 2 words plus 3 give 5.
		assertEquals(a.getString(R.string.Symbols) + " 24", text(a, R.id.textViewCountSymbols));
		assertEquals(a.getString(R.string.Words) + " 5", text(a, R.id.textViewCountWords));

		Calendar day = Calendar.getInstance();
		// Picks the 1st, or the 2nd when today is the 1st, so the chosen day differs from today
		// but stays in the current month and year.
		day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1); // stays in the listed year
		a.findViewById(R.id.buttonNewDate).performClick();
		((DatePicker) dialog().findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(R.id.buttonSelect);
		assertEquals("" + day.get(Calendar.DAY_OF_MONTH), text(a, R.id.TopTextViewShowRecordDate));
		a.findViewById(R.id.buttonNewTime).performClick();
		((TimePicker) dialog().findViewById(R.id.timePicker1)).setHour(7);
		((TimePicker) dialog().findViewById(R.id.timePicker1)).setMinute(45);
		click(R.id.buttonSelect);
		day.set(Calendar.HOUR_OF_DAY, 7);
		day.set(Calendar.MINUTE, 45);
		// Compared through the device's time format, so the check holds for both 12 and 24 hour
		// locales.
		assertEquals(android.text.format.DateFormat.getTimeFormat(a).format(day.getTime()), text(a, R.id.buttonNewTime));

		a.findViewById(R.id.spinnerCategory).performClick();
		pickItem(R.id.lvCategory, "Travel");
		click(R.id.buttonSelect);
		assertEquals("Travel", text(a, R.id.spinnerCategory));
		a.findViewById(R.id.editTextSetTag).performClick();
		pickItem(R.id.lvCategory, "Work");
		click(R.id.buttonSelect);
		assertEquals("Work", text(a, R.id.editTextSetTag));
		a.findViewById(R.id.imageButtonEmotion).performClick();
		AdapterView<?> grid = dialog().findViewById(R.id.gridviewEmotion);
		// Position 4 is the fifth smiley, saved as the tag drawable/smile_5.
		grid.performItemClick(null, 4, 0);
		TestApp.settle();
		assertEquals("drawable/smile_5", a.findViewById(R.id.imageButtonEmotion).getTag());

		// Save keeps the editor open with a toast; close-and-save then writes the changed body and
		// finishes with RESULT_EDIT_OK.
		a.findViewById(R.id.IBSave).performClick();
		assertEquals(a.getString(R.string.SavedSuccess), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		type(a, R.id.editTextNote, "one two three four");
		a.findViewById(R.id.IBCloseAndSave).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Funcs.RESULT_EDIT_OK, shadowOf(a).getResultCode());

		List<String[]> rec = query("SELECT _id, date, note_text, category, guid, upd_time FROM records WHERE note_title='Hello world'");
		// Both saves hit one row: the second save updates the entry the first one created.
		assertEquals(1, rec.size());
		Calendar stored = Calendar.getInstance();
		stored.setTimeInMillis(Long.parseLong(rec.get(0)[1]));
		for (int f : new int[] {Calendar.YEAR, Calendar.DAY_OF_YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE})
			assertEquals(day.get(f), stored.get(f));
		assertEquals("one two three four", rec.get(0)[2]);
		assertEquals("Travel", rec.get(0)[3]);
		// The guid must look like a lowercase UUID in its 8-4-4-4-12 form.
		assertTrue(rec.get(0)[4].matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertTrue(Long.parseLong(rec.get(0)[5]) > System.currentTimeMillis() - 60000);
		int id = Integer.parseInt(rec.get(0)[0]);
		assertEquals(List.of("Work"), extras(id, "Tag"));
		assertEquals(List.of("drawable/smile_5"), extras(id, "smile"));

		shadowOf(m).receiveResult(req[0].intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		TestApp.settle();
		assertEquals("Hello world", ((TextView) row(m, id).findViewById(R.id.TextViewTitle)).getText().toString());

		// the next new entry starts in the category used last
		assertEquals("Travel", text(openNew(m, null).get(), R.id.spinnerCategory));
	}

	@Test
	public void emotionGridCellReusedForAnotherSmileyShowsThatSmiley() throws Exception {
		openNew(startMain(), null).get().findViewById(R.id.imageButtonEmotion).performClick();
		GridView grid = dialog().findViewById(R.id.gridviewEmotion);
		// Cell 0 is built fresh and then handed back as the recycled view for position 4. The
		// reused cell must show the same bitmap as a fresh cell 4, compared pixel by pixel with
		// sameAs.
		View cell = grid.getAdapter().getView(0, null, grid);
		Bitmap fifth = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(4, null, grid)).getDrawable()).getBitmap();
		Bitmap shown = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(4, cell, grid)).getDrawable()).getBitmap();
		assertTrue(shown.sameAs(fifth));
	}

	static void pickItem(int listId, String name) {
		ListView lv = dialog().findViewById(listId);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).toString().equals(name)) {
				// Items are matched by toString and clicked with their position as id; in a
				// multiple-choice list a click toggles the check rather than setting it.
				lv.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(name + " not offered");
	}

	@Test
	public void editEntry_fieldsComeBack_titleUpdatesRow_categoryDateTagsReloadList() throws Exception {
		Calendar when = Calendar.getInstance();
		when.set(Calendar.HOUR_OF_DAY, 0);
		when.set(Calendar.MINUTE, 30);
		File photo = writeImage(new File(main.appDirPath, "Media/1.DIARY"), 40, 20);
		// Extras rows are given as type, value pairs; two Tag rows give the entry two tags.
		int id = storeEntry("Stored", when.getTimeInMillis(), "photo", photo.getPath(), "smile", "drawable/smile_3",
				"Location", "London", "longitude", "-0.1257", "latitude", "51.5085",
				"Weather", "weather_rainy|11|87|757|500", "Tag", "Work", "Tag", "Family");
		main m = startMain();
		IntentForResult[] req = new IntentForResult[1];
		newrecord a = openEdit(m, id, req).get();

		assertEquals("Stored", text(a, R.id.editTextNoteTitle));
		assertEquals("Body of Stored", text(a, R.id.editTextNote));
		assertEquals("Ideas", text(a, R.id.spinnerCategory));
		assertEquals("" + when.get(Calendar.DAY_OF_MONTH), text(a, R.id.TopTextViewShowRecordDate));
		assertEquals(android.text.format.DateFormat.getTimeFormat(a).format(when.getTime()), text(a, R.id.buttonNewTime));
		assertEquals("drawable/smile_3", a.findViewById(R.id.imageButtonEmotion).getTag());
		assertEquals(1, ((AdapterView<?>) a.findViewById(R.id.galleryImages)).getAdapter().getCount());
		assertEquals("London", text(a, R.id.buttonGetLocation));
		assertEquals("11 ℃, Light rain", text(a, R.id.buttonGetWeather));
		// Tags are joined with ", " in the order their rows were stored.
		assertEquals("Work, Family", text(a, R.id.editTextSetTag));

		type(a, R.id.editTextNoteTitle, "Stored again");
		// Changing only the title ends with RESULT_EDIT_OK, and the photo, tag and coordinate rows
		// survive the save unchanged.
		a.findViewById(R.id.IBCloseAndSave).performClick();
		assertEquals(Funcs.RESULT_EDIT_OK, shadowOf(a).getResultCode());
		assertEquals(List.of(photo.getPath()), extras(id, "photo"));
		assertEquals(List.of("Work", "Family"), extras(id, "Tag"));
		assertEquals(List.of("51.5085"), extras(id, "latitude"));
		shadowOf(m).receiveResult(req[0].intent, Funcs.RESULT_EDIT_OK, shadowOf(a).getResultIntent());
		assertEquals("Stored again", ((TextView) row(m, id).findViewById(R.id.TextViewTitle)).getText().toString());

		// The editor is rebuilt from the same edit intent for each change, so it loads the entry
		// as the last save left it.
		a = Robolectric.buildActivity(newrecord.class, req[0].intent).setup().get();
		a.findViewById(R.id.spinnerCategory).performClick();
		pickItem(R.id.lvCategory, "Travel");
		click(R.id.buttonSelect);
		a.findViewById(R.id.IBCloseAndSave).performClick();
		// A changed category ends with RESULT_OK_MAKE_UPDATE instead; so do a changed time and
		// changed tags below.
		assertEquals(Funcs.RESULT_OK_MAKE_UPDATE, shadowOf(a).getResultCode());

		a = Robolectric.buildActivity(newrecord.class, req[0].intent).setup().get();
		a.findViewById(R.id.buttonNewTime).performClick();
		((TimePicker) dialog().findViewById(R.id.timePicker1)).setHour(1);
		click(R.id.buttonSelect);
		a.findViewById(R.id.IBCloseAndSave).performClick();
		assertEquals(Funcs.RESULT_OK_MAKE_UPDATE, shadowOf(a).getResultCode());

		a = Robolectric.buildActivity(newrecord.class, req[0].intent).setup().get();
		a.findViewById(R.id.editTextSetTag).performClick();
		// Family is already checked, so picking it again unchecks it and leaves only Work.
		pickItem(R.id.lvCategory, "Family");
		click(R.id.buttonSelect);
		a.findViewById(R.id.IBCloseAndSave).performClick();
		assertEquals(Funcs.RESULT_OK_MAKE_UPDATE, shadowOf(a).getResultCode());
		assertEquals(List.of("Work"), extras(id, "Tag"));
		shadowOf(m).receiveResult(req[0].intent, Funcs.RESULT_OK_MAKE_UPDATE, shadowOf(a).getResultIntent());
		TestApp.settle();
		// After RESULT_OK_MAKE_UPDATE and a settle, the row still shows the title saved earlier.
		assertEquals("Stored again", ((TextView) row(m, id).findViewById(R.id.TextViewTitle)).getText().toString());
	}

	@Test
	public void addCategory_isSelected_addTags_storedOnce_pickTags() throws Exception {
		newrecord a = openNew(startMain(), null).get();
		((ViewGroup) a.findViewById(R.id.spinnerCategory).getParent()).getChildAt(1).performClick();
		((EditText) dialog().findViewById(R.id.editTextTag)).setText("Garden");
		// Child 1 of the category field's parent is its add button, clicked above; confirming
		// selects the new category and stores exactly one categories row.
		click(R.id.buttonSelect);
		assertEquals("Garden", text(a, R.id.spinnerCategory));
		assertEquals(1, query("SELECT * FROM categories WHERE category_name='Garden'").size());

		View addTag = ((ViewGroup) a.findViewById(R.id.editTextSetTag).getParent()).getChildAt(1);
		addTag.performClick();
		((EditText) dialog().findViewById(R.id.editTextTag)).setText("a, b");
		click(R.id.buttonSelect);
		assertEquals("a, b", text(a, R.id.editTextSetTag));
		addTag.performClick();
		((EditText) dialog().findViewById(R.id.editTextTag)).setText("b,c");
		click(R.id.buttonSelect);
		// "b" was entered twice, once without a space after the comma, yet each tag name has a
		// single row.
		for (String t : new String[] {"a", "b", "c"})
			assertEquals(t, 1, query("SELECT * FROM tags WHERE tag_name=?", t).size());

		a.findViewById(R.id.editTextSetTag).performClick();
		ListView lv = dialog().findViewById(R.id.lvCategory);
		// Five tags are offered and three are checked, so the second add merged b and c into the
		// entry's a and b rather than replacing them.
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals(3, lv.getCheckedItemCount());
		pickItem(R.id.lvCategory, "b");
		pickItem(R.id.lvCategory, "Family");
		click(R.id.buttonSelect);
		// b has been unchecked and Family checked; the field lists Family first, so the order
		// follows the list, not the clicks.
		assertEquals("Family, a, c", text(a, R.id.editTextSetTag));

		type(a, R.id.editTextNoteTitle, "Tagged");
		a.findViewById(R.id.IBCloseAndSave).performClick();
		int id = idOf("Tagged");
		assertEquals(List.of("Family", "a", "c"), extras(id, "Tag"));
		assertEquals("Garden", query("SELECT category FROM records WHERE _id=" + id).get(0)[0]);
	}

	@Test
	public void photoFromCameraAndGallery_copiedStoredShownOffered_fourthAsksToBuy() throws Exception {
		// Registers MediaStoreStandIn under the MediaStore authority so gallery picks and the
		// camera path's media store calls resolve in the test.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		newrecord a = openNew(startMain(), null).get();

		IntentForResult shown = takePhoto(a);
		String path = shown.intent.getStringExtra("ImagePath");
		// Camera pictures are copied into PrivateDiary/Media under a numeric name with the .DIARY
		// suffix, and the temporary capture file is removed.
		assertTrue(path, path.matches(".*/PrivateDiary/Media/\\d+\\.DIARY"));
		assertTrue(new File(path).exists());
		assertFalse(new File(newrecord.tempDirPath, "tmpPhoto.jpg").exists());
		ImageView thumb = (ImageView) ((AdapterView<?>) a.findViewById(R.id.galleryImages)).getAdapter().getView(0, null, null);
		Bitmap shownThumb = ((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap();
		assertEquals(40, shownThumb.getWidth());
		assertEquals(20, shownThumb.getHeight());
		shadowOf(a).receiveResult(shown.intent, Activity.RESULT_OK, new Intent());

		// The gallery picture lives outside the app directory, in a DCIM folder beside it, and the
		// media store knows it only through its DATA path.
		File picture = writeImage(new File(main.appDirPath).getParentFile().toPath().resolve("DCIM/picked.png").toFile(), 30, 30);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, picture.getPath());
		Uri picked = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// The same picture is picked twice; each pick is copied again, with each copy as long as
		// the source.
		for (int i = 0; i < 2; i++) {
			a.findViewById(R.id.IBSelect_photo).performClick();
			IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
			assertEquals("image/*", pick.intent.getType());
			shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
			shown = preview(a);
			assertEquals(picture.length(), new File(shown.intent.getStringExtra("ImagePath")).length());
			shadowOf(a).receiveResult(shown.intent, Activity.RESULT_OK, new Intent());
		}
		// The entry was stored without any save click, and it holds three photo rows, the camera
		// copy first.
		int id = Integer.parseInt(query("SELECT record_id FROM records_add WHERE type='photo'").get(0)[0]);
		assertEquals(path, extras(id, "photo").get(0));
		assertEquals(3, extras(id, "photo").size());

		// With three photos, camera, gallery and drawing each show the maximum-number warning and
		// start nothing.
		for (int button : new int[] {R.id.IBMake_photo, R.id.IBSelect_photo, R.id.IBdraw_img}) {
			a.findViewById(button).performClick();
			assertEquals(a.getString(R.string.maximumImagesNumber), ((TextView) dialog().findViewById(R.id.textViewWarning)).getText().toString());
			assertNull(shadowOf(a).getNextStartedActivityForResult());
			dialog().dismiss();
		}
		assertEquals(3, extras(id, "photo").size());
	}

	@Test
	public void tapThumbnail_rotateWritesTurnedCopy_deleteRemovesFileAndRow() throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		newrecord a = openNew(startMain(), null).get();
		type(a, R.id.editTextNoteTitle, "Photos");
		IntentForResult shown = takePhoto(a);
		shadowOf(a).receiveResult(shown.intent, Activity.RESULT_OK, new Intent());
		String path = shown.intent.getStringExtra("ImagePath");
		AdapterView<?> gallery = a.findViewById(R.id.galleryImages);

		// Tapping the thumbnail opens a dialog whose change-orientation action starts imagepreview
		// on the stored path.
		gallery.performItemClick(null, 0, 0);
		click(R.id.textViewChangeOrientation);
		IntentForResult turn = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(path, turn.intent.getStringExtra("ImagePath"));
		ActivityController<imagepreview> pc = Robolectric.buildActivity(imagepreview.class, turn.intent).setup();
		pc.get().findViewById(R.id.ButtonRight).performClick();
		Configuration land = new Configuration(pc.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The quarter turn must still show after the screen's orientation changes.
		pc.configurationChange(land);
		float[] m = new float[9];
		((ImageView) pc.get().findViewById(R.id.imageViewShowPhoto)).getImageMatrix().getValues(m);
		// A quarter turn has a cosine of 0, so the matrix's x scale is 0 while the picture is
		// shown turned.
		assertEquals("still shown turned after the rotation", 0, m[Matrix.MSCALE_X], 1e-6);
		pc.get().findViewById(R.id.ButtonSave).performClick();
		TestApp.waitFor(() -> pc.get().isFinishing());
		// Result code 0 is what imagepreview returns after writing a turned copy; the next test
		// expects RESULT_OK when nothing was rewritten.
		assertEquals(0, shadowOf(pc.get()).getResultCode());
		shadowOf(a).receiveResult(turn.intent, 0, shadowOf(pc.get()).getResultIntent());
		// imagepreview writes the turned copy to the ImagePathNew extra of the request newrecord
		// started, and the source file is deleted.
		String turned = turn.intent.getStringExtra("ImagePathNew");
		assertFalse(new File(path).exists());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (java.io.FileInputStream in = new java.io.FileInputStream(turned)) {
			BitmapFactory.decodeStream(in, null, o);
		}
		// Decoding only the bounds shows width and height swapped from the 40 by 20 source.
		assertEquals(20, o.outWidth);
		assertEquals(40, o.outHeight);
		int id = idOf("Photos");
		// The entry's photo row now points to the turned copy only.
		assertEquals(List.of(turned), extras(id, "photo"));

		gallery.performItemClick(null, 0, 0);
		click(R.id.textViewDeletePhoto);
		assertEquals(a.getString(R.string.IsDeletePhoto), ((TextView) dialog().findViewById(R.id.textViewWarning)).getText().toString());
		click(R.id.buttonApply);
		// Confirming the delete removes the file and its row, and the empty gallery is hidden.
		assertFalse(new File(turned).exists());
		assertEquals(List.of(), extras(id, "photo"));
		assertEquals(View.GONE, a.findViewById(R.id.GalleryLayout).getVisibility());
	}

	@Test
	public void turnedSaveThatFails_keepsTheSourceAndReportsNoTurn() throws Exception {
		File photo = writeImage(new File(main.appDirPath, "Media/1.DIARY"), 40, 20);
		File junk = new File(photo.getParent(), "2.DIARY");
		java.nio.file.Files.write(junk.toPath(), new byte[] {1, 2, 3});
		// the new copy's folder is missing; the source does not decode
		for (File[] f : new File[][] {{photo, new File(photo.getParent(), "gone/3.DIARY")}, {junk, new File(photo.getParent(), "4.DIARY")}}) {
			// Each case starts imagepreview directly with a source and a target path, turns once
			// and saves.
			imagepreview p = Robolectric.buildActivity(imagepreview.class, new Intent()
					.putExtra("ImagePath", f[0].getPath()).putExtra("ImagePathNew", f[1].getPath())).setup().get();
			p.findViewById(R.id.ButtonRight).performClick();
			p.findViewById(R.id.ButtonSave).performClick();
			TestApp.waitFor(p::isFinishing);
			// In both cases the screen reports RESULT_OK, meaning no turned copy, and the source
			// file is left in place.
			assertEquals("not rewritten", Activity.RESULT_OK, shadowOf(p).getResultCode());
			assertTrue(f[0].exists());
		}
	}

	@Test
	public void pickedImageTheMediaStoreDoesNotHold_saysSo() throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		newrecord a = openNew(startMain(), null).get();
		a.findViewById(R.id.IBSelect_photo).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// Item 7 was never inserted, so the media store has no row for the returned URI.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		TestApp.waitFor(() -> "Error in getRealPathFromURI".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((AdapterView<?>) a.findViewById(R.id.galleryImages)).getAdapter().getCount());
	}

	@Test
	public void newEntryWhoseInsertFails_saysSo_nextSaveStoresIt() throws Exception {
		newrecord a = openNew(startMain(), null).get();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("private_diary_free.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// A trigger on a second connection makes every insert into records abort, so the first
		// save of a new entry fails.
		db.execSQL("CREATE TRIGGER refuse BEFORE INSERT ON records BEGIN SELECT RAISE(ABORT, 'disk full'); END");
		type(a, R.id.editTextNoteTitle, "Refused");
		((TextView) a.findViewById(R.id.editTextSetTag)).setText("Work");
		a.findViewById(R.id.IBSave).performClick();
		assertEquals("Error! Check free space on your device!", ((TextView) dialog().findViewById(R.id.textViewWarning)).getText().toString());
		// No Tag row is written when the entry itself could not be inserted.
		assertEquals(0, query("SELECT * FROM records_add WHERE type='Tag'").size());

		// Dropping the trigger and closing the connection lets the same editor's next save insert
		// the entry with its tag.
		db.execSQL("DROP TRIGGER refuse");
		db.close();
		a.findViewById(R.id.IBSave).performClick();
		assertEquals(List.of("Work"), extras(idOf("Refused"), "Tag"));
	}

	@Test
	public void closeAsksToSave_backAsksToo_leavingSaves() throws Exception {
		main m = startMain();
		newrecord a = openNew(m, null).get();
		type(a, R.id.editTextNoteTitle, "Dropped");
		ArrayList<View> back = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		back.get(0).performClick();
		assertEquals(a.getString(R.string.SaveChanges), ((TextView) dialog().findViewById(R.id.textViewWarning)).getText().toString());
		assertFalse(a.isFinishing());
		// Cancel in the save prompt closes without storing anything.
		click(R.id.buttonCancel);
		assertTrue(a.isFinishing());
		assertEquals(0, query("SELECT * FROM records WHERE note_title='Dropped'").size());

		ActivityController<newrecord> c = openNew(m, null);
		type(c.get(), R.id.editTextNoteTitle, "Kept");
		// The hardware back key asks the same question; Apply saves and closes.
		pressBack(c.get());
		assertFalse(c.get().isFinishing());
		assertEquals(0, query("SELECT * FROM records WHERE note_title='Kept'").size());
		click(R.id.buttonApply);
		assertTrue(c.get().isFinishing());
		assertEquals(1, query("SELECT * FROM records WHERE note_title='Kept'").size());

		c = openNew(m, null);
		pressBack(c.get());
		assertTrue("nothing typed: closes at once", c.get().isFinishing());

		c = openNew(m, null);
		type(c.get(), R.id.editTextNote, "left behind");
		// Stopping the screen with a typed body saves the entry without any prompt.
		c.pause().stop();
		assertEquals(1, query("SELECT * FROM records WHERE note_text='left behind'").size());
	}
}
