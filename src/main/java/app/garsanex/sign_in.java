/*
 * Lets the user enter a login and password and stores them, trimmed, in the private preferences
 * file PRIVATEDIARYCONST, prefilling both fields when both are already stored. onCreate sizes the
 * form to 90% of the shorter screen side and picks button backgrounds from a default preference.
 * The save, cancel and register handlers take a View, the form used for click handlers named in a
 * layout. onPause and onResume hand over to the Funcs pass-locker hooks.
 */
package app.garsanex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class sign_in extends Activity {
	private EditText SetLogin, SetPasswd;
	private SharedPreferences settings;
	private SharedPreferences.Editor PrefEditor;
	private static SharedPreferences MenuSettings;
	private Boolean isFinish = false;

	/**
	 * Finishing after starting sign-up means going back from sign-up does not return here.
	 */
	public void RegisterClick(View v) {
		Intent register = new Intent(getBaseContext(), sign_up.class);
		startActivity(register);
		finish();
	}

	public void buttonPreferenceCancelOnclick(View V) {
		finish();
	}

	/**
	 * commit writes synchronously before finish; values are trimmed, so " bob " is stored as
	 * "bob".
	 */
	public void buttonPreferenceSignInSave(View V) {
		PrefEditor.putString("PD_SignInLogin", SetLogin.getText().toString()
				.trim());
		PrefEditor.putString("PD_SignInPasswd", SetPasswd.getText().toString()
				.trim());
		PrefEditor.commit();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no title bar and no notification panel
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.sign_in);
		// calculate main layout width in percent
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int buf_width = display.getWidth();
		int buf_height = display.getHeight();
		// Using the shorter side keeps the width the same in both orientations, e.g. 720x1280
		// gives 720 / 100 * 90 = 648 px.
		int screen_width = (buf_width < buf_height) ? buf_width : buf_height;
		LinearLayout ll_sign_in = (LinearLayout) findViewById(R.id.LLSignIn);
		ll_sign_in.getLayoutParams().width = (int) (((float) screen_width / 100) * 90);
		// end calculate
		settings = getSharedPreferences("PRIVATEDIARYCONST", MODE_PRIVATE);
		PrefEditor = settings.edit();
		SetLogin = (EditText) findViewById(R.id.editTextPreferenceSetLogin);
		SetPasswd = (EditText) findViewById(R.id.editTextPreferenceSetPasswd);
		// The fields are prefilled only when both values are stored and non-empty.
		if (settings.getString("PD_SignInLogin", "").length() > 0
				&& settings.getString("PD_SignInPasswd", "").length() > 0) {
			SetLogin.setText(settings.getString("PD_SignInLogin", ""));
			SetPasswd.setText(settings.getString("PD_SignInPasswd", ""));
		}
		MenuSettings = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// The transparent-button preference switches both buttons to the transparent drawable.
		if (MenuSettings.getBoolean("CheckBoxTransporantButton", false) == true) {
			((Button) findViewById(R.id.buttonSave))
					.setBackgroundResource(R.drawable.button_states_tr);
			((Button) findViewById(R.id.buttonCancel))
					.setBackgroundResource(R.drawable.button_states_tr);
		} else {
			((Button) findViewById(R.id.buttonSave))
					.setBackgroundResource(R.drawable.button_states);
			((Button) findViewById(R.id.buttonCancel))
					.setBackgroundResource(R.drawable.button_states);
		}
		ll_sign_in.setBackgroundResource(Funcs.BorderResId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pass locker is notified on every pause and resume.
		Funcs.PassLockerOnPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Funcs.PassLockerOnResume(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
