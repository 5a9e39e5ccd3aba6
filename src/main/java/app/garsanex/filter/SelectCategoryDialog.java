/*
 * Shows a single-choice list of categories and reports the picked index through the public field
 * selected_category, which the owner reads in its dismiss listener. Tapping an item only records
 * its position. Select keeps that position, and Cancel restores the index given to the
 * constructor.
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
import android.widget.ListView;

import app.garsanex.R;
import app.garsanex.db.category;

import java.util.ArrayList;

public class SelectCategoryDialog extends Dialog implements android.view.View.OnClickListener {
	private Button buttonSelect;		
	/**
	 * The index passed in, used to undo taps when Cancel is pressed.
	 */
	private int PreviosSelectedPos;
	private ArrayList<category> arrCategory;	 
	/**
	 * Result read by the caller after dismissal; it starts as the index passed in.
	 */
	public int selected_category;
	private ListView lvCategory;
	private static SharedPreferences MenuSettings;
	
	public SelectCategoryDialog( Context context, ArrayList<category> categories, int SelectedPos ) {
	  super(context);
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.select_category);		  
	  PreviosSelectedPos = SelectedPos;
	  selected_category = SelectedPos;
	  lvCategory = (ListView) findViewById(R.id.lvCategory);
	  
	  arrCategory = categories;
	  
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
	  
      ArrayAdapter<category> aList = new ArrayAdapter<category>(context, R.layout.category_list_view, arrCategory);
      // Инициализируем listView
      lvCategory.setAdapter(aList);
	  // Убираем фокусировку с listView, иначе кнопки обработки элементов списка будут недоступны
      lvCategory.setItemsCanFocus(false);
      // Ставим режим выбора элементов - одиночный
      lvCategory.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      lvCategory.setTextFilterEnabled(true);
      // Pre-checks the incoming index so the list opens on the current choice.
      lvCategory.setItemChecked(selected_category, true);      
                 
      lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {  	  
      	  selected_category = position;    	  
        }});	  	  
  }	

  @Override
  public void onClick(View v) {
	  // Select leaves the last tapped position, and the only other view wired here, Cancel,
	  // restores the original. Closing the dialog another way skips this method and keeps the last
	  // tapped position.
	  if(v==buttonSelect) {}
	  else selected_category = PreviosSelectedPos;
	  dismiss();
  }
}
