/*
 * Shows a multiple-choice list of tag names and pre-checks those in the incoming selection. On
 * Select, it rebuilds selected_tags from the ticked items, and the owner reads that field when the
 * dialog closes. A Boolean array parallel to the tag array tracks the ticks and is flipped on
 * every item tap.
 */
package app.garsanex.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.garsanex.Funcs;
import app.garsanex.R;

public class SelectTagsDialog extends Dialog implements android.view.View.OnClickListener {
	private Button buttonSelect;	
	private Boolean[] TagsIsSelected;
	public String selected_tags;
	private ListView lvTags;
	private static SharedPreferences MenuSettings;
	
	public SelectTagsDialog( Context context, final String[] tags, String SelectedTags ) {
	  super(context);
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.select_tags);		  
	  // Preset to the incoming selection plus a separator, so a close without Select returns the
	  // input in the same trailing-separator form the owner trims. With separator S, 'a' becomes
	  // 'aS' and goes back as 'a'; an empty input becomes 'S' and goes back as empty.
	  selected_tags = SelectedTags+Funcs.separate_tags;
	  
	  LinearLayout rlTags = (LinearLayout)findViewById(R.id.rlTags);
	  rlTags.setBackgroundResource(Funcs.BorderResId);//Set border window 
	  
	  lvTags = (ListView) findViewById(R.id.lvCategory);
	  lvTags.setAdapter(new ArrayAdapter<String>(context, R.layout.tags_list_view, tags));	  
	  lvTags.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	  lvTags.setItemsCanFocus(false);
	  
	  TagsIsSelected = new Boolean[tags.length];
	  for(int i=0;i<TagsIsSelected.length;i++) TagsIsSelected[i] = false;	  
	  
	  if(SelectedTags.length()>0){
		  // split treats the separator as a regular expression. Each piece is trimmed and ticked
		  // wherever it equals a tag name, so names not in the list are dropped.
		  String[] GetTags = SelectedTags.split(Funcs.separate_tags);		  			  
		  for(int i=0;i<GetTags.length;i++){
			 GetTags[i] = GetTags[i].trim();
	         for(int j=0;j<tags.length;j++){
	           if(tags[j].equals(GetTags[i])) {
	        	  TagsIsSelected[j] = true;
	        	  lvTags.setItemChecked(j, true);
	           }
			 }
		  }				
	  }

	  buttonSelect = (Button)findViewById(R.id.buttonSelect);
	  buttonSelect.setOnClickListener(this);
	  Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
	  buttonCancel.setOnClickListener(this);

	  MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);
	  if(MenuSettings.getBoolean("CheckBoxTransporantButton", false)){
		  buttonSelect.setBackgroundResource(R.drawable.button_states_tr);		  	 
		  buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
	  }else {
		  buttonSelect.setBackgroundResource(R.drawable.button_states);		  	 
		  buttonCancel.setBackgroundResource(R.drawable.button_states);
	  }	  
	  
	  	  
      lvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    @Override
    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	      // Flips the tracked state of the tapped row, matching the list's own toggle in
    	      // multiple-choice mode.
    	      if (TagsIsSelected[position] == true) TagsIsSelected[position] = false;
    	      else TagsIsSelected[position] = true;
    	}});	  	  
  }	

  @Override
  public void onClick(View v) {
		if(v==buttonSelect){
		  // Each ticked tag is appended as name, separator and a space, in list order, so ticks on
		  // a and b give 'aS bS '. With none ticked, the result is empty.
		  selected_tags = "";
		  int length = lvTags.getCount();
		   for(int i=0;i<length;i++){
			 if(TagsIsSelected[i]) selected_tags = selected_tags+lvTags.getItemAtPosition(i).toString() + Funcs.separate_tags+" "; 
		  }
		}  
	  dismiss();
  }
}
