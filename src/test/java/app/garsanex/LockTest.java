/*
 * Robolectric tests of the app lock and the reminder alarms, driven through main, setpassword and
 * login as a user would. Time away is simulated with clock, which advances the main looper, placed
 * between pause, stop, restart and resume. locked tells whether an activity started login since
 * the last check, because it drains every started intent. setPasscode writes a passcode straight
 * into the PRIVATEDIARYCONST preferences, so most tests begin locked without going through
 * setpassword.
 */
package app.garsanex;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.garsanex.stubs.KeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The passcode, the lock screen and its timing, and the daily reminder receiver. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * The question at index 2 of setpassword's spinner; setPasscode stores it too.
	 */
	private static final String QUESTION = "In which city were you born?";
	private File storage;

	@Before
	public void setUp() {
		storage = TestApp.reset();
	}

	@Test
	public void lockMenuSetsPasscode() throws Exception {
		ActivityController<main> app = Robolectric.buildActivity(main.class).setup();
		main m = app.get();
		ActivityController<setpassword> sc = openSetPassword(app);
		setpassword s = sc.get();
		type(s, R.id.editTextPreferenceSetPasswd1, "4321");
		type(s, R.id.editTextPreferenceSetPasswd2, "4321");
		((Spinner) s.findViewById(R.id.spinnerSecretQuestionsList)).setSelection(2);
		// Index 2 is the entry equal to QUESTION, as the lock screen check below shows.
		type(s, R.id.editTextSecretAnswer, "Paris");
		s.findViewById(R.id.buttonPreferenceSetPasswd).performClick();
		assertTrue(s.isFinishing());
		// stored in the encrypted form login reads: neither the password nor the answer in plain text
		assertTrue(consts().contains("PasswdText"));
		String stored = consts().getAll().toString();
		// getAll().toString() lists every stored value, so this checks that none holds the
		// password, the answer or the question as plain text.
		assertFalse(stored, stored.contains("4321") || stored.contains("Paris") || stored.contains(QUESTION));

		// back on main: the menu offers Unlock, and no lock screen comes between the app's own screens
		sc.pause();
		// main gets the closing result before it resumes, as the system would hand it over.
		shadowOf(m).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
		app.resume();
		assertEquals(View.VISIBLE, m.findViewById(R.id.textViewUnLockApp).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.textViewLockApp).getVisibility());
		// Returning from its own setpassword screen does not lock main.
		assertFalse(locked(m));

		// the lock screen shows the question, tells the password for the answer and opens with it
		app.pause().stop();
		// Three seconds away is more than the lock allows, so the restart starts login.
		clock(3);
		app.restart().resume();
		login l = openLock(app).get();
		// The lower-case answer is accepted, so the answer check ignores case.
		assertEquals(QUESTION, answer(l, "paris"));
		assertEquals("Password: 4321", warningText());
		type(l, R.id.editTextLoginPassword, "4321");
		l.findViewById(R.id.buttonLogin).performClick();
		assertTrue(l.isFinishing());
	}

	@Test
	public void setPasswordRefusesUnequalOrEmpty() throws Exception {
		setpassword s = openSetPassword(Robolectric.buildActivity(main.class).setup()).get();
		// unequal; equal but empty (an unanswered question takes that same branch)
		String[][] cases = { { "1234", "1243", "Paris" }, { "", "", "Paris" } };
		Dialog last = null;
		for (String[] c : cases) {
			type(s, R.id.editTextPreferenceSetPasswd1, c[0]);
			type(s, R.id.editTextPreferenceSetPasswd2, c[1]);
			type(s, R.id.editTextSecretAnswer, c[2]);
			s.findViewById(R.id.buttonPreferenceSetPasswd).performClick();
			// Each refusal opens a new dialog, not the one left from the case before.
			assertNotSame(last, ShadowDialog.getLatestDialog());
			last = ShadowDialog.getLatestDialog();
			assertEquals(s.getString(R.string.RepeatPassword), warningText());
			assertFalse(s.isFinishing());
		}
		// Nothing was stored, and the passcode flag stays off after both refusals.
		assertFalse(consts().contains("PasswdText"));
		assertFalse(Funcs.isNeededPassCode);
	}

	@Test
	public void lockShowsOnStartAndAfterTwoSecondsAway() throws Exception {
		setPasscode();
		ActivityController<main> app = Robolectric.buildActivity(main.class).setup();
		// A stored passcode locks the very first start.
		assertTrue(locked(app.get()));
		app.pause();
		clock(1);
		app.resume();
		// One second away stays under the limit; three seconds locks.
		assertFalse(locked(app.get()));
		app.pause().stop();
		clock(3);
		app.restart().resume();
		assertTrue(locked(app.get()));
	}

	@Test
	public void noLockAfterOwnScreensGalleryOrStore() throws Exception {
		setPasscode();
		ActivityController<main> app = Robolectric.buildActivity(main.class).setup();
		main m = app.get();
		// Drains the first lock screen, so later checks see only new starts.
		locked(m);
		// main -> new entry -> gallery (away 10 s) -> back
		m.findViewById(R.id.IBAdd).performClick();
		Intent add = shadowOf(m).getNextStartedActivityForResult().intent;
		app.pause();
		ActivityController<newrecord> nc = Robolectric.buildActivity(newrecord.class, add).setup();
		assertFalse(locked(nc.get()));
		clock(3);
		nc.get().findViewById(R.id.IBSelect_photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(nc.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		nc.pause().stop();
		clock(10);
		shadowOf(nc.get()).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		// Back from the outside photo picker after 10 s away, with its result delivered first:
		// still no lock.
		nc.restart().resume();
		assertFalse(locked(nc.get()));
		nc.pause();
		app.resume();
		// Back on main from newrecord, still unlocked.
		assertFalse(locked(m));

		// main -> settings -> "rate the app" in the store (away 10 s) -> back
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		Intent settings = shadowOf(m).getNextStartedActivity();
		app.pause();
		ActivityController<Preferences> pc = Robolectric.buildActivity(Preferences.class, settings).setup();
		Preferences p = pc.get();
		// Settings opened from main's menu does not lock either.
		assertFalse(locked(p));
		TestApp.settle();
		ListView list = p.getListView();
		Preference rate = p.findPreference("RateApplication");
		// Clicks the RateApplication row through the list, as a tap would.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == rate) list.performItemClick(null, i, i);
		// Rating opens an outside ACTION_VIEW screen.
		assertEquals(Intent.ACTION_VIEW, shadowOf(p).getNextStartedActivity().getAction());
		pc.pause().stop();
		clock(10);
		// Back from the store after 10 s away: still unlocked.
		pc.restart().resume();
		assertFalse(locked(p));
		// that pass was for one return only
		pc.pause().stop();
		clock(3);
		pc.restart().resume();
		assertTrue(locked(p));
	}

	@Test
	public void passwordUnlocksWrongOneWarnsBackDoesNotUnlock() throws Exception {
		setPasscode();
		ActivityController<main> app = Robolectric.buildActivity(main.class).setup();
		ActivityController<login> lc = openLock(app);
		// Back sends the app away; coming back finds it still locked
		login l = lc.get();
		// Back as a key press, down then up; login sends the task to the background instead of
		// finishing.
		l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(l).isTaskMovedToBack());
		lc.pause().stop();
		// Resuming main starts login again, which openLock below requires.
		app.resume();

		lc = openLock(app);
		l = lc.get();
		type(l, R.id.editTextLoginPassword, "9999");
		l.findViewById(R.id.buttonLogin).performClick();
		assertEquals(l.getString(R.string.RepeatPassword), warningText());
		// A wrong password shows the warning and empties the field.
		assertEquals("", ((EditText) l.findViewById(R.id.editTextLoginPassword)).getText().toString());
		assertFalse(l.isFinishing());

		type(l, R.id.editTextLoginPassword, "1234");
		l.findViewById(R.id.buttonLogin).performClick();
		assertTrue(l.isFinishing());
		lc.pause();
		app.resume();
		// Once login finishes with the right password, main resumes without starting it again.
		assertFalse(locked(app.get()));
	}

	@Test
	public void fingerprintTouchUnlocksUnlessDisabled() throws Exception {
		KeyStoreStandIn.install();
		Application ctx = RuntimeEnvironment.getApplication();
		// Every fingerprint condition is met here, so only CheckBoxDisableFingerPrint decides
		// whether the icon shows.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		ShadowFingerprintManager fp = Shadow.extract(ctx.getSystemService(FingerprintManager.class));
		fp.setIsHardwareDetected(true);
		fp.setHasEnrolledFingerprints(true);
		shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		shadowOf(ctx).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		SharedPreferences menu = PreferenceManager.getDefaultSharedPreferences(ctx);
		menu.edit().putBoolean("CheckBoxDisableFingerPrint", true).commit();
		setPasscode();

		ActivityController<login> lc = openLock(Robolectric.buildActivity(main.class).setup());
		login l = lc.get();
		// With the disable setting on, the fingerprint icon is hidden.
		assertEquals(View.GONE, l.findViewById(R.id.finger_icon).getVisibility());

		menu.edit().putBoolean("CheckBoxDisableFingerPrint", false).commit();
		// Pausing and resuming lets login read the changed setting.
		lc.pause().resume();
		assertEquals(View.VISIBLE, l.findViewById(R.id.finger_icon).getVisibility());
		// A successful touch alone finishes login.
		fp.authenticationSucceeds();
		TestApp.settle();
		assertTrue(l.isFinishing());
	}

	@Test
	public void forgotPasswordShowsItForTheRightAnswer() throws Exception {
		setPasscode();
		login l = openLock(Robolectric.buildActivity(main.class).setup()).get();
		// Mixed case is accepted as well; a wrong answer gets the warning instead.
		assertEquals(QUESTION, answer(l, "pARIS"));
		assertEquals("Password: 1234", warningText());
		answer(l, "Lyon");
		assertEquals("Incorrect answer!", warningText());
	}

	@Test
	public void unlockMenuRemovesPasscode() throws Exception {
		setPasscode();
		ActivityController<main> app = Robolectric.buildActivity(main.class).setup();
		main m = app.get();
		locked(m);
		// Cancel first, then Apply: only Apply removes the passcode.
		for (int button : new int[] { R.id.buttonCancel, R.id.buttonApply }) {
			m.findViewById(R.id.ButtonPreSettings).performClick();
			m.findViewById(R.id.textViewUnLockApp).performClick();
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
			TestApp.settle();
			assertEquals(button == R.id.buttonCancel, consts().contains("PasswdText"));
		}
		// Apply removes the question and the answer along with the password.
		assertFalse(consts().contains("SecretQuestion") || consts().contains("SecretAnswer"));
		assertEquals(View.VISIBLE, m.findViewById(R.id.textViewLockApp).getVisibility());
		app.pause().stop();
		clock(3);
		app.restart().resume();
		// Without a passcode, three seconds away no longer locks.
		assertFalse(locked(m));
	}

	@Test
	public void dailyReminderPostsOnChosenDaysAndRearms() throws Exception {
		main m = Robolectric.buildActivity(main.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) m.getSystemService(Context.ALARM_SERVICE));
		NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
		// DAY_OF_WEEK runs from 1, Sunday, to 7, Saturday.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

		consts().edit().putString("NotifyDaysOfWeek", "" + today).commit();
		// Firing the reminder on a chosen day posts one notification and sets the next alarm about
		// a day later, within a minute.
		alarms.fireAlarm(reminder(alarms));
		TestApp.settle();
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(m.getString(R.string.NotifyMessage), posted.get(0).tickerText.toString());
		ShadowAlarmManager.ScheduledAlarm next = reminder(alarms);
		assertEquals(Calendar.getInstance().getTimeInMillis() + 86400000L, next.triggerAtTime, 60000);

		nm.cancelAll();
		// today % 7 + 1 is tomorrow's number, with 7 wrapping to 1, so today is not a chosen day.
		consts().edit().putString("NotifyDaysOfWeek", "" + (today % 7 + 1)).commit();
		alarms.fireAlarm(next);
		TestApp.settle();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// No notification this time, but the alarm is still set again.
		assertNotNull(reminder(alarms));
	}

	@Test
	public void bootSetsReminderAgainAndCleanupAlarmEmptiesExport() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		consts().edit().putInt("NotifyTimeHours", 7).putInt("NotifyTimeMinutes", 45).commit();
		// The boot broadcast sets the reminder for the stored 7:45 and a second alarm, the cleanup
		// one.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestApp.settle();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm reminder = reminder(alarms), cleanup = null;
		// Any alarm other than the reminder is taken as the cleanup one.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (a != reminder) cleanup = a;
		assertNotNull(cleanup);
		long now = Calendar.getInstance().getTimeInMillis();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(reminder.triggerAtTime);
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, at.get(Calendar.MINUTE));
		// The next 7:45 falls within one day of now, with a second's slack below.
		assertTrue(reminder.triggerAtTime > now - 1000 && reminder.triggerAtTime <= now + 86400000L);
		// The cleanup fires about two minutes (120000 ms) after boot, within a minute.
		assertEquals(now + 120000, cleanup.triggerAtTime, 60000);

		File export = new File(storage, "PrivateDiary/Media/.EXPORT");
		export.mkdirs();
		assertTrue(new File(export, "entry.jpg").createNewFile());
		File zip = new File(storage, "PrivateDiary/allentries.zip");
		assertTrue(zip.createNewFile());
		alarms.fireAlarm(cleanup);
		TestApp.settle();
		// Firing it empties .EXPORT but keeps the folder, and deletes allentries.zip.
		assertEquals(0, export.list().length);
		assertFalse(zip.exists());
	}

	// ---- helpers ----

	private static SharedPreferences consts() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PRIVATEDIARYCONST", 0);
	}

	/**
	 * Writes the values in plain form straight into the preferences; login accepts them, as these
	 * tests show with 1234 and Paris.
	 */
	private static void setPasscode() {
		consts().edit().putString("PasswdText", "1234").putString("SecretQuestion", QUESTION)
				.putString("SecretAnswer", "Paris").commit();
	}

	private static void clock(int seconds) {
		// Advances the main looper's clock and runs the tasks that fall due, as if that time had
		// passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String warningText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewWarning)).getText().toString();
	}

	/** Whether the activity started the lock screen (takes all its started intents). */
	private static boolean locked(Activity a) {
		boolean found = false;
		// found uses |=, so one login start anywhere in the queue is enough.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			found |= i.getComponent() != null && login.class.getName().equals(i.getComponent().getClassName());
		return found;
	}

	/** main's drop-down "Lock": opens setpassword for request 50. */
	private static ActivityController<setpassword> openSetPassword(ActivityController<main> app) {
		main m = app.get();
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewLockApp).performClick();
		ShadowActivity.IntentForResult req = shadowOf(m).getNextStartedActivityForResult();
		// The lock menu must start setpassword with request code 50.
		assertEquals(50, req.requestCode);
		// main is paused before setpassword is built, as when main goes to the background.
		app.pause();
		return Robolectric.buildActivity(setpassword.class, req.intent).setup();
	}

	/** The lock screen main started, built from its intent. */
	private static ActivityController<login> openLock(ActivityController<main> app) {
		Intent i = shadowOf(app.get()).getNextStartedActivity();
		// Fails if main's next started activity is not login.
		assertEquals(login.class.getName(), i.getComponent().getClassName());
		app.pause();
		return Robolectric.buildActivity(login.class, i).setup();
	}

	/** Forgot password: answers the secret question; returns the question shown. */
	private static String answer(login l, String text) throws Exception {
		l.findViewById(R.id.LLForgotpass).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editTextAnswer)).setText(text);
		d.findViewById(R.id.buttonSelect).performClick();
		TestApp.settle();
		// Reads the question text from the same dialog after Select.
		return ((TextView) d.findViewById(R.id.textViewQuestion)).getText().toString();
	}

	/** The pending daily reminder alarm (the one with notify_id). */
	private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager alarms) {
		ShadowAlarmManager.ScheduledAlarm found = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("notify_id", 0) == Funcs.NotifyMeId) {
				// A second alarm with the same id fails here, so each call also checks that only
				// one reminder is pending.
				assertNull("one reminder alarm", found);
				found = a;
			}
		assertNotNull(found);
		return found;
	}
}
