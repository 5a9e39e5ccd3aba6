/*
 * Lets the user choose a filter made of a date range, one category and a set of tags, and stores
 * it in the "PRIVATEDIARYCONST" preferences. onCreate loads the stored range or a default one,
 * fills the category list from the database, and wires the date pickers and the category and tag
 * dialogs. Each dialog hands its choice back through an OnDismissListener that reads a public
 * field of the dialog. Date edits are committed as soon as a picker closes, while category, tags
 * and the range switch are written only by OK. Display options come from the default shared
 * preferences.
 */
package app.garsanex.filter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.garsanex.Funcs;
import app.garsanex.R;
import app.garsanex.db.category;
import app.garsanex.db.dbinterface;

import java.util.ArrayList;
import java.util.Calendar;

public class FilterSettings extends Activity {
	
	/**
	 * Default shared preferences, read here only for display options such as transparent buttons
	 * and whether tags are disabled.
	 */
	private static SharedPreferences MenuSettings;	
	/**
	 * The filter state store and its editor are static, so every instance shares them and each
	 * onCreate replaces them; the date listeners write through them directly.
	 */
	private static SharedPreferences settings;
	private static SharedPreferences.Editor PrefEditor;
	private Boolean isFinish=false;
	/**
	 * Result code set at the end of onCreate, before any button is pressed; OK later replaces it
	 * with 0.
	 */
	private int ResultCode = -1;    
	/**
	 * Start of the range as year, zero-based month and day of month, in the form Calendar uses;
	 * the month also indexes the Month string array.
	 */
	private int cyear, cmonth, cday;
	/**
	 * End of the range, in the same form as the start.
	 */
	private int cyear2, cmonth2, cday2;
	/**
	 * Index into the category list, where 0 is the all-categories entry and database row p sits at
	 * p+1.
	 */
	private int SelectedCategoryPos;
	/**
	 * Tags joined by the separator from Funcs; stays null when tags are disabled, because onCreate
	 * then never loads it.
	 */
	private String SelectedTags;
	
	private TextView TopTextViewDate;
	private TextView TopTextViewMonth;
	private TextView TopTextViewYear;
	private TextView TopTextViewDate2;
	private TextView TopTextViewMonth2;
	private TextView TopTextViewYear2;	
	private static String[] month;
	
	private EditText TextViewTags_;
	private LinearLayout LLDateRange;
	private CheckBox checkBoxDateRange;
	   
    /**
     * Opens a picker seeded with the current start date; when it closes, the chosen date becomes
     * the new start, is committed at once and is shown, so Cancel later does not undo it.
     */
    private View.OnClickListener datePickerButtonFromDateOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final DiaryDatePickerDialog datePicker = new DiaryDatePickerDialog(FilterSettings.this, cyear , cmonth, cday);
            datePicker.setOwnerActivity(FilterSettings.this);
            
            datePicker.setOnDismissListener(new DialogInterface.OnDismissListener(){
    			public void onDismiss(DialogInterface dialog) {
    			  cyear = datePicker.return_year;
    			  cmonth = datePicker.return_monthOfYear;
    			  cday = datePicker.return_dayOfMonth;
   					  // Save period start to preferences
    				  FilterSettings.PrefEditor.putInt("PERIOD_START_YEAR", datePicker.return_year);
					  FilterSettings.PrefEditor.putInt("PERIOD_START_MONTH", datePicker.return_monthOfYear);
					  FilterSettings.PrefEditor.putInt("PERIOD_START_DAY", datePicker.return_dayOfMonth);
					  FilterSettings.PrefEditor.commit();					  					  
					  // Pads the day to two digits: 7 is shown as 07, while 12 stays 12.
					  if(cday<10) TopTextViewDate.setText("0"+String.valueOf(cday));
					  else TopTextViewDate.setText(String.valueOf(cday));						  
					  // cmonth is zero-based, so 0 shows the first entry of the Month array.
					  TopTextViewMonth.setText(month[cmonth]);
					  TopTextViewYear.setText(String.valueOf(cyear));
    			}   		        
    	    });            
            
            datePicker.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);//Set border window              
            datePicker.show();
        }
    };
    
    /**
     * Same flow as the start picker, but for the end of the range and its PERIOD_END keys.
     */
    private View.OnClickListener datePickerButtonToDateOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final DiaryDatePickerDialog datePicker = new DiaryDatePickerDialog(FilterSettings.this, cyear2 , cmonth2, cday2);
            datePicker.setOwnerActivity(FilterSettings.this);
            
            datePicker.setOnDismissListener(new DialogInterface.OnDismissListener(){
    			public void onDismiss(DialogInterface dialog) {
    			  cyear2 = datePicker.return_year;
    			  cmonth2 = datePicker.return_monthOfYear;
    			  cday2 = datePicker.return_dayOfMonth;
					  // Save period end to preferences
    				  FilterSettings.PrefEditor.putInt("PERIOD_END_YEAR", datePicker.return_year);
					  FilterSettings.PrefEditor.putInt("PERIOD_END_MONTH", datePicker.return_monthOfYear);
					  FilterSettings.PrefEditor.putInt("PERIOD_END_DAY", datePicker.return_dayOfMonth);
					  FilterSettings.PrefEditor.commit();
					  if(cday2<10) TopTextViewDate2.setText("0"+String.valueOf(cday2));
					  else TopTextViewDate2.setText(String.valueOf(cday2));						  
					  TopTextViewMonth2.setText(month[cmonth2]);
					  TopTextViewYear2.setText(String.valueOf(cyear2));						  
    			}   		        
    	    });            
            
            datePicker.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);//Set border window              
            datePicker.show();
        }
    };  
    
	/**
	 * Reads column 1 of every tag row into an array and closes the cursor and database before the
	 * dialog opens. On dismissal, the dialog's selected_tags becomes the new selection.
	 */
	public void SelectTagsClick (View v){
		int i;
	  
		dbinterface dbint = new dbinterface(this);
		Cursor c = dbint.Tags_select(false);
		String[] Title_str = new String[c.getCount()];
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			for (i=0; i<c.getCount(); i++){				
				Title_str[i] = c.getString(1);
				c.moveToNext();				
			}
		}
		c.close();
		dbint.close();		
		
		final SelectTagsDialog selectTags = new SelectTagsDialog(this, Title_str, SelectedTags);
		selectTags.setOwnerActivity(this);
		selectTags.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
			  SelectedTags = selectTags.selected_tags;
			  // The dialog returns each tag followed by the separator (plus a space after Select),
			  // so cutting at the last separator drops the tail. With separator S, tags a and b
			  // come back as 'aS bS ' and become 'aS b'; an empty result is left as it is.
			  if(SelectedTags.length()>0) SelectedTags = SelectedTags.substring(0, SelectedTags.lastIndexOf(Funcs.separate_tags)); 			  			  			 
			  TextViewTags_.setText(SelectedTags);
			}
	    });  			
		
		selectTags.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);//Set border window    	
		   	
		selectTags.show();
	}
	
	/**
	 * Clears the tag selection in memory and on screen; nothing is stored until OK.
	 */
	public void DeleteTags(View v){
		SelectedTags = "";
		TextViewTags_.setText(SelectedTags);		
	}
	
	/**
	 * Shows the date range row only while the checkbox is ticked.
	 */
	public void onCheck(View v) {	 
        if(((CheckBox) v).isChecked())  LLDateRange.setVisibility(View.VISIBLE);
        else LLDateRange.setVisibility(View.GONE);
    }	
	
    @Override    
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title feature has to be requested before setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,      
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.filter_settings);
				
		MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());		
        // Chooses transparent or normal drawables for the three buttons, based on a user option.
        if(MenuSettings.getBoolean("CheckBoxTransporantButton", false)){
        	  ((Button)findViewById(R.id.buttonOK)).setBackgroundResource(R.drawable.button_states_tr);
      		  ((Button)findViewById(R.id.buttonClearAll)).setBackgroundResource(R.drawable.button_states_tr);
      		  ((Button)findViewById(R.id.buttonCancel)).setBackgroundResource(R.drawable.button_states_tr);
        }else {
      		  ((Button)findViewById(R.id.buttonOK)).setBackgroundResource(R.drawable.button_states);
      		  ((Button)findViewById(R.id.buttonClearAll)).setBackgroundResource(R.drawable.button_states);
      		  ((Button)findViewById(R.id.buttonCancel)).setBackgroundResource(R.drawable.button_states);
        } 
        
        LinearLayout LLFilter = (LinearLayout)findViewById(R.id.LLFilter);
        LLFilter.setBackgroundResource(Funcs.BorderResId);//Set border window 
				
		settings = getSharedPreferences("PRIVATEDIARYCONST", MODE_PRIVATE); 
		PrefEditor = settings.edit();
        
		// A stored bound is used only when all three of its keys exist. Otherwise the start
		// defaults to day 1 of the current month one year back, and the end to today. For example,
		// today as year Y, month 4, day 20 gives a start of Y-1, 4, 1 and an end of Y, 4, 20.
		Calendar c1 = Calendar.getInstance();		        
	    if (settings.contains("PERIOD_START_YEAR") && settings.contains("PERIOD_START_MONTH") && settings.contains("PERIOD_START_DAY")) {
	    	this.cyear  = settings.getInt("PERIOD_START_YEAR", c1.get(Calendar.YEAR)); 
	    	this.cmonth = settings.getInt("PERIOD_START_MONTH", 0); 
	    	this.cday   = settings.getInt("PERIOD_START_DAY", 1); 
        } else {
	    	this.cyear = c1.get(Calendar.YEAR) - 1;
	    	this.cmonth = c1.get(Calendar.MONTH);
	    	if(this.cmonth == -1) {
	    		this.cmonth = 11;
	    		this.cyear = this.cyear - 1;
	    	}
	    	this.cday = 1;        	
    	
        }
	    
	    if(settings.contains("PERIOD_END_YEAR") && settings.contains("PERIOD_END_MONTH") && settings.contains("PERIOD_END_DAY")){
	    	this.cyear2  = settings.getInt("PERIOD_END_YEAR", c1.get(Calendar.YEAR)); 
	    	this.cmonth2 = settings.getInt("PERIOD_END_MONTH", 0); 
	    	this.cday2   = settings.getInt("PERIOD_END_DAY", 1); 	    	
	    }else{
	    	this.cyear2 = c1.get(Calendar.YEAR);
	    	this.cmonth2 = c1.get(Calendar.MONTH);
	    	this.cday2 = c1.get(Calendar.DAY_OF_MONTH);
	    }       	      
	    
	    // Must be loaded before the date labels below index it by month.
	    month = getResources().getStringArray(R.array.Month);
	    
	    LLDateRange = (LinearLayout)findViewById(R.id.LLDateRange);
	    checkBoxDateRange = (CheckBox)findViewById(R.id.checkBoxDateRange);
	    // The range switch comes from the stored UseDateRange flag, and the visibility of the
	    // range row follows it.
	    checkBoxDateRange.setChecked(settings.getBoolean("UseDateRange", false));
	    if(checkBoxDateRange.isChecked()) LLDateRange.setVisibility(View.VISIBLE);
	    else LLDateRange.setVisibility(View.GONE);
	    
	    TopTextViewDate = (TextView)findViewById(R.id.TopTextViewDate);
	    TopTextViewMonth = (TextView)findViewById(R.id.TopTextViewMonth);
	    TopTextViewYear = (TextView)findViewById(R.id.TopTextViewYEAR);
	    TopTextViewDate2 = (TextView)findViewById(R.id.TopTextViewDate2);
	    TopTextViewMonth2 = (TextView)findViewById(R.id.TopTextViewMonth2);
	    TopTextViewYear2 = (TextView)findViewById(R.id.TopTextViewYEAR2);
	    
	    if(cday<10) TopTextViewDate.setText("0"+String.valueOf(cday));
	    else TopTextViewDate.setText(String.valueOf(cday));						  
	    TopTextViewMonth.setText(month[cmonth]);
	    TopTextViewYear.setText(String.valueOf(cyear));
	    
	    if(cday2<10) TopTextViewDate2.setText("0"+String.valueOf(cday2));
	    else TopTextViewDate2.setText(String.valueOf(cday2));						  
	    TopTextViewMonth2.setText(month[cmonth2]);
	    TopTextViewYear2.setText(String.valueOf(cyear2));	    
	    
	    LinearLayout LLShowFrom = (LinearLayout)findViewById(R.id.LLShowFrom);
	    LLShowFrom.setOnClickListener(datePickerButtonFromDateOnClickListener);
	    LinearLayout LLShowTo = (LinearLayout)findViewById(R.id.LLShowTo);
	    LLShowTo.setOnClickListener(datePickerButtonToDateOnClickListener);
	    
        // The database stays open until the end of onCreate.
        dbinterface dbint = new dbinterface(this);
        this.SelectedCategoryPos = 0;
		// Position 0 is an added entry for all categories; the categories read from the database
		// follow it.
		final ArrayList<category> categories = new ArrayList<category>();
		category cat = new category();
		cat.setName(getResources().getString(R.string.AllCategories));
		categories.add(cat);
		
        Cursor cc = dbint.Record_Category_select();
        cc.moveToFirst();
        // Walks every row from the first, adding row p at list index p+1. If a row's name equals
        // the stored ShownCategory, that index becomes the selection; with no match, the selection
        // stays at 0.
        while(cc.getPosition()<cc.getCount()){
        	category c = new category();
        	c.setName(cc.getString(0));	        	
        	categories.add(c);	        	
        	String ShowCategory = settings.getString("ShownCategory", "");
        	if(ShowCategory.equals(c.getName())) this.SelectedCategoryPos = cc.getPosition()+1;	        	 
        	cc.moveToNext();		        			        			           					
        }
        cc.close();
	    
        final EditText categoryEdit = (EditText)findViewById(R.id.spinnerListCategories);
        // Shows the current choice through the category's toString, the same text that OK later
        // saves.
        categoryEdit.setText(categories.get(this.SelectedCategoryPos).toString());
        
        categoryEdit.setOnClickListener(new View.OnClickListener() {	    			    	
	    	public void onClick(View v) {
	           // The dialog gets the shared list and the current index, and it reports the new
	           // index through selected_category on dismissal.
	           final SelectCategoryDialog dWnd = new SelectCategoryDialog(FilterSettings.this, categories, SelectedCategoryPos);
	           dWnd.setOwnerActivity(FilterSettings.this);
	           
	           dWnd.setOnDismissListener(new DialogInterface.OnDismissListener(){
	    	        public void onDismiss(DialogInterface dialog) {
	    	        	FilterSettings.this.SelectedCategoryPos = dWnd.selected_category;	    	        	
	    	        	categoryEdit.setText(categories.get(FilterSettings.this.SelectedCategoryPos).toString());         
	    	        }	    		        
	    		});
	    	    
	    	    dWnd.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);//Set border window
	            dWnd.show();	
	    	}	    		    
	    });
        
        TextViewTags_ = (EditText)findViewById(R.id.editTextSetTag);
        TextView TextViewTags = (TextView)findViewById(R.id.TextViewShowTags);
        LinearLayout LLTags = (LinearLayout)findViewById(R.id.LLTags);        
        // When tags are disabled, the tag rows are hidden and SelectedTags is not loaded; the OK
        // handler checks the same option before saving tags.
        if(!MenuSettings.getBoolean("CheckBoxDisableTags", false)){
	        SelectedTags = settings.getString("ShownTags", "");
	        TextViewTags_.setText(SelectedTags);
	        TextViewTags_.setOnClickListener(new View.OnClickListener() {	    			    	
		    	public void onClick(View v) {
		    		SelectTagsClick(v);
		    	}	    		    
		    });	    
        }else{
        	TextViewTags.setVisibility(View.GONE);
        	LLTags.setVisibility(View.GONE);
        }
        
        Button buttonOK = (Button)findViewById(R.id.buttonOK);
    	buttonOK.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View v) {
    		 	// Position 0 is stored as an empty string; any other position stores the
    		 	// category's text, which onCreate finds again by comparing names.
    		 	if(SelectedCategoryPos==0) PrefEditor.putString("ShownCategory", "");
    		 	else PrefEditor.putString("ShownCategory", categories.get(SelectedCategoryPos).toString());
    		 	PrefEditor.putBoolean("UseDateRange", checkBoxDateRange.isChecked());
    		 	
    		 	if(!MenuSettings.getBoolean("CheckBoxDisableTags", false)){
    		 		PrefEditor.putString("ShownTags", SelectedTags);    		 		
    		 	}
    		 	// One commit writes the category, the range switch and the tags together, before
    		 	// the result is set and the activity closes.
    		 	PrefEditor.commit();
    			Intent resultIntent = new Intent();
    			setResult(0, resultIntent);
    			FilterSettings.this.finish();
    		}
    	});
    	
    	Button buttonClearAll = (Button)findViewById(R.id.buttonClearAll);
    	buttonClearAll.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View v) {
    			// Resets the switch, tags and category on screen only; these reach storage only
    			// through OK, while the default dates below are committed at once.
    			checkBoxDateRange.setChecked(false);
    			SelectedTags = "";
    			TextViewTags_.setText(SelectedTags);
    			LLDateRange.setVisibility(View.GONE);;
    			SelectedCategoryPos = 0;
    			categoryEdit.setText(categories.get(SelectedCategoryPos).toString());    			
    			
    			// Recomputes the same defaults as onCreate: the start is day 1 of the current
    			// month one year back, and the end is today.
    			Calendar c1 = Calendar.getInstance();
    			cyear = c1.get(Calendar.YEAR) - 1;
    	    	cmonth = c1.get(Calendar.MONTH);
    	    	if(cmonth == -1) {
    	    		cmonth = 11;
    	    		cyear = cyear - 1;
    	    	}
    	    	cday = 1;
    	        // Save period start to preferences
				  PrefEditor.putInt("PERIOD_START_YEAR", cyear);
				  PrefEditor.putInt("PERIOD_START_MONTH", cmonth);
				  PrefEditor.putInt("PERIOD_START_DAY", cday);

				  cyear2 = c1.get(Calendar.YEAR);
			      cmonth2 = c1.get(Calendar.MONTH);
			      cday2 = c1.get(Calendar.DAY_OF_MONTH);
			      // Save period end to preferences
				  PrefEditor.putInt("PERIOD_END_YEAR", cyear2);
				  PrefEditor.putInt("PERIOD_END_MONTH", cmonth2);
				  PrefEditor.putInt("PERIOD_END_DAY", cday2);
				  
				  PrefEditor.commit();
    			
				  if(cday<10) TopTextViewDate.setText("0"+String.valueOf(cday));
				  else TopTextViewDate.setText(String.valueOf(cday));						  
				  TopTextViewMonth.setText(month[cmonth]);
				  TopTextViewYear.setText(String.valueOf(cyear));
    			
				  if(cday2<10) TopTextViewDate2.setText("0"+String.valueOf(cday2));
				  else TopTextViewDate2.setText(String.valueOf(cday2));	
				  TopTextViewMonth2.setText(month[cmonth2]);
				  TopTextViewYear2.setText(String.valueOf(cyear2));
    	}});

    	Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
    	buttonCancel.setOnClickListener(new Button.OnClickListener(){
    		// Closes without saving the category, tags or switch, and keeps the result code set at
    		// the end of onCreate.
    		public void onClick(View v) { FilterSettings.this.finish();}});
    	
    	dbint.close();
    	// Default result for when the activity ends without OK.
    	Intent resultIntent = new Intent();
    	setResult(ResultCode, resultIntent);
    }	
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pause and resume each notify Funcs; the resume call also passes this activity.
    	Funcs.PassLockerOnPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();  
    	Funcs.PassLockerOnResume(this);
    }  	
}
