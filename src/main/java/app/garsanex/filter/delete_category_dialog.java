/*
 * Lists the given categories in a single-choice list and reports which one the user picked for
 * deletion. The caller reads selected_category and MakeDelete after the dialog closes; nothing is
 * deleted here. ArrayAdapter shows each category by its toString text.
 */
package app.garsanex.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.garsanex.Funcs;
import app.garsanex.R;
import app.garsanex.db.category;

import java.util.ArrayList;

public class delete_category_dialog extends Dialog implements OnClickListener
{

	private static SharedPreferences MenuSettings;
	private ArrayList<category> arrCategory;
	private Button buttonSelect;
    private ListView lvCategory;
    /**
     * Position in the list passed to the constructor, starting at 0. If the user presses select
     * without tapping a row, the first category is reported.
     */
    public int selected_category;
    /**
     * True only after the select button. Cancel leaves it false, so selected_category carries no
     * choice in that case.
     */
    public Boolean MakeDelete = false;
    
    public delete_category_dialog(Context context,ArrayList<category> cat)
    {
    	super(context);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setContentView(R.layout.delete_category_dialog);
    	
    	LinearLayout rlTags = (LinearLayout)findViewById(R.id.rlTags);
    	rlTags.setBackgroundResource(Funcs.BorderResId);    	
    	
    	lvCategory = (ListView)findViewById(R.id.lvCategory);
    	
    	arrCategory = cat;
		
    	buttonSelect = (Button)findViewById(R.id.buttonSelect);    	
    	buttonSelect.setOnClickListener(this);
    	
    	Button buttonCancel = (Button)findViewById(R.id.buttonCancel);    	
    	buttonCancel.setOnClickListener(this);

    	MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);
    	if (MenuSettings.getBoolean("CheckBoxTransporantButton",false)==true)
    	{
    		buttonSelect.setBackgroundResource(R.drawable.button_states_tr);
    		buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
    	}
    	else
    	{
    		buttonSelect.setBackgroundResource(R.drawable.button_states);
    		buttonCancel.setBackgroundResource(R.drawable.button_states);
    	}
    	
    	
		// The adapter wraps the caller's list directly, so its positions match indexes into cat.
		ArrayAdapter adapter = new ArrayAdapter(context, R.layout.category_list_view,arrCategory);  
		lvCategory.setAdapter(adapter);
		lvCategory.setItemsCanFocus(false);
		lvCategory.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvCategory.setTextFilterEnabled(true);	
		// selected_category is still 0 here, so this marks the first row as checked.
		lvCategory.setItemChecked(selected_category,true);
		
		lvCategory.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent,View view,int position,long id)
			{
				// Only the tapped position is stored; the ListView's own checked state drives the
				// highlight.
				selected_category = position;
			}
		}); 
    }

	@Override
	public void onClick(View v) 
	{
		if (v==buttonSelect)
			MakeDelete = true;
		
		dismiss();		
	}
}
