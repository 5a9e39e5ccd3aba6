/*
 * Locks the app behind a password screen: the typed password is checked against the value stored
 * under "PasswdText", or, on Android M and later, the user can authenticate with a fingerprint
 * through FingerprintHandler. onCreate and onConfigurationChanged build the layout and an ad
 * banner that replaces a local fallback panel once an ad loads. onResume hides the fingerprint
 * icon, starts fingerprint listening unless the menu preferences disable it, and cancels the
 * shared Funcs.mTimer; a correct password marks that timer as working and finishes the activity.
 * The forgot-password flow decrypts the stored question, answer and password with the same
 * StringEncrypter, and reads them as plain strings when the question cannot be decrypted.
 */
package app.garsanex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.garsanex.crypto.StringEncrypter;
import app.garsanex.filter.forgot_password_dialog;
import app.garsanex.filter.warning_dialog;
import app.garsanex.fingerprint.FingerprintHandler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class login extends Activity {

    /**
     * Alias of the AES key that generateKey creates in the Android keystore and initCipher reads
     * back; both must use this same name.
     */
    private static final String KEY_NAME = "private_diary_free";

    /**
     * Static string handed to the StringEncrypter constructor in onCreate; every encrypt and
     * decrypt call in this activity goes through that encrypter.
     */
    static String vector_ = "VECTOR_PLACEHOLDER";
    /**
     * Set true each time a banner request is issued and false once the listener reports that the
     * ad loaded or failed.
     */
    private boolean AdsIsLoading = false;
    /**
     * Starts true and becomes false the first time the secret question cannot be decrypted; it is
     * never set back, so later dialogs in this activity read the answer and password as plain
     * strings.
     */
    private Boolean isEncrypted = true;
    private static final String PREFS_NAME = "PRIVATEDIARYCONST";
    private StringEncrypter stringEncrypter_;
    /**
     * Private preferences file holding the password, secret question and secret answer.
     */
    private SharedPreferences settings;
    /**
     * Default preferences holding the menu toggles read in onCreate and onResume.
     */
    private SharedPreferences MenuSettings;
    private EditText passwordText;
    private LinearLayout linearLayoutLocalAdv;
    private LinearLayout AdsLayoutShowRecord;
    private AdView adView;
    private AdRequest adRequest;
    private FingerprintManagerCompat fingerprintManager;
    private KeyguardManager keyguardManager;
    private ImageView vingerView;
    private TextView textView;
    private FingerprintHandler fingerHelper;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * Wraps the cipher from initCipher so FingerprintHandler can tie the scan to the keystore key.
     */
    private FingerprintManagerCompat.CryptoObject cryptoObject;
    private Cipher cipher;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback only runs for changes the activity handles itself, so the views are kept
        // and only the banner is rebuilt.
        MakeGUI();

    }

    /**
     * Replaces any existing banner with a new one. The old AdView, found by its "AdBanner" tag, is
     * removed and destroyed first, so repeated calls never stack banners. Until a load succeeds
     * the local panel is visible and the banner container hidden; the listener swaps them on load
     * and swaps them back on failure.
     */
    private void MakeGUI(){
        linearLayoutLocalAdv = (LinearLayout) findViewById(R.id.linearLayoutLocalAdv);
        AdsLayoutShowRecord 	= (LinearLayout) findViewById(R.id.AdsLayoutShowRecord);
        // On the first call there is no tagged child, so adView, still null then, is not touched.
        if (AdsLayoutShowRecord.findViewWithTag("AdBanner") != null) {
            AdsLayoutShowRecord.removeView(adView);
            adView.destroy();
        }
        linearLayoutLocalAdv.setVisibility(View.VISIBLE);
        AdsLayoutShowRecord.setVisibility(View.GONE);
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Funcs.AdModAppIdentifier);
        // The lookup above uses this tag to find this banner on the next call.
        adView.setTag("AdBanner");
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdsIsLoading = false;
                linearLayoutLocalAdv.setVisibility(View.VISIBLE);
                AdsLayoutShowRecord.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdLoaded() {
                AdsIsLoading = false;
                linearLayoutLocalAdv.setVisibility(View.GONE);
                AdsLayoutShowRecord.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                // Each time the ad is opened, a new request is built and loaded into the same
                // view; addTestDevice makes the listed devices receive test ads.
                adRequest = new AdRequest.Builder()
                        .addTestDevice("9C8BABCAD62BE1461D770E21DCEFC4E6")
                        .addTestDevice("AA1CCCB7927824E75FD3C64E1F06CF21")
                        .build();
                adView.loadAd(adRequest);
                AdsIsLoading = true;
            }
        });
        // Attached while its container is still hidden; onAdLoaded makes it visible.
        AdsLayoutShowRecord.addView(adView);
        adRequest = new AdRequest.Builder()
                .addTestDevice("9C8BABCAD62BE1461D770E21DCEFC4E6")
                .addTestDevice("AA1CCCB7927824E75FD3C64E1F06CF21")
                .build();
        adView.loadAd(adRequest);
        AdsIsLoading = true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        MenuSettings = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        // Must exist before either click handler runs, since both encrypt or decrypt with it.
        stringEncrypter_ = new StringEncrypter(vector_);
        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        LinearLayout l = (LinearLayout) findViewById(R.id.MainLoginLayout);
        l.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
        l = (LinearLayout) findViewById(R.id.LLForgotpass);
        l.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
        // The login button background follows the CheckBoxTransporantButton menu setting,
        // defaulting to the opaque drawable.
        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
            Button b = (Button) findViewById(R.id.buttonLogin);
            b.setBackgroundResource(R.drawable.button_states_tr);
        } else {
            Button b = (Button) findViewById(R.id.buttonLogin);
            b.setBackgroundResource(R.drawable.button_states);
        }

        passwordText = (EditText) findViewById(R.id.editTextLoginPassword);
        // MakeGUI assigns adView, which onResume and onPause use without a null check, so onCreate
        // must reach this call.
        MakeGUI();
    }

    /**
     * Runs the fingerprint checks in order: hardware, permission, enrolled fingerprints, secure
     * lock screen. The first failed check shows a toast and stops; missing hardware stops
     * silently. Authentication starts, and the icon hidden by onResume is shown, only when the key
     * is generated and the cipher initialized.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void InitFinger(){
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        fingerprintManager = FingerprintManagerCompat.from(getApplicationContext());

            if (fingerprintManager.isHardwareDetected()) {

                // Check whether the user has granted your app the USE_FINGERPRINT permission
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    // If your app doesn't have this permission, then display the following text
                    Toast.makeText(this, "Please enable the fingerprint permission", Toast.LENGTH_LONG).show();
                }
                // Check whether at least one fingerprint is registered
                else if (!fingerprintManager.hasEnrolledFingerprints()) {
                    Toast.makeText(this, "No fingerprint configured. Please register at least one fingerprint in your device's Settings", Toast.LENGTH_LONG).show();
                }
                // Check whether lock screen security is enabled or not
                else if (!keyguardManager.isKeyguardSecure()) {
                    Toast.makeText(this, "Please enable lockscreen security in your device's Settings", Toast.LENGTH_LONG).show();
                } else {
                    // Generate key
                    boolean gotKey = true;

                    try {
                        generateKey();
                    } catch (FingerprintException e) {
                        e.printStackTrace();
                        gotKey = false;
                    }

                    // initCipher runs only after a successful generateKey because it reads
                    // keyStore, which generateKey assigns.
                    if (gotKey && initCipher()) {
                        try {
                            // The cipher is already in encrypt mode with the keystore key, and a
                            // successful scan is what unlocks that key for use.
                            cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);

                            // Pass crypto object and authentication callback to FingerprintHandler
                            fingerHelper = new FingerprintHandler(this);
                            fingerHelper.startAuth(fingerprintManager, cryptoObject);
                            // Shown only if startAuth returns without throwing; any exception
                            // leaves the icon hidden.
                            vingerView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

    }

    @Override
    protected void onResume() {
        super.onResume();

            // Hidden on every resume and made visible only by InitFinger, so the icon reflects
            // whether listening actually started.
            vingerView = (ImageView) findViewById(R.id.finger_icon);
            vingerView.setVisibility(View.GONE);

            // The fingerprint classes used here need Android M; the CheckBoxDisableFingerPrint
            // menu setting turns the feature off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!MenuSettings.getBoolean("CheckBoxDisableFingerPrint", false))
                    InitFinger();
            }


        // The shared timer is created lazily here; buttonLoginOnclick relies on it being non-null.
        if(Funcs.mTimer == null) Funcs.mTimer = new PassCodeTimer(2000,100);
            // A timer flagged as working by an earlier unlock is cancelled and the flag cleared
            // each time this screen comes back.
            if (Funcs.mTimer.isWorking) {
                Funcs.mTimer.cancel();
                Funcs.mTimer.isWorking = false;
            }
        adView.resume();
        Log.e("LOGIN", "onResume");
    }

    @Override
    protected void onPause() {
        // Pauses the banner, hides the keyboard bound to the password field, and stops any
        // fingerprint listening started by InitFinger.
        adView.pause();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordText.getWindowToken(),0);
        if (fingerHelper != null && fingerHelper instanceof FingerprintHandler)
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
     * Accepts the typed password when, after trimming, it equals the stored value or its encrypted
     * form equals the stored value; an empty stored password accepts anything. Example: stored
     * "abc", typed " abc " trims to "abc", the first test is false and the else branch unlocks.
     * Acceptance sets Funcs.mTimer.isWorking and finishes; a mismatch shows a warning and clears
     * the field.
     */
    public void buttonLoginOnclick(View v) {
      try {
          String a = settings.getString("PasswdText", "").trim();
          if (!a.equals(passwordText.getText().toString().trim()) && a.length() != 0) {
              // Second comparison, against the encrypted form of the typed text, for a password
              // stored encrypted.
              if(!a.equals(stringEncrypter_.encrypt(passwordText.getText()
                      .toString().trim())) && a.length() != 0) {
                  showAlert(getResources().getString(R.string.RepeatPassword));
                  passwordText.setText("");
                  return;
              }
              // Both accept paths set the flag that onResume later uses to cancel the timer.
              Funcs.mTimer.isWorking = true;
          }else Funcs.mTimer.isWorking = true;
          finish();
          return;

      }catch (Exception er){
          // Any exception, such as one thrown by encrypt, shows a non-cancelable dialog whose OK
          // button finishes the activity.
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
        // Opens the store listing for the package named by Funcs.buyURL; without an app handling
        // the market scheme, startActivity throws ActivityNotFoundException.
        final Uri uri = Uri.parse("market://details?id=" + Funcs.buyURL);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the whole task to the background; the event is still passed to the
            // superclass afterwards.
            moveTaskToBack(true);
        }
        return super.onKeyDown(keyCode, keyevent);
    }

    public void showAlert(String message) {
        // Shows the message in the app's warning dialog with the shared border background; used
        // for wrong passwords and forgot-password results.
        warning_dialog c1 = new warning_dialog(login.this, getResources()
                .getString(R.string.Warning), message, R.drawable.alert);
        c1.setOwnerActivity(login.this);
        c1.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        c1.show();
    }

    public void textFrgotPasswordonClick(View v) {

        String SecretQuestion = null;
        try {
            // A decrypt that throws leaves SecretQuestion null, as does a decrypt that returns
            // null; both are treated as a plain stored question.
            SecretQuestion = stringEncrypter_.decrypt(settings.getString("SecretQuestion", ""));
        } catch (Exception e) {

        }
        if (SecretQuestion == null) {
            isEncrypted = false;
            SecretQuestion = settings.getString("SecretQuestion", "");
        }

        final forgot_password_dialog c1 = new forgot_password_dialog(
                login.this, SecretQuestion);
        c1.setOwnerActivity(login.this);
        c1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // An empty Answer does nothing.
                if (c1.Answer.length() > 0) {
                    try {
                        // Both sides are trimmed and lowercased with the default locale, so "
                        // Paris" and "paris" match.
                        String answer = c1.Answer.trim().toLowerCase(Locale.getDefault());
                        String getAnswer;
                        String getPasswd;
                        if (isEncrypted) {
                            getAnswer = stringEncrypter_.decrypt(settings.getString("SecretAnswer", "")).trim();
                            getPasswd = stringEncrypter_.decrypt(settings.getString("PasswdText", ""));
                        } else {
                            getAnswer = settings.getString("SecretAnswer", "").trim();
                            getPasswd = settings.getString("PasswdText", "");
                        }
                        if (answer.equals(getAnswer.toLowerCase(Locale.getDefault()))) {
                            // On a match the stored password, decrypted when isEncrypted is true,
                            // is shown in the warning dialog.
                            showAlert(getResources().getString(R.string.Password) + ": " + getPasswd);
                        } else
                            showAlert(getResources().getString(R.string.AnswerIncorrect) + "!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        c1.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        c1.show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void generateKey() throws FingerprintException {
        try {
            // Obtain a reference to the Keystore using the standard Android keystore container identifier ("AndroidKeystore")
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            // Obtain an AES key generator backed by the Android keystore
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            // Initialize an empty KeyStore
            keyStore.load(null);

            // Initialize the KeyGenerator
            keyGenerator.init(new

                    // Specify the operation(s) this key can be used for
                    KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)

                            // Configure this key so that the user has to confirm their identity with a fingerprint each time they want to use it
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            // Generate the key
            keyGenerator.generateKey();

        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            exc.printStackTrace();
            throw new FingerprintException(exc);
        }


    }


    // Initializes the cipher with the fingerprint-protected key
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        // Returns false on any failure, including a key the system has permanently invalidated,
        // and InitFinger then skips authentication.
        try {
            // Obtain a cipher instance and configure it with the properties required for fingerprint authentication
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            e.printStackTrace();
            return false;
        }

        try {
            // Requires keyStore to have been assigned by generateKey; InitFinger ensures this by
            // calling here only after a successful generateKey.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
                    null);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            //Return true if the cipher has been initialized successfully
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {

            // Return false if cipher initialization failed
            e.printStackTrace();
            return false;
        } catch (KeyStoreException
                | CertificateException
                | UnrecoverableKeyException
                | IOException
                | NoSuchAlgorithmException
                | InvalidKeyException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Wraps the checked keystore exceptions from generateKey into one type that InitFinger
     * catches.
     */
    private class FingerprintException extends Exception {
        public FingerprintException(Exception e) {
            super(e);
        }
    }

}
