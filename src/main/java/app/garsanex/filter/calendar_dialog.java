/*
 * Shows a month grid through CalendarAdapter and returns the day the user taps as a date string.
 * The constructor sets the shared Calendar month from a "year-month-day" string, then builds the
 * adapter with that same Calendar object. Moving the month forward or back changes what
 * refreshDays shows. Tapping a day cell that has a count sets return_ and closes the dialog.
 * Tapping a day with no count shows a short NoEntries message instead. return_ stays null if the
 * dialog closes any other way.
 */
package app.garsanex.filter;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.garsanex.R;
import app.garsanex.adapters.CalendarAdapter;
import app.garsanex.db.dbinterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class calendar_dialog extends Dialog implements OnClickListener 
{
	public Handler handler;
	/**
	 * Changed in place by the arrow handlers; it is the month that both the title and the adapter
	 * are given.
	 */
	public Calendar month;
	public CalendarAdapter adapter;
	private ImageView next_button_,prev_button_;
	private Context mContext;
	public String return_ = null;
	
    public calendar_dialog(Context context,String date,int accountKeyId,dbinterface db)
    {
    	super(context);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setContentView(R.layout.calendar);
    	mContext = context;
    	
    	month = Calendar.getInstance();
    	// Runs before the adapter is created, so the adapter receives month already set to the
    	// given date.
    	onNewIntent(date);
    	
    	items = new ArrayList<String>();
    	adapter = new CalendarAdapter(context, month, accountKeyId,db);
    	
    	GridView gridview = (GridView) findViewById(R.id.gridview);
    	gridview.setAdapter(adapter);
    	handler = new Handler();
    	handler.post(calendarUpdater );
    	
    	TextView title  = (TextView) findViewById(R.id.title);
    	title.setText(android.text.format.DateFormat.format("MMMM yyyy", month).toString().toUpperCase());    	

    	prev_button_ = (ImageView) findViewById(R.id.previous);
    	prev_button_.setOnClickListener(this);

    	next_button_ = (ImageView) findViewById(R.id.next);
    	next_button_.setOnClickListener(this);
		
    	gridview.setOnItemClickListener(new OnItemClickListener() 
    	{
    		public void onItemClick(AdapterView<?> parent, View v,int position, long id) 
    		{
    			TextView date = (TextView)v.findViewById(R.id.date);
    			TextView count = (TextView)v.findViewById(R.id.count);

    			// Only cells from position 7 on are treated as days (0-6 are the header row). A cell needs both a day number
    			// and a count to be picked.
    			if(date instanceof TextView && !date.getText().equals("") && !count.getText().equals("") && position>=7) 
    			{
    				String day_string = date.getText().toString();
    				// The day part is the cell's text as shown, so March 2024 and a cell reading
    				// "7" give "2024-03-7".
    				return_ = android.text.format.DateFormat.format("yyyy-MM", month)+"-"+day_string;
    				dismiss();
    			} 
    			else 
    			{
    				if (count.getText().equals("") && !date.getText().equals("") && count.getText().equals("")  && position>=7)
    				{
    					Toast.makeText(mContext, mContext.getResources().getString(R.string.NoEntries), Toast.LENGTH_SHORT).show();
    				}
    			}
    	}
    });
    	    	
    }
	
	public void onClick(View v) 
	{
		if (v == next_button_) 
		{
			// At the last month of the year, the year goes up by one and the date moves to the
			// first month, day 1; for example, December 2023 becomes January 2024, day 1.
			// Otherwise only the month field rises and the day is kept.
			if(month.get(Calendar.MONTH)== month.getActualMaximum(Calendar.MONTH) )
			{ 
				month.set((month.get(Calendar.YEAR)+1),month.getActualMinimum(Calendar.MONTH),1);
			} 
			else 
			{
				month.set(Calendar.MONTH,month.get(Calendar.MONTH)+1); 
			}
		}  
		else if (v == prev_button_) 
		{
			if(month.get(Calendar.MONTH)== month.getActualMinimum(Calendar.MONTH) )
			{				
				// Mirror of the next case: from the first month, the date moves to the last month
				// of the previous year, day 1.
				month.set((month.get(Calendar.YEAR)-1),month.getActualMaximum(Calendar.MONTH),1);
			} 
			else 
			{
				month.set(Calendar.MONTH,month.get(Calendar.MONTH)-1);
			}
		}
		else
		{
			// Clicks from any other view leave the month unchanged and skip the redraw.
			return;
		}
		
		refreshCalendar();

	}
	
	public void onNewIntent(String date)
	{
		// Expects at least three dash-separated integers. Fewer parts throw
		// ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException. The parsed
		// month number is passed to Calendar.set as it is.
		String [] items = date.split("-"); 
		int year  = Integer.parseInt(items[0]);
		int month = Integer.parseInt(items[1]);
		int day   = Integer.parseInt(items[2]);
		
		this.month.set(year, month, day);
	}

	/**
	 * Redraws after a month change: the adapter rebuilds its days from month, then the title is
	 * reformatted as the uppercased month name and year.
	 */
	public void refreshCalendar()
	{
		TextView title  = (TextView) findViewById(R.id.title);

		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater); 

		title.setText(android.text.format.DateFormat.format("MMMM yyyy", month).toString().toUpperCase());
	}

	public ArrayList<String> items; 
	
	public Runnable calendarUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
			items.clear();

			Random r = new Random();
			for(int i = 0; i < 31; i++)
			{
				if(r.nextInt(10)>6)
				{
					items.add(Integer.toString(i));
				}
			}
			adapter.notifyDataSetChanged();
		}
	};
}
