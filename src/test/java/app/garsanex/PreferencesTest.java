/*
 * Drives the Settings screen through Robolectric the way a user would. Each test resets storage,
 * starts main and opens Settings from main's drop-down menu. It then clicks preferences and
 * answers their dialogs with the click, pick and confirm helpers, using TestApp.settle to wait for
 * the work each click starts. Results are checked in several places: files written under the reset
 * storage folder, rows read back through dbinterface, started intents and scheduled alarms, and
 * what main shows after backToMain restarts it. openSettings has to run first in every test,
 * because it fills the controller fields and prefs that every other helper relies on.
 */
package app.garsanex;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.garsanex.db.dbinterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen, opened from main's drop-down menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Root folder that TestApp.reset returns for each test. Photos, the backup archive and the
	 * mail archive are all looked for under it.
	 */
	private File storage;
	/**
	 * Kept so that backToMain can restart the same main instance that opened Settings, and so
	 * tests can reach main's list view.
	 */
	private ActivityController<main> mainCtl;
	private ActivityController<Preferences> prefsCtl;
	/**
	 * The running Preferences activity. Helpers look up preferences, strings, dialogs and started
	 * intents through it, so it is null until openSettings has run.
	 */
	private Preferences prefs;

	@Before
	public void setUp() {
		// Runs before every test, so each test starts from whatever state TestApp.reset sets up
		// rather than from what an earlier test left behind.
		storage = TestApp.reset();
	}

	/** Starts the app and opens "Settings" from main's drop-down menu. */
	private void openSettings() throws Exception {
		// setup() runs create, start and resume. settle then lets main's start-up work finish
		// before any of its buttons are clicked.
		mainCtl = Robolectric.buildActivity(main.class).setup();
		TestApp.settle();
		main m = mainCtl.get();
		// The first click opens the drop-down panel and the second taps its Settings row. Under
		// Robolectric the start is only recorded in the shadow, not launched.
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		// Checks that the recorded intent targets Preferences before building that activity from
		// it, so Settings runs with exactly the intent main sent.
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		// Main is paused and stopped as a real activity would be when covered, which lets
		// backToMain restart and resume it later.
		mainCtl.pause().stop();
		prefsCtl = Robolectric.buildActivity(Preferences.class, intent).setup();
		prefs = prefsCtl.get();
	}

	/** Back from Settings to main. */
	private main backToMain() throws Exception {
		// Settings is destroyed before main restarts, as after a back press, so main's resume sees
		// every change. settle waits for whatever main starts on resume.
		prefsCtl.pause().stop().destroy();
		mainCtl.restart().resume();
		TestApp.settle();
		return mainCtl.get();
	}

	/**
	 * Preference.performClick needs the screen that holds the preference. settle lets the dialog
	 * or task the click opens appear before the caller looks for it.
	 */
	private void click(String key) throws Exception {
		Preference p = prefs.findPreference(key);
		p.performClick(prefs.getPreferenceScreen());
		TestApp.settle();
	}

	/** Picks an entry of a list preference in its dialog, as the user does. */
	private void pick(String key, String value) throws Exception {
		click(key);
		ListPreference p = (ListPreference) prefs.findPreference(key);
		// findIndexOfValue turns the stored value into its row in the dialog; pick("ChangeTheme",
		// "9") taps the row whose entry value is "9". The closing assert proves the choice was
		// saved to the preference.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(p.findIndexOfValue(value));
		TestApp.settle();
		assertEquals(value, p.getValue());
	}

	/** Answers the confirmation with "Yes" after checking its message. */
	private void confirm(int messageId) throws Exception {
		// The latest alert must be the confirmation that click just opened. Checking its message
		// makes sure the intended action is the one about to run.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(prefs.getString(messageId), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the alert the backup and restore end with and returns its message. */
	private String resultAlert(AlertDialog confirmation) throws Exception {
		// ProgressDialog is a subclass of AlertDialog, so the wait skips both the confirmation and
		// any progress box and stops at the first alert that is neither: the result message.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirmation
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Reads a zip into a map from entry name to bytes; readAllBytes stops at the end of the
	 * current entry. If two entries share a name, only the last one's bytes are kept.
	 */
	private static Map<String, byte[]> unzip(File zip) throws Exception {
		Map<String, byte[]> out = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				out.put(e.getName(), in.readAllBytes());
		}
		return out;
	}

	/**
	 * Collects the given column of every remaining row as strings, then closes the cursor. Each
	 * call therefore needs a fresh cursor.
	 */
	private static List<String> column(Cursor c, int col) {
		List<String> out = new ArrayList<>();
		while (c.moveToNext())
			out.add(c.getString(col));
		c.close();
		return out;
	}

	/**
	 * Writes a four-byte file into the diary's media folder under storage; mkdirs comes first
	 * because the folder may not exist after a reset. The same bytes are looked for in the archive
	 * and again after a restore.
	 */
	private File photo() throws Exception {
		File media = new File(storage, "PrivateDiary/Media");
		media.mkdirs();
		File f = new File(media, "photo1.jpg.DIARY");
		Files.write(f.toPath(), new byte[]{1, 2, 3, 4});
		return f;
	}

	/**
	 * Full backup: the confirmation is kept so resultAlert can tell it apart from the final alert.
	 * Yes is pressed only after the Sure message is checked, and the result alert's text is
	 * returned.
	 */
	private String backup() throws Exception {
		click("DataBackUpTotal");
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		confirm(R.string.Sure);
		return resultAlert(confirmation);
	}

	@Test
	public void backupWritesTheAppDatabaseAndPhotosToTheArchive() throws Exception {
		// The photo is written before Settings opens, so it is on disk when the backup runs.
		photo();
		openSettings();
		String message = backup();
		File zip = new File(storage, "PrivateDiaryBackup.zip");
		// The success text is the dataSaved string, then ": ", then the archive's full path.
		assertEquals(prefs.getString(R.string.dataSaved) + ": " + zip.getPath(), message);
		Map<String, byte[]> files = unzip(zip);
		// Exactly two archive entries: the single photo and the database copy.
		assertEquals(2, files.size());
		assertArrayEquals(new byte[]{1, 2, 3, 4}, files.get("photo1.jpg.DIARY"));
		// the archive holds the app's real database, with the three sample entries
		assertArrayEquals(Files.readAllBytes(prefs.getDatabasePath("private_diary_free.db").toPath()),
				files.get("PrivateDiaryBackup.db"));
		// No loose database copy may remain in the diary folder once the archive is written.
		assertFalse(new File(storage, "PrivateDiary/PrivateDiaryBackup.db").exists());
	}

	@Test
	public void backupOnUnwritableStorageSaysSoAfterAnEarlierSuccess() throws Exception {
		openSettings();
		assertTrue(backup().startsWith(prefs.getString(R.string.dataSaved)));
		File gone = new File(storage, "unmounted");
		// External storage now points at a folder that was never created. The next backup
		// therefore fails, and its message is that path followed by " is not writable!".
		ShadowEnvironment.setExternalStorageDirectory(gone.toPath());
		assertEquals(gone + " is not writable!", backup());
	}

	@Test
	public void restoreBringsBackEntriesAndPhotosOfTheBackup() throws Exception {
		File photo = photo();
		openSettings();
		// The first name in the Category array is deleted before the backup, so the archive lacks
		// that default category and the restore has to bring it back.
		String category = prefs.getResources().getStringArray(R.array.Category)[0];
		dbinterface dba = new dbinterface(prefs);
		dba.Category_delete_by_name(category);
		dba.close();
		backup();
		// after the backup: one entry and the photo are lost
		dba = new dbinterface(prefs);
		Cursor c = dba.Records_select(true, false);
		c.moveToFirst();
		// Column 0 of the first row is the record id passed to Records_delete. Three sample
		// entries minus this one leaves 2.
		dba.Records_delete(c.getInt(0));
		c.close();
		assertEquals(2, dba.GetRecordsCount());
		dba.close();
		// With the file gone from disk, only the archive can bring the photo back.
		photo.delete();

		click("DataRestoreTotal");
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		confirm(R.string.RestoreWarning);
		assertEquals(prefs.getString(R.string.dataRestored), resultAlert(confirmation));
		assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(photo.toPath()));
		// The temporary folder used during the restore must be gone once it finishes.
		assertFalse(new File(storage, "PrivateDiary/TMP").exists());
		dba = new dbinterface(prefs);
		// Three records again: the entry deleted after the backup came back from the archive.
		assertEquals(3, dba.GetRecordsCount());
		// the start-up migrations ran again: the default category missing from the backup is back
		assertTrue(column(dba.Categories_select(false), 1).contains(category));
		dba.close();

		// The list and its current adapter are captured before going back. The wait can then tell
		// when main replaces the adapter with one that shows the three restored entries.
		ListView list = mainCtl.get().findViewById(R.id.listViewRecords);
		Object shown = list.getAdapter();
		backToMain();
		TestApp.waitFor(() -> list.getAdapter() != shown && list.getAdapter().getCount() == 3);
	}

	@Test
	public void sendAllEntriesZipsThemForTheMailAppAndSetsTheCleanUp() throws Exception {
		openSettings();
		click("SendAllToMail");
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation is told apart by its title, not its message.
		assertEquals(prefs.getString(R.string.SendAllToMail), shadowOf(confirmation).getTitle().toString());
		// Taken before Yes is pressed, so it is the lower bound for the clean-up alarm window
		// checked below.
		long before = System.currentTimeMillis();
		confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls until an activity start is recorded, because the send intent is not started during
		// the click itself.
		TestApp.waitFor(() -> shadowOf(prefs).peekNextStartedActivity() != null);

		Intent send = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File zip = new File(storage, "PrivateDiary/allentries.zip");
		// The archive in the diary folder is attached as a file Uri.
		assertEquals(Uri.fromFile(zip), send.getParcelableExtra(Intent.EXTRA_STREAM));
		Map<String, byte[]> files = unzip(zip);
		String text = new String(files.get("allentries.txt"), "UTF-8");
		for (String title : new String[]{prefs.getString(R.string.FirstNoteTitle), prefs.getString(R.string.FirstNoteTitle1),
				prefs.getString(R.string.FirstNoteTitle3)})
			assertTrue(text, text.contains(title + " ("));
		assertFalse(new File(storage, "PrivateDiary/allentries.txt").exists());

		boolean cleanUp = false;
		// The clean-up alarm must fire between 15 minutes after before and 15 minutes after now.
		// With before at 10:00:00 and the check at 10:00:02, triggers from 10:15:00 to 10:15:02
		// pass.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) prefs.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (a.getTriggerAtMs() >= before + 15 * 60000L && a.getTriggerAtMs() <= System.currentTimeMillis() + 15 * 60000L)
				cleanUp = true;
		assertTrue(cleanUp);
	}

	@Test
	public void sendAllEntriesWithoutTheDiaryFolderSaysSoAndOpensNoMail() throws Exception {
		openSettings();
		// A new, empty folder becomes external storage, so there is no diary folder to zip.
		File card = new File(storage, "new card");
		assertTrue(card.mkdir());
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		click("SendAllToMail");
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The failure is shown as the alert's message, and no mail app is started.
		assertEquals("No such file or directory", resultAlert(confirmation));
		assertNull(shadowOf(prefs).getNextStartedActivity());
	}

	@Test
	public void reminderStoresTheWeekdaysAndSetsTheAlarmForTheNextTime() throws Exception {
		openSettings();
		// weekdays: all seven are on at first; take Sunday and Saturday off
		click("NotifyMeDayOfWeek");
		Dialog days = ShadowDialog.getLatestDialog();
		ListView lv = days.findViewById(R.id.lvDays);
		// All seven days start checked.
		assertEquals(7, lv.getCheckedItemCount());
		// Clicking positions 0 and 6 unchecks them. Each remaining day is stored as its list
		// position plus one, followed by ";": positions 1 to 5 give "2;3;4;5;6;".
		lv.performItemClick(null, 0, 0);
		lv.performItemClick(null, 6, 6);
		days.findViewById(R.id.buttonSelect).performClick();
		TestApp.settle();
		// Reminder settings live in the separate PRIVATEDIARYCONST file, not in the default shared
		// preferences.
		android.content.SharedPreferences constPrefs = prefs.getSharedPreferences("PRIVATEDIARYCONST", 0);
		assertEquals("2;3;4;5;6;", constPrefs.getString("NotifyDaysOfWeek", ""));

		// time: one already past today goes to tomorrow
		Calendar at = Calendar.getInstance();
		// Two minutes ago, so the chosen time has already passed today. At 14:30 the picker gets
		// 14:28, and the alarm should be set for 14:28:00 tomorrow.
		at.add(Calendar.MINUTE, -2);
		click("NotifyMeSetTime");
		Dialog time = ShadowDialog.getLatestDialog();
		TimePicker picker = time.findViewById(R.id.timePicker1);
		picker.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(at.get(Calendar.MINUTE));
		time.findViewById(R.id.buttonSelect).performClick();
		TestApp.settle();
		assertEquals(at.get(Calendar.HOUR_OF_DAY), constPrefs.getInt("NotifyTimeHours", -1));
		assertEquals(at.get(Calendar.MINUTE), constPrefs.getInt("NotifyTimeMinutes", -1));
		// Expected trigger: seconds zeroed and one day added. Both sides are compared in whole
		// seconds because the milliseconds differ.
		at.set(Calendar.SECOND, 0);
		at.add(Calendar.DAY_OF_MONTH, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) prefs.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(at.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
		// The alarm's PendingIntent must start timealarm.
		assertEquals(timealarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void deleteCategoryRecordsItForSyncAndKeepsTheLastOne() throws Exception {
		openSettings();
		dbinterface dba = new dbinterface(prefs);
		// Names (column 1) and guids (column 2) are read through separate cursors, because column
		// closes each one.
		List<String> names = column(dba.Categories_select(false), 1);
		List<String> guids = column(dba.Categories_select(false), 2);
		dba.close();

		click("DeleteCategory");
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.lvCategory);
		// Position 1 in the dialog must be the second row of Categories_select; its name and guid
		// are checked after the delete.
		lv.performItemClick(null, 1, 1);
		d.findViewById(R.id.buttonSelect).performClick();
		TestApp.settle();
		dba = new dbinterface(prefs);
		List<String> left = column(dba.Categories_select(false), 1);
		assertEquals(names.size() - 1, left.size());
		assertFalse(left.contains(names.get(1)));
		Cursor c = dba.DeletedItems_select();
		// Exactly one deleted-item row, typed DeletedCategoryType and holding the removed
		// category's guid.
		assertEquals(Collections.singletonList(Funcs.DeletedCategoryType), column(dba.DeletedItems_select(), 0));
		assertEquals(Collections.singletonList(guids.get(1)), column(c, 1));

		// with a single category left, deleting is refused with a message
		for (int i = 1; i < left.size(); i++)
			dba.Category_delete_by_name(left.get(i));
		dba.close();
		click("DeleteCategory");
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(prefs.getString(R.string.EmptyUserCategories),
				((TextView) warning.findViewById(R.id.textViewWarning)).getText().toString());
	}

	@Test
	public void deleteTagsRemovesThemFromEntriesAndRecordsThemForSync() throws Exception {
		openSettings();
		dbinterface dba = new dbinterface(prefs);
		List<String> tags = column(dba.Tags_select(false), 1);
		List<String> guids = column(dba.Tags_select(false), 2);
		Cursor r = dba.Records_select(true, false);
		r.moveToFirst();
		// Both tags are attached to the first listed entry as "Tag" rows in RecordsADD.
		dba.RecordsADD_insert(0, r.getInt(0), "Tag", tags.get(0));
		dba.RecordsADD_insert(0, r.getInt(0), "Tag", tags.get(1));
		r.close();
		dba.close();

		click("DeleteTag");
		Dialog d = ShadowDialog.getLatestDialog();
		((ListView) d.findViewById(R.id.lvCategory)).performItemClick(null, 0, 0);
		d.findViewById(R.id.buttonSelect).performClick();
		TestApp.settle();
		assertTrue(Funcs.makeUpdateActivity);
		dba = new dbinterface(prefs);
		assertEquals(tags.subList(1, 2), column(dba.Tags_select(false), 1));
		// Only the second tag survives, both in the tag table and as the RecordsADD value in
		// column 3. The deleted-item row holds the first tag's guid.
		assertEquals(tags.subList(1, 2), column(dba.RecordsADD_select("Tag"), 3));
		assertEquals(Collections.singletonList(Funcs.DeletedTagType), column(dba.DeletedItems_select(), 0));
		assertEquals(guids.subList(0, 1), column(dba.DeletedItems_select(), 1));
		dba.close();
	}

	@Test
	public void themeChangesMainBackgroundAndDialogBorders() throws Exception {
		openSettings();
		pick("ChangeTheme", "9");
		main m = backToMain();
		// The expected background is entry 9 of ThemesColorValues, parsed as a colour. The same
		// theme switches the static border to border9, which the drop-down panel then uses.
		int expected = Color.parseColor(m.getResources().getStringArray(R.array.ThemesColorValues)[9]);
		assertEquals(expected, ((ColorDrawable) m.findViewById(R.id.MainLayout).getBackground()).getColor());
		assertEquals(R.drawable.border9, Funcs.BorderResId);
		m.findViewById(R.id.ButtonPreSettings).performClick();
		assertEquals(R.drawable.border9, shadowOf(m.findViewById(R.id.LLpreSettings).getBackground()).getCreatedFromResId());
	}

	@Test
	public void displayOptionsAreFollowedByMainAndTheEntryScreen() throws Exception {
		openSettings();
		dbinterface dba = new dbinterface(prefs);
		// An entry one day older than now. After SortingEntries is set to "1", it is expected at
		// row 0 of four.
		dba.Records_insert(0, System.currentTimeMillis() - 86400000L, "Yesterday", "note", "Personal", 0, "g-old");
		dba.close();
		pick("SortingEntries", "1");
		// Each checkbox is flipped by a click. The fingerprint check proves a click stores true in
		// the default shared preferences.
		click("CheckBoxTransporantButton");
		pick("textColorTitle", "#B71C1C");
		pick("recordFontSize", "20");
		click("ShowDegreeInFahrenheits");
		click("CheckBoxDisableTags");
		click("CheckBoxDisableLocation");
		click("CheckBoxDisableFingerPrint");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("CheckBoxDisableFingerPrint", false));
		main m = backToMain();

		assertTrue(Funcs.isFahrenheits);
		// The transparent-button option gives the Add button the main_button_states_tr background.
		assertEquals(R.drawable.main_button_states_tr,
				shadowOf(m.findViewById(R.id.IBAdd).getBackground()).getCreatedFromResId());
		ListView list = m.findViewById(R.id.listViewRecords);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 4);
		View row = list.getAdapter().getView(0, null, list);
		TextView title = row.findViewById(R.id.TextViewTitle);
		assertEquals("Yesterday", title.getText().toString());
		assertEquals(Color.parseColor("#B71C1C"), title.getCurrentTextColor());
		// The size is stored in sp; the view reports pixels, so 20 is multiplied by scaledDensity.
		// At scaledDensity 1.0 that is 20 px.
		assertEquals(20f * m.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01f);

		m.findViewById(R.id.IBAdd).performClick();
		// The add screen is built from the intent main started for result. With tags and location
		// disabled, both of its panels are GONE.
		Intent add = shadowOf(m).getNextStartedActivityForResult().intent;
		newrecord entry = Robolectric.buildActivity(newrecord.class, add).setup().get();
		assertEquals(View.GONE, entry.findViewById(R.id.LLShowTags).getVisibility());
		assertEquals(View.GONE, entry.findViewById(R.id.LLShowLocation).getVisibility());
	}

	@Test
	public void storeRatingDonationAndMailEntriesStartTheirIntents() throws Exception {
		openSettings();
		String[][] markets = {{"BuyFullVersion", Funcs.buyURL}, {"BuyCoffee", "com.example.privatediarycoffe"},
				{"RateApplication", "app.garsanex"}};
		for (String[] m : markets) {
			click(m[0]);
			Intent i = shadowOf(prefs).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("market://details?id=" + m[1], i.getDataString());
		}
		click("WriteToDeveloper");
		Intent mail = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail intent carries exactly one recipient address.
		assertArrayEquals(new String[]{"developer@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
