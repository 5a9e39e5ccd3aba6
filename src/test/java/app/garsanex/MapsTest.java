/*
 * Robolectric tests of MapsActivity as opened from newrecord's location button. Each test sets a
 * last known GPS fix, opens the map through openMap, and drives the marker, the drag callbacks and
 * the buttons. It then hands the map's result back to newrecord through the request captured on
 * opening. Address checks go through address, which waits because lookups finish later.
 */
package app.garsanex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import app.garsanex.stubs.GeocoderStandIn;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static app.garsanex.NewRecordTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MapsActivity: picking the entry's location from newrecord's location button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class MapsTest {

	@Before
	public void setUp() {
		TestApp.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// Default fix; tests needing none or another point call here again before opening the map.
		here(48.8584, 2.2945);
	}

	/**
	 * A latitude of exactly 0 stores a null location, used as "no fix"; lon is then ignored, so
	 * here(0, 0) leaves no location at all.
	 */
	static void here(double lat, double lon) {
		Location l = null;
		if (lat != 0) {
			l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lon);
		}
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/**
	 * Keeps the request newrecord started in req[0] so the caller can pass the map's result back
	 * with receiveResult; the map is built from that same intent.
	 */
	static ActivityController<MapsActivity> openMap(newrecord a, IntentForResult[] req) {
		a.findViewById(R.id.buttonGetLocation).performClick();
		req[0] = shadowOf(a).getNextStartedActivityForResult();
		return Robolectric.buildActivity(MapsActivity.class, req[0].intent).setup();
	}

	/** The one marker the screen keeps on its map (null before it places one). */
	static Marker marker(MapsActivity ma) {
		// Read by reflection, so renaming the field breaks every marker check.
		return ReflectionHelpers.getField(ma, "myMarker");
	}

	/**
	 * The wait in TestApp.waitFor is the check; the expected text is returned unchanged.
	 */
	static String address(MapsActivity ma, String expected) throws Exception {
		TestApp.waitFor(() -> text(ma, R.id.editTextNoteLocation).equals(expected));
		return expected;
	}

	@Test
	public void currentLocation_addressFound_saveStoresItWithTheEntry() throws Exception {
		newrecord a = openNew(startMain(), null).get();
		type(a, R.id.editTextNoteTitle, "Trip");
		IntentForResult[] req = new IntentForResult[1];
		MapsActivity ma = openMap(a, req).get();

		// The marker is already at the setUp fix right after setup, while the address arrives
		// afterwards.
		assertEquals(48.8584, marker(ma).getPosition().latitude, 1e-9);
		address(ma, "Paris, Champ de Mars");

		ma.findViewById(R.id.IBSave).performClick();
		assertTrue(ma.isFinishing());
		// The map's result is fed to newrecord by hand through the captured request.
		shadowOf(a).receiveResult(req[0].intent, shadowOf(ma).getResultCode(), shadowOf(ma).getResultIntent());
		assertEquals("Paris, Champ de Mars", text(a, R.id.buttonGetLocation));
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttonDeleteLocation).getVisibility());
		a.findViewById(R.id.IBCloseAndSave).performClick();
		int id = idOf("Trip");
		// The place is stored as three extras rows, each value as text.
		assertEquals(List.of("Paris, Champ de Mars"), extras(id, "Location"));
		assertEquals(List.of("48.8584"), extras(id, "latitude"));
		assertEquals(List.of("2.2945"), extras(id, "longitude"));
	}

	@Test
	public void savedLocation_dragLooksUp_myLocation_closeReturnsNothing() throws Exception {
		int id = storeEntry("Stored", System.currentTimeMillis(), "Location", "Somewhere in London",
				"longitude", "-0.1278", "latitude", "51.5074");
		newrecord a = openEdit(startMain(), id, null).get();
		IntentForResult[] req = new IntentForResult[1];
		MapsActivity ma = openMap(a, req).get();
		TestApp.settle();
		Marker marker = marker(ma);
		assertEquals(51.5074, marker.getPosition().latitude, 1e-9);
		assertEquals("Somewhere in London", text(ma, R.id.editTextNoteLocation));

		// Starting a drag shows the loading text at once; the lookup for the moved point runs only
		// from onMarkerDragEnd, after setPosition.
		ma.onMarkerDragStart(marker);
		assertEquals(ma.getString(R.string.LoadingAddress), text(ma, R.id.editTextNoteLocation));
		marker.setPosition(new LatLng(51.5080, -0.1281));
		ma.onMarkerDragEnd(marker);
		address(ma, "London, Trafalgar Square");

		ma.findViewById(R.id.getLocationButton).performClick();
		// The my-location button moves the same marker object rather than adding another.
		assertSame(marker, marker(ma));
		assertEquals(48.8584, marker.getPosition().latitude, 1e-9);
		address(ma, "Paris, Champ de Mars");

		// Back ends with RESULT_CANCELED and no data, so newrecord keeps its earlier address.
		ma.onBackPressed();
		assertTrue(ma.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ma).getResultCode());
		assertNull(shadowOf(ma).getResultIntent());
		shadowOf(a).receiveResult(req[0].intent, Activity.RESULT_CANCELED, null);
		assertEquals("Somewhere in London", text(a, R.id.buttonGetLocation));
	}

	@Test
	public void noFixOrNoAddress_saySo_zeroCoordinatesMeanNoLocation() throws Exception {
		here(0, 0);
		newrecord a = openNew(startMain(), null).get();
		IntentForResult[] req = new IntentForResult[1];
		MapsActivity ma = openMap(a, req).get();
		assertEquals(ma.getString(R.string.CantFindLocation), text(ma, R.id.editTextNoteLocation));
		assertNull(marker(ma));
		// Saving without a point leaves newrecord with no location: the default button label, and
		// the delete button hidden.
		ma.findViewById(R.id.IBSave).performClick();
		shadowOf(a).receiveResult(req[0].intent, shadowOf(ma).getResultCode(), shadowOf(ma).getResultIntent());
		assertEquals(a.getString(R.string.GetLocation), text(a, R.id.buttonGetLocation));
		assertEquals(View.GONE, a.findViewById(R.id.buttonDeleteLocation).getVisibility());

		// A fix without a known address: the marker is placed but the field shows
		// CantDetectAddress. This openMap overwrites req[0].
		here(10.0, 10.0);
		ma = openMap(a, req).get();
		address(ma, ma.getString(R.string.CantDetectAddress));
		assertEquals(10.0, marker(ma).getPosition().latitude, 1e-9);
	}

	@Test
	public void mapArrivingAfterTheConnectionStillShowsThePoint() throws Exception {
		// Play services may connect the location client before getMapAsync hands the map over
		for (double lat : new double[] {0, 51.5074}) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class);
			if (lat != 0) i.putExtra(MapsActivity.EXT_Latitude, lat).putExtra(MapsActivity.EXT_Longitud, -0.1278);
			// Only create and start run here, so the client and the map are then set up by hand,
			// with the client connected first.
			MapsActivity ma = Robolectric.buildActivity(MapsActivity.class, i).create().start().get();
			ReflectionHelpers.callInstanceMethod(ma, "setUpGoogleApiClientIfNeeded");
			((GoogleApiClient) ReflectionHelpers.getField(ma, "mGoogleApiClient")).connect();
			ReflectionHelpers.callInstanceMethod(ma, "setUpMapIfNeeded");
			// Without extras the marker falls back to the setUp fix.
			assertEquals(lat != 0 ? lat : 48.8584, marker(ma).getPosition().latitude, 1e-9);
		}
	}
}
