/*
 * Shows tag names in a multi-choice list and, on select, joins the chosen ones into one string for
 * the caller. TagsIsSelected holds one flag per entry of ary, in the same order, and each row tap
 * flips its flag. onClick walks the list and appends each flagged item followed by
 * Funcs.separate_tags_delete.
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

public class delete_tags_dialog extends Dialog implements OnClickListener
{
	private static SharedPreferences MenuSettings;
	private Button buttonSelect;
    private ListView lvTags;
    /**
     * Empty after cancel or when no row is chosen. Otherwise every chosen name ends with the
     * separator, including the last one.
     */
    public String selected_tags; 
    private Boolean [] TagsIsSelected;

    public delete_tags_dialog(Context context,String [] ary)
    {
    	super(context);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setContentView(R.layout.delete_tags_dialog);
    	
    	selected_tags = "";

    	LinearLayout rlTags = (LinearLayout)findViewById(R.id.rlTags);
    	rlTags.setBackgroundResource(Funcs.BorderResId);
    	
    	lvTags = (ListView)findViewById(R.id.lvCategory);   	

    	ArrayAdapter adapter = new ArrayAdapter(context, R.layout.tags_list_view,ary);
		lvTags.setAdapter(adapter);		
		lvTags.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvTags.setItemsCanFocus(false);
		
		// Sized to the same array given to the adapter, so a list position indexes it directly;
		// every flag starts false.
		TagsIsSelected = new Boolean [ary.length];
		for (int ii=0;ii<TagsIsSelected.length;ii++)
		{
			TagsIsSelected[ii] = false;
		}
		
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
    	
    	lvTags.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A second tap on the same row clears its flag, in step with the checked state
				// that multiple choice mode toggles on each click.
				if (TagsIsSelected[position])
					TagsIsSelected[position] = false;
				else
					TagsIsSelected[position] = true;												
			}
			
		});
    }

	@Override
	public void onClick(View v) 
	{
		if (v==buttonSelect)
		{
			selected_tags = "";
			// The list count equals ary.length, so i stays inside TagsIsSelected.
			int cntChoice = lvTags.getCount(); 
			for (int i = 0; i < cntChoice; i++)
			{
				if (TagsIsSelected[i])
				{
					// For items a, b and c with a and c chosen, the result is "a" + separator +
					// "c" + separator.
					selected_tags = selected_tags+lvTags.getItemAtPosition(i).toString()+Funcs.separate_tags_delete;
				}
			}
		}
		dismiss();		
	}

}
