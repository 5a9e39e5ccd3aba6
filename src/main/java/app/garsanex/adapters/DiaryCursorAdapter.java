/*
 * Shows diary entries in a list whose items are record ids. records_ runs parallel to items: each
 * slot holds a loaded record_ or null, the constructor loads the first five at once, and
 * EntryLoader fills the others in the background. getView inflates a row once, keeps its child
 * views in a ViewHolder tag, and hands the row to EntryLoader. EntryLoader calls bindRecord with a
 * cached record, or with null while the record loads. bindRecord fills the row from the record
 * using display preferences that the constructor reads once.
 */
package app.garsanex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.garsanex.Funcs;
import app.garsanex.R;
import app.garsanex.db.dbinterface;
import app.garsanex.db.record_;
import app.garsanex.views.BoldTextView;
import app.garsanex.views.RegularTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DiaryCursorAdapter extends ArrayAdapter<Integer> {

	private Animation animation;
		
	private static final String TAG = "ADAPTER";

	/**
	 * The same list passed to super, so removals made through removeRecord change what the adapter
	 * counts.
	 */
	private ArrayList<Integer> items;

	private String [] dayOfWeekShort;
	
	private String [] dayOfWeek;
	
	private String [] monthShort;
	
	private String [] monthFull;
		
	private Context context;

	private  DateFormat timeFormat;

	/**
	 * Opened in the constructor and also used by EntryLoader's worker threads to build records.
	 */
	public dbinterface dba;

	private LayoutInflater layoutInflator;
	
	/**
	 * Same length and order as items; null marks a slot not loaded yet or cleared by clearRecord.
	 */
	public ArrayList<record_> records_;
	
	/**
	 * Empty means the preference was absent; bindRecord then keeps the layout's colour or size, or
	 * uses 128 for the preview length.
	 */
	private String textColorTitle = "";	
	private String recordFontSize = "";

	private String previewTextSize = "";
	
	private String textColor = "";
	
	private Typeface weatherFont ;
	
	private String noTitleText;
	
	private Boolean disableTags = false;
	
	private Boolean disablelocation = false;
	
	/**
	 * True for extra-large screens, where an empty title still shows, using the NoTitle text.
	 */
	private boolean isTablet = false;

	private EntryLoader eLoader;
	
	public DiaryCursorAdapter(Context context,
			int rowLayout,
			ArrayList<Integer> items1,
			String [] dayOfWeekShort,
			String [] dayOfWeek,
			String [] monthShort,
			String [] monthFull,
			SharedPreferences settings) {
        super(context, rowLayout,items1);
        
        Log.e(TAG,"DiaryCursorAdapter Create!!!");
        
        items = items1;
  
        this.context = context;
        this.dayOfWeekShort = dayOfWeekShort;
        this.dayOfWeek = dayOfWeek;
        this.monthShort = monthShort;
        this.monthFull = monthFull;
        
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);
 
        dba = new dbinterface(this.context);
        
        layoutInflator = LayoutInflater.from(getContext());
        
        records_ = new ArrayList<record_>();
        
        if (settings.getBoolean("CheckBoxDisableTags", false))
        	disableTags = true;
        
        if (settings.getBoolean("CheckBoxDisableLocation", false))
        	disablelocation = true;
        
        // A value is stored only when its key exists, so an empty string tells bindRecord that no
        // preference was set.
        if (settings.contains("textColorTitle"))
        	textColorTitle = settings.getString("textColorTitle", "#000000");
        
        if (settings.contains("recordFontSize"))
        	recordFontSize = settings.getString("recordFontSize", "14");
 
        if (settings.contains("previewTextSize"))
        	previewTextSize = settings.getString("previewTextSize", "128");
        if (settings.contains("textColor"))
        	textColor = settings.getString("textColor", "#333333");
        
        // Masks out the size bits of screenLayout and compares them with XLARGE.
        if ((context.getResources().getConfiguration().screenLayout
			    & Configuration.SCREENLAYOUT_SIZE_MASK)
			    == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        	isTablet = true;
        }
        
        noTitleText = context.getResources().getString(R.string.NoTitle);
        
        // Needs items, dba and records_ ready; it replaces the empty list made above with one slot
        // per item.
        initRecordArray(items.size());
        
        // Loaded once and given to each newly inflated row's weather icon view in getView.
        weatherFont = Typeface.createFromAsset(context.getAssets(),
				"fonts/weather.ttf");

        
        // Created last, since EntryLoader reads this adapter's context and records_.
        eLoader=new EntryLoader(this);
		
    }
    
    /**
     * Child views of one row, looked up once per inflated row and kept in its tag for bindRecord.
     */
    static class ViewHolder {
         
		public LinearLayout llEntry;
		
		public RegularTextView time_;
		
		public RegularTextView DayOfWeek_;
		
		public BoldTextView dayOfMonth_;

		public BoldTextView month_;
		
		public BoldTextView year_;

		public TextView title_;
		
		public TextView note_;

		public BoldTextView NoteCategory;
				
		public ImageView photo_;
		
		public LinearLayout LLShowRecordSmile;
		
		public ImageView imageViewSmile_;
		
		public RegularTextView textViewNoteTags;
		
		public ImageView imageViewlocation;
		
		public ImageView imageViewTags;
		
		public RegularTextView textViewLocation;
		
		public BoldTextView textViewWeather;
		
		public TextView textViewWeatherIcon;
		
		public LinearLayout LLDotedTitle;

    }
    
    // preloads the first five records, the rest are loaded on demand
    private void initRecordArray(int num){
    	
    	// This only sets capacity; the loop adds the slots. With fewer than five ids, only that
    	// many are loaded, because the loop stops at num.
    	records_ = new ArrayList<record_>(num);
    	
    	Log.e(TAG,"clear records");
    	
    	int i=0;
    	
    	while (records_.size()<num) {
    		record_ r=null;
    		if(i<5){
    			// Loads synchronously on the constructing thread.
    			r = new record_(dba, items.get(i), true);
    			records_.add(r);
    		}else{
    			records_.add(r);
    		}
    		i++;	
    	}
    	
    }
        
    /**
     * Closes the database handle that EntryLoader's workers also use.
     */
    public void Dispose(){
    	Log.e(TAG,"DiaryCursorAdapter CLOSE!!!");	
    	dba.close();
    }
    
    /**
     * Runs on the thread that posts EntryLoader's results. A null record makes the row INVISIBLE
     * rather than GONE, so the row keeps its height while its entry loads.
     */
    void bindRecord(record_ r, View v) {
    	
	    ViewHolder holder = (ViewHolder) v.getTag();
	    
	    if(r!=null){
	    	v.setVisibility(View.VISIBLE);
	    }else{
	    	v.setVisibility(View.INVISIBLE);
	    	return;
	    }
	    	
	    Long date = r.getDate();
	    String title = r.getTitle();
	    String note = r.getNote();
	    String category = r.getCategory();
	    int imagesCount = r.getRecordAdCount();
	    String smile = r.getSmileSrcID();
	    String location = r.getLocation();
	    String weather = r.getWeather();
	    
	    ArrayList<String> ltags = r.getTags();
	    
	    if(weather!=null && weather.length()>0){	    	
	    	holder.textViewWeatherIcon.setVisibility(View.VISIBLE);
		    holder.textViewWeather.setVisibility(View.VISIBLE);
	    	// weather is "icon|temperature". The first part names a string resource, and the
	    	// second is an integer Celsius value; a missing or unparsable value shows as 0.
	    	String[] token = weather.split("\\|");
	    	
	    	String texticon = token[0];
			
	    	int temp = 0;
			
	    	try {
	    		if(token.length>1)
				temp = Integer.parseInt(token[1]);
			} catch (NumberFormatException e) {

			}
			
	    	// The first token names a string resource, shown in the weather font set in getView.
	    	int icon_id = context.getResources().getIdentifier(texticon, "string", context.getPackageName());
	    	String icon = context.getResources().getString(icon_id);
				
			holder.textViewWeatherIcon.setText(icon);	
			if(Funcs.isFahrenheits){
				// Integer arithmetic truncates: 21 gives 189 / 5 = 37, plus 32 = 69.
				temp = temp * 9 / 5 + 32;
				holder.textViewWeather.setText(String.format("%s°F",String.valueOf(temp)));
			}else{
				holder.textViewWeather.setText(String.format("%s℃",String.valueOf(temp)));
			}
	    	
	    }else{
	    	holder.textViewWeatherIcon.setVisibility(View.GONE);
		    holder.textViewWeather.setVisibility(View.GONE);
	    }
	    
	    // Preferences can hide location and tags; nulling them sends both to their hidden branches
	    // below.
	    if(disablelocation)
	    	location=null;
	    
	    if(disableTags)
	    	ltags =null;

	    // Date's old getters give local fields: getDay is 0 for Sunday, getMonth counts from 0 and
	    // getYear from 1900, so dayOfWeek and monthFull are indexed from 0.
	    Date now = new Date();
	    
		now.setTime(date);
		
		holder.time_.setText(String.valueOf(timeFormat.format(now)));
		
		holder.DayOfWeek_.setText(String.valueOf(dayOfWeek[now.getDay()]).toUpperCase());
		
		if(textColorTitle.length()>0){
	    	holder.DayOfWeek_.setTextColor(Color.parseColor(textColorTitle));
	    }
		
		holder.dayOfMonth_.setText(String.valueOf(now.getDate()));
		holder.month_.setText(monthFull[now.getMonth()].toUpperCase());
		
		if(textColorTitle.length()>0)
			holder.month_.setTextColor(Color.parseColor(textColorTitle));
		
		holder.year_.setText(String.valueOf(now.getYear()+1900));
	    
	    // Phones hide an empty title row; tablets keep it and show noTitleText.
	    if(title.length()==0 && !isTablet){
	    	holder.LLDotedTitle.setVisibility(View.GONE);
	    	holder.title_.setVisibility(View.GONE);
	    }else{
	    	holder.LLDotedTitle.setVisibility(View.VISIBLE);
	    	holder.title_.setVisibility(View.VISIBLE);
		    
	    	// An unset size or "0" leaves the layout's size.
	    	if(recordFontSize.length()>0 && !recordFontSize.equals("0")){
	    		holder.title_.setTextSize(TypedValue.COMPLEX_UNIT_SP,Float.parseFloat(recordFontSize));
	    	}
	    	if(textColorTitle.length()>0)
	    		holder.title_.setTextColor(Color.parseColor(textColorTitle));

	    	if(title.length()>0)
	    		holder.title_.setText(title);
	    	else
	    		holder.title_.setText(noTitleText);
	    }
	    
	    int previewTextLen=128;
	    
	    // Newlines become spaces so the preview reads as one line.
	    String former_note = note.replace("\n", " ");
	    
	    if(previewTextSize.length()>0)
	    	previewTextLen = Integer.parseInt(previewTextSize);
	    
	    if(textColor.length()>0)
	    	holder.note_.setTextColor(Color.parseColor(textColor));
	    
	    // For example, a 200-character note with the default 128 shows its first 128 characters
	    // followed by "...".
	    if(former_note.length()>previewTextLen)
	    	former_note = former_note.substring(0, previewTextLen)+"...";
	    
	    if(recordFontSize.length()>0 && !recordFontSize.equals("0")){
	    	 holder.note_.setTextSize(TypedValue.COMPLEX_UNIT_SP,Float.parseFloat(recordFontSize));
	    }

	    if(former_note.length()>0){
	    	holder.note_.setVisibility(View.VISIBLE);
	    	holder.note_.setText(String.valueOf(former_note));
	    }else{
	    	holder.note_.setVisibility(View.GONE);
	    }
	    
	    holder.NoteCategory.setText(category.toUpperCase());
	    
	    if(textColorTitle.length()>0)
	    	holder.NoteCategory.setTextColor(Color.parseColor(textColorTitle));
	    
	    
	    // Only a marker that images exist; the count itself is not shown.
	    if(imagesCount==0){
	    	holder.photo_.setVisibility(View.GONE);
	    }else{
	    	holder.photo_.setVisibility(View.VISIBLE);
	    }
	    
	    if(smile==null){
	    	holder.LLShowRecordSmile.setVisibility(View.GONE);		    	
	    }else{
	    	holder.LLShowRecordSmile.setVisibility(View.VISIBLE);
	    	// No default type is passed to getIdentifier, so smile must hold a type-qualified name
	    	// of the form type/entry.
	    	holder.imageViewSmile_.setImageResource(context.getResources().getIdentifier(smile, null, context.getPackageName()));
	    }
	    
	    if(location!=null)	{
	    	holder.textViewLocation.setVisibility(View.VISIBLE);
	    	// Strips "null" parts of the stored location; for example, "null,Berlin" becomes
	    	// "Berlin".
	    	location=location.replace("null,", "");
	    	location=location.replace("null", "");
	    	holder.textViewLocation.setText(location.toUpperCase());

	    	if(textColorTitle.length()>0)
	    		holder.textViewLocation.setTextColor(Color.parseColor(textColorTitle));

	    }else{
	    	holder.textViewLocation.setVisibility(View.GONE);
	    }
	    
	    if(ltags!=null && ltags.size()>0){
	    	holder.textViewNoteTags.setVisibility(View.VISIBLE);
	    	String result="";
	    	// Joins with ", " and no trailing separator; for example, tags work and travel give
	    	// "WORK, TRAVEL" after upper-casing.
	    	for (int i= 0; i < ltags.size(); i++) {
			    result+=ltags.get(i);

			    if(i!=ltags.size()-1){
			        result+=", ";
			    }
			}
	    	holder.textViewNoteTags.setText(result.toUpperCase());

	    	if(textColorTitle.length()>0)
	    		holder.textViewNoteTags.setTextColor(Color.parseColor(textColorTitle));

	    }else{
	    	holder.textViewNoteTags.setVisibility(View.GONE);
	    }
	}
    
    public void clearRecord(int position) {
        
        // Keeps the slot but drops the cached record, so the next getView for this position loads
        // it again.
        records_.set(position, null);
        
    }
        
    public void removeRecord(int position) {
        
        // Removes from both lists so positions in items and records_ stay aligned.
        items.remove(position);
        records_.remove(position);
        
    }
	
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        View rowView = convertView;

        // Only freshly inflated rows get a holder; recycled rows reuse the tag set here.
        if (rowView == null) {
        	
            rowView = layoutInflator.inflate(R.layout.records_list_view, null);
                        
            // Cache views in the tag for retrieval later
            ViewHolder holder = new ViewHolder();
            
            holder.llEntry = (LinearLayout)rowView.findViewById(R.id.llEntry);
            holder.time_ = (RegularTextView)rowView.findViewById(R.id.TextViewTime);
             
            holder.LLShowRecordSmile = (LinearLayout)rowView.findViewById(R.id.LLShowRecordSmile);
            

            holder.textViewNoteTags = (RegularTextView)rowView.findViewById(R.id.TextViewShowTags);
            
            holder.textViewLocation = (RegularTextView)rowView.findViewById(R.id.textViewLocation);
            holder.textViewWeather = (BoldTextView)rowView.findViewById(R.id.textViewWeather);
            holder.textViewWeatherIcon = (TextView)rowView.findViewById(R.id.textViewWeatherIcon);
            // Set once per inflated row, since a recycled row keeps its typeface.
            holder.textViewWeatherIcon.setTypeface(weatherFont);
            
            holder.DayOfWeek_ = (RegularTextView)rowView.findViewById(R.id.TextViewDateOfWeek);
            holder.dayOfMonth_ = (BoldTextView)rowView.findViewById(R.id.TextViewDate);
            holder.month_ = (BoldTextView)rowView.findViewById(R.id.TextViewMonth);
            holder.year_ = (BoldTextView)rowView.findViewById(R.id.TextViewYEAR);
            holder.title_ = (TextView)rowView.findViewById(R.id.TextViewTitle);
            holder.note_ = (TextView)rowView.findViewById(R.id.TextViewNoteText);
            holder.NoteCategory = (BoldTextView)rowView.findViewById(R.id.TextViewNoteCategory);
            holder.photo_ = (ImageView)rowView.findViewById(R.id.imageViewImageSign);

	    
            holder.imageViewSmile_ = (ImageView)rowView.findViewById(R.id.imageViewSmile);
            holder.LLDotedTitle = (LinearLayout)rowView.findViewById(R.id.LLDotedTitle);
            
            rowView.setTag(holder);
            
        }
        
        // Every bind goes through EntryLoader, which also notes that this row now shows this
        // position.
        eLoader.AsyncShowEntry(position, items.get(position),items.size(),rowView);
        return rowView;
    }
    
	/**
	 * Written by EntryLoader with the last position it animated.
	 */
	public int lastPosition = -1;

}
