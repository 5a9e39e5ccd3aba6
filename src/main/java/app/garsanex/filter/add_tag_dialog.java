/*
 * Lets the user type one or more tag names in a single field and adds each new one to the database
 * on apply. The text is split on the delimiter characters in Funcs.separate_tags, and each piece
 * is trimmed. A piece is inserted only when a tag lookup by that name gives no GUID. NewTagName
 * keeps the whole trimmed input for the caller.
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

import app.garsanex.Funcs;
import app.garsanex.R;
import app.garsanex.db.dbinterface;
import app.garsanex.db.tag;

import java.util.StringTokenizer;
import java.util.UUID;

public class add_tag_dialog extends Dialog implements OnClickListener 
{
	private static SharedPreferences MenuSettings;
	private EditText editText;
	private Button apply_;
	private Context mContext;
	public String NewTagName = "";
	
    public add_tag_dialog(Context context)
    {
    	super(context);
    	mContext = context;
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setContentView(R.layout.add_tag_dialog);
    	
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
			// This test runs on the untrimmed text, so spaces alone pass it. The trimmed string is
			// then empty, gives no tokens, and nothing is inserted.
			if (editText.getText().toString().length()>0)
			{
				dbinterface db = new dbinterface(mContext);
				NewTagName = editText.getText().toString().trim();		
				// StringTokenizer treats every character of the delimiter string as a separator
				// and drops empty pieces between adjacent separators.
				StringTokenizer st = new StringTokenizer(NewTagName,Funcs.separate_tags);
				String Name = "";

				// The tokens are first copied into an array sized by countTokens, so the array
				// holds exactly one slot per piece.
				String [] strArray = new String[st.countTokens()];
				int count = 0;
				while(st.hasMoreElements()) 
				{
					Name = st.nextToken();
					strArray[count] = Name;
					count++;	
				}
				for (int i=0;i<strArray.length;i++)
				{
					Name = strArray[i].trim();
					
					// A piece made only of spaces trims to empty and is skipped.
					if (Name.length()>0)
					{
						tag t = new tag(db,Name);
						// A null or empty GUID means no existing tag was found for this name, so
						// only then is a row added with a new random UUID.
						if (t.getGuid() == null || t.getGuid().length()==0)
						{
							db.Tag_insert(0,Name,UUID.randomUUID().toString());
						}					
					}
				}
				db.close();				
			}
		}
		
		dismiss();		
	}
}
