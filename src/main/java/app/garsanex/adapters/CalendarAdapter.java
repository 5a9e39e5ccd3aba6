/*
 * Builds the cell list for a month grid and renders each cell. refreshDays fills days with the
 * seven weekday labels, then blank strings that shift the first of the month under its weekday
 * column, then the numbers 1 to the month's last day. getView turns each string into a header,
 * blank or day cell. For a day cell it asks the database how many records fall between that day's
 * midnight and 23:59:59, and colours the cell by the result. The constructor moves the passed
 * calendar to day 1 before refreshDays reads its weekday, so the caller's calendar object changes
 * too.
 */
package app.garsanex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.garsanex.Funcs;
import app.garsanex.R;
import app.garsanex.db.dbinterface;

import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {
	
	private final String[] mDays;
	private Context mContext;
	/**
	 * Static, so each new adapter sets the week start for every instance; 1 selects the
	 * DayOfWeekMegaShort1 labels and 0 selects DayOfWeekMegaShort0, and refreshDays uses it to
	 * count leading blanks.
	 */
	static int weekStart=1;
	private dbinterface mDba;
	private Calendar monthCal;
	
	/**
	 * getView highlights the cell whose year, month and day all match this date.
	 */
	private Calendar selectedDate;
	
	/**
	 * Cell strings in grid order: labels at 0 to 6, then "" for each leading blank, then day
	 * numbers as text.
	 */
	public String[] days;

	public CalendarAdapter(Context c, Calendar monthCalendar,int firstDayofWeek,dbinterface dba) {
		
		weekStart = firstDayofWeek;
		monthCal = monthCalendar;
		// Cloned before the set call below, so the selection keeps the original day instead of day
		// 1.
		selectedDate = (Calendar) monthCalendar.clone();
		mContext = c;
		mDba = dba;
		// refreshDays needs the weekday of the first of the month, read from this same calendar.
		monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
		
		mDays = weekStart==1?mContext.getResources().getStringArray(
				R.array.DayOfWeekMegaShort1):mContext.getResources().getStringArray(
						R.array.DayOfWeekMegaShort0);		

		refreshDays();

	}
	
	/**
	 * Header, blanks and days together; for example, 40 cells for a 31-day month starting on
	 * Wednesday with weekStart 1.
	 */
	public int getCount() {
		return days.length;
	}

	public Object getItem(int position) {

		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	// create a new view for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		TextView dayView;
		TextView countView;
		if (convertView == null) { // not recycled, inflate a new cell
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.calendar_item, null);
		}
		dayView = (TextView)v.findViewById(R.id.date);
		
		countView = (TextView)v.findViewById(R.id.count);
		
		
		// Recycled cells keep the previous cell's background, count visibility, count colour and
		// day typeface, so these are reset on every bind.
		v.setBackgroundResource(R.drawable.border_calendar_transporant);
		countView.setVisibility(View.VISIBLE);
		countView.setTextColor(Color.parseColor("#000000"));
		dayView.setTypeface(Typeface.DEFAULT);
		if(days[position].equals("")){
			dayView.setText("");
			countView.setText("");
		}else if(position<7){//for days row
			v.setBackgroundResource(Funcs.BorderResId);
			dayView.setTextColor(Color.parseColor("#FFFFFF"));
			dayView.setTypeface(Typeface.DEFAULT_BOLD);
			countView.setText("");
			
			
		}else{
			// The cell text is parsed back into the day number to build the day's range in the
			// shown month, starting at 00:00:00.000.
			Calendar cc = Calendar.getInstance();
			cc.set(Calendar.YEAR, monthCal.get(Calendar.YEAR));
			cc.set(Calendar.MONTH, monthCal.get(Calendar.MONTH));
			cc.set(Calendar.DAY_OF_MONTH, Integer.valueOf(days[position]));
			cc.set(Calendar.HOUR_OF_DAY, 0);
			cc.set(Calendar.MINUTE, 0);
			cc.set(Calendar.SECOND,0);
			cc.set(Calendar.MILLISECOND,0);

			long dstart = cc.getTime().getTime();

			Calendar cc2 = Calendar.getInstance();
			cc2.set(Calendar.YEAR, monthCal.get(Calendar.YEAR));
			cc2.set(Calendar.MONTH, monthCal.get(Calendar.MONTH));
			cc2.set(Calendar.DAY_OF_MONTH, Integer.valueOf(days[position]));
			cc2.set(Calendar.HOUR_OF_DAY, 23);
			cc2.set(Calendar.MINUTE, 59);
			cc2.set(Calendar.SECOND,59);
			long dend = cc2.getTime().getTime();
			
			String textColor="#000000";
			// One database count per bind of a day cell.
			int count_ = mDba.GetRecordsCount(dstart,dend);
			if(count_>0){
				countView.setText(String.valueOf(count_));
				v.setBackgroundResource(R.drawable.border_calendar);
			}
			else{
				countView.setText("");
				textColor="#FFFFFF";
			}
			dayView.setTextColor(Color.parseColor(textColor));

				
			
			// Runs after the count colouring, so the selected day's style replaces either count
			// style.
			if(monthCal.get(Calendar.YEAR)==selectedDate.get(Calendar.YEAR)
					&& monthCal.get(Calendar.MONTH)==selectedDate.get(Calendar.MONTH)
					&& days[position].equals(String.valueOf(selectedDate.get(Calendar.DAY_OF_MONTH)))){
				v.setBackgroundResource(R.drawable.border_calendar_selected);
				dayView.setTextColor(Color.parseColor("#FFFFFF"));
				countView.setTextColor(Color.parseColor("#FFFFFF"));
				
			}
			
			
		}
		dayView.setText(days[position]);
		return v;
	}
	
	public void refreshDays()
	{		
		int lastDay = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int i;
		// Weekday of day 1, since the constructor set day 1; Calendar numbers Sunday as 1.
		int firstDay = monthCal.get(Calendar.DAY_OF_WEEK);

		// header row, leading blanks and the days of the month
		days = new String[lastDay + 7 + (
				firstDay==Calendar.SUNDAY?weekStart*6:firstDay - (weekStart + 1))];
		
		// Slots 0 to 6 take the labels, matching getView's test of position below 7 for the header
		// row.
		for (i = 0; i < mDays.length; i++) {
			days[i] = mDays[i];
		}
		
		int daysLen = mDays.length;
		
		if(firstDay>Calendar.SUNDAY){
			// This blanks one slot past the leading blanks, and the day loop starts at i-1, so day
			// 1 lands there. Example: weekStart 1 and firstDay 4 (Wednesday) blank slots 7 to 9,
			// then day 1 goes to 9, leaving blanks at 7 and 8.
			for (i = daysLen; i < (firstDay - weekStart) + daysLen; i++) {
				days[i] = "";
			}
		}else{
			// For a month starting on Sunday there are six blanks when weekStart is 1 and none
			// when it is 0; the extra increment makes i-1 land just after them.
			for (i = daysLen; i < (weekStart*6) + daysLen; i++) {
				days[i] = "";
			}
			i=i+1;
		}
		int day = 1;
		// Fills every remaining slot with 1, 2, 3 and so on; the array sizing leaves exactly
		// lastDay slots here.
		for (int j = i-1; j < days.length; j++) {
			days[j] = "" + day;
			day++;
		}
		
		
	}


}
