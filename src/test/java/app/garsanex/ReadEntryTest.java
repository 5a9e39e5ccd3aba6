/*
 * Follows reading diary entries through Robolectric. Entries are written straight into the
 * database with dbinterface, main is started, a list row is tapped, and the pager is built from
 * the intent main recorded. From the pager, each test builds the next screen from the recorded
 * intent in the same way (images_pager, MapsEntryActivity, newrecord, imagepreview). Results are
 * fed back by hand with receiveResult, because Robolectric only records activity starts. Page
 * contents are read through the current fragment of a ViewPager. Swipes are fake drags followed by
 * TestApp.settle, so page changes and background loading finish before the checks run.
 */
package app.garsanex;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.garsanex.db.dbinterface;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading entries: main's list opens records_pager at the tapped entry (showrecord pages), and from
 * there the photo gallery (images_pager), the location map (MapsEntryActivity), edit, delete, send,
 * and the photo turn screen (imagepreview, reached through the entry's edit screen).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadEntryTest {
	/**
	 * A fixed local time built with GregorianCalendar, so the day, month, year and weekday fields
	 * checked later never change. NEWER is exactly 86400000 ms, one day, later.
	 */
	private static final long OLDER = new GregorianCalendar(2017, Calendar.JULY, 14, 9, 30).getTimeInMillis();
	private static final long NEWER = OLDER + 86400000L;

	private Context ctx;
	private main list;
	/**
	 * The start-for-result that main recorded for the tapped row. Tests read the list order and
	 * position from its intent and use it to hand pager results back to main.
	 */
	private ShadowActivity.IntentForResult pagerRequest;

	@Before
	public void setUp() {
		TestApp.reset();
		ctx = RuntimeEnvironment.getApplication();
		// The media folder must exist before photo() writes into it.
		new File(main.mediaDirPath).mkdirs();
	}

	/** Inserts an entry and its extra rows (type, value pairs) the way the app stores them. */
	private int entry(long date, String title, String note, String guid, String... add) {
		dbinterface dba = new dbinterface(ctx);
		// The long row id is narrowed to int. The varargs are read two at a time as type then
		// value, so add needs an even length.
		int id = (int) dba.Records_insert(0, date, title, note, "Home", 0, guid);
		for (int i = 0; i < add.length; i += 2) dba.RecordsADD_insert(0, id, add[i], add[i + 1]);
		dba.close();
		return id;
	}

	/** A real PNG of the given size in the diary's media folder. */
	private String photo(String name, int w, int h) throws Exception {
		File f = new File(main.mediaDirPath, name);
		// An all-black RGB image of w by h pixels, saved as PNG. Widths such as 40 and 24 are
		// later used to tell which photo is shown.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getAbsolutePath();
	}

	/** An entry with mood, place, two tags and the given photos (the weather panel is WeatherTest's). */
	private int fullEntry(String... photos) {
		// Type and value pairs for mood, place, longitude, latitude and two tags. zeta comes
		// before alpha so the shown order can be compared with insertion order.
		ArrayList<String> add = new ArrayList<>(Arrays.asList("smile", "drawable/smile_3", "Location", "Baker Street, London",
				"longitude", "-0.158", "latitude", "51.52", "Tag", "zeta", "Tag", "alpha"));
		for (String p : photos) { add.add("photo"); add.add(p); }
		return entry(OLDER, "Trip", "A long walk.", "g-1", add.toArray(new String[0]));
	}

	/** Starts the app and taps the list row of the entry; returns the pager built from the started intent. */
	private records_pager open(int id) throws Exception {
		// A new main is built on each call. Adapter items are entry ids, so the loop walks rows
		// until it finds the one holding id.
		list = Robolectric.buildActivity(main.class).setup().get();
		TestApp.settle();
		ListView lv = list.findViewById(R.id.listViewRecords);
		int row = 0;
		while (!lv.getAdapter().getItem(row).equals(id)) row++;
		shadowOf(lv).performItemClick(row);
		TestApp.settle();
		pagerRequest = shadowOf(list).getNextStartedActivityForResult();
		// Request code SHOW_ENTRY shows the pager was opened for reading, and lets its result be
		// returned to main later.
		assertEquals(Funcs.SHOW_ENTRY, pagerRequest.requestCode);
		records_pager p = Robolectric.buildActivity(records_pager.class, pagerRequest.intent).setup().get();
		TestApp.settle();
		return p;
	}

	private static View page(android.support.v4.app.FragmentActivity a, int pagerId) {
		ViewPager vp = a.findViewById(pagerId);
		// instantiateItem returns the fragment at the current position, and its view is where the
		// page's fields are looked up.
		return ((Fragment) vp.getAdapter().instantiateItem(vp, vp.getCurrentItem())).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int vis(View root, int id) {
		return root.findViewById(id).getVisibility();
	}

	/** A finger swipe over the pager: dx < 0 moves to the next page. */
	private static void swipe(android.support.v4.app.FragmentActivity a, int pagerId, int dx) throws Exception {
		ViewPager vp = a.findViewById(pagerId);
		// Ten steps of dx/10 pixels; -300 moves 30 px left per step. Negative dx goes to the next
		// page and positive dx to the previous one.
		vp.beginFakeDrag();
		for (int i = 0; i < 10; i++) vp.fakeDragBy(dx / 10f);
		vp.endFakeDrag();
		TestApp.settle();
	}

	private static void assertMarket(Intent i) {
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// Every own banner leads to the market page of Funcs.buyURL.
		assertEquals(Uri.parse("market://details?id=" + Funcs.buyURL), i.getData());
	}

	@Test
	public void browseOpensAtTappedEntryAndSwipesThroughTheList() throws Exception {
		entry(OLDER, "Older", "first", "");
		int newer = entry(NEWER, "Newer", "second", "");
		records_pager p = open(newer);
		// 3 first-launch sample entries come first (newest first), then ours.
		ListView lv = list.findViewById(R.id.listViewRecords);
		ArrayList<Integer> shown = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) shown.add((Integer) lv.getAdapter().getItem(i));
		// Main passes its whole row order to the pager as records_ids.
		assertEquals(shown, pagerRequest.intent.getIntegerArrayListExtra("records_ids"));
		// The counter is 1-based: the tapped entry is row 4 of 5.
		assertEquals("ENTRY 4/5", text(p.getWindow().getDecorView(), R.id.textViewShownEntry));
		assertEquals("Newer", text(page(p, R.id.viewpager), R.id.textViewShowTitleRecord));

		// Left goes to the older entry, 5/5; right comes back to 4/5.
		swipe(p, R.id.viewpager, -300);
		assertEquals("ENTRY 5/5", text(p.getWindow().getDecorView(), R.id.textViewShownEntry));
		assertEquals("Older", text(page(p, R.id.viewpager), R.id.textViewShowTitleRecord));
		swipe(p, R.id.viewpager, 300);
		assertEquals("ENTRY 4/5", text(p.getWindow().getDecorView(), R.id.textViewShownEntry));
		assertEquals("Newer", text(page(p, R.id.viewpager), R.id.textViewShowTitleRecord));
	}

	@Test
	public void viewEntryShowsWhatTheDatabaseHolds() throws Exception {
		// Two photos of different sizes, plus a newer entry whose fields are all empty.
		int full = fullEntry(photo("a.png", 40, 30), photo("b.png", 24, 36));
		entry(NEWER, "", "", "");
		records_pager p = open(full);
		View v = page(p, R.id.viewpager);
		Date d = new Date(OLDER);
		// Date parts are shown uppercase and follow OLDER's fixed date. The time follows the
		// device's time format, so it is formatted the same way for comparison.
		assertEquals("14", text(v, R.id.TopTextViewShowRecordDate));
		assertEquals("JULY", text(v, R.id.TopTextViewShowRecordMonth));
		assertEquals("2017", text(v, R.id.TopTextViewShowRecordYEAR));
		assertEquals("FRIDAY", text(v, R.id.TopTextViewShowDayOfWeek));
		assertEquals(android.text.format.DateFormat.getTimeFormat(ctx).format(d), text(v, R.id.TopTextViewShowRecordTime));
		assertEquals("Trip", text(v, R.id.textViewShowTitleRecord));
		assertEquals("A long walk.", text(v, R.id.textViewShowRecord));
		assertEquals("HOME", text(v, R.id.TextViewShowRecordCategory));
		assertEquals(View.VISIBLE, vis(v, R.id.LLShowRecordSmile));
		// The mood image carries its stored resource name as its tag.
		assertEquals("drawable/smile_3", v.findViewById(R.id.ShowRecordSmile).getTag());
		// Tags are joined with ", " in stored order and uppercased.
		assertEquals("ZETA, ALPHA", text(v, R.id.TextViewShowTags));
		assertEquals(View.VISIBLE, vis(v, R.id.linearLayoutLocation));
		assertEquals("BAKER STREET, LONDON", text(v, R.id.textViewLocation));
		AdapterView<?> gallery = v.findViewById(R.id.galleryPreviewImages);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(2, gallery.getAdapter().getCount());

		// The next entry has no mood, place, weather, tags, photos or title: their panels are hidden.
		swipe(p, R.id.viewpager, 300);
		v = page(p, R.id.viewpager);
		for (int id : new int[] { R.id.LLShowRecordSmile, R.id.linearLayoutLocation, R.id.linearLayoutWeather,
				R.id.TextViewShowTags, R.id.galleryPreviewImages, R.id.textViewShowTitleRecord })
			assertEquals(View.GONE, vis(v, id));

		// Tags and location turned off in the settings.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("CheckBoxDisableTags", true)
				.putBoolean("CheckBoxDisableLocation", true).commit();
		v = page(open(full), R.id.viewpager);
		assertEquals(View.GONE, vis(v, R.id.TextViewShowTags));
		assertEquals(View.GONE, vis(v, R.id.linearLayoutLocation));
	}

	@Test
	public void galleryPhotoOpensFullScreenPagerThatSwipes() throws Exception {
		String a = photo("a.png", 40, 30), b = photo("b.png", 24, 36);
		records_pager p = open(fullEntry(a, b));
		AdapterView<?> gallery = page(p, R.id.viewpager).findViewById(R.id.galleryPreviewImages);
		// ImageLoader decodes the shown photo off the UI thread into the pager's cache and the cell
		// (the cell shows the loading picture, itself a bitmap, until then).
		ImageView cell = (ImageView) gallery.getChildAt(0);
		TestApp.waitFor(() -> cell.getDrawable() instanceof BitmapDrawable
				&& shadowOf(cell.getDrawable()).getCreatedFromResId() != R.drawable.loading);
		// The cache holds photo a at its real width of 40, and the cell shows that very bitmap
		// instance.
		assertEquals(40, p.getBitmapFromMemCache(a).getWidth());
		assertTrue(((BitmapDrawable) cell.getDrawable()).getBitmap() == p.getBitmapFromMemCache(a));

		// Tapping position 1 starts images_pager with both paths, opened at photo b, which is 24
		// wide. A right swipe moves to position 0, photo a, 40 wide.
		gallery.performItemClick(gallery.getChildAt(0), 1, 1);
		Intent in = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(images_pager.class.getName(), in.getComponent().getClassName());
		assertArrayEquals(new String[] { a, b }, in.getStringArrayExtra("images_uri"));
		images_pager ip = Robolectric.buildActivity(images_pager.class, in).setup().get();
		TestApp.settle();
		assertEquals(24, ((BitmapDrawable) ((TouchImageView) page(ip, R.id.imagespager)).getDrawable()).getBitmap().getWidth());
		swipe(ip, R.id.imagespager, 300);
		assertEquals(0, ((ViewPager) ip.findViewById(R.id.imagespager)).getCurrentItem());
		assertEquals(40, ((BitmapDrawable) ((TouchImageView) page(ip, R.id.imagespager)).getDrawable()).getBitmap().getWidth());

		// No ad loads, so the own "buy" panel stays and leads to the market.
		View adv = ip.findViewById(R.id.linearLayoutLocalAdv);
		assertEquals(View.VISIBLE, adv.getVisibility());
		adv.performClick();
		assertMarket(shadowOf(ip).getNextStartedActivity());
	}

	@Test
	public void locationOpensMapWithMarkerAndText() throws Exception {
		records_pager p = open(fullEntry());
		page(p, R.id.viewpager).findViewById(R.id.linearLayoutLocation).performClick();
		Intent in = shadowOf(p).getNextStartedActivity();
		MapsEntryActivity m = Robolectric.buildActivity(MapsEntryActivity.class, in).setup().get();
		TestApp.settle();
		// myMarker and mMap are read by reflection. The marker sits at the stored latitude and
		// longitude, and the info window shows the place text as stored, not uppercased.
		Marker marker = ReflectionHelpers.getField(m, "myMarker");
		assertEquals(51.52, marker.getPosition().latitude, 1e-9);
		assertEquals(-0.158, marker.getPosition().longitude, 1e-9);
		GoogleMap.InfoWindowAdapter adapter = ReflectionHelpers.getField(ReflectionHelpers.getField(m, "mMap"), "infoWindowAdapter");
		assertEquals("Baker Street, London", text(adapter.getInfoContents(marker), R.id.markerTextView));

		// The location button puts the same marker back on the entry's place.
		marker.setPosition(new LatLng(0, 0));
		m.findViewById(R.id.getLocationButton).performClick();
		// assertSame proves the button moves the existing marker instead of adding a new one.
		assertSame(marker, ReflectionHelpers.getField(m, "myMarker"));
		assertEquals(51.52, marker.getPosition().latitude, 1e-9);

		View adv = m.findViewById(R.id.linearLayoutLocalAdv);
		assertEquals(View.VISIBLE, adv.getVisibility());
		adv.performClick();
		assertMarket(shadowOf(m).getNextStartedActivity());
		((ViewGroup) m.findViewById(R.id.getLocationButton).getParent()).getChildAt(0).performClick();
		assertTrue(m.isFinishing());
	}

	@Test
	public void editFromPagerShowsChangeAndTellsMain() throws Exception {
		int id = entry(OLDER, "Before", "text", "");
		records_pager p = open(id);
		p.findViewById(R.id.Edit).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(Funcs.UPDATE_ENTRY, edit.requestCode);
		// RecordId carries the database id, unlike record_id in main's intent.
		assertEquals(id, edit.intent.getIntExtra("RecordId", 0));
		newrecord n = Robolectric.buildActivity(newrecord.class, edit.intent).setup().get();
		((EditText) n.findViewById(R.id.editTextNoteTitle)).setText("After");
		n.findViewById(R.id.IBCloseAndSave).performClick();
		TestApp.settle();
		assertTrue(n.isFinishing());
		// newrecord's result is delivered to the pager by hand, and the pager then shows the new
		// title.
		shadowOf(p).receiveResult(edit.intent, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
		TestApp.settle();
		assertEquals("After", text(page(p, R.id.viewpager), R.id.textViewShowTitleRecord));

		// record_id is the list position. The pager returns it as UpdatedEntryId with
		// RESULT_EDIT_OK so main can redraw that row.
		int position = pagerRequest.intent.getIntExtra("record_id", -1);
		assertEquals(Funcs.RESULT_EDIT_OK, shadowOf(p).getResultCode());
		assertEquals(position, shadowOf(p).getResultIntent().getIntExtra("UpdatedEntryId", -1));
		shadowOf(list).receiveResult(pagerRequest.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		TestApp.settle();
		ListView lv = list.findViewById(R.id.listViewRecords);
		// Child views are counted from the first visible row, so the position is offset by
		// getFirstVisiblePosition.
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		assertEquals("After", text(row, R.id.TextViewTitle));
	}

	@Test
	public void deleteFromPagerAsksThenRemovesEntryAndPhotos() throws Exception {
		String a = photo("a.png", 40, 30);
		int id = fullEntry(a);
		records_pager p = open(id);
		int position = pagerRequest.intent.getIntExtra("record_id", -1);

		p.findViewById(R.id.Delete).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.IsDeleteEntry), text(ask.getWindow().getDecorView(), R.id.textViewWarning));
		// Cancel leaves the pager open and the photo file in place.
		ask.findViewById(R.id.buttonCancel).performClick();
		TestApp.settle();
		assertFalse(p.isFinishing());
		assertTrue(new File(a).exists());

		p.findViewById(R.id.Delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonApply).performClick();
		TestApp.settle();
		assertTrue(p.isFinishing());
		// After Apply, the pager finishes with RESULT_DELETED_OK and the list position. The photo
		// file, the record and its extra rows are gone, and one deleted-item row holds the entry
		// type and guid g-1.
		assertEquals(Funcs.RESULT_DELETED_OK, shadowOf(p).getResultCode());
		assertEquals(position, shadowOf(p).getResultIntent().getIntExtra("UpdatedEntryId", -1));
		assertFalse(new File(a).exists());
		dbinterface dba = new dbinterface(ctx);
		try (Cursor rec = dba.Records_select(id, false); Cursor add = dba.RecordsADD_Select_By_Record_ID(id);
				Cursor del = dba.DeletedItems_select()) {
			assertEquals(0, rec.getCount());
			assertEquals(0, add.getCount());
			assertTrue(del.moveToFirst());
			assertEquals(Funcs.DeletedEntryType, del.getString(0));
			assertEquals("g-1", del.getString(1));
		} finally {
			dba.close();
		}

		// Once main gets the result, only the three sample entries remain and the total reads 3/3.
		shadowOf(list).receiveResult(pagerRequest.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		TestApp.settle();
		ListView lv = list.findViewById(R.id.listViewRecords);
		assertEquals(3, lv.getAdapter().getCount());
		for (int i = 0; i < 3; i++) assertFalse(lv.getAdapter().getItem(i).equals(id));
		assertEquals("TOTAL ENTRIES: 3/3", text(list.getWindow().getDecorView(), R.id.textViewTotalRecords));
	}

	@Test
	public void sendByMailAttachesCopiesAndTwitterNeedsItsApp() throws Exception {
		String a = photo("a.png", 40, 30);
		int id = fullEntry(a);
		records_pager p = open(id);

		p.findViewById(R.id.Send).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewMail).performClick();
		TestApp.settle();
		Intent mail = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// The subject is the title followed by " (Private Diary)", and the body is the note.
		assertEquals("Trip (Private Diary)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A long walk.", mail.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The attachment is a byte-for-byte copy named privatediary_<id>_<index>.jpg in the export
		// folder, even though the source is a PNG.
		File copy = new File(Funcs.SD_CARD_EXPORT_DIR, "privatediary_" + id + "_0.jpg");
		assertEquals(Arrays.asList(Uri.fromFile(copy)), files);
		assertArrayEquals(Files.readAllBytes(new File(a).toPath()), Files.readAllBytes(copy.toPath()));
		assertTrue(Funcs.DoNotNeedLockScreenTemp);
		// The 15-minute clean-up alarm (request code 0; the daily reminder has its own).
		boolean cleanup = false;
		// Any alarm with request code 0 that triggers within a minute of 15 minutes from now
		// counts; at 12:00 that is 12:14 to 12:16.
		for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			cleanup |= shadowOf(al.operation).getRequestCode() == 0
					&& Math.abs(al.getTriggerAtMs() - System.currentTimeMillis() - 15 * 60000L) < 60000;
		assertTrue(cleanup);

		// Without the Twitter app a warning shows; with it the text goes to its post screen.
		p.findViewById(R.id.Send).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewTwitter).performClick();
		TestApp.settle();
		assertEquals(ctx.getString(R.string.ErrorTwitter), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textViewWarning));
		// Registers the post activity with a text/plain ACTION_SEND filter so the intent resolves.
		// The text sent is the title, a newline, then the note.
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(twitter);
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addDataType("text/plain");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(twitter, f);
		p.findViewById(R.id.Send).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewTwitter).performClick();
		TestApp.settle();
		Intent tweet = shadowOf(p).getNextStartedActivity();
		assertEquals(twitter, tweet.getComponent());
		assertEquals("Trip\nA long walk.", tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuTogglesTopPanelBannerLeadsToMarketAndBackArrowCloses() throws Exception {
		records_pager p = open(entry(OLDER, "One", "", ""));
		View top = p.findViewById(R.id.TopLayout);
		// HideInterface toggles the top panel between GONE and VISIBLE.
		shadowOf(p).clickMenuItem(R.id.HideInterface);
		assertEquals(View.GONE, top.getVisibility());
		shadowOf(p).clickMenuItem(R.id.HideInterface);
		assertEquals(View.VISIBLE, top.getVisibility());

		View adv = p.findViewById(R.id.linearLayoutLocalAdv);
		assertEquals(View.VISIBLE, adv.getVisibility());
		// No ad loads, so the ad layout stays GONE while the own banner shows.
		assertEquals(View.GONE, p.findViewById(R.id.AdsLayoutShowRecord).getVisibility());
		adv.performClick();
		assertMarket(shadowOf(p).getNextStartedActivity());

		((ViewGroup) top).getChildAt(0).performClick();
		assertTrue(p.isFinishing());
	}

	@Test
	public void photoViewTakesTouchesBeforeItsImage_andFitsAnImageSetAfterLayout() {
		// The first touch arrives before any layout or image and must be handled. After a 100 by
		// 100 layout, a 50 by 20 image is fitted by min(100/50, 100/20) = 2.
		TouchImageView v = new TouchImageView(ctx, null);
		new FrameLayout(ctx).addView(v);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		v.dispatchTouchEvent(down);
		v.layout(0, 0, 100, 100);
		v.setImage(Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888), 100, 100);
		v.dispatchTouchEvent(down);
		assertEquals("pans and zooms by its own matrix", ImageView.ScaleType.MATRIX, v.getScaleType());
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		assertEquals("fitted to the view", 2f, m[Matrix.MSCALE_X], 1e-6);
	}

	/** main, the entry, Edit, a tap on its photo, "change orientation": the preview screen. */
	private ShadowActivity.IntentForResult previewRequest;

	private imagepreview openPreview(String photo) throws Exception {
		records_pager p = open(fullEntry(photo));
		p.findViewById(R.id.Edit).performClick();
		newrecord n = Robolectric.buildActivity(newrecord.class, shadowOf(p).getNextStartedActivityForResult().intent).setup().get();
		AdapterView<?> gallery = n.findViewById(R.id.galleryImages);
		// The click is repeated inside the wait until the latest dialog is a manage_photo_dialog,
		// because an early click may not open it yet.
		TestApp.waitFor(() -> { gallery.performItemClick(null, 0, 0); return ShadowDialog.getLatestDialog() instanceof app.garsanex.filter.manage_photo_dialog; });
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewChangeOrientation).performClick();
		TestApp.settle();
		previewRequest = shadowOf(n).getNextStartedActivityForResult();
		// ImagePath is the original photo, and the preview is built from this intent.
		assertEquals(photo, previewRequest.intent.getStringExtra("ImagePath"));
		return Robolectric.buildActivity(imagepreview.class, previewRequest.intent).setup().get();
	}

	@Test
	public void previewLeaveAsIsBackOrUnturnedSaveChangeNothing() throws Exception {
		String a = photo("a.png", 40, 30);
		imagepreview ip = openPreview(a);
		ip.findViewById(R.id.ButtonLeaveAsIs).performClick();
		assertTrue(ip.isFinishing());
		// -1 is Activity.RESULT_OK. Leave-as-is and back both finish with it.
		assertEquals(-1, shadowOf(ip).getResultCode());

		ip = Robolectric.buildActivity(imagepreview.class, previewRequest.intent).setup().get();
		ip.onBackPressed();
		assertTrue(ip.isFinishing());
		assertEquals(-1, shadowOf(ip).getResultCode());

		// Turned and turned back: Save writes nothing.
		imagepreview ip2 = Robolectric.buildActivity(imagepreview.class, previewRequest.intent).setup().get();
		// A left turn followed by a right turn returns the photo to its start. Save still finishes
		// with RESULT_OK but leaves the original file and writes no file at ImagePathNew.
		ip2.findViewById(R.id.ButtonLeft).performClick();
		ip2.findViewById(R.id.ButtonRight).performClick();
		ip2.findViewById(R.id.ButtonSave).performClick();
		TestApp.waitFor(ip2::isFinishing);
		assertEquals(-1, shadowOf(ip2).getResultCode());
		assertTrue(new File(a).exists());
		assertFalse(new File(previewRequest.intent.getStringExtra("ImagePathNew")).exists());
	}
}
