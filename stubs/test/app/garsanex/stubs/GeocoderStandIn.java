// Stand-in for the device's geocoding service behind android.location.Geocoder (a part of the phone
// that the host lacks): a Robolectric shadow that answers a reverse look-up from a small table of
// places, with the address lines of the places within about 100 m of the point, else none.
// Used only by tests (@Config(shadows = GeocoderStandIn.class)).
package app.garsanex.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderStandIn {

	/** The places: latitude, longitude and their address lines. */
	static final Object[][] PLACES = {
			{48.8584, 2.2945, "Champ de Mars", "Paris"},
			{51.5080, -0.1281, "Trafalgar Square", "London"}};

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		for (Object[] place : PLACES)
			if (Math.abs((Double) place[0] - latitude) < 0.001 && Math.abs((Double) place[1] - longitude) < 0.001 && found.size() < maxResults) {
				Address address = new Address(Locale.UK);
				for (int line = 2; line < place.length; line++)
					address.setAddressLine(line - 2, (String) place[line]);
				found.add(address);
			}
		return found;
	}
}
