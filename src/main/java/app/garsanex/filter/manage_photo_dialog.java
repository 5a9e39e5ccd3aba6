/*
 * Offers two photo actions, changing orientation or deleting, and reports the choice through
 * Action when the dialog closes.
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

public class manage_photo_dialog extends Dialog implements OnClickListener 
{
	private static SharedPreferences MenuSettings;	
	/**
	 * Set to "ChangeOrientation" or "DeletePhoto". It stays empty after cancel or any other
	 * dismissal.
	 */
	public String Action = "";
	
    public manage_photo_dialog(Context context)
    {
    	super(context);    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setContentView(R.layout.manage_photo_dialog);
    	
    	TextView textViewChangeOrientation = (TextView)findViewById(R.id.textViewChangeOrientation);
    	textViewChangeOrientation.setOnClickListener(this);
    	TextView textViewDeletePhoto = (TextView)findViewById(R.id.textViewDeletePhoto);
    	textViewDeletePhoto.setOnClickListener(this);

    	
    	MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);
    	Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
    	buttonCancel.setOnClickListener(this);
    	// The same preference as the other dialogs picks a transparent or normal background for
    	// cancel.
    	if (MenuSettings.getBoolean("CheckBoxTransporantButton",false)==true)
    	{
    		buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
    	}
    	else
    	{
    		buttonCancel.setBackgroundResource(R.drawable.button_states);
    	}
    }

	@Override
	public void onClick(View v) 
	{
		// Branches on view id. Cancel's id matches neither branch, so it closes with Action
		// unchanged.
		if (v.getId()==R.id.textViewChangeOrientation)
		{
			Action = "ChangeOrientation";
		}
		else if(v.getId()==R.id.textViewDeletePhoto)
		{
			Action = "DeletePhoto";
		}
				
		dismiss();		
	}
}
