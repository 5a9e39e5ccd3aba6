/*
 * Shows a stored location read-only on a map, with the note text from the intent displayed in the
 * marker's info window, beside a banner ad area. onCreate reads the note and coordinates from the
 * extras and builds the banner through MakeADV. onResume loads an ad and requests the map, and
 * onMapReady installs the info window adapter and places a fixed marker. The ad listener switches
 * between the banner layout and a local layout depending on whether an ad has loaded. Both close
 * handlers only finish the activity and set no result.
 */
package app.garsanex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsEntryActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Same extra keys that MapsActivity reads for its input.
     */
    public static final String EXT_LocationText = "LocationText";
    public static final String EXT_Latitude = "Latitude";
    public static final String EXT_Longitud = "Longitud";
    private GoogleMap mMap;
    private SharedPreferences MenuSettings;
    private double mLatitude, mLongitud;
    /**
     * Holds the note as a plain string; without extras it stays null.
     */
    private String mNoteLocationText;
    private Marker myMarker;
    private Boolean isFinish = false;
    private AdView adView;
    private AdRequest adRequest;
    private boolean AdsIsLoading = false;
    private LinearLayout linearLayoutLocalAdv;
    private LinearLayout AdsLayoutShowRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        if (Funcs.isNeededPassCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_entry_map);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        TableLayout temp = (TableLayout) findViewById(R.id.MainEntryMapLayout);
        temp.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));

        MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int ThemeStyle = Integer.valueOf(MenuSettings.getString("ChangeTheme", "0"));

        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false) == true) {
            ((ImageButton) findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states_tr);
        } else if (ThemeStyle == 0) {
            ((ImageButton) findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states);
        } else {
            ((ImageButton) findViewById(R.id.getLocationButton)).setBackgroundResource(R.drawable.main_button_states_nd);
        }

        //Get info from previous activity:
        Bundle extras = getIntent().getExtras();
        // Without extras the marker and camera go to (0, 0).
        if (extras != null) {
            mNoteLocationText = extras.getString(EXT_LocationText);
            mLatitude = extras.getDouble(EXT_Latitude);
            mLongitud = extras.getDouble(EXT_Longitud);
        } else {
            mLatitude = 0.0;
            mLongitud = 0.0;
        }

        // MakeADV must run here because onResume and onPause use adView without a null check.
        MakeADV();
    }

    /**
     * Removes and destroys the banner found by its tag before creating a new one, so repeated
     * calls do not stack banners. This method loads no ad; onResume and onConfigurationChanged
     * do that. The local layout shows until an ad has loaded.
     */
    private void MakeADV() {
        linearLayoutLocalAdv = ((LinearLayout) findViewById(R.id.linearLayoutLocalAdv));
        AdsLayoutShowRecord = ((LinearLayout) findViewById(R.id.AdsLayoutShowRecord));

        if (AdsLayoutShowRecord.findViewWithTag("AdBanner") != null) {
            AdsLayoutShowRecord.removeView(adView);
            adView.destroy();
        }

        linearLayoutLocalAdv.setVisibility(View.VISIBLE);
        AdsLayoutShowRecord.setVisibility(View.GONE);

        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Funcs.AdModAppIdentifier);
        adView.setTag("AdBanner");
        // onAdLoaded shows the banner layout and hides the local one, and onAdFailedToLoad does
        // the reverse, so the local layout stays visible whenever no ad has arrived.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdsIsLoading = false;
                linearLayoutLocalAdv.setVisibility(View.GONE);
                AdsLayoutShowRecord.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdsIsLoading = false;
                linearLayoutLocalAdv.setVisibility(View.VISIBLE);
                AdsLayoutShowRecord.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                // Opening an ad builds a fresh request and starts a new load on the same banner.
                adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build();
                adView.loadAd(adRequest);
                AdsIsLoading = true;
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
        AdsLayoutShowRecord.addView(adView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // MakeADV swaps in a new, unloaded banner, so a load is requested straight after.
        MakeADV();

        adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
        AdsIsLoading = true;
    }

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.mMap = map;
        if (this.mMap != null) {

            // getInfoWindow returning null keeps the default window frame, and getInfoContents
            // supplies the inner view showing mNoteLocationText.
            this.mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker arg0) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {

                    marker.hideInfoWindow();

                    View v = getLayoutInflater().inflate(R.layout.marker_info, null);
                    TextView myMarkerText = (TextView) v.findViewById(R.id.markerTextView);
                    myMarkerText.setText(mNoteLocationText);
                    return v;
                }
            });
            // The marker is placed as soon as the map exists; no location client is used on this
            // screen.
            ToMyExistLocation();
        }
    }

    private void ToMyExistLocation() {
        LatLng CurrentLocation = new LatLng(mLatitude, mLongitud);

        if (myMarker == null) {
            // Not draggable, so the stored point cannot be changed here.
            myMarker = mMap.addMarker(new MarkerOptions().position(CurrentLocation));
        } else {
            myMarker.setPosition(CurrentLocation);
        }
        myMarker.showInfoWindow();
        // moveCamera jumps to the point without animation, unlike the animated camera in
        // MapsActivity.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CurrentLocation, 14));
    }

    /**
     * The location button recentres on the stored point, not on the device position.
     */
    public void showMyLocation(View View) {
        if (mMap != null) {
            ToMyExistLocation();
        }
    }

    public void CloseActivity(View view) {
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Sets no result, so it behaves exactly like CloseActivity.
     */
    public void CloseSaveActivity(View view) {
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    public void clickToBuyFullVersion(View view) {
        // Builds a market: details URI from Funcs.buyURL; startActivity throws
        // ActivityNotFoundException if no installed app handles that scheme.
        Uri uri = Uri.parse("market://details?id=" + Funcs.buyURL);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToMarket);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // adView is created in onCreate, so it is non-null by the time the activity pauses.
        adView.pause();

        Funcs.PassLockerOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Funcs.PassLockerOnResume(this);

        // A new request is built and loaded on every resume, and the paused banner is then
        // resumed.
        adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
        AdsIsLoading = true;
        adView.resume();

        setUpMapIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Destroys the banner before the superclass teardown; the null check covers an early exit
        // before MakeADV ran.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

}
