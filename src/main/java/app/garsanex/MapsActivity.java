/*
 * Lets the user choose a location on a map and returns the chosen coordinates and address text to
 * the caller. onResume requests the map asynchronously and connects a location client. Whichever
 * of onMapReady and onConnected runs second places a draggable marker. The marker goes either on
 * the point passed in the intent extras or on the device's last known location. Ending a marker
 * drag starts GetAddressTask, which reverse-geocodes on a background thread, stores the new
 * coordinates in the shared fields and writes the address into the text box. CloseSaveActivity
 * returns the text and both fields as the activity result.
 */
package app.garsanex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapsActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerDragListener,
        OnMapReadyCallback {

    /**
     * Extra keys the caller uses to pass a starting note text and coordinates; the result uses
     * different keys, set in CloseSaveActivity.
     */
    public static final String EXT_LocationText = "LocationText";
    public static final String EXT_Latitude = "Latitude";
    public static final String EXT_Longitud = "Longitud";

    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    private SharedPreferences MenuSettings;
    /**
     * Both values at exactly 0.0 mean no point is chosen; onConnected and getAddressString both
     * test for that pair.
     */
    private volatile double mLatitude, mLongitud; // written by GetAddressTask off the UI thread
    private EditText mNoteLocationText;
    private Marker myMarker;
    private Boolean isFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is set only
        // when Funcs.isNeededPassCode is true on Honeycomb or newer.
        if (Funcs.isNeededPassCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_maps);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        TableLayout temp = (TableLayout) findViewById(R.id.MainMapLayout);
        temp.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));

        MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Integer.valueOf throws NumberFormatException if the stored string is not a number;
        // ThemeStyle 0 selects the plain button drawable and any other value the _nd one.
        int ThemeStyle = Integer.valueOf(MenuSettings.getString("ChangeTheme", "0"));

        // For each of the three buttons the transparent preference wins over the theme: true gives
        // the _tr drawable, otherwise the theme decides.
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false) == true) {
            ((ImageButton) findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states_tr);
        } else if (ThemeStyle == 0) {
            ((ImageButton) findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states);
        } else {
            ((ImageButton) findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states_nd);
        }

        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false) == true) {
            ((ImageButton) findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states_tr);
        } else if (ThemeStyle == 0) {
            ((ImageButton) findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states);
        } else {
            ((ImageButton) findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states_nd);
        }

        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false) == true) {
            ((ImageButton) findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states_tr);
        } else if (ThemeStyle == 0) {
            ((ImageButton) findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states);
        } else {
            ((ImageButton) findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states_nd);
        }

        mNoteLocationText = (EditText) findViewById(R.id.editTextNoteLocation);

        //Get info from previous activity:
        Bundle extras = getIntent().getExtras();
        // Missing extras leave both coordinates at 0.0, so onConnected later falls back to the
        // device location; getDouble also gives 0.0 for an absent key, with the same effect.
        if (extras != null) {
            mNoteLocationText.setText(extras.getString(EXT_LocationText));
            mLatitude = extras.getDouble(EXT_Latitude);
            mLongitud = extras.getDouble(EXT_Longitud);
        } else {
            mLatitude = 0.0;
            mLongitud = 0.0;
        }
    }

    /**
     * Runs the geocoder lookup off the UI thread; onPreExecute and onPostExecute run on the UI
     * thread, so only they touch the EditText.
     */
    private class GetAddressTask extends AsyncTask<LatLng, Void, String> {

        @Override
        protected void onPreExecute() {
            mNoteLocationText.setText(R.string.LoadingAddress);
        }

        @Override
        protected String doInBackground(LatLng... latLngs) {
            // Only the first LatLng is used; both callers pass exactly one.
            return getAddressString(latLngs[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            showAddress(result);
        }

        private void showAddress(String address) {
            String newAddress = address.replace("null,", "");
            newAddress = newAddress.replace("null", "");
            newAddress = newAddress.trim();
            mNoteLocationText.setText(newAddress);
        }
    }

    private void setUpMapIfNeeded() {
        // Once onMapReady has stored the map this does nothing, so repeated onResume calls request
        // the map only until it arrives.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    private void setUpGoogleApiClientIfNeeded() {
        // Built once and reused; onResume connects it each time and onPause disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Leaves without calling setResult, so the caller receives RESULT_CANCELED.
     */
    public void ClickButtonClose(View v) {
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Applies the same right-sliding transition as the other exit paths before the default
            // key handling runs.
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.mMap = map;
        if (this.mMap != null) {
            this.mMap.setOnMarkerDragListener(this);
            // The client may have connected before the map arrived; place the point now.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                onConnected(null);
            }
        }
    }

    @Override
    public void onConnected(Bundle arg0) {
        // With no saved point, use the device's last known location and look up its address. With
        // a saved point, only show it, so the text passed in is kept. Without the map yet,
        // onMapReady does this once the map arrives.
        if (mLatitude == 0.0 && mLongitud == 0.0) {
            if (mMap != null) {
                ToMyLocation();
            }
        } else {
            if (mMap != null) {
                ToMyExistLocation();
            }
        }
    }

    /**
     * Places or moves the marker on the stored coordinates without a geocoder lookup, so the note
     * text from the caller stays in the box.
     */
    private void ToMyExistLocation() {
        LatLng CurrentLocation = new LatLng(mLatitude, mLongitud);

        if (myMarker == null) {
            myMarker = mMap.addMarker(new MarkerOptions().position(CurrentLocation).draggable(true));
            myMarker.setTitle(getResources().getString(R.string.YourLocation));
        } else {
            myMarker.setPosition(CurrentLocation);
        }
        myMarker.showInfoWindow();
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(CurrentLocation, 14));
    }

    /**
     * Click handler for the location button; it jumps to the device position even when a saved
     * point exists, and the lookup then overwrites the stored coordinates.
     */
    public void showMyLocation(View View) {
        if (mMap != null) {
            ToMyLocation();
        }
    }

    private void ToMyLocation() {
        // Does nothing while the client is disconnected, since getLastLocation needs a connected
        // client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // getLastLocation gives null when the device has no recent fix; the box then shows the
            // failure text and the coordinates stay unchanged.
            if (mLastLocation != null) {
                LatLng CurrentLocation = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

                if (myMarker == null) {
                    myMarker = mMap.addMarker(new MarkerOptions().position(CurrentLocation).draggable(true));
                    myMarker.setTitle(getResources().getString(R.string.YourLocation));
                } else {
                    myMarker.setPosition(CurrentLocation);
                }
                myMarker.showInfoWindow();
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(CurrentLocation, 14));
                // The coordinates are stored by getAddressString on the background thread, not
                // here, so saving before that task runs returns the previous values.
                new GetAddressTask().execute(CurrentLocation);
            } else {
                mNoteLocationText.setText(getResources().getString(R.string.CantFindLocation));
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed or suspended connection only shows the failure text; the next onResume connects
        // again.
        mNoteLocationText.setText(getResources().getString(R.string.CantFindLocation));
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        mNoteLocationText.setText(getResources().getString(R.string.CantFindLocation));
    }

    @Override
    public void onMarkerDrag(Marker arg0) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // The marker already sits at the drag position; getAddressString records it as the new
        // coordinates.
        LatLng dragPosition = marker.getPosition();
        myMarker.showInfoWindow();
        new GetAddressTask().execute(dragPosition);
    }

    @Override
    public void onMarkerDragStart(Marker arg0) {
        // Hides the info window during the drag and shows the loading text until the new lookup
        // finishes.
        myMarker.hideInfoWindow();
        mNoteLocationText.setText(getResources().getString(R.string.LoadingAddress));
    }

    /**
     * Runs on the GetAddressTask background thread and returns "line2, line1, line0" of the first
     * geocoder match.
     */
    public String getAddressString(LatLng latLng) {
        try {
            Geocoder geocoder = new Geocoder(this);
            double latitude = latLng.latitude;
            double longitude = latLng.longitude;
            // The point (0, 0) counts as no location: the coordinates are reset and the failure
            // text is returned without a lookup.
            if (latitude != 0.0 || longitude != 0.0) {
                mLatitude = latitude;
                mLongitud = longitude;

                // An empty list makes get(0) throw; that, like any geocoder IOException, ends in
                // the CantDetectAddress text with the coordinates already updated.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                Address address = addresses.get(0);

                return String.format("%s, %s, %s", address.getAddressLine(2), address.getAddressLine(1), address.getAddressLine(0));
            } else {
                mLatitude = 0.0;
                mLongitud = 0.0;
                return getResources().getString(R.string.CantFindLocation);
            }
        } catch (Exception e) {
            return getResources().getString(R.string.CantDetectAddress);
        }
    }

    public void CloseActivity(View view) {
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    public void CloseSaveActivity(View view) {
        Intent output = new Intent();
        // The result keys differ from the EXT_ input keys; the text is whatever the box holds,
        // which may be a loading or failure message.
        output.putExtra("LocationString", mNoteLocationText.getText().toString());
        output.putExtra("LocationLatitude", mLatitude);
        output.putExtra("LocationLongitud", mLongitud);
        setResult(RESULT_OK, output);
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with connect in onResume; after reconnecting, onConnected places the marker again.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        Funcs.PassLockerOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Funcs.PassLockerOnResume(this);

        setUpMapIfNeeded();
        setUpGoogleApiClientIfNeeded();
        // setUpGoogleApiClientIfNeeded has just ensured the client is non-null.
        mGoogleApiClient.connect();
    }

}
