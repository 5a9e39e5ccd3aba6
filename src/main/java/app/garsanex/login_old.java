/*
 * Locks the app behind a password screen that checks the typed password against the stored
 * "PasswdText" value, with a forgot-password flow that shows the password after a correct secret
 * answer. onCreate and onConfigurationChanged build the layout and an ad banner that replaces a
 * local fallback panel once an ad loads. onResume hides the fingerprint icon and cancels the
 * shared Funcs.mTimer, and a correct password marks that timer as working before finishing. Stored
 * secrets go through a StringEncrypter and are read as plain strings when the question cannot be
 * decrypted.
 */
package app.garsanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.garsanex.crypto.StringEncrypter;
import app.garsanex.filter.forgot_password_dialog;
import app.garsanex.filter.warning_dialog;
import app.garsanex.fingerprint.FingerprintHandler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class login_old extends Activity {

	/**
	 * Handed to the StringEncrypter constructor in onCreate; all encrypt and decrypt calls here go
	 * through that encrypter.
	 */
	private static String vector_ = "VECTOR_PLACEHOLDER";
	private boolean AdsIsLoading = false;
	/**
	 * Switched to false the first time the secret question cannot be decrypted and never reset for
	 * the activity's life.
	 */
	private Boolean isEncrypted = true;
	private static final String PREFS_NAME = "PRIVATEDIARYCONST";
  	private StringEncrypter stringEncrypter_;
  	private SharedPreferences settings;
  	private SharedPreferences MenuSettings;
  	private EditText passwordText;
  	private LinearLayout linearLayoutLocalAdv;
  	private LinearLayout AdsLayoutShowRecord;
  	private AdView adView;
  	private AdRequest adRequest;
	private ImageView vingerView;
   	private FingerprintHandler fingerHelper;
  	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MakeGUI();
        
    }

    /**
     * Removes and destroys any banner tagged "AdBanner" before adding a new one, so repeated calls
     * never stack banners. The local panel shows until the listener reports a loaded ad, and comes
     * back if loading fails.
     */
    private void MakeGUI(){
  	 	linearLayoutLocalAdv = (LinearLayout) findViewById(R.id.linearLayoutLocalAdv);
   	    AdsLayoutShowRecord 	= (LinearLayout) findViewById(R.id.AdsLayoutShowRecord);
   	    // On the first call nothing carries the tag, so the still-null adView is not touched.
   	    if (AdsLayoutShowRecord.findViewWithTag("AdBanner") != null) {
  	   	 	AdsLayoutShowRecord.removeView(adView);
  	   	 	adView.destroy();
   	    }
  	    linearLayoutLocalAdv.setVisibility(LinearLayout.VISIBLE);
  	    AdsLayoutShowRecord.setVisibility(LinearLayout.GONE);
  		adView = new AdView(this);
  		adView.setAdSize(AdSize.SMART_BANNER);
  		adView.setAdUnitId(Funcs.AdModAppIdentifier);
  		adView.setTag("AdBanner");
  		adView.setAdListener(new AdListener() {
  		  	@Override
  		  	public void onAdClosed() {
  		  	}
  		  	@Override
  		  	public void onAdFailedToLoad(int errorCode) {
  		  		AdsIsLoading = false;
  		  		linearLayoutLocalAdv.setVisibility(LinearLayout.VISIBLE);
  		  		AdsLayoutShowRecord.setVisibility(LinearLayout.GONE);
  		  	}
  		  	@Override
  		  	public void onAdLeftApplication() {
  		  		
  		  	}
  		  	@Override
  		  	public void onAdLoaded() {
  		  		AdsIsLoading = false;
  		  		linearLayoutLocalAdv.setVisibility(LinearLayout.GONE);
  		  		AdsLayoutShowRecord.setVisibility(LinearLayout.VISIBLE);
  		  	}
  		    @Override
  		    public void onAdOpened() {
  			    // Opening the ad builds and loads a new request into the same view; addTestDevice
  			    // makes the listed device receive test ads.
  			    adRequest = new AdRequest.Builder()
  	  				.addTestDevice("627D0F6A91AD32B7B21E71DF4ECB7886")
  	  				.build();
  			  	adView.loadAd(adRequest);
  			  	AdsIsLoading = true;
  		    }
	  	});
  		AdsLayoutShowRecord.addView(adView);
  		adRequest = new AdRequest.Builder()
  				.addTestDevice("627D0F6A91AD32B7B21E71DF4ECB7886")
  				.build();
  		adView.loadAd(adRequest);
  		AdsIsLoading = true;
    }
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The private file holds password and secret question and answer; the default preferences
        // hold menu toggles.
        settings 	    = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        MenuSettings 	= PreferenceManager
        		.getDefaultSharedPreferences(getBaseContext());
        stringEncrypter_ = new StringEncrypter(vector_);
        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        LinearLayout l = (LinearLayout) findViewById(R.id.MainLoginLayout);
        l.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
        l = (LinearLayout) findViewById(R.id.LLForgotpass);
        l.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
    	if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
    			Button b = (Button) findViewById(R.id.buttonLogin);
    			b.setBackgroundResource(R.drawable.button_states_tr);
    	} else {
                Button b = (Button) findViewById(R.id.buttonLogin);
                b.setBackgroundResource(R.drawable.button_states);
       }

        passwordText = (EditText) findViewById(R.id.editTextLoginPassword);
        // Assigns adView, which onResume and onPause use without a null check.
        MakeGUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

	vingerView = (ImageView) findViewById(R.id.finger_icon);
	vingerView.setVisibility(View.GONE);

        // The shared timer is created lazily; buttonLoginOnclick relies on it being non-null.
        if(Funcs.mTimer == null) Funcs.mTimer = new PassCodeTimer(2000,100);
        // A timer flagged by an earlier unlock is cancelled and the flag cleared whenever this
        // screen returns.
        if (Funcs.mTimer.isWorking) {
        	Funcs.mTimer.cancel();
        	Funcs.mTimer.isWorking = false;
        }
        adView.resume();
        Log.e("LOGIN", "onResume");
    }

    @Override
    protected void onPause() {
    	// Pauses the banner and hides the keyboard bound to the password field before the screen
    	// leaves.
    	adView.pause();
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(passwordText.getWindowToken(),0);
    	if(fingerHelper != null && fingerHelper instanceof FingerprintHandler)
    		fingerHelper.cancelIdentify();
    	super.onPause();
    	Log.e("LOGIN", "onPause");
    }
    
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    	if (adView != null) adView.destroy();
    	super.onDestroy();
    }
    
/**
 * Accepts a trimmed password that equals the stored value or whose encrypted form equals it; an
 * empty stored password accepts anything. Example: stored "abc", typed "abc " gives a plain match,
 * so the else branch sets Funcs.mTimer.isWorking and finishes. A mismatch warns and clears the
 * field.
 */
public void buttonLoginOnclick(View v) {
  try {	  
	  	String a = settings.getString("PasswdText", "").trim();
		if (!a.equals(passwordText.getText().toString().trim()) && a.length() != 0) {
			if(!a.equals(stringEncrypter_.encrypt(passwordText.getText()
					.toString().trim())) && a.length() != 0) {
				showAlert(getResources().getString(R.string.RepeatPassword));
				passwordText.setText("");
				return;
			}
			Funcs.mTimer.isWorking = true;
		}else Funcs.mTimer.isWorking = true;
		finish();
		return;
  
  }catch (Exception er){
	  // Any exception, such as one from encrypt, shows a non-cancelable dialog whose OK button
	  // finishes the activity.
	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Important message!")
             .setMessage("An error has occurred! Please unlock and lock app again!")
             .setCancelable(false)
             .setNegativeButton("OK",
                     new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
        	   finish();
               dialog.cancel();
         }
         });
      AlertDialog alert = builder.create();
      alert.show(); 
	  er.printStackTrace();
  }
  }
  
  public void clickToBuyFullVersion(View v) {
  	// Without an app handling the market scheme, startActivity throws ActivityNotFoundException.
  	final Uri uri = Uri.parse("market://details?id="+Funcs.buyURL);
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
      	 // Back sends the whole task to the background; the event still reaches the superclass.
      	 moveTaskToBack(true);
      }
      return super.onKeyDown(keyCode, keyevent);
  }

  public void showAlert(String message) {
  	warning_dialog c1 = new warning_dialog(login_old.this, getResources()
  			.getString(R.string.Warning), message, R.drawable.alert);
  	c1.setOwnerActivity(login_old.this);
  	c1.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
  	c1.show();
  }

  public void textFrgotPasswordonClick(View v) {
	  
	String SecretQuestion = null;
	try {
	  	// A decrypt that throws leaves SecretQuestion null, as does one that returns null; both
	  	// are treated as a plain stored question.
	  	SecretQuestion = stringEncrypter_.decrypt(settings.getString("SecretQuestion", ""));
	}catch(Exception e) { 
	    
	}
	if(SecretQuestion == null) {
		isEncrypted = false;
		SecretQuestion = settings.getString("SecretQuestion", "");
	}
	
	final forgot_password_dialog c1 = new forgot_password_dialog(
			login_old.this, SecretQuestion);
    c1.setOwnerActivity(login_old.this);
    c1.setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// An empty Answer does nothing.
			if (c1.Answer.length() > 0) {
				try {
				// Typed and stored answers are trimmed and lowercased with the default locale
				// before comparing, so " Paris" matches "paris".
				String answer = c1.Answer.trim().toLowerCase(Locale.getDefault());
				String getAnswer;
				String getPasswd;
				if(isEncrypted) {
					getAnswer = stringEncrypter_.decrypt(settings.getString("SecretAnswer", "")).trim();
					getPasswd = stringEncrypter_.decrypt(settings.getString("PasswdText", ""));
				} else {
					getAnswer = settings.getString("SecretAnswer", "").trim();
					getPasswd = settings.getString("PasswdText", "");
				}
				if(answer.equals(getAnswer.toLowerCase(Locale.getDefault()))) {
					// On a match the stored password, decrypted when isEncrypted is true, is shown
					// in the warning dialog.
					showAlert(getResources().getString(R.string.Password) + ": " + getPasswd);
				} else 
					showAlert(getResources().getString(R.string.AnswerIncorrect) + "!");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}});
	c1.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
	c1.show();  
  }

}
