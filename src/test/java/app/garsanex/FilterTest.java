/*
 * Robolectric tests that seed the database, start main and open FilterSettings from its filter
 * button. Each test feeds the screen's result back to main the way the system would, then checks
 * main's list, totals, empty hint and filter icon. openFilter and back are used in pairs and share
 * the req field. pickDate and pickInList answer the date and list dialogs the screen opens. Most
 * tests also reopen the screen to check what it shows from the stored filter.
 */
package app.garsanex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;

import app.garsanex.db.dbinterface;
import app.garsanex.filter.FilterSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

import static app.garsanex.MainListTest.click;
import static app.garsanex.MainListTest.clickIn;
import static app.garsanex.MainListTest.day;
import static app.garsanex.MainListTest.start;
import static app.garsanex.MainListTest.text;
import static app.garsanex.MainListTest.titles;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The filter screen and its effect on main's list. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
	private Context ctx;

	@Before
	public void setUp() {
		TestApp.reset();
		ctx = RuntimeEnvironment.getApplication();
		// Stored before main first starts, so main reads it on that first start.
		ctx.getSharedPreferences("PRIVATEDIARYCONST", 0).edit().putBoolean("IsFirstLunch", true).commit();
	}

	private int add(String title, String cat, long date, String... tags) {
		dbinterface db = new dbinterface(ctx);
		// The date is passed in two places, and the guid is made from the title. Each tag is added
		// as a record extra of kind "Tag".
		int id = (int) db.Records_insert(0, date, title, "text", cat, date, "g-" + title);
		for (String t : tags) db.RecordsADD_insert(0, id, "Tag", t);
		db.close();
		return id;
	}

	private static long daysAgo(int n) {
		// The L makes the product long: 800 days is 69,120,000,000 ms, far beyond the int range.
		return System.currentTimeMillis() - n * 86400000L;
	}

	/** main's filter button: the started FilterSettings screen, with the request it was started by. */
	private ShadowActivity.IntentForResult req;

	private FilterSettings openFilter(main a) throws Exception {
		click(a, R.id.FilterButton);
		// The request is kept in req so that back can deliver the result to the same request; main
		// must use request code 99.
		req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FilterSettings.class.getName(), req.intent.getComponent().getClassName());
		assertEquals(99, req.requestCode);
		return Robolectric.buildActivity(FilterSettings.class, req.intent).setup().get();
	}

	/** The screen closes; main gets its result as the system would hand it back. */
	private void back(main a, FilterSettings f) throws Exception {
		assertTrue(f.isFinishing());
		// The code and intent the screen finished with are handed on unchanged.
		shadowOf(a).receiveResult(req.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		TestApp.settle();
	}

	/**
	 * The month is zero-based, as in DatePicker: (2024, 1, 1) is 1 February 2024.
	 */
	private static void pickDate(FilterSettings f, int from, int y, int m, int d) throws Exception {
		click(f, from);
		Dialog p = ShadowDialog.getLatestDialog();
		((DatePicker) p.findViewById(R.id.datePicker1)).updateDate(y, m, d);
		clickIn(p, R.id.buttonSelect);
	}

	/** Ticks the rows of a list dialog whose texts are given, then presses Select. */
	private static void pickInList(String... items) throws Exception {
		// Clicks every row whose text equals an item, so an item that is not in the list is
		// skipped silently.
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.lvCategory);
		for (String it : items)
			for (int i = 0; i < lv.getCount(); i++)
				if (lv.getItemAtPosition(i).toString().equals(it)) lv.performItemClick(null, i, 0);
		clickIn(d, R.id.buttonSelect);
	}

	private static int filterIcon(Activity a) {
		// Returns the drawable resource the button shows, to tell R.drawable.filter from
		// filter_full.
		return shadowOf(((ImageButton) a.findViewById(R.id.FilterButton)).getDrawable()).getCreatedFromResId();
	}

	// ---- date range ----

	@Test
	public void dateRangeFromAndToListsOnlyTheEntriesInTheRange() throws Exception {
		add("January", "Notes", day(2024, 0, 5, 9));
		add("February", "Notes", day(2024, 1, 10, 9));
		// 29 February at 23:00 checks that the To day is included up to its end.
		add("February end", "Notes", day(2024, 1, 29, 23));
		add("March", "Notes", day(2024, 2, 20, 9));
		main a = start();
		assertEquals(R.drawable.filter, filterIcon(a));
		FilterSettings f = openFilter(a);
		View range = f.findViewById(R.id.LLDateRange);
		// The range fields stay hidden until the check box is ticked.
		assertEquals(View.GONE, range.getVisibility());
		click(f, R.id.checkBoxDateRange);
		assertEquals(View.VISIBLE, range.getVisibility());
		pickDate(f, R.id.LLShowFrom, 2024, 1, 1);
		pickDate(f, R.id.LLShowTo, 2024, 1, 29);
		assertEquals("01", text(range, R.id.TopTextViewDate));
		assertEquals("February", text(range, R.id.TopTextViewMonth));
		assertEquals("2024", text(range, R.id.TopTextViewYEAR));
		assertEquals("29", text(range, R.id.TopTextViewDate2));
		click(f, R.id.buttonOK);
		// OK leaves RESULT_CANCELED, yet main's list is filtered once that result is handed over.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
		back(a, f);
		// Only the two February entries, newest first; 2/4 is the shown count over the total.
		assertEquals(Arrays.asList("February end", "February"), titles(a));
		assertEquals("TOTAL ENTRIES: 2/4", MainListTest.total(a));
		assertEquals(R.drawable.filter_full, filterIcon(a));

		// the screen opens again on the stored range
		f = openFilter(a);
		assertTrue(((android.widget.CheckBox) f.findViewById(R.id.checkBoxDateRange)).isChecked());
		assertEquals("29", text(f.findViewById(R.id.LLDateRange), R.id.TopTextViewDate2));
	}

	// ---- category ----

	@Test
	public void categoryListsTheCategoriesInUseAndOkShowsOnlyThePickedOne() throws Exception {
		add("Walk", "Travel", day(2024, 0, 5, 9));
		add("Plan", "Work", day(2024, 0, 6, 9));
		add("Flight", "Travel", day(2024, 0, 7, 9));
		main a = start();
		FilterSettings f = openFilter(a);
		click(f, R.id.spinnerListCategories);
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvCategory);
		assertEquals(3, lv.getCount()); // only the categories in use, after "All categories"
		assertEquals("All categories", lv.getItemAtPosition(0).toString());
		pickInList("Travel");
		assertEquals("Travel", text(f.getWindow().getDecorView(), R.id.spinnerListCategories));
		click(f, R.id.buttonOK);
		back(a, f);
		// Only the Travel entries, newest first.
		assertEquals(Arrays.asList("Flight", "Walk"), titles(a));
		assertEquals(R.drawable.filter_full, filterIcon(a));

		f = openFilter(a);
		assertEquals("Travel", text(f.getWindow().getDecorView(), R.id.spinnerListCategories));
		click(f, R.id.spinnerListCategories);
		// Picking All categories removes the filter, and the icon turns plain again.
		pickInList("All categories");
		click(f, R.id.buttonOK);
		back(a, f);
		assertEquals(3, titles(a).size());
		assertEquals(R.drawable.filter, filterIcon(a));
	}

	// ---- tags ----

	@Test
	public void tagsPickedListTheEntriesCarryingThemAlsoInsideTheRangeAndClearShowsAll() throws Exception {
		dbinterface db = new dbinterface(ctx);
		// Sea is also in the tag table; Family and Work exist only on records.
		db.Tag_insert(0, "Sea", "t-sea");
		db.close();
		add("Beach", "Travel", daysAgo(2), "Sea", "Family");
		add("Office", "Work", daysAgo(3), "Work");
		add("Picnic", "Travel", daysAgo(4), "Family");
		add("Old swim", "Travel", daysAgo(800), "Sea");
		main a = start();
		FilterSettings f = openFilter(a);
		click(f, R.id.editTextSetTag);
		pickInList("Sea", "Family");
		String tags = text(f.getWindow().getDecorView(), R.id.editTextSetTag);
		// The order of the joined tags is not fixed, so both orders pass.
		assertTrue(tags, tags.equals("Family, Sea") || tags.equals("Sea, Family"));
		click(f, R.id.buttonOK);
		back(a, f);
		// Entries that carry either tag are listed, newest first; Beach appears once although it
		// has both.
		assertEquals(Arrays.asList("Beach", "Picnic", "Old swim"), titles(a));

		f = openFilter(a);
		click(f, R.id.checkBoxDateRange); // the default range: the last year up to today
		click(f, R.id.buttonOK);
		back(a, f);
		// Old swim, 800 days back, falls outside the default one-year range.
		assertEquals(Arrays.asList("Beach", "Picnic"), titles(a));

		f = openFilter(a);
		((ViewGroup) f.findViewById(R.id.LLTags)).getChildAt(1).performClick(); // the clear button
		assertEquals("", text(f.getWindow().getDecorView(), R.id.editTextSetTag));
		click(f, R.id.buttonOK);
		back(a, f);
		// With the tags cleared, three entries remain, because the date range is still set.
		assertEquals(3, titles(a).size());

		// CheckBoxDisableTags lives in the default preferences and hides both the tag row and its
		// label.
		android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("CheckBoxDisableTags", true).commit();
		f = openFilter(a);
		assertEquals(View.GONE, f.findViewById(R.id.LLTags).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.TextViewShowTags).getVisibility());
	}

	// ---- empty result, cancel, back and clear all ----

	@Test
	public void emptyResultShowsTheHintCancelAndBackKeepTheListAndClearAllResets() throws Exception {
		add("Only", "Notes", day(2024, 0, 5, 9));
		add("Other", "Ideas", day(2024, 0, 6, 9));
		main a = start();
		FilterSettings f = openFilter(a);
		click(f, R.id.checkBoxDateRange);
		pickDate(f, R.id.LLShowFrom, 2023, 5, 1);
		// June 2023 (month 5) holds none of the January 2024 entries.
		pickDate(f, R.id.LLShowTo, 2023, 5, 2);
		click(f, R.id.buttonOK);
		back(a, f);
		assertEquals(0, titles(a).size());
		// An empty result shows the hint that points to the filter settings.
		assertEquals(View.VISIBLE, a.findViewById(R.id.LLEntriesNotFound).getVisibility());
		assertEquals(ctx.getString(R.string.CheckFilterSettings), text(a.getWindow().getDecorView(), R.id.textCheckFilterSettings));

		f = openFilter(a);
		click(f, R.id.spinnerListCategories);
		pickInList("Notes");
		// Cancel must drop the Notes pick made just before it.
		click(f, R.id.buttonCancel);
		back(a, f);
		f = openFilter(a);
		// Back finishes with RESULT_OK and changes nothing. The stored category is still empty,
		// and the "?" default proves the key exists.
		f.onBackPressed();
		back(a, f);
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals(0, titles(a).size());
		assertEquals("", ctx.getSharedPreferences("PRIVATEDIARYCONST", 0).getString("ShownCategory", "?"));

		f = openFilter(a);
		click(f, R.id.spinnerListCategories);
		pickInList("Notes");
		// Clear all resets the screen: no range, all categories, and From a year back.
		click(f, R.id.buttonClearAll);
		assertFalse(((android.widget.CheckBox) f.findViewById(R.id.checkBoxDateRange)).isChecked());
		assertEquals("All categories", text(f.getWindow().getDecorView(), R.id.spinnerListCategories));
		Calendar now = Calendar.getInstance();
		assertEquals(String.valueOf(now.get(Calendar.YEAR) - 1), text(f.getWindow().getDecorView(), R.id.TopTextViewYEAR));
		click(f, R.id.buttonOK);
		back(a, f);
		// Both entries return newest first, the hint is hidden and the icon is plain.
		assertEquals(Arrays.asList("Other", "Only"), titles(a));
		assertEquals(View.GONE, a.findViewById(R.id.LLEntriesNotFound).getVisibility());
		assertEquals(R.drawable.filter, filterIcon(a));
	}
}
