/*
 * Robolectric tests of the Dropbox parts of Settings, run against a DropboxServer started for each
 * test: sign-in through the SDK's AuthActivity, copying the backup archive up, and fetching it
 * back. openSettings and click reach the preferences as a user would, and signedIn stores a token
 * directly. toast waits for the transfer to report, because its result arrives later than the
 * click.
 */
package app.garsanex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import app.garsanex.stubs.DropboxServer;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dropbox sign-in and the copies of the backup archive, from Settings. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
	private File storage;
	private DropboxServer server;
	private ActivityController<Preferences> prefsCtl;
	private Preferences prefs;

	@Before
	public void setUp() throws Exception {
		storage = TestApp.reset();
		// AuthActivity.result is static, so it is cleared before and after each test to keep one
		// test's sign-in out of the next.
		AuthActivity.result = null;
		server = DropboxServer.start();
	}

	@After
	public void tearDown() {
		AuthActivity.result = null;
		server.stop();
	}

	/** Starts the app and opens "Settings" from main's drop-down menu. */
	private void openSettings() throws Exception {
		main m = Robolectric.buildActivity(main.class).setup().get();
		TestApp.settle();
		m.findViewById(R.id.ButtonPreSettings).performClick();
		m.findViewById(R.id.textViewSettings).performClick();
		// Settings is built from the intent that main actually started.
		prefsCtl = Robolectric.buildActivity(Preferences.class, shadowOf(m).getNextStartedActivity()).setup();
		prefs = prefsCtl.get();
	}

	private void click(String key) throws Exception {
		Preference p = prefs.findPreference(key);
		p.performClick(prefs.getPreferenceScreen());
		TestApp.settle();
	}

	/** A token from an earlier sign-in (the sign-in itself has its own test). */
	private void signedIn() {
		// The token goes into the same preferences file and key that the sign-in test reads it
		// from.
		RuntimeEnvironment.getApplication().getSharedPreferences("app.garsanex", Context.MODE_PRIVATE).edit().putString("access-token", "tok-1").commit();
	}

	private String toast(String... expected) throws Exception {
		// Waits for either the success text or the failure text, so a failure ends the wait too,
		// and the returned text shows which one came.
		TestApp.waitFor(() -> {
			for (String e : expected)
				if (e.equals(ShadowToast.getTextOfLatestToast())) return true;
			return false;
		});
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void signInStoresTheTokenAndEnablesTheFilePrefs() throws Exception {
		openSettings();
		// Without a token, both file preferences start disabled.
		assertFalse(prefs.findPreference("DropBoxCopyFiles").isEnabled());
		assertFalse(prefs.findPreference("DropBoxDownloadFiles").isEnabled());

		click("DropBox");
		Intent auth = shadowOf(prefs).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
		// Pausing Settings mirrors the system while AuthActivity is in front; the token is checked
		// after the resume below.
		prefsCtl.pause();
		ActivityController<AuthActivity> authCtl = Robolectric.buildActivity(AuthActivity.class, auth).setup();
		TestApp.settle();
		// the browser opens Dropbox's page; it answers at the app's db-<key> address
		Uri page = shadowOf(authCtl.get()).getNextStartedActivity().getData();
		assertEquals("YOUR_DROPBOX_APP_KEY", page.getQueryParameter("k"));
		// The reply carries the token in oauth_token_secret and echoes the state from the page's
		// query, so the reply matches AuthActivity's request.
		authCtl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2:"
				+ "&oauth_token_secret=tok-42&uid=7&state=" + Uri.encode(page.getQueryParameter("state")))));
		assertTrue(authCtl.get().isFinishing());

		prefsCtl.resume();
		assertEquals("tok-42", prefs.getSharedPreferences("app.garsanex", Context.MODE_PRIVATE).getString("access-token", null));
		assertTrue(prefs.findPreference("DropBoxCopyFiles").isEnabled());
		assertTrue(prefs.findPreference("DropBoxDownloadFiles").isEnabled());
	}

	@Test
	public void backupArchiveIsCopiedToDropbox() throws Exception {
		signedIn();
		openSettings();
		click("DataBackUpTotal");
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The backup is done once the confirmation has been replaced by a dialog other than the
		// progress one.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirmation
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		click("DropBoxCopyFiles");
		assertEquals("File uploaded successfully", toast("File uploaded successfully", "Failed to upload file."));
		// The uploaded copy must equal the local archive byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(storage, "PrivateDiaryBackup.zip").toPath()),
				Files.readAllBytes(new File(server.root(), "PrivateDiaryBackup.zip").toPath()));
	}

	@Test
	public void archiveIsFetchedBackAndAMissingOneLeavesNoFile() throws Exception {
		signedIn();
		openSettings();
		File local = new File(storage, "PrivateDiaryBackup.zip");

		click("DropBoxDownloadFiles");
		// With nothing on the server yet: the failure toast, no local file and no dialog left
		// showing.
		assertEquals("Failed to download file.", toast("File downloaded successfully", "Failed to download file."));
		assertFalse(local.exists());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		byte[] archive = {'P', 'K', 5, 6, 0, 0, 9};
		Files.write(new File(server.root(), "PrivateDiaryBackup.zip").toPath(), archive);
		// Clears the earlier failure toast, which would otherwise end the next wait at once.
		ShadowToast.reset();
		click("DropBoxDownloadFiles");
		assertEquals("File downloaded successfully", toast("File downloaded successfully", "Failed to download file."));
		// The fetched file must hold exactly the bytes placed on the server.
		assertArrayEquals(archive, Files.readAllBytes(local.toPath()));
	}
}
