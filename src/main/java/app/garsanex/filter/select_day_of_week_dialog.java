/*
 * Shows a multi-select list of day names and pre-checks the days passed in as 1-based numbers. On
 * Select, it turns the checked rows back into 1-based numbers, each followed by
 * Funcs.separate_tags_delete. A Boolean array parallel to the rows is flipped on each row tap, and
 * onClick reads that array rather than the ListView. The caller reads return_OK and selected_days
 * after the dialog is dismissed.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.garsanex.Funcs;
import app.garsanex.R;

public class select_day_of_week_dialog extends Dialog implements OnClickListener  {
	
	private ListView lvDays;
	private Button buttonSelect;
	/**
	 * One flag per day row; index d stands for day number d+1.
	 */
	private Boolean[] DaysIsSelected;
	/**
	 * Only Select fills this; Cancel leaves it as the empty string set in the constructor.
	 */
	public String selected_days;
	public Boolean return_OK = false;
    private static SharedPreferences MenuSettings;

    public select_day_of_week_dialog(Context context, String[] ids)		{
		
		super(context);
		// This must run before setContentView, because Android rejects window features requested
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_day_of_week_dialog);
        selected_days="";

        LinearLayout layout = (LinearLayout)findViewById(R.id.rlTags);
        layout.setBackgroundResource(Funcs.BorderResId);
		

		lvDays=(ListView)findViewById(R.id.lvDays);
		
		String[] itemText = context.getResources().getStringArray(R.array.DayOfWeekArray);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,	R.layout.tags_list_view, itemText);
		lvDays.setAdapter(adapter);
		lvDays.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvDays.setItemsCanFocus(false);

		DaysIsSelected = new Boolean[itemText.length];
		for(int i=0;i<DaysIsSelected.length;i++){
			DaysIsSelected[i]=false;
			}
		
		// ids hold 1-based day numbers; mark the matching rows as checked
		if(ids.length>0){
			int d;			
			for(int i=0;i<ids.length;i++)    {	
				ids[i]=ids[i].trim();
				d=0;
	    		while(d<itemText.length)  {        				
	    			// Each id is trimmed in place, which changes the caller's array. A non-numeric
	    			// id throws NumberFormatException from Integer.valueOf, and a number outside 1
	    			// to the row count checks no row.
	    			if((d+1)==Integer.valueOf(ids[i]))  {	    		
	    				DaysIsSelected[d]=true;
	    				lvDays.setItemChecked(d, true);	    	
	    				}
	    			d++;
	    			}	  
	    		}		
			
			}
		
		buttonSelect = (Button) findViewById(R.id.buttonSelect);
		buttonSelect.setOnClickListener(this);
		
		Button btn_cancel = (Button) findViewById(R.id.buttonCancel);
		btn_cancel.setOnClickListener(this);
        MenuSettings = PreferenceManager .getDefaultSharedPreferences(context);
        if(MenuSettings.getBoolean("CheckBoxTransporantButton", false))  {
        	buttonSelect.setBackgroundResource(R.drawable.button_states_tr);
        	btn_cancel.setBackgroundResource(R.drawable.button_states_tr);
            }
        else   {
        	buttonSelect.setBackgroundResource(R.drawable.button_states);	
        	btn_cancel.setBackgroundResource(R.drawable.button_states);	
            }
        
        
		lvDays.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				// In multiple-choice mode the list flips its own check mark on the same tap, so
				// flipping the flag here keeps both in step.
				if(DaysIsSelected[position]==true)	{
					DaysIsSelected[position]=false;				
					}
				else	{				
					DaysIsSelected[position]=true;		
					}
				} 
			}
			);	        
		}
	
	public void onClick(View v) {
		
		if (v == buttonSelect) 	{
	    	
			return_OK=true;
	    	selected_days="";
	    	int c=lvDays.getCount();
	    	for(int i=0;i<c;i++)	  {
	    		if(DaysIsSelected[i]==true)	{
	    			// Example: with rows 0 and 2 flagged, the result is "1", separator, "3",
	    			// separator, with a separator after the last day too.
	    			selected_days=selected_days+(i+1)+Funcs.separate_tags_delete;
	    			}
	    		}
			}
		else	{
	    	return_OK=false;
	    	
	    	}
		
		dismiss();
		}
	}
