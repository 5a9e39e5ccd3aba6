/*
 * Lets the user choose and confirm a password and pick a secret question with an answer. All three
 * are stored encrypted in the PRIVATEDIARYCONST preferences, and then the pass-code lock is
 * switched on. onCreate sizes the panel and styles the buttons. buttonPreferenceSetPasswdOnclick
 * validates the input and saves it, while Cancel closes the screen without saving.
 */
package app.garsanex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.garsanex.crypto.StringEncrypter;
import app.garsanex.filter.warning_dialog;

public class setpassword extends Activity 
{
	private static SharedPreferences MenuSettings;
	
    private SharedPreferences settings;
	private SharedPreferences.Editor PrefEditor;
   
	private EditText SetPasswd1, SetPasswd2, SetSecretAnswer;
	private Spinner spinnerQuestions;
	
	private Boolean isFinish=false;
   
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //полноэкранный режим   
		
		//запрет скриншотов
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
	        if(Funcs.isNeededPassCode)
	        {
	        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	        }
        }   
        
		setContentView(R.layout.setpassword);
		
		Display getOrient = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();  

		int width = getOrient.getWidth();
		int height = getOrient.getHeight(); 
		  
		// The panel is 80% of the shorter screen side in either orientation. For example, 480x800
		// gives 480/100*80 = 384 px.
		int MinSize = height; //высота
		if(width < height) MinSize = width; //ширина
		  
		LinearLayout LLSetPasword = (LinearLayout)findViewById(R.id.LLSetPasword);   
		LLSetPasword.getLayoutParams().width = (int)((MinSize/100f)*80);
		
		// A private preference file holds the encrypted credentials, separate from the default
		// settings read below.
		settings = getSharedPreferences("PRIVATEDIARYCONST", MODE_PRIVATE);
    	PrefEditor = settings.edit();
		
		//определяем спиннер с секретными вопросами
		spinnerQuestions = (Spinner)findViewById(R.id.spinnerSecretQuestionsList);
		ArrayAdapter<CharSequence> adapterSecretQuestion = ArrayAdapter.createFromResource(this, R.array.SecretQuestion, android.R.layout.simple_spinner_item);
		adapterSecretQuestion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerQuestions.setAdapter(adapterSecretQuestion);
		
		SetPasswd1 = (EditText)findViewById(R.id.editTextPreferenceSetPasswd1);
		SetPasswd2 = (EditText)findViewById(R.id.editTextPreferenceSetPasswd2);
		SetSecretAnswer = (EditText)findViewById(R.id.editTextSecretAnswer);
		
		MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
        if(MenuSettings.getBoolean("CheckBoxTransporantButton", false))
        {
        	((Button)findViewById(R.id.buttonPreferenceSetPasswd)).setBackgroundResource(R.drawable.button_states_tr);
        	((Button)findViewById(R.id.buttonPreferenceCancel)).setBackgroundResource(R.drawable.button_states_tr);	
        }
        else
        {
        	((Button)findViewById(R.id.buttonPreferenceSetPasswd)).setBackgroundResource(R.drawable.button_states);
        	((Button)findViewById(R.id.buttonPreferenceCancel)).setBackgroundResource(R.drawable.button_states);	
        }
		
		LLSetPasword.setBackgroundResource(Funcs.BorderResId);
	}
	
	//если нажали кнопку отменить
	public void buttonPreferenceCancelOnclick(View view)
	{
		finish();
	}
	
	//нажатие на кнопку задания пароля
	public void buttonPreferenceSetPasswdOnclick(View view)
	{
		try
		{
			// Both entries are trimmed, so leading and trailing spaces are never part of the
			// stored password.
			String PasswordText1 = SetPasswd1.getText().toString().trim();
			String PasswordText2 = SetPasswd2.getText().toString().trim();
			
			String SecretQuestionText = spinnerQuestions.getSelectedItem().toString();
			String SecretAnswerText = SetSecretAnswer.getText().toString().trim();
			
			boolean flag = true;
			
			// Saving needs matching, non-empty passwords and a non-empty answer. Any failed check
			// leaves flag true.
			if(PasswordText1.equals(PasswordText2))
			{
				if(PasswordText1.length()>0 && PasswordText2.length()>0 && SecretAnswerText.length()>0 && SecretQuestionText.length()>0)
				{
					
					//запоминаем пароль и ответ на секр. вопрос в зашифрованном виде, который читает login
					StringEncrypter stringEncrypter_ = new StringEncrypter(login.vector_);
					PrefEditor.putString("PasswdText", stringEncrypter_.encrypt(PasswordText1));
	    	    	PrefEditor.putString("SecretQuestion", stringEncrypter_.encrypt(SecretQuestionText));
	    	    	PrefEditor.putString("SecretAnswer", stringEncrypter_.encrypt(SecretAnswerText));
	    	    	PrefEditor.putBoolean("IsLogin", false);	    	    	
	    	    	// commit writes synchronously, so the values are stored before the lock is
	    	    	// switched on below.
	    	    	PrefEditor.commit();
					
					flag=false;
				}
			}
			
			if(flag==true)
			{
				final warning_dialog warningDialog = new warning_dialog(setpassword.this, getResources().getString(R.string.Warning), getResources().getString(R.string.RepeatPassword), R.drawable.alert);
				warningDialog.setOwnerActivity(setpassword.this);
				warningDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
				warningDialog.show();
				
				// Only the password fields are cleared; the answer keeps its text for the next
				// try.
				SetPasswd1.setText("");
				SetPasswd2.setText("");
			}
			else
			{
	    	    //запускаем спец. функции для запуска таймера авторизации
	    	    Funcs.mTimer = new PassCodeTimer(2000, 100);
	    	    // Other screens, including onCreate here and records_pager, read isNeededPassCode
	    	    // to set FLAG_SECURE.
	    	    Funcs.isNeededPassCode = true;
	    	    
				finish();
			}
		}
		catch(Exception ex)
		{
			// Any error is only printed. The screen stays open, and nothing is committed if the
			// failure comes before commit.
			ex.printStackTrace();
		}
	}
	
	@Override 
	public void onStop() 
	{
		super.onStop();
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		Funcs.PassLockerOnPause();
	}
	 
	 @Override protected void onResume()
	 {
		super.onResume();
		Funcs.PassLockerOnResume(this);
	 }
}
