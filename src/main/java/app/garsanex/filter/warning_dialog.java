/*
 * Shows a one-button warning: the given title with an icon to its left, the warning text, and a
 * Cancel button whose background follows the CheckBoxTransporantButton preference.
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

public class warning_dialog extends Dialog implements OnClickListener  {
	
	private TextView textViewTitle;
    /**
     * Static, so every new instance reassigns this one shared field with the default preferences
     * of the latest context.
     */
    private static SharedPreferences MenuSettings;
    
    public warning_dialog(Context context, String title, String warning, int image) {
		
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.warning_dialog);
        
	    Button btn_cancel = (Button) findViewById(R.id.buttonCancel);
	    btn_cancel.setOnClickListener(this);	
        MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);
        if(MenuSettings.getBoolean("CheckBoxTransporantButton", false))  {
        	btn_cancel.setBackgroundResource(R.drawable.button_states_tr);
            }
        else   {
        	btn_cancel.setBackgroundResource(R.drawable.button_states);	
            }	
		textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(title);
		textViewTitle.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
		
		TextView textViewText = (TextView)findViewById(R.id.textViewWarning);
		textViewText.setText(warning);
		}

	/**
	 * Only Cancel is registered, so any click closes the dialog; there is no result field for the
	 * caller to read.
	 */
	public void onClick(View view) {
		
		dismiss();

		}
	}
