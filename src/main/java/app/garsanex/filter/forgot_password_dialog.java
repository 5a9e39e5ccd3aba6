/*
 * Shows a question passed in by the caller and collects the user's typed answer. On apply, Answer
 * gets the field's text exactly as entered, with no trimming; on cancel it stays empty. Either
 * button closes the dialog, and the caller reads Answer afterwards.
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
import android.widget.TextView;

import app.garsanex.R;

public class forgot_password_dialog extends Dialog implements OnClickListener 
{
	private static SharedPreferences MenuSettings;
	private EditText editTextAnswer;
	private Button apply_;
	public String NewCategoryName = "";
	/**
	 * Empty both after cancel and when apply is pressed with an empty field, so this value alone
	 * does not tell the two cases apart.
	 */
	public String Answer = "";
	
	private TextView textViewQuestion;
	
    public forgot_password_dialog(Context context,String q)
    {
    	super(context);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setContentView(R.layout.forgot_password_dialog);
    	
    	apply_ = (Button)findViewById(R.id.buttonSelect);
    	apply_.setOnClickListener(this);
    	
    	Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
    	buttonCancel.setOnClickListener(this);
    	
    	MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);
    	// The shared preference picks the transparent or normal background for both buttons.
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
    	    	
    	editTextAnswer = (EditText)findViewById(R.id.editTextAnswer);

    	textViewQuestion = (TextView)findViewById(R.id.textViewQuestion);
    	// The question text is set once from the constructor argument.
    	textViewQuestion.setText(q);    	    	
    }

	@Override
	public void onClick(View v) 
	{
		if (v == apply_)
		{
			Answer = editTextAnswer.getText().toString();		
		}
		
		dismiss();		
	}
}
