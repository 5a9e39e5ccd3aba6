/*
 * Asks how to send an entry. Tapping the Twitter or Mail text sets Action to "Twitter" or "Mail",
 * and every click, Cancel included, dismisses the dialog; the caller reads Action afterwards.
 */
package app.garsanex.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.garsanex.R;

public class send_entry_dialog extends Dialog implements OnClickListener  {
			
	public String Action;
    private static SharedPreferences MenuSettings;
    
    public send_entry_dialog(Context context) {
		
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.send_entry_dialog);
        
        // Stays empty when the dialog is closed with Cancel or the back key, so callers can take
        // empty as no choice.
        Action="";
        
		TextView textViewTwitter = (TextView)findViewById(R.id.textViewTwitter);	
		textViewTwitter.setOnClickListener(this);	
		
		TextView textViewMail = (TextView)findViewById(R.id.textViewMail);	

		textViewMail.setOnClickListener(this);	
		
		Button btn_cancel = (Button) findViewById(R.id.buttonCancel);
		btn_cancel.setOnClickListener(this);
        MenuSettings = PreferenceManager .getDefaultSharedPreferences(context);
        // The shared preference CheckBoxTransporantButton, false when unset, selects the
        // transparent button background.
        if(MenuSettings.getBoolean("CheckBoxTransporantButton", false))  {        	
        	btn_cancel.setBackgroundResource(R.drawable.button_states_tr);
            }
        else   {
        	btn_cancel.setBackgroundResource(R.drawable.button_states);	
            }	
		}

	public void onClick(View v) {

		if(v.getId() == R.id.textViewTwitter)  {
			Action="Twitter";
			}
		else if(v.getId() == R.id.textViewMail)  {
			Action="Mail";
			}
		
		dismiss();
		}
	}
