/*
 * Shows a small menu of three actions plus cancel and reports the choice through Action. Every tap
 * closes the dialog, and the caller reads Action afterwards.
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

public class main_context_dialog extends Dialog implements OnClickListener 
{
	private static SharedPreferences MenuSettings;	
	/**
	 * Set to "Send", "Edit" or "Delete". It stays empty when cancel is pressed or the dialog is
	 * closed another way.
	 */
	public String Action = "";
	
    public main_context_dialog(Context context)
    {
    	super(context);    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setContentView(R.layout.main_context_dialog);
    	
    	TextView textViewSend = (TextView)findViewById(R.id.textViewSend);
    	textViewSend.setOnClickListener(this);
    	TextView textViewEdit = (TextView)findViewById(R.id.textViewEdit);
    	textViewEdit.setOnClickListener(this);
    	TextView textViewDelete = (TextView)findViewById(R.id.textViewDelete);
    	textViewDelete.setOnClickListener(this);
    	
    	MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);
    	Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
    	buttonCancel.setOnClickListener(this);
    	// The shared preference picks a transparent or normal background for the cancel button
    	// only.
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
		// Matched by view id, so a tap on any listened view with one of these ids sets the action.
		// The cancel button's id matches none of them and only dismisses.
		if (v.getId()==R.id.textViewSend)
		{
			Action = "Send";
		}
		else if(v.getId()==R.id.textViewEdit)
		{
			Action = "Edit";
		}
		else if(v.getId()==R.id.textViewDelete)
		{
			Action = "Delete";
		}
		
		dismiss();		
	}
}
