/*
 * Pages through the image paths passed in EXT_Images, with one showimage fragment per page,
 * starting at EXT_SelectedPosition. A banner ad sits alongside a local placeholder layout, and
 * only one of the two is visible at a time. MakeGUI builds the banner and the adapter and runs
 * again on each configuration change, returning to the last page that onPageSelected recorded. The
 * AdsIsLoading flag stops a page change from starting a new ad request while one is still pending.
 */
package app.garsanex;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class images_pager extends FragmentActivity implements ViewPager.OnPageChangeListener
{

	public static final String EXT_SelectedPosition = "image_position";
	public static final String EXT_Images = "images_uri";
	private Boolean isFinish = false;
	private LinearLayout linearLayoutLocalAdv, AdsLayoutShowRecord;
	private AdView adView;
	private AdRequest adRequest;
	/**
	 * Set to true by each loadAd, and cleared when onAdLoaded or onAdFailedToLoad fires.
	 */
	private boolean AdsIsLoading = false;
	private int selected_position;
	private ImagesPagerAdapter mPagerAdapter;
	private ViewPager mImagesPagerView;
	private String[] imgages_;
	
    private void MakeGUI()
	{
    	// MakeGUI runs again on each configuration change. The earlier banner, found by its tag,
    	// is destroyed and removed before a new one is added.
    	if (AdsLayoutShowRecord.findViewWithTag("AdBanner") != null)
    	{
    		adView.destroy();
    		AdsLayoutShowRecord.removeView(adView);
    	}

    	// The local layout shows until an ad loads, and a failed load brings it back.
    	linearLayoutLocalAdv.setVisibility(View.VISIBLE);
		AdsLayoutShowRecord.setVisibility(View.GONE);
		adView = new AdView(this);	
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(Funcs.AdModAppIdentifier);
		adView.setTag("AdBanner");
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed() 
			{}

			@Override
			public void onAdFailedToLoad(int errorCode) 
			{
				AdsIsLoading = false;
				linearLayoutLocalAdv.setVisibility(View.VISIBLE);
				AdsLayoutShowRecord.setVisibility(View.GONE);						
			}

			@Override
			public void onAdLeftApplication() 
			{}

			@Override
			public void onAdLoaded() 
			{
				AdsIsLoading = false;
				linearLayoutLocalAdv.setVisibility(View.GONE);
				AdsLayoutShowRecord.setVisibility(View.VISIBLE);	
			}

			@Override
			public void onAdOpened() 
			{
				// Opening the ad requests a fresh one and marks a load as pending.
				adRequest = new AdRequest.Builder()
					.addTestDevice("9C8BABCAD62BE1461D770E21DCEFC4E6")
					.build();
				adView.loadAd(adRequest);
				AdsIsLoading = true;	
			}
		});
		
		AdsLayoutShowRecord.addView(adView);
		adRequest = new AdRequest.Builder()
			.addTestDevice("9C8BABCAD62BE1461D770E21DCEFC4E6")
			.build();
		adView.loadAd(adRequest);
		AdsIsLoading = true;
    	
    	// A new adapter over the same paths, followed by setCurrentItem, returns to the page shown
    	// before the change.
    	mPagerAdapter = new ImagesPagerAdapter(getSupportFragmentManager());
		mImagesPagerView.setAdapter(mPagerAdapter);
		mImagesPagerView.setCurrentItem(selected_position);
	}
	
	 public void clickToBuyFullVersion(View view)
	 {
		 Uri uri = Uri.parse("market://details?id=" + Funcs.buyURL);
		 startActivity(new Intent(Intent.ACTION_VIEW, uri));
	 }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	}
    
    @Override
    public void onBackPressed()
    {
       super.onBackPressed();
       // Slides out to the right, the reverse of the left-hand entry animation set in onCreate.
       overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
    
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) 
	 {
		 super.onConfigurationChanged(newConfig);
		 MakeGUI();
	 }
    
   @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if (Funcs.isNeededPassCode)
		{
			// When a passcode is needed, FLAG_SECURE keeps the window out of screenshots and the
			// recent-apps thumbnail; it is set only from API 11 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		
		setContentView(R.layout.images_pager);	
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		 Bundle extras = getIntent().getExtras();
		 imgages_ = extras.getStringArray(EXT_Images);
		 mImagesPagerView = (ViewPager) findViewById(R.id.imagespager);
	 	mImagesPagerView.setOnPageChangeListener(this);
	 	mImagesPagerView.setPageMargin(0);
		 // Bundle.getInt gives 0 when the position is missing, so the pager then starts at the
		 // first image.
		 selected_position = extras.getInt(EXT_SelectedPosition);
		 linearLayoutLocalAdv = (LinearLayout)findViewById(R.id.linearLayoutLocalAdv);
		 AdsLayoutShowRecord = (LinearLayout)findViewById(R.id.AdsLayoutShowRecord);
		 
		 MakeGUI();
	}
	
   @Override
	public void onDestroy()
	{
		// The banner is destroyed before the activity's own teardown.
		if (this.adView != null)
		{
			this.adView.destroy();
		}
		super.onDestroy();
		
		if (adRequest != null)
		{
			adRequest = null;
		}
	}

    private class ImagesPagerAdapter extends FragmentStatePagerAdapter {

		public ImagesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Creates a new fragment for each page; the state adapter may drop fragments of far pages
		 * and create them again later.
		 */
		@Override
		public Fragment getItem(int i) {
			return showimage.newInstance(imgages_[i]);
		}

		@Override
		public int getCount() {
			return imgages_.length;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) 
	{
		// A page change refreshes the ad only when no request is pending, so swiping does not
		// stack up requests.
		if (!AdsIsLoading)
		{
			adRequest = new AdRequest.Builder()
				.addTestDevice("9C8BABCAD62BE1461D770E21DCEFC4E6")
				.build();
			adView.loadAd(adRequest);
			AdsIsLoading = true;
		}
		
		this.selected_position = position;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// adView is created in onCreate through MakeGUI, so it exists here; the ad pauses and
		// resumes together with the activity.
		adView.pause();
		Funcs.PassLockerOnPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Funcs.PassLockerOnResume(this);
		adView.resume();
	}
}
