package app.garsanex;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.garsanex.db.dbinterface;
import app.garsanex.stubs.DiarySyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign up, sign in and the sync with the diary server (DiarySyncServer on 127.0.0.1);
 * an unreadable photo during the upload; the GUIDs given before the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private Context ctx;
	private DiarySyncServer server;
	private String savedUrl;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		ctx = RuntimeEnvironment.getApplication();
		savedUrl = Funcs.URL;
		server = new DiarySyncServer();
		Funcs.URL = server.start();
	}

	@After
	public void tearDown() {
		server.stop();
		Funcs.URL = savedUrl;
		new uploadentries("", "", null, false, null); // its credentials are static: clear them
	}

	/** A gallery photo (content://) whose provider no longer lets the app read it. */
	public static class LostGallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new SecurityException("Permission Denial"); }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private SharedPreferences consts() {
		return ctx.getSharedPreferences("PRIVATEDIARYCONST", 0);
	}

	/** Starts the app and opens Settings from main's drop-down menu. */
	private Preferences openSettings() throws Exception {
		main m = Robolectric.buildActivity(main.class).setup().get();
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		return Robolectric.buildActivity(Preferences.class, shadowOf(m).getNextStartedActivity()).setup().get();
	}

	/** Clicks a Settings entry and returns the screen it starts. */
	private Intent clickPreference(Preferences p, String key) {
		p.findPreference(key).performClick(p.getPreferenceScreen());
		return shadowOf(p).getNextStartedActivity();
	}

	/** Fills the new_user screen the intent opens and presses Register. */
	private sign_up signUp(Intent intent, String login, String mail, String pass1, String pass2) {
		assertEquals(sign_up.class.getName(), intent.getComponent().getClassName());
		sign_up s = Robolectric.buildActivity(sign_up.class, intent).setup().get();
		fill(s, login, mail, pass1, pass2);
		return s;
	}

	private static void fill(sign_up s, String login, String mail, String pass1, String pass2) {
		((EditText) s.findViewById(R.id.editTextPreferenceSetLogin)).setText(login);
		((EditText) s.findViewById(R.id.editTextPreferenceSetEmail)).setText(mail);
		((EditText) s.findViewById(R.id.editTextPreferenceSetPasswd1)).setText(pass1);
		((EditText) s.findViewById(R.id.editTextPreferenceSetPasswd2)).setText(pass2);
		s.findViewById(R.id.buttonRegister).performClick();
	}

	/** Registers the account on the server through the sign-up screen (which also stores it). */
	private void register(String login, String password) throws Exception {
		sign_up s = signUp(new Intent(ctx, sign_up.class), login, login + "@example.com", password, password);
		TestApp.waitFor(s::isFinishing);
	}

	/** Types login and password into the sign-in screen the intent opens and saves them. */
	private sign_in signIn(Intent intent, String login, String password) {
		assertEquals(sign_in.class.getName(), intent.getComponent().getClassName());
		sign_in s = Robolectric.buildActivity(sign_in.class, intent).setup().get();
		((EditText) s.findViewById(R.id.editTextPreferenceSetLogin)).setText(login);
		((EditText) s.findViewById(R.id.editTextPreferenceSetPasswd)).setText(password);
		s.findViewById(R.id.buttonSave).performClick();
		assertTrue(s.isFinishing());
		return s;
	}

	/** Presses main's sync button, waits for the sync to end and returns the alert it shows, if any. */
	private AlertDialog sync(main m) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		m.findViewById(R.id.SyncButton).performClick();
		assertTrue(Funcs.isSyncing);
		TestApp.waitFor(() -> !Funcs.isSyncing);
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		return after != before ? after : null;
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String total(main m) {
		return ((TextView) m.findViewById(R.id.textViewTotalRecords)).getText().toString();
	}

	private String totalText(int shown, int all) {
		return (ctx.getString(R.string.totalEntries) + ": " + shown + "/" + all).toUpperCase();
	}

	private static File media(String name) {
		return new File(Environment.getExternalStorageDirectory(), "PrivateDiary/Media/" + name);
	}

	/** A small picture in the app's media folder; returns the path the app stores. */
	private static String photo(String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(media(name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return media(name).getPath();
	}

	/**
	 * Another install of the app on this device: this install's database and media folder go aside
	 * and those kept aside come back (none: a fresh install).
	 */
	private void switchInstall() {
		File[] dirs = { ctx.getDatabasePath("private_diary_free.db").getParentFile(), media("").getAbsoluteFile() };
		for (File dir : dirs) {
			File kept = new File(dir.getPath() + ".other"), tmp = new File(dir.getPath() + ".tmp");
			assertTrue(dir.renameTo(tmp));
			if (kept.exists()) assertTrue(kept.renameTo(dir));
			assertTrue(tmp.renameTo(kept));
		}
	}

	/** guid -> date|title|text|category|upd_time|add rows of every entry of this install. */
	private Map<String, String> entries() {
		dbinterface db = new dbinterface(ctx);
		Map<String, String> out = new TreeMap<>();
		Cursor c = db.Records_select(false, false);
		while (c.moveToNext()) {
			StringBuilder s = new StringBuilder();
			for (String col : new String[] { "date", "note_title", "note_text", "category", "upd_time" })
				s.append(c.getString(c.getColumnIndexOrThrow(col))).append('|');
			Cursor a = db.RecordsADD_Select_By_Record_ID(c.getInt(c.getColumnIndexOrThrow("_id")));
			while (a.moveToNext())
				s.append(a.getString(a.getColumnIndexOrThrow("type"))).append('=').append(a.getString(a.getColumnIndexOrThrow("value"))).append('|');
			a.close();
			out.put(c.getString(c.getColumnIndexOrThrow("guid")), s.toString());
		}
		c.close();
		db.close();
		return out;
	}

	/** name -> guid of the categories (or tags) of this install. */
	private Map<String, String> names(boolean tags) {
		dbinterface db = new dbinterface(ctx);
		Cursor c = tags ? db.Tags_select(false) : db.Categories_select(false);
		Map<String, String> out = new TreeMap<>();
		while (c.moveToNext())
			out.put(c.getString(c.getColumnIndexOrThrow(tags ? "tag_name" : "category_name")), c.getString(c.getColumnIndexOrThrow("guid")));
		c.close();
		db.close();
		return out;
	}

	private int pendingDeletions() {
		dbinterface db = new dbinterface(ctx);
		Cursor c = db.DeletedItems_select();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private int firstRecordId() {
		dbinterface db = new dbinterface(ctx);
		Cursor c = db.RecordsIDs_select(false);
		c.moveToFirst();
		int id = c.getInt(c.getColumnIndexOrThrow("_id"));
		c.close();
		db.close();
		return id;
	}

	private static View viewWithText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void signUpFromSettingsRegistersAndStoresTheAccount() throws Exception {
		Preferences p = openSettings();
		sign_up s = signUp(clickPreference(p, "SignUp"), "anna", "anna@example.com", "secret", "secret");
		TestApp.waitFor(s::isFinishing);
		assertEquals(ctx.getString(R.string.RegistrationSuccessful), ShadowToast.getTextOfLatestToast());
		assertEquals("anna", consts().getString("PD_SignInLogin", ""));
		assertEquals("secret", consts().getString("PD_SignInPasswd", ""));
	}

	@Test
	public void signUpShowsWrongFieldsAndATakenLogin() throws Exception {
		register("anna", "secret1");
		consts().edit().clear().commit();
		sign_up s = signUp(new Intent(ctx, sign_up.class), "anna", "anna@example", "secret1", "secret1");
		assertEquals(ctx.getString(R.string.EnterCorrectUserEmail), alertMessage());
		assertEquals("", ((EditText) s.findViewById(R.id.editTextPreferenceSetPasswd1)).getText().toString());
		fill(s, "  ", "anna@example.com", "secret1", "secret1");
		assertEquals(ctx.getString(R.string.EnterUserName), alertMessage());
		fill(s, "anna", "anna@example.com", "secret1", "secret2");
		assertEquals(ctx.getString(R.string.RepeatPassword), alertMessage());
		fill(s, "bob", "bob@example.com", "abc", "abc");
		assertEquals(ctx.getString(R.string.Password6Characters), alertMessage());

		// all fields right, but the server already has this login
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		fill(s, "anna", "anna@example.com", "secret1", "secret1");
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertTrue(alertMessage().contains("already taken"));
		assertFalse(s.isFinishing());
		assertFalse(consts().contains("PD_SignInLogin"));
	}

	@Test
	public void signInFromSettingsStoresTheLoginAndRegisterOpensSignUp() throws Exception {
		Preferences p = openSettings();
		signIn(clickPreference(p, "SignIn"), " anna ", "secret1");
		assertEquals("anna", consts().getString("PD_SignInLogin", ""));
		assertEquals("secret1", consts().getString("PD_SignInPasswd", ""));

		sign_in s = Robolectric.buildActivity(sign_in.class, clickPreference(p, "SignIn")).setup().get();
		assertEquals("anna", ((EditText) s.findViewById(R.id.editTextPreferenceSetLogin)).getText().toString());
		viewWithText(s.getWindow().getDecorView(), ctx.getString(R.string.RegisterLink)).performClick();
		assertEquals(sign_up.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	/**
	 * Two installs (two databases) on one account: install A (with data of an older version that has
	 * no GUIDs yet) syncs, a fresh install B signs in and syncs, deletes an entry and a tag and
	 * syncs again, then A syncs again; both end with the same entries, photos, categories and tags.
	 */
	@Test
	public void syncNowJoinsTwoInstallsOfOneAccount() throws Exception {
		register("anna", "secret1");
		consts().edit().remove("PD_SignInLogin").remove("PD_SignInPasswd").commit();
		ActivityController<main> a = Robolectric.buildActivity(main.class).setup();
		dbinterface db = new dbinterface(ctx);
		int old = (int) db.Records_insert(0, 1500000000000L, "Old entry", "from an old version", "Old", 1000L, "");
		db.RecordsADD_insert(0, old, "photo", photo("a.DIARY"));
		db.RecordsADD_insert(0, old, "Tag", "oldtag");
		db.Category_insert("Old", "");
		db.Tag_insert(0, "oldtag", "");
		db.close();

		// without credentials the sync button opens sign in
		a.get().findViewById(R.id.SyncButton).performClick();
		assertFalse(Funcs.isSyncing);
		signIn(shadowOf(a.get()).getNextStartedActivity(), "anna", "secret1");
		assertNull(sync(a.get()));
		Map<String, String> entriesA = entries();
		assertEquals(4, entriesA.size());
		assertFalse(entriesA.containsKey(""));
		assertFalse(names(false).containsValue(""));
		assertFalse(names(true).containsValue(""));
		a.pause().stop().destroy();

		switchInstall();
		consts().edit().clear().commit();
		ActivityController<main> b = Robolectric.buildActivity(main.class).setup();
		assertEquals(totalText(3, 3), total(b.get()));
		db = new dbinterface(ctx);
		db.RecordsADD_insert(0, firstRecordId(), "photo", photo("b.DIARY"));
		db.close();
		b.get().findViewById(R.id.SyncButton).performClick();
		signIn(shadowOf(b.get()).getNextStartedActivity(), "anna", "secret1");
		assertNull(sync(b.get()));
		assertEquals(totalText(7, 7), total(b.get()));
		assertTrue(entries().entrySet().containsAll(entriesA.entrySet()));
		assertTrue(media("a.DIARY").length() > 0);
		String oldGuid = entriesA.keySet().stream().filter(g -> entriesA.get(g).contains("Old entry")).findFirst().get();
		assertTrue(entries().get(oldGuid).contains("|Old|1000|photo=" + media("a.DIARY") + "|Tag=oldtag|"));

		// B deletes A's old entry and the tag oldtag, as the list and Settings do
		String tagGuid = names(true).get("oldtag");
		db = new dbinterface(ctx);
		db.Records_delete(Funcs.GetIDByGuid(db, oldGuid));
		db.DeletedItems_insert(Funcs.DeletedEntryType, oldGuid);
		db.Tag_delete_by_guid(tagGuid);
		db.DeletedItems_insert(Funcs.DeletedTagType, tagGuid);
		db.close();
		assertNull(sync(b.get()));
		assertEquals(0, pendingDeletions());
		Map<String, String> entriesB = entries();
		Map<String, String> categoriesB = names(false), tagsB = names(true);
		b.pause().stop().destroy();

		switchInstall();
		a = Robolectric.buildActivity(main.class).setup();
		assertNull(sync(a.get()));
		assertEquals(totalText(6, 6), total(a.get()));
		assertEquals(entriesB, entries());
		assertEquals(categoriesB, names(false));
		assertEquals(tagsB, names(true));
		assertTrue(categoriesB.containsKey("Old"));
		assertFalse(tagsB.containsKey("oldtag"));
		assertFalse(media("a.DIARY").exists());
		assertTrue(media("b.DIARY").length() > 0);
	}

	@Test
	public void dropDownUploadItemSyncsWithTheStoredLogin() throws Exception {
		register("anna", "secret1");
		logDeletion();
		main m = Robolectric.buildActivity(main.class).setup().get();
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewUploadEntries).performClick();
		assertTrue(Funcs.isSyncing);
		TestApp.waitFor(() -> !Funcs.isSyncing);
		assertEquals(0, pendingDeletions());
	}

	@Test
	public void syncErrorsOfferSignInOnlyForAWrongPassword() throws Exception {
		register("anna", "secret1");
		consts().edit().putString("PD_SignInPasswd", "wrong").commit();
		main m = Robolectric.buildActivity(main.class).setup().get();
		AlertDialog d = sync(m);
		assertTrue(alertMessage().contains("Invalid username or password"));
		assertEquals(ctx.getString(R.string.change).toUpperCase(), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		signIn(shadowOf(m).getNextStartedActivity(), "anna", "secret1");

		// the service is down: a plain message and no sign in
		server.stop();
		d = sync(m);
		assertEquals(ctx.getString(R.string.ServiceIsUnavailable), alertMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	/** Builds main (not yet created) on a device whose Wi-Fi is in this state. */
	private ActivityController<main> mainWithWifi(NetworkInfo.State state) {
		ActivityController<main> c = Robolectric.buildActivity(main.class);
		ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
		return c;
	}

	/** A deleted entry waiting in the log; a sync that reaches the server empties the log. */
	private void logDeletion() {
		dbinterface db = new dbinterface(ctx);
		db.DeletedItems_insert(Funcs.DeletedEntryType, "a-deleted-entry");
		db.close();
	}

	@Test
	public void autoSyncOnOpeningAndClosingWithTheWifiOnlyOption() throws Exception {
		register("anna", "secret1");
		SharedPreferences menu = PreferenceManager.getDefaultSharedPreferences(ctx);
		menu.edit().putBoolean("CheckBoxAutoSyncOpening", true).putBoolean("CheckBoxAutoSyncClosing", true)
				.putBoolean("CheckBoxAutoSyncWifiUsing", true).commit();
		logDeletion();

		ActivityController<main> c = mainWithWifi(NetworkInfo.State.DISCONNECTED).setup();
		c.pause().stop().destroy();
		TestApp.settle();
		assertFalse(Funcs.isSyncing);
		assertEquals(1, pendingDeletions());

		c = mainWithWifi(NetworkInfo.State.CONNECTED).setup();
		TestApp.waitFor(() -> pendingDeletions() == 0 && !Funcs.isSyncing);
		logDeletion();
		c.pause().stop().destroy();
		TestApp.waitFor(() -> pendingDeletions() == 0 && !Funcs.isSyncing);

		// without the Wi-Fi-only option any network will do
		menu.edit().putBoolean("CheckBoxAutoSyncWifiUsing", false).commit();
		logDeletion();
		mainWithWifi(NetworkInfo.State.DISCONNECTED).setup();
		TestApp.waitFor(() -> pendingDeletions() == 0 && !Funcs.isSyncing);
	}

	/**
	 * A photo the upload can't read (an old gallery photo the app lost access to) between
	 * two good ones. The upload must go on with the next photo and must not send the previous
	 * (recycled) picture under the unreadable one's name "7". Robolectric's default graphics compress
	 * a recycled bitmap, so without the mend the wrong picture arrives as "7" (on a device compress
	 * throws and the rest of the sync stops; NATIVE graphics would show that, but decoding files
	 * there needs --add-opens java.base/java.io=ALL-UNNAMED in the test JVM).
	 */
	@Test
	public void unreadablePhotoNeitherStopsNorReplacesTheNextUpload() throws Exception {
		register("anna", "secret1");
		Robolectric.setupContentProvider(LostGallery.class, "lost.gallery");
		ActivityController<main> a = Robolectric.buildActivity(main.class).setup();
		int id = firstRecordId();
		dbinterface db = new dbinterface(ctx);
		db.RecordsADD_insert(0, id, "photo", photo("one.DIARY"));
		db.RecordsADD_insert(0, id, "photo", "content://lost.gallery/images/7");
		db.RecordsADD_insert(0, id, "photo", photo("two.DIARY"));
		db.close();
		sync(a.get());
		a.pause().stop().destroy();

		// a second install of the account downloads what the server got
		switchInstall();
		consts().edit().clear().putString("PD_SignInLogin", "anna").putString("PD_SignInPasswd", "secret1").commit();
		main b = Robolectric.buildActivity(main.class).setup().get();
		sync(b);
		assertTrue(media("one.DIARY").length() > 0);
		assertTrue(media("two.DIARY").length() > 0);
		assertFalse(media("7").exists());
	}
}
