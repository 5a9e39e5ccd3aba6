/*
 * Shows a titled warning with an icon and two buttons. Cancel closes the dialog, while Buy opens
 * the store page for the app id in Funcs.buyURL through an ACTION_VIEW intent on a market: URI.
 */
package app.garsanex.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.garsanex.Funcs;
import app.garsanex.R;

public class warning_buy_dialog extends Dialog implements OnClickListener  {
	
	private TextView textViewTitle;
    private static SharedPreferences MenuSettings;
	/**
	 * Kept so that onClick can start the store activity after construction.
	 */
	private Context _context;
    
    public warning_buy_dialog(Context context, String title, String warning, int image) {
		
		super(context);
		
		_context=context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.warning_buy_dialog);

        Button btn_cancel = (Button) findViewById(R.id.buttonCancel);	
	    btn_cancel.setOnClickListener(this);	

	    Button btn_buy = (Button) findViewById(R.id.buttonBuy);	
	    btn_buy.setOnClickListener(this);	
	    
        MenuSettings = PreferenceManager .getDefaultSharedPreferences(context);
        if(MenuSettings.getBoolean("CheckBoxTransporantButton", false))  {
        	btn_buy.setBackgroundResource(R.drawable.button_states_tr);
        	btn_cancel.setBackgroundResource(R.drawable.button_states_tr);
            }
        else   {
        	btn_buy.setBackgroundResource(R.drawable.button_states);	
        	btn_cancel.setBackgroundResource(R.drawable.button_states);	
            }    
        
		textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(title);
		// image is a drawable resource id drawn to the left of the title; a 0 in the other slots
		// means no drawable there, and 0 as image shows none.
		textViewTitle.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
		
		TextView textViewText = (TextView)findViewById(R.id.textViewWarning);
		textViewText.setText(warning);
		}

	public void onClick(View view) {
		
	    if(view.getId() == R.id.buttonBuy)  { 	
		    Uri uri = Uri.parse("market://details?id=" + Funcs.buyURL);	  
		    Intent intent = new Intent(Intent.ACTION_VIEW,uri);	
		
		    _context.startActivity(intent);
		    // the dialog stays open after opening the store
		    return;
	    	}
		
		// Reached for Cancel or any other clicked view.
		dismiss();

		}
	}
