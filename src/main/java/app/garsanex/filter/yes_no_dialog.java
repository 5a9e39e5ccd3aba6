/*
 * Asks a yes/no question with a title, an icon and a message, and records in isApply whether Apply
 * was pressed. Each button click sets isApply and then dismisses the dialog, so the caller reads
 * the flag once the dialog is gone.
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

public class yes_no_dialog extends Dialog implements OnClickListener  {
	
	private Button buttonApply;
	private Button buttonCancel;
	private TextView textViewTitle;
    private static SharedPreferences MenuSettings;
	/**
	 * Set to false in the constructor, so a dialog closed by the back key, which skips onClick,
	 * reads as not applied.
	 */
	public Boolean isApply;
    
    public yes_no_dialog(Context context, String title, String warning, int image) {
		
		super(context);
		
		isApply=false;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yes_no_dialog);

        buttonApply = (Button) findViewById(R.id.buttonApply);	
        buttonApply.setOnClickListener(this);	

        buttonCancel = (Button) findViewById(R.id.buttonCancel);	
        buttonCancel.setOnClickListener(this);	
        
        MenuSettings = PreferenceManager .getDefaultSharedPreferences(context);
        if(MenuSettings.getBoolean("CheckBoxTransporantButton", false))  {
        	buttonApply.setBackgroundResource(R.drawable.button_states_tr);
        	buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
            }
        else   {
        	buttonApply.setBackgroundResource(R.drawable.button_states);	
        	buttonCancel.setBackgroundResource(R.drawable.button_states);	
            }    

		textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(title);
		textViewTitle.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
		
		TextView textViewText = (TextView)findViewById(R.id.textViewWarning);
		textViewText.setText(warning);
		}

	public void onClick(View v) {
		
		// Compares the view instance rather than its id, so only the stored Apply button counts as
		// yes.
		if(v==buttonApply)   {
			isApply=true;
			}
		else    {
			isApply=false;
			}
		
		dismiss();

		}
		
	}
