/*
 * Robolectric tests for the diary's entry list activity, main. Each test seeds the shared diary
 * database through dbinterface. It then builds a fresh activity with start(), which also serves as
 * a restart, and reads rows back through the list adapter's getView. Because each row fills in
 * only once its entry has loaded, row() waits for that before reading fields. The tests cover
 * first-start setup, the long-press Delete and Send dialogs, search, day mode and the month
 * calendar, the drop-down menu, backup on exit, and rotation. Every test begins from
 * TestApp.reset(), and its returned folder is where the file checks look.
 */
package app.garsanex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.garsanex.adapters.DiaryCursorAdapter;
import app.garsanex.db.dbinterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The entry list (main). */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {
	/**
	 * Storage root returned by TestApp.reset(); the PrivateDiary folders and the backup zip are
	 * checked under it.
	 */
	private File sd;
	/**
	 * Application context, shared by the database helper, the preferences and the system services
	 * the tests inspect.
	 */
	private Context ctx;

	@Before
	public void setUp() {
		// Runs before every test, so every test starts from the same reset state.
		sd = TestApp.reset();
		ctx = RuntimeEnvironment.getApplication();
	}

	// ---- helpers ----

	/** Skips the three sample entries so a test lists only its own. */
	private void noSamples() {
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the flag is in place before
		// the next start() reads it.
		ctx.getSharedPreferences("PRIVATEDIARYCONST", 0).edit().putBoolean("IsFirstLunch", true).commit();
	}

	/**
	 * Builds a local timestamp with a zero-based month. clear() zeroes the unset fields, so
	 * day(2024, 4, 3, 9) is exactly 3 May 2024 09:00:00.000, and day(2024, 0, 1, 9) is 1 January.
	 */
	static long day(int y, int m, int d, int h) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m, d, h, 0, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Inserts one entry and returns its id. The extras come in key/value pairs, and each pair
	 * becomes one RecordsADD row for the entry; an odd count fails on extras[i + 1].
	 */
	int add(String title, String note, String cat, long date, String guid, String... extras) {
		dbinterface db = new dbinterface(ctx);
		// The same timestamp goes to both date arguments. The long id is narrowed to int because
		// the RecordsADD calls and the tests use int ids.
		int id = (int) db.Records_insert(0, date, title, note, cat, date, guid);
		for (int i = 0; i < extras.length; i += 2) db.RecordsADD_insert(0, id, extras[i], extras[i + 1]);
		db.close();
		return id;
	}

	/**
	 * Each call builds a new activity over the same database and preferences, so a second call
	 * acts as a restart.
	 */
	static main start() throws Exception {
		main a = Robolectric.buildActivity(main.class).setup().get();
		// Lets background loading finish before the test reads the list or its total.
		TestApp.settle();
		return a;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listViewRecords);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int shown(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	/** The row the list's adapter binds for a position, once its entry is loaded. */
	static View row(Activity a, int pos) throws Exception {
		// Asks the adapter for a fresh row with no recycled view, so the result depends only on
		// the position.
		ListView lv = list(a);
		final View v = lv.getAdapter().getView(pos, null, lv);
		// The row stays hidden until its entry is bound, so reading it sooner could return stale
		// or empty text.
		TestApp.waitFor(() -> v.getVisibility() == View.VISIBLE);
		return v;
	}

	static List<String> titles(Activity a) throws Exception {
		List<String> t = new ArrayList<String>();
		// Loads every row in adapter order, which is the on-screen order: newest first unless the
		// sorting setting changes it.
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) t.add(text(row(a, i), R.id.TextViewTitle));
		return t;
	}

	/**
	 * Reads the header counter, which the tests expect as "TOTAL ENTRIES: shown/all".
	 */
	static String total(Activity a) {
		return text(a.getWindow().getDecorView(), R.id.textViewTotalRecords);
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		TestApp.settle();
	}

	static void clickIn(Dialog d, int id) throws Exception {
		d.findViewById(id).performClick();
		TestApp.settle();
	}

	static void longPress(Activity a, int pos) throws Exception {
		ListView lv = list(a);
		// Calls the list's long-click listener directly with a loaded row and id 0, then settles
		// so the resulting dialog is shown.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, pos), pos, 0);
		TestApp.settle();
	}

	static Intent next(Activity a, Class<?> cls, int requestCode) {
		// Takes the next started-for-result intent and checks both its target class and its
		// request code.
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		assertEquals(requestCode, r.requestCode);
		return r.intent;
	}

	// ---- first start ----

	@Test
	public void firstStartMakesFoldersCategoriesSamplesAndReminderAndSecondStartAddsNothing() throws Exception {
		main a = start();
		// All four folders must exist after the first start, including the hidden .EXPORT folder
		// used for mail attachments.
		for (String d : new String[] {"PrivateDiary", "PrivateDiary/Media", "PrivateDiary/Media/TEMP", "PrivateDiary/Media/.EXPORT"})
			assertTrue(d, new File(sd, d).isDirectory());
		// Three sample entries are added because noSamples() was not called.
		assertEquals("TOTAL ENTRIES: 3/3", total(a));
		assertTrue(titles(a).containsAll(Arrays.asList("Welcome to your diary", "Photos, drawings and places", "How to start")));
		// Looks the row up by title, so the check does not depend on how the samples are ordered.
		View r = row(a, titles(a).indexOf("How to start"));
		assertTrue(text(r, R.id.TextViewNoteText).startsWith("Tap New to add"));
		assertTrue(text(r, R.id.TextViewNoteText).endsWith("..."));
		assertEquals("NOTES", text(r, R.id.TextViewNoteCategory));
		// The samples are dated now, so the row shows today's day of the month and the current
		// year.
		Calendar now = Calendar.getInstance();
		assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), text(r, R.id.TextViewDate));
		assertEquals(String.valueOf(now.get(Calendar.YEAR)), text(r, R.id.TextViewYEAR));
		// A plain sample shows none of the marks: photo, emotion, tags, location or weather.
		for (int id : new int[] {R.id.imageViewImageSign, R.id.LLShowRecordSmile, R.id.TextViewShowTags, R.id.textViewLocation, R.id.textViewWeather})
			assertEquals(View.GONE, shown(r, id));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		Calendar at = Calendar.getInstance();
		// The first start schedules the daily reminder. The test expects it at 20:10 and in the
		// future.
		at.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
		assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(10, at.get(Calendar.MINUTE));
		assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

		// A second start must not add the samples again: the count stays 3/3 and there are still
		// seven categories.
		main again = start();
		assertEquals("TOTAL ENTRIES: 3/3", total(again));
		dbinterface db = new dbinterface(ctx);
		Cursor c = db.Categories_select(false);
		assertEquals(7, c.getCount());
		c.close();
		db.close();
	}

	// ---- row marks (record_ loading; the weather mark is WeatherTest's) ----

	@Test
	public void rowsShowPhotoEmotionLocationAndTagMarksAsTheSettingsSay() throws Exception {
		noSamples();
		// The extras give two photos-worth of marks: one photo, one emotion, a location whose
		// first part is the text "null", and two Tag rows.
		add("Trip", "line one\nline two", "Travel", day(2024, 4, 3, 9), "g1",
				"photo", "/x/PrivateDiary/Media/1.DIARY", "smile", "drawable/smile_3", "Location", "null, Paris",
				"Tag", "Work", "Tag", "Family");
		main a = start();
		View r = row(a, 0);
		// The preview joins the note's lines with a space.
		assertEquals("line one line two", text(r, R.id.TextViewNoteText));
		assertEquals(View.VISIBLE, shown(r, R.id.imageViewImageSign));
		assertEquals(View.VISIBLE, shown(r, R.id.LLShowRecordSmile));
		// Only the place after the comma is shown, upper-cased and with a leading space.
		assertEquals(" PARIS", text(r, R.id.textViewLocation));
		// Tags are upper-cased and joined with ", " in insertion order.
		assertEquals("WORK, FAMILY", text(r, R.id.TextViewShowTags));

		// With both disable settings true, a fresh start must hide the tag and location marks of
		// the same entry.
		android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean("CheckBoxDisableTags", true).putBoolean("CheckBoxDisableLocation", true).commit();
		r = row(start(), 0);
		assertEquals(View.GONE, shown(r, R.id.TextViewShowTags));
		assertEquals(View.GONE, shown(r, R.id.textViewLocation));
	}

	// ---- the options menu's Add (the plus button's run is NewRecordTest's) ----

	@Test
	public void addMenuItemOpensNewrecord() throws Exception {
		main a = start();
		// The Add item must start newrecord for a result with Funcs.NEW_ENTRY.
		shadowOf(a).clickMenuItem(R.id.AddRecord);
		next(a, newrecord.class, Funcs.NEW_ENTRY);
	}

	// ---- long press -> Delete ----

	@Test
	public void longPressDeleteAsksThenRemovesEntryExtrasOwnPhotosAndRecordsTheDeletion() throws Exception {
		noSamples();
		add("Keep", "a", "Notes", day(2024, 1, 1, 9), "g1");
		main a = start();
		// The photo inside PrivateDiary/Media must be deleted with the entry; the one under DCIM
		// must survive.
		File own = new File(sd, "PrivateDiary/Media/11.DIARY");
		File outside = new File(sd, "DCIM/pic.jpg");
		outside.getParentFile().mkdirs();
		// The files are written only after the first start, because that start creates the Media
		// folder.
		Files.write(own.toPath(), new byte[] {1});
		Files.write(outside.toPath(), new byte[] {2});
		int id = add("Gone", "b", "Notes", day(2024, 1, 2, 9), "guid-7",
				"photo", own.getPath(), "photo", outside.getPath(), "smile", "drawable/smile_2");
		// Restarts so the list holds both entries. "Gone" is newer, so it sits at position 0.
		a = start();
		assertEquals("TOTAL ENTRIES: 2/2", total(a));

		longPress(a, 0);
		// The long-press dialog's Delete only asks first; the entry goes only after Apply in the
		// warning dialog.
		clickIn(ShadowDialog.getLatestDialog(), R.id.textViewDelete);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.IsDeleteEntry), text(ask.getWindow().getDecorView(), R.id.textViewWarning));
		clickIn(ask, R.id.buttonApply);

		// After Apply the list and the counter must drop to the one remaining entry without a
		// restart.
		assertEquals(Arrays.asList("Keep"), titles(a));
		assertEquals("TOTAL ENTRIES: 1/1", total(a));
		assertFalse(own.exists());
		assertTrue(outside.exists());
		dbinterface db = new dbinterface(ctx);
		assertEquals(1, db.GetRecordsCount());
		Cursor c = db.RecordsADD_Select_By_Record_ID(id);
		// None of the deleted entry's extras rows may remain.
		assertEquals(0, c.getCount());
		c.close();
		// The deletion is logged as an entry-type row holding the entry's guid, here "guid-7".
		c = db.DeletedItems_select();
		assertTrue(c.moveToFirst());
		assertEquals(Funcs.DeletedEntryType, c.getString(0));
		assertEquals("guid-7", c.getString(1));
		c.close();
		db.close();
	}

	// ---- long press -> Send -> Mail ----

	@Test
	public void sendByMailAttachesExportCopiesOfThePhotosAndSetsTheCleanUpAlarm() throws Exception {
		noSamples();
		File photo = new File(sd, "PrivateDiary/Media/5.DIARY");
		// No start has run yet, so the Media folder has to be created by hand.
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] {7, 8, 9});
		int id = add("Letter", "Dear diary", "Notes", day(2024, 1, 2, 9), "g1",
				"photo", photo.getPath(), "photo", "content://media/external/images/1");
		main a = start();
		longPress(a, 0);
		clickIn(ShadowDialog.getLatestDialog(), R.id.textViewSend);
		clickIn(ShadowDialog.getLatestDialog(), R.id.textViewMail);

		// Mail sends a multi-attachment message: the subject is the title plus " (Private Diary)",
		// and the body is the note.
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Letter (Private Diary)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Dear diary", mail.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// A file photo is copied into .EXPORT as privatediary_<id>_<index>.jpg, so the first photo
		// gets _0. The content URI is passed on unchanged, in its own order.
		File copy = new File(sd, "PrivateDiary/Media/.EXPORT/privatediary_" + id + "_0.jpg");
		assertEquals(Arrays.asList(Uri.fromFile(copy), Uri.parse("content://media/external/images/1")), uris);
		assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(copy.toPath()));

		ShadowAlarmManager.ScheduledAlarm clean = null;
		// Picks the scheduled alarm whose saved intent has no extras and keeps the last such
		// match. That is the clean-up alarm, told apart from the reminder.
		for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(al.operation).getSavedIntent().getExtras() == null) clean = al;
		assertNotNull(clean);
		assertEquals(timealarm.class.getName(), shadowOf(clean.operation).getSavedIntent().getComponent().getClassName());
		// The clean-up must fire about 15 minutes (15 × 60000 ms) from now, within one minute.
		assertTrue(Math.abs(clean.triggerAtTime - System.currentTimeMillis() - 15 * 60000) < 60000);
	}

	// ---- long press -> Send -> Twitter ----

	@Test
	public void sendToTwitterHandsTheTextToTheTwitterAppOrWarns() throws Exception {
		noSamples();
		add("Tweet", "Hello", "Notes", day(2024, 1, 2, 9), "g1");
		main a = start();
		longPress(a, 0);
		clickIn(ShadowDialog.getLatestDialog(), R.id.textViewSend);
		clickIn(ShadowDialog.getLatestDialog(), R.id.textViewTwitter);
		// With no app resolving a plain-text ACTION_SEND, nothing starts and the warning dialog
		// shows ErrorTwitter instead.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(ctx.getString(R.string.ErrorTwitter),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textViewWarning));

		// Registers one activity for a text/plain ACTION_SEND, so the second try finds it and
		// starts it directly.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = "com.twitter.android.PostActivity";
		info.activityInfo.packageName = "com.twitter.android";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = "com.twitter.android";
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(share, info);
		longPress(a, 0);
		clickIn(ShadowDialog.getLatestDialog(), R.id.textViewSend);
		clickIn(ShadowDialog.getLatestDialog(), R.id.textViewTwitter);
		Intent tw = shadowOf(a).getNextStartedActivity();
		assertEquals("com.twitter.android.PostActivity", tw.getComponent().getClassName());
		// The shared text is the title, a newline, then the note.
		assertEquals("Tweet\nHello", tw.getStringExtra(Intent.EXTRA_TEXT));
	}

	// ---- search ----

	@Test
	public void searchRowFiltersTitlesAndTextsAndDropOrBackClearsIt() throws Exception {
		noSamples();
		add("Garden", "roses", "Notes", day(2024, 1, 1, 9), "g1");
		// "garden" matches "Work" through its note text and "Garden" through its title, so two of
		// the three entries are shown.
		add("Work", "meeting about the garden", "Notes", day(2024, 1, 2, 9), "g2");
		add("Cinema", "film", "Notes", day(2024, 1, 3, 9), "g3");
		main a = start();
		click(a, R.id.ButtonPreSettings);
		click(a, R.id.textViewSearch);
		assertEquals(View.VISIBLE, a.findViewById(R.id.SearchTableRow).getVisibility());
		EditText search = (EditText) a.findViewById(R.id.editTextSerch);
		search.setText("garden");
		// Pressing search on the keyboard filters the same way the Search button does.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestApp.settle();
		// The matches keep newest-first order: Work (2 January) before Garden (1 January).
		assertEquals(Arrays.asList("Work", "Garden"), titles(a));
		assertEquals("TOTAL ENTRIES: 2/3", total(a));
		search.setText("film");
		click(a, R.id.ButtonSearch);
		assertEquals(Arrays.asList("Cinema"), titles(a));
		// Drop clears the search text and brings back all three entries.
		click(a, R.id.ButtonDropSearch);
		assertEquals("", search.getText().toString());
		assertEquals(3, titles(a).size());

		click(a, R.id.ButtonPreSettings);
		click(a, R.id.textViewSearch);
		search.setText("roses");
		click(a, R.id.ButtonSearch);
		assertEquals(1, titles(a).size());
		// Back while a search is active clears both the filter and the field, instead of leaving
		// the screen.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestApp.settle();
		assertEquals(3, titles(a).size());
		assertEquals("", search.getText().toString());

		// newest first unless the sorting setting says otherwise
		android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("SortingEntries", "1").commit();
		// With "1" the list runs oldest first: 1, 2, then 3 January.
		assertEquals(Arrays.asList("Garden", "Work", "Cinema"), titles(start()));
	}

	// ---- calendar (day) mode ----

	@Test
	public void calendarModeShowsTheLatestDayStepsBetweenDaysWithEntriesAndSwitchesBack() throws Exception {
		noSamples();
		add("Jan 5", "a", "Notes", day(2024, 0, 5, 9), "g1");
		add("Jan 9 a", "b", "Notes", day(2024, 0, 9, 9), "g2");
		// The two 9 January entries lie at 09:00 and 18:00, so they share one day in day mode.
		add("Jan 9 b", "c", "Notes", day(2024, 0, 9, 18), "g3");
		add("Feb 2", "d", "Notes", day(2024, 1, 2, 9), "g4");
		main a = start();
		click(a, R.id.ButtonPreSettings);
		// Day mode opens on the latest day with entries and hides the total counter.
		click(a, R.id.textViewCalendar);
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutBottomCalendar).getVisibility());
		assertFalse(a.findViewById(R.id.textViewTotalRecords).isShown());
		assertEquals(Arrays.asList("Feb 2"), titles(a));
		assertEquals("2 FEBRUARY 2024", text(a.getWindow().getDecorView(), R.id.textViewSelectedDay));
		// On the latest day, next is INVISIBLE rather than GONE, and previous is visible.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.nextDay).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.previousDay).getVisibility());

		// Previous skips the days without entries: from 2 February to 9 January, whose entries are
		// listed 18:00 first.
		click(a, R.id.previousDay);
		assertEquals(Arrays.asList("Jan 9 b", "Jan 9 a"), titles(a));
		click(a, R.id.previousDay);
		assertEquals(Arrays.asList("Jan 5"), titles(a));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.previousDay).getVisibility());
		// From 5 January, next goes straight to 9 January, the next day with entries.
		click(a, R.id.nextDay);
		assertEquals("9 JANUARY 2024", text(a.getWindow().getDecorView(), R.id.textViewSelectedDay));
		assertEquals(View.VISIBLE, a.findViewById(R.id.nextDay).getVisibility());

		// the mode survives a restart
		a = start();
		// After the restart the list is still in day mode with two entries shown and no counter.
		// Switching to standard mode restores all four and the counter.
		assertEquals(2, titles(a).size());
		assertFalse(a.findViewById(R.id.textViewTotalRecords).isShown());
		click(a, R.id.ButtonPreSettingsCalendar);
		click(a, R.id.textViewStandard);
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutBottomMain).getVisibility());
		assertEquals(4, titles(a).size());
		assertTrue(a.findViewById(R.id.textViewTotalRecords).isShown());
		assertEquals("TOTAL ENTRIES: 4/4", total(a));
	}

	// ---- pick a day in the month calendar ----

	@Test
	public void monthCalendarPicksADayWithEntriesIncludingDayOneInTheFirstCell() throws Exception {
		noSamples();
		add("New year", "a", "Notes", day(2024, 0, 1, 9), "g1"); // 1 January 2024 is a Monday, the week's first day here
		add("Later", "b", "Notes", day(2024, 0, 20, 9), "g2");
		main a = start();
		click(a, R.id.ButtonPreSettings);
		click(a, R.id.textViewCalendar);
		// Day mode starts on the latest day, 20 January.
		assertEquals(Arrays.asList("Later"), titles(a));

		click(a, R.id.CalendarButton);
		Dialog cal = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) cal.findViewById(R.id.gridview);
		// The test expects the cell for day 1 at adapter position 7, with its entry count shown.
		View cell = grid.getAdapter().getView(7, null, grid);
		assertEquals("1", text(cell, R.id.date));
		assertEquals("1", text(cell, R.id.count));
		// Picking a day with entries closes the dialog and switches the list to that day.
		grid.performItemClick(cell, 7, 0);
		TestApp.settle();
		assertFalse(cal.isShowing());
		assertEquals(Arrays.asList("New year"), titles(a));
		assertEquals("1 JANUARY 2024", text(a.getWindow().getDecorView(), R.id.textViewSelectedDay));

		click(a, R.id.CalendarButton);
		cal = ShadowDialog.getLatestDialog();
		grid = (GridView) cal.findViewById(R.id.gridview);
		// Position 8 is 2 January, which has no entries.
		cell = grid.getAdapter().getView(8, null, grid); // 2 January: no entries
		grid.performItemClick(cell, 8, 0);
		TestApp.settle();
		// A day without entries leaves the dialog open and shows the NoEntries toast instead.
		assertTrue(cal.isShowing());
		assertEquals(ctx.getString(R.string.NoEntries), ShadowToast.getTextOfLatestToast());
	}

	// ---- drop-down menu, settings, exit with auto backup ----

	@Test
	public void dropDownMenuOpensSettingsAndExitBacksUpOnlyWithTheOption() throws Exception {
		main a = start();
		View cover = a.findViewById(R.id.LLCoverPreSettings);
		// The drop-down button toggles the cover: it shows on the first tap and hides on the
		// second.
		click(a, R.id.ButtonPreSettings);
		assertEquals(View.VISIBLE, cover.getVisibility());
		click(a, R.id.ButtonPreSettings);
		assertEquals(View.GONE, cover.getVisibility());
		click(a, R.id.ButtonPreSettings);
		// Tapping the cover itself also closes the drop-down.
		click(a, R.id.LLCoverPreSettings);
		assertEquals(View.GONE, cover.getVisibility());
		click(a, R.id.ButtonPreSettings);
		// Back is consumed while the drop-down is open and only closes it.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, cover.getVisibility());

		click(a, R.id.ButtonPreSettings);
		click(a, R.id.textViewSettings);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.Settings);
		assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Exit must write this archive only when automatic backup is on.
		File zip = new File(sd, "PrivateDiaryBackup.zip");
		ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
		// Exit finishes the activity. The controller then runs the rest of the lifecycle so the
		// backup path would run.
		shadowOf(c.get()).clickMenuItem(R.id.Exit);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		TestApp.settle();
		assertFalse(zip.exists());

		// Opens the settings screen with the intent the drop-down started. Clicking the checkbox
		// turns automatic backup on, since the first exit wrote no archive.
		Preferences p = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		p.findPreference("CheckBoxAutoBackUp").performClick(p.getPreferenceScreen());
		c = Robolectric.buildActivity(main.class).setup();
		shadowOf(c.get()).clickMenuItem(R.id.Exit);
		c.pause().stop().destroy();
		// Waits until the completion toast appears, because the backup runs after destroy.
		TestApp.waitFor(() -> ctx.getString(R.string.AutoBackupComplete).equals(ShadowToast.getTextOfLatestToast()));
		// The archive's single checked entry must be byte-for-byte the app's database file.
		try (ZipFile archive = new ZipFile(zip)) { // the app's database as it is
			assertArrayEquals(Files.readAllBytes(ctx.getDatabasePath("private_diary_free.db").toPath()),
					archive.getInputStream(archive.getEntry("PrivateDiaryBackup.db")).readAllBytes());
		}
	}

	@Test
	public void exitBackupWithoutMediaFolderKeepsTheDatabaseAndAFailureSaysSo() throws Exception {
		// The option is set directly, so each of the three runs backs up on exit.
		android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("CheckBoxAutoBackUp", true).commit();
		File zip = new File(sd, "PrivateDiaryBackup.zip");
		// Run 0 removes the Media folder and still succeeds. Run 1 puts a folder where the archive
		// should go, and run 2 points external storage at a folder that does not exist; both must
		// report failure.
		for (int run = 0; run < 3; run++) {
			ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
			// TEMP and .EXPORT are deleted first, because File.delete() removes only an empty
			// Media folder.
			if (run == 0) // no Media folder
				for (String d : new String[] {"TEMP", ".EXPORT", ""}) assertTrue(new File(sd, "PrivateDiary/Media/" + d).delete());
			// Deletes the archive from run 0 and makes a folder of the same name, so writing the
			// zip cannot succeed.
			if (run == 1) assertTrue(zip.delete() && zip.mkdir()); // the archive's name is taken by a folder
			if (run == 2) ShadowEnvironment.setExternalStorageDirectory(new File(sd, "unmounted").toPath());
			shadowOf(c.get()).clickMenuItem(R.id.Exit);
			c.pause().stop().destroy();
			// Waits until the starting toast has been replaced by either the completion toast or
			// the failure toast.
			TestApp.waitFor(() -> !ctx.getString(R.string.AutoBackupStarting).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(ctx.getString(run == 0 ? R.string.AutoBackupComplete : R.string.AutoBackupFailed), ShadowToast.getTextOfLatestToast());
			if (run == 0) try (ZipFile archive = new ZipFile(zip)) { assertNotNull(archive.getEntry("PrivateDiaryBackup.db")); }
		}
	}

	// ---- rotation rebuild, bottom bar hiding ----

	@Test
	public void rotationRebuildsTheScreenAndALongListHidesTheBottomBarWhileScrolling() throws Exception {
		noSamples();
		// 25 entries, one per January day, so the list is longer than its 600-pixel height.
		for (int i = 1; i <= 25; i++) add("Entry " + i, "text", "Notes", day(2024, 0, i, 9), "g" + i);
		ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
		main a = c.get();
		TestApp.settle();
		View bar = a.findViewById(R.id.BottomBar);
		ListView lv = list(a);
		// Lays the list out at 480 × 600 so it can scroll and take touch events.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 600);
		TestApp.settle();
		long t = SystemClock.uptimeMillis();
		// Dragging up by 100 pixels scrolls toward older entries and must hide the bottom bar.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
		TestApp.waitFor(() -> bar.getVisibility() == View.GONE);
		// Dragging back down by 50 pixels must show the bar again.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 350, 0));
		TestApp.waitFor(() -> bar.getVisibility() == View.VISIBLE);

		RuntimeEnvironment.setQualifiers("+land");
		// The activity instance survives the change, but its views are rebuilt: a new BottomBar
		// with the same count and order.
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		TestApp.settle();
		assertSame(a, c.get());
		assertNotSame(bar, a.findViewById(R.id.BottomBar));
		assertEquals("TOTAL ENTRIES: 25/25", total(a));
		assertEquals("Entry 25", text(row(a, 0), R.id.TextViewTitle));
	}

	// ---- a row reused while an entry still loads into it ----

	@Test
	public void rowReusedWhileItsOldEntryLoadsKeepsShowingItsNewEntry() throws Exception {
		noSamples();
		// Seven entries listed newest first, so position 0 is "Entry 7" and position 6 is "Entry
		// 1".
		for (int i = 1; i <= 7; i++) add("Entry " + i, "text", "Notes", day(2024, 0, i, 9), "g" + i);
		DiaryCursorAdapter ad = (DiaryCursorAdapter) list(start()).getAdapter();
		// Drops the cached record for position 6, so the next getView for it has to load it again.
		ad.clearRecord(6);
		View v = ad.getView(6, null, null); // "Entry 1" loads on a pool thread
		// Rebinds the same view at once to position 0, whose record is already loaded.
		ad.getView(0, v, null); // the row is reused at once for "Entry 7", which is loaded
		// Waits until the late load for position 6 has finished and filled its cache slot.
		TestApp.waitFor(() -> ad.records_.get(6) != null);
		// The finished load must not overwrite the view that now belongs to position 0.
		assertEquals("Entry 7", text(v, R.id.TextViewTitle));
	}

	// ---- the preview length setting and the drop-down's store item ----

	@Test
	public void everyOfferedPreviewLengthCutsALongNoteWithDots() throws Exception {
		noSamples();
		// 120 × "word " is 600 characters, so the preview lengths tried below cut it.
		String note = "word ".repeat(120);
		add("Long", note, "Notes", day(2024, 4, 3, 9), "g1");
		// Each value offered in the setting is tried in turn, with a fresh start for each.
		for (String length : ctx.getResources().getStringArray(R.array.previewTextSizeValues)) {
			android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("previewTextSize", length).commit();
			// Expects exactly the first length characters, followed by "...".
			assertEquals(note.substring(0, Integer.parseInt(length)) + "...", text(row(start(), 0), R.id.TextViewNoteText));
		}
	}

	@Test
	public void dropDownBuyItemOpensTheStorePageOfTheFullVersion() throws Exception {
		main a = start();
		click(a, R.id.ButtonPreSettings);
		click(a, R.id.textViewBuyFullVersion);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + Funcs.buyURL, store.getDataString());
	}
}
