/*
 * Tests that an entry's weather is fetched from a local test server (WeatherServer), stored, and
 * shown in three places: the edit screen's button, the list row and the pager page. Each test
 * starts from TestApp.reset() and points the static RemoteFetch.WEATHER_URL at that server, then
 * drives the screens through the NewRecordTest helpers. The stored form is one "Weather" extra,
 * "icon|temp|humidity|pressure|code". Some tests build it through the edit screen and others write
 * it straight to storage with storeEntry.
 */
package app.garsanex;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.garsanex.Weather.RemoteFetch;
import app.garsanex.stubs.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static app.garsanex.NewRecordTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The entry's weather from the weather service (WeatherServer), stored and shown. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	/**
	 * Captured before setUp changes it. The URL is a static field and Robolectric keeps statics
	 * between tests, so tearDown must restore it.
	 */
	private final String defaultUrl = RemoteFetch.WEATHER_URL;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		// The server is started only after reset, so it runs against a freshly emptied storage.
		RemoteFetch.WEATHER_URL = WeatherServer.start();
	}

	@After
	public void tearDown() {
		// Without this, later tests would still call the test server, or the broken "/missing"
		// path that one test sets.
		RemoteFetch.WEATHER_URL = defaultUrl;
	}

	/** The map screen's answer for London (MapsTest runs the map itself). */
	static void setLocation(newrecord a, double lat, double lon) throws Exception {
		a.findViewById(R.id.buttonGetLocation).performClick();
		// The location button starts the map screen for a result. That request is answered here
		// directly, without running the map.
		IntentForResult map = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra("LocationString", "London")
				.putExtra("LocationLatitude", lat).putExtra("LocationLongitud", lon));
	}

	static String fetch(newrecord a) throws Exception {
		a.findViewById(R.id.buttonGetWeather).performClick();
		// Polls the main looper until the button is enabled again, which the test treats as the
		// end of the background fetch. It gives up with an AssertionError after 10 s.
		TestApp.waitFor(() -> a.findViewById(R.id.buttonGetWeather).isEnabled());
		// The button's label carries the result, such as "11 ℃, Light rain", or GetWeather when
		// nothing was fetched.
		return text(a, R.id.buttonGetWeather);
	}

	/** The entry's page in the pager that a tap on its list row opens. */
	static View page(main m, int id) throws Exception {
		ListView lv = m.findViewById(R.id.listViewRecords);
		lv.performItemClick(null, position(lv, id), id);
		// The list tap starts records_pager for a result, so the pager is built here from that
		// intent.
		records_pager p = Robolectric.buildActivity(records_pager.class, shadowOf(m).getNextStartedActivityForResult().intent).setup().get();
		TestApp.settle();
		ViewPager vp = p.findViewById(R.id.viewpager);
		// Asks the adapter for the fragment at the current item to reach that entry's view.
		return ((Fragment) vp.getAdapter().instantiateItem(vp, vp.getCurrentItem())).getView();
	}

	@Test
	public void getWeather_shownSavedAndShownInListAndEntry() throws Exception {
		main m = startMain();
		// Holds the request newrecord was opened with, so its result can be passed back to main
		// later.
		IntentForResult[] req = new IntentForResult[1];
		newrecord a = openNew(m, req).get();
		type(a, R.id.editTextNoteTitle, "Rainy day");
		setLocation(a, 51.5085, -0.1257);
		assertEquals("11 ℃, Light rain", fetch(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttonDeleteWeather).getVisibility());
		a.findViewById(R.id.IBCloseAndSave).performClick();
		int id = idOf("Rainy day");
		// The fields are icon|temp|humidity|pressure|code. The page below reads 87 as humidity %
		// and 757 as pressure in mmHg.
		assertEquals(List.of("weather_rainy|11|87|757|500"), extras(id, "Weather"));

		// Passing newrecord's result back to main is what makes the list show the new entry.
		shadowOf(m).receiveResult(req[0].intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		TestApp.settle();
		View row = row(m, id);
		assertEquals(m.getString(R.string.weather_rainy), ((TextView) row.findViewById(R.id.textViewWeatherIcon)).getText().toString());
		// The list drops the space that the edit button keeps ("11 ℃").
		assertEquals("11℃", ((TextView) row.findViewById(R.id.textViewWeather)).getText().toString());

		View page = page(m, id);
		assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutWeather).getVisibility());
		assertEquals(m.getString(R.string.weather_rainy), ((TextView) page.findViewById(R.id.weather_icon)).getText().toString());
		assertEquals("LIGHT RAIN", ((TextView) page.findViewById(R.id.weather_descr)).getText().toString());
		assertEquals("11℃", ((TextView) page.findViewById(R.id.weather_temp)).getText().toString());
		assertEquals("Humidity: 87%\nPressure: 757 mmHg", ((TextView) page.findViewById(R.id.weather_details)).getText().toString());
	}

	@Test
	public void fahrenheitOption_andDeleteWeather() throws Exception {
		int id = storeEntry("Stored", System.currentTimeMillis(), "Location", "London", "longitude", "-0.1257",
				"latitude", "51.5085", "Weather", "weather_rainy|11|87|757|500");
		// Committed before startMain, so the setting is in place when the screens first read it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putBoolean("ShowDegreeInFahrenheits", true).commit();
		main m = startMain();
		// The stored value stays 11 ℃. 11 × 9/5 + 32 = 51.8 is shown as 51, so the fraction is
		// dropped.
		assertEquals("51°F", ((TextView) row(m, id).findViewById(R.id.textViewWeather)).getText().toString());
		assertEquals("51°F", ((TextView) page(m, id).findViewById(R.id.weather_temp)).getText().toString());
		newrecord a = openEdit(m, id, null).get();
		assertEquals("51 °F, Light rain", text(a, R.id.buttonGetWeather));
		assertEquals("51 °F, Light rain", fetch(a));

		a.findViewById(R.id.buttonDeleteWeather).performClick();
		assertEquals(a.getString(R.string.GetWeather), text(a, R.id.buttonGetWeather));
		assertEquals(View.GONE, a.findViewById(R.id.buttonDeleteWeather).getVisibility());
		a.findViewById(R.id.IBCloseAndSave).performClick();
		// Deleting the weather removes only the "Weather" extra. The assertion below checks that
		// Location survives.
		assertEquals(List.of(), extras(id, "Weather"));
		assertEquals(List.of("London"), extras(id, "Location"));
	}

	@Test
	public void storedCodeMissingFromTheList_entryStillShownAndOpensForEditing() throws Exception {
		// 999 is a code missing from the app's list, unlike 500, which gives "Light rain".
		int id = storeEntry("Odd code", System.currentTimeMillis(), "Weather", "weather_rainy|11|87|757|999");
		main m = startMain();
		View page = page(m, id);
		assertEquals("Odd code", ((TextView) page.findViewById(R.id.textViewShowTitleRecord)).getText().toString());
		assertEquals("11℃", ((TextView) page.findViewById(R.id.weather_temp)).getText().toString());
		// With no description for the code, the label ends in ", " with nothing after it.
		assertEquals("11 ℃, ", text(openEdit(m, id, null).get(), R.id.buttonGetWeather));
	}

	@Test
	public void withoutLocationOrService_saysSoAndStoresNothing() throws Exception {
		newrecord a = openNew(startMain(), null).get();
		type(a, R.id.editTextNoteTitle, "No weather");
		// No location is set yet, so the fetch is refused with a toast.
		a.findViewById(R.id.buttonGetWeather).performClick();
		TestApp.settle();
		assertEquals(a.getString(R.string.GetLocationFirst), ShadowToast.getTextOfLatestToast());

		setLocation(a, 51.5085, -0.1257);
		// Breaks the request path so the fetch finds no weather. The button falls back to
		// GetWeather and a weather_not_found toast shows.
		RemoteFetch.WEATHER_URL = RemoteFetch.WEATHER_URL.replace("/data/2.5/weather", "/missing");
		assertEquals(a.getString(R.string.GetWeather), fetch(a));
		assertEquals(a.getString(R.string.weather_not_found), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.IBCloseAndSave).performClick();
		assertEquals(List.of(), extras(idOf("No weather"), "Weather"));
	}

	@Test
	public void listRowShowsZeroDegreesForStoredWeatherWithoutTemperature() throws Exception {
		// Only the icon field is stored, so the row's temperature comes out as 0℃.
		int id = storeEntry("Icon only", System.currentTimeMillis(), "Weather", "weather_rainy");
		assertEquals("0℃", ((TextView) row(startMain(), id).findViewById(R.id.textViewWeather)).getText().toString());
	}
}
