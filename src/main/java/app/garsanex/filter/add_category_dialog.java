/*
 * Shows a titleless dialog with a text field and apply and cancel buttons, and on apply stores a
 * new category through dbinterface. Button backgrounds follow the "CheckBoxTransporantButton"
 * preference. The caller reads NewCategoryName after the dialog closes. It holds the trimmed name
 * only when a category was inserted, and stays empty after cancel or blank input.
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
import android.widget.EditText;

import app.garsanex.R;
import app.garsanex.db.dbinterface;

import java.util.UUID;

public class add_category_dialog extends Dialog implements OnClickListener 
{
	private static SharedPreferences MenuSettings;
	private EditText editText;
	private Button apply_;
	private Context mContext;
	/**
	 * Stays empty unless apply was pressed with text that is not blank after trimming.
	 */
	public String NewCategoryName = "";
	
    public add_category_dialog(Context context)
    {
    	super(context);
    	mContext = context;
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setContentView(R.layout.add_category_dialog);
    	
    	apply_ = (Button)findViewById(R.id.buttonSelect);
    	apply_.setOnClickListener(this);
    	
    	Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
    	buttonCancel.setOnClickListener(this);
    	
    	MenuSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
    	if (MenuSettings.getBoolean("CheckBoxTransporantButton",false)==true)
    	{
    		apply_.setBackgroundResource(R.drawable.button_states_tr);
    		buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
    	}
    	else
    	{
    		apply_.setBackgroundResource(R.drawable.button_states);
    		buttonCancel.setBackgroundResource(R.drawable.button_states);
    	}
    	    	
    	editText = (EditText)findViewById(R.id.editTextTag);
    }

	@Override
	public void onClick(View v) 
	{
		if (v == apply_)
		{
			// Input of only whitespace counts as empty, so nothing is written and the dialog just
			// closes.
			if (editText.getText().toString().trim().length()>0)
			{
				dbinterface db = new dbinterface(mContext);
				NewCategoryName = editText.getText().toString().trim();		
				// Each category gets a fresh random UUID string as its key, and this dialog does
				// not check for an existing name.
				db.Category_insert(NewCategoryName,UUID.randomUUID().toString());
				db.close();				
			}
		}
		
		// Both buttons reach this line, so every click closes the dialog.
		dismiss();		
	}
}
