/*
 * Runs the diary's main list screen. onCreate makes the storage folders, runs one-time database
 * and preference setup, binds the views through MakeIntent and fills the list through ShowList.
 * ShowList turns the filter values (category, tags, search text, date range) into a list of entry
 * ids that DiaryCursorAdapter renders. The range lives in the cyear/cmonth/cday and
 * cyear2/cmonth2/cday2 fields, which are mirrored into the "PRIVATEDIARYCONST" preferences so that
 * other screens and the next launch see the same range. Taps, long presses, dialogs and child
 * activities all act on these ids by list position, and onActivityResult either patches the
 * adapter in place or falls through to a full ShowList. Screen-wide state such as calendar mode,
 * sync status, theme border and lock flags is shared with other screens through static fields on
 * Funcs.
 */
package app.garsanex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.garsanex.adapters.DiaryCursorAdapter;
import app.garsanex.db.add_record_collection;
import app.garsanex.db.dbinterface;
import app.garsanex.db.record_;
import app.garsanex.db.record_collection;
import app.garsanex.filter.FilterSettings;
import app.garsanex.filter.calendar_dialog;
import app.garsanex.filter.main_context_dialog;
import app.garsanex.filter.send_entry_dialog;
import app.garsanex.filter.warning_dialog;
import app.garsanex.filter.yes_no_dialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Nearly every handler here depends on settings, MenuSettings, Entries, the adapter and the views,
 * which are first bound in onCreate. MakeIntent and ShowList must have run before any click or
 * result can arrive.
 */
public class main extends Activity
{
	private static final String APP_DIR = "PrivateDiary";
	private static final String IMAGE_DIR = "PrivateDiary/Media";
	/**
	 * These paths are computed once when the class loads. The media folder sits inside the app
	 * folder, and the export and temp folders sit inside media, so onCreate must create them
	 * parent first.
	 */
	protected static final String appDirPath =  Environment.getExternalStorageDirectory() + File.separator + APP_DIR;
	protected static final String mediaDirPath =  Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIR;
	/**
	 * Staging folder for photo copies attached to outgoing mail. onCreate empties it on every
	 * start.
	 */
	protected static final String exportDirPath =  Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIR+File.separator+".EXPORT";
	protected static final String tempDirPath =  Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIR+File.separator+"TEMP";
	private static final String TAG = "MAIN";
	/**
	 * Shared database handle that is reopened and closed around each use. Most methods overwrite
	 * this one field. CalendarClick keeps its instance open until its dialog is dismissed.
	 */
	private dbinterface dba = null;
	/**
	 * Name tables loaded in onCreate. The month arrays are indexed by zero-based Calendar.MONTH
	 * values (0 to 11), both in ShowList and inside the adapter.
	 */
	private static String[] monthShort,monthFull,dayOfWeekShort,dayOfWeek;
	/**
	 * The "PRIVATEDIARYCONST" preferences hold the filter state, period bounds, sign-in values,
	 * lock data and one-time flags. PrefEditor writes into this same file.
	 */
	private static SharedPreferences settings;
	/**
	 * Default preferences behind the settings screen, such as theme, transparent buttons, auto
	 * sync, auto backup and the time display.
	 */
	private SharedPreferences MenuSettings;
	private SharedPreferences.Editor PrefEditor;
	private static String IsFirstLunch = "IsFirstLunch";
	private DiaryCursorAdapter DCadapter;
	/**
	 * Preference key for the launch counter. onCreate counts launches only up to 4.
	 */
	private String CountLunch = "CountLunch";
	private int ThisCountLunch = 0;
	/**
	 * The shown range is stored as year, zero-based month and day, start (cyear, cmonth, cday)
	 * then end (cyear2, cmonth2, cday2). In calendar mode both triples hold the same day.
	 */
	private int cyear,cmonth,cday,cyear2,cmonth2,cday2;
	/**
	 * Entry ids in display order. A list position indexes this list directly, and the whole list
	 * is handed to the pager.
	 */
	private ArrayList<Integer> Entries;
	private int  Orientation;
	/**
	 * Colour strings indexed by the ChangeTheme preference value.
	 */
	static String[] themeColors; 
	private EditText editTextSerch;
	/**
	 * When true, onDestroy may start an automatic backup and a closing sync.
	 */
	private Boolean DoBackUp = true;
	private ImageButton FilterButton;
	private RelativeLayout LLoading;
	private LinearLayout PreSettingsLayer,LLCoverPreSettings,LLEntriesNotFound,BottomBar, linearLayoutBottomCalendar,linearLayoutBottomMain;
	private ProgressBar progressBarCalendar;
	private ProgressBar progressBar;
	private LinearLayout SearchTableRow;
	/**
	 * Number of entries that match the current filter. Deletes in list mode decrement it so the
	 * totals caption stays right without a requery.
	 */
	private int SelectedParamsRecordsCount = 0;
	private TextView totlaRecords;
	/**
	 * List position of the last tapped or long-pressed row. It is read later, after a dialog or an
	 * ad has closed, and by onActivityResult for UPDATE_ENTRY.
	 */
	private int PositionEditing = 0;
	private static int MaxRecordsFromDB=1000;
	private static int FILTER_SETTINGS=99;
	/**
	 * Extra key under which the pager returns the list position of an entry it edited or deleted.
	 */
	public static final String UpdatedPosition="UpdatedEntryId";
	/**
	 * The most recently started upload task. onDestroy tells it that the activity is gone.
	 */
	private uploadentries mSyncThreat;
	/**
	 * Count of all entries in the database, regardless of filter.
	 */
	private int recordCollTotalRecordCount = 0;
	private ListView lvRecords;
	/**
	 * True while the context dialog from a long press is open. The click listener checks it so the
	 * tap that follows a long press does not also open the entry.
	 */
	private boolean isLongClicked = false;
	
	private int mLastFirstVisibleItem = 0;
	/**
	 * Y position of the previous touch event, updated after every event so movement is judged step
	 * by step.
	 */
	private float mLastY = 0;
	/**
	 * BottomBarIsHidden tracks whether the bar is collapsed. EnableHideBar allows hiding only once
	 * the scroll listener has seen more items than fit on screen. ShowList resets it to false.
	 */
	private boolean BottomBarIsHidden=false;
	private boolean EnableHideBar=false;
	private boolean NoAdvFirstTime=false;
	
	/**
	 * Interstitial ad shown before opening an entry, when one has finished loading. Its onAdClosed
	 * then opens the entry.
	 */
	private InterstitialAd mInterstitialAd;
	private File exportdir_;
	private File tmpdir_;
	
	/**
	 * Collapses the bottom bar when the finger moves up by more than one pixel since the previous
	 * event, and expands it when the finger moves down. For example, with ACTION_DOWN at 500 and
	 * ACTION_MOVE at 495, 496 < 500 collapses the bar; a following move to 497 gives 496 > 495 and
	 * expands it again. Returning false leaves scrolling to the list.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() 
	{
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
        	float currentY = event.getY();
        	switch (event.getAction()) {
        	case MotionEvent.ACTION_DOWN:  // if touch
        		mLastY = currentY;
        		break;
        	case MotionEvent.ACTION_MOVE:
        		// EnableHideBar gates the whole up/down chain, so short lists that do not scroll
        		// never hide the bar.
        		if(EnableHideBar)
        		if (currentY + 1 < mLastY) {
        			if(!BottomBarIsHidden){
        				
        				BottomBarIsHidden = true;
        				Funcs.CollapseView(BottomBar, 3);
        			}
        		} else if (currentY -1 > mLastY) {
        			if(BottomBarIsHidden){
        				
        				BottomBarIsHidden = false;
        				Funcs.ExpandView(BottomBar, 3);
        			}
        		}
        		break;
        	}
        	mLastY = currentY;
            return false;
        }
	};

	
	/**
	 * A long press opens the context dialog. Its dismiss listener reads the chosen Action and
	 * branches into delete (with confirmation), edit (editor activity) or send (share or mail
	 * dialog).
	 */
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) 
		{
			// Also suppresses the click event that the list delivers after this listener returns
			// false.
			isLongClicked = true;
			PositionEditing = position;
			final main_context_dialog contextDialog = new main_context_dialog(main.this);
			contextDialog.setOwnerActivity(main.this);
			contextDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					
					isLongClicked = false;
					
					// The entry id and GUID are read into final locals right away, so the nested
					// confirmation and send listeners keep the values chosen here. This database
					// read happens on every dismiss, including one with no action.
					final int entryId = Entries.get(PositionEditing);
					
					dba = new dbinterface(main.this);
					final String recordGuid = new record_(dba,Entries.get(PositionEditing),false).getGUID();
					dba.close();
					
					// Deleting needs a yes/no confirmation first. Nothing is removed unless
					// isApply is true when that dialog closes.
					if(contextDialog.Action == "Delete"){
						
						final yes_no_dialog yes_no_dialog1 = new yes_no_dialog(main.this,
							     	getResources().getString(R.string.Warning),
							     	getResources().getString(R.string.IsDeleteEntry),
							     	R.drawable.alert);
						
						yes_no_dialog1.setOwnerActivity(main.this);
						yes_no_dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) 
							{
								if(yes_no_dialog1.isApply)
								{	
									dba = new dbinterface(main.this);
									// The record row is removed first. Its GUID is then logged in
									// the deleted-items table under Funcs.DeletedEntryType, but
									// only when the GUID is non-empty.
									dba.Records_delete(entryId);
									
									if(recordGuid.length()>0)
									dba.DeletedItems_insert(Funcs.DeletedEntryType, recordGuid);
									
									//дополнительные поля
									add_record_collection acol = new add_record_collection(dba);
									// Photo values must be read before RecordsADD_deleteByRecord
									// removes the extra-field rows below. Only paths containing
									// the app folder name are deleted from disk; content URIs and
									// other outside files are left alone.
									List<String> list_ = acol.GetAddRecordsValueArray(entryId,"photo");
									
									for(String tempString:list_)
									{
										if(tempString.contains("PrivateDiary"))
										{
											File file2delete = new File(tempString);
											if(file2delete.exists())
												file2delete.delete();
										}
										
									}
									// Drops every extra-field row of the deleted record after its
									// photo files have been handled.
									dba.RecordsADD_deleteByRecord(entryId);
									dba.close();
									// Removes the row from the adapter in place instead of
									// requerying the database.
									DCadapter.removeRecord(PositionEditing);
									DCadapter.notifyDataSetChanged();
									// The totals caption exists only in list mode (ShowList sets
									// it only there), so the counts are adjusted only then. For
									// example, "3/10" becomes "2/9".
									if(!Funcs.IsCalendarView){
										SelectedParamsRecordsCount--;
										recordCollTotalRecordCount--;
										totlaRecords.setText(
												(getResources().getString(R.string.totalEntries)
												+": "
												+String.valueOf(SelectedParamsRecordsCount)
												+"/"
												+recordCollTotalRecordCount).toUpperCase());
									}
									
									// Shows the bar again and turns hiding off, since the shorter
									// list may now fit on screen. The scroll listener turns hiding
									// back on if the list still overflows.
									if(BottomBarIsHidden){
										
										BottomBarIsHidden = false;
										Funcs.ExpandView(BottomBar, 0);
										EnableHideBar = false;
									}
								}
							}
						});
					    yes_no_dialog1.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
						yes_no_dialog1.show();
						
						return;
						
					}
					else if(contextDialog.Action == "Edit"){
						
						// Opens the editor for this record. The result comes back under
						// UPDATE_ENTRY and is handled in onActivityResult using PositionEditing.
						Intent intent = new Intent();
						intent.setClass(main.this,newrecord.class);
					    intent.putExtra("RecordId",entryId );
						startActivityForResult(intent, Funcs.UPDATE_ENTRY);
					}
					else if(contextDialog.Action == "Send"){
						//смотрим записи для отсылки
						dba = new dbinterface(main.this);
						// The record is loaded once, before the send dialog, and is used by both
						// send branches.
						final record_ record_ = new record_(dba,entryId,false);
						dba.close();
						
						//диалог подтверждения отсылки
						final send_entry_dialog send_entry_dialog1 = new send_entry_dialog(main.this);
						send_entry_dialog1.setOwnerActivity(main.this);
						send_entry_dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) 
							{
								// Text share: collects every activity that accepts an ACTION_SEND
								// of text/plain and launches the first one whose class name
								// matches the fixed name directly. The message is title, newline,
								// note. If no activity matches, a warning dialog is shown.
								if(send_entry_dialog1.Action == "Twitter"){
									
									try {
										
										// This flag is set before each hand-off to another app
										// (share, mail, market, ad). Funcs lock handling reads it.
										Funcs.DoNotNeedLockScreenTemp = true;
										//определяем, имеет ли смысл использовать это приложение
										
										String message = "";
	  	
										message = record_.getTitle()+"\n"+
										record_.getNote();
										final Intent shareIntent =  new Intent(Intent.ACTION_SEND);
										
								        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
								        shareIntent.setType("text/plain");
								        PackageManager manager = getPackageManager();
								        List<ResolveInfo> infos = manager.queryIntentActivities(shareIntent, 0);
								          for (ResolveInfo resolveInfo : infos) {
								                if ("com.twitter.android.PostActivity".equals(resolveInfo.activityInfo.name)) {
								           	    ActivityInfo entryA = resolveInfo.activityInfo;
								                ComponentName name = new ComponentName(entryA.applicationInfo.packageName, entryA.name);
								                Intent shareIntent2 = new Intent(android.content.Intent.ACTION_SEND);
								                shareIntent2.addCategory(Intent.CATEGORY_LAUNCHER);
								                shareIntent2.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
								                shareIntent2.setComponent(name);
								                shareIntent2.putExtra(android.content.Intent.EXTRA_TEXT, message);
								                main.this.startActivity(shareIntent2); 
								                // Stops at the first match, so the warning after the
								                // loop appears only when no installed activity
								                // matched.
								                return;
								                }
								          }
								          
							          	warning_dialog warning_dialog1 = new warning_dialog(main.this,
											     	getResources().getString(R.string.Warning),
											     	getResources().getString(R.string.ErrorTwitter),
											     	R.drawable.alert);
								          	
								    	warning_dialog1.setOwnerActivity(main.this);
								    	warning_dialog1.getWindow().setBackgroundDrawableResource(Funcs.BorderResId); 
										warning_dialog1.show();

	  	
										
									} catch (ActivityNotFoundException e) {
										
							          	// The same warning is shown if launching the matched
							          	// activity fails.
							          	warning_dialog warning_dialog1 = new warning_dialog(main.this,
										     	getResources().getString(R.string.Warning),
										     	getResources().getString(R.string.ErrorTwitter),
										     	R.drawable.alert);
							          	
							    	warning_dialog1.setOwnerActivity(main.this);
							    	warning_dialog1.getWindow().setBackgroundDrawableResource(Funcs.BorderResId); 
									warning_dialog1.show();
									
									return;
									}
								}
								else if(send_entry_dialog1.Action == "Mail"){
									
									// Mail: builds a multi-attachment send with an rfc822 type and
									// an empty recipient list. The subject is the title with a
									// fixed suffix and the body is the note.
									Funcs.DoNotNeedLockScreenTemp = true;
									
									
									Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
									emailIntent.setType("message/rfc822");
									String to[] = {};
									emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
									emailIntent.putExtra(
											Intent.EXTRA_SUBJECT,
											record_.getTitle()
											+" ("+"Private Diary"+")");
									emailIntent.putExtra(Intent.EXTRA_TEXT, record_.getNote());
									
									//вставка фоток
									//если есть доп поля
									if(record_.getRecordAddId()!=0){
										
										// Reached only when the record has extra fields
										// (getRecordAddId() != 0). Otherwise the mail goes out
										// with text only.
										dba = new dbinterface(main.this);
										
										ArrayList<Uri> uris = new ArrayList<Uri>();
										ArrayList<String> list_ = new ArrayList<String>();
										list_.addAll(new add_record_collection(dba).GetAddRecordsValueArray(record_.getRecordId(),"photo"));
										dba.close();
										for(int imgCount=0;imgCount<=list_.size()-1;imgCount++){
											if(list_.get(imgCount).startsWith("content://")){
												uris.add(Uri.parse(list_.get(imgCount)));
											}else{
												File imageToSave = new File(
														 exportDirPath,
														 "privatediary_"+record_.getRecordId()+"_"+imgCount+".jpg");	
												CopyFiles cfile = new  CopyFiles(new File( 
														(list_.get(imgCount).replace("file://", ""))
														.replace("%20", " ")), imageToSave);
												cfile.copy();
												uris.add(Uri.fromFile(imageToSave));
												// Copies are marked for deletion when the VM exits,
												// and onCreate also empties the export folder on
												// every start.
												imageToSave.deleteOnExit();
											}
										}
										emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
									}
									main.this.startActivity(emailIntent);
									// Arms a single wake-up alarm 15 minutes after the mail screen
									// is launched.
									setOneTimeAlarm();
								}
							}
						});
						send_entry_dialog1.getWindow().setBackgroundDrawableResource(Funcs.BorderResId); 
						send_entry_dialog1.show();
					}
				}
			});
			contextDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId); 
			contextDialog.show();
			
			// Returning false means the list also delivers a click, which isLongClicked then
			// blocks.
			return false;
		}
		
		};

	/**
	 * A tap opens the entry pager at the tapped position. If an ad is loaded it is shown first,
	 * and the pager opens from onAdClosed. Otherwise an ad request is made for next time and the
	 * pager opens right away.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		    
			
			// Ignores the click that follows a long press while the context dialog is open.
			if(!isLongClicked){
				PositionEditing = position;
				if (mInterstitialAd.isLoaded())
				{
					Funcs.DoNotNeedLockScreenTemp = true;
					mInterstitialAd.show();
							
				}else{
					
					mInterstitialAd.loadAd(
						    new AdRequest.Builder()
						    .addTestDevice("9C8BABCAD62BE1461D770E21DCEFC4E6")
						    .addTestDevice("AA1CCCB7927824E75FD3C64E1F06CF21")
						    .build()
					);//end of mInterstitialAd.loadAd
					
					// A loading overlay covers the list until the pager takes over. onResume hides
					// it again.
					LLoading.setVisibility(View.VISIBLE);
					
					ShowRecordIntent(PositionEditing);
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				
			}
		  } 
		};

	
	/**
	 * Shows the next-day arrow only if the database has an entry after 23:59:59 of the given day,
	 * and the previous-day arrow only if it has one before 00:00:00 of it. A lookup result of 0
	 * means no such entry. dba must be open when this is called; ShowList calls it before closing
	 * the handle.
	 */
	private void CheckLeftRightCallendarArrow(Calendar calendar) {
		
		Calendar CalendarTime = Calendar.getInstance();
		
		CalendarTime.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				23,59,59);
		
		long time = dba.GetTimeOfNextRight(CalendarTime.getTimeInMillis());
		if(time==0){
			ImageView plusDay = (ImageView) findViewById(R.id.nextDay);
			plusDay.setVisibility(View.INVISIBLE);
		}
		else
		{
			ImageView plusDay = (ImageView) findViewById(R.id.nextDay);
			plusDay.setVisibility(View.VISIBLE);
		}
		
		CalendarTime.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				0,0,0);
		
		time = dba.GetTimeOfNextLeft(CalendarTime.getTimeInMillis());
		if(time==0){
			ImageView lessDay = (ImageView) findViewById(R.id.previousDay);
			lessDay.setVisibility(View.INVISIBLE);
		}
		else
		{
			ImageView lessDay = (ImageView) findViewById(R.id.previousDay);
			lessDay.setVisibility(View.VISIBLE);
		}
			
	}
	
	/**
	 * Binds every view and listener, restores the range from preferences or defaults, shows the
	 * bottom bar for the current mode, applies lock menu state and themed button backgrounds, sets
	 * the Fahrenheit flag and the time-display default, and finally seeds first-run entries. It
	 * runs after each setContentView (onCreate, onConfigurationChanged, and onResume when
	 * Funcs.makeUpdateActivity is set), because the old view references are stale after a
	 * re-inflate. ShowList must follow it.
	 */
	private void MakeIntent() 
	{
		Orientation = getResources().getConfiguration().orientation;
		
		editTextSerch =(EditText) findViewById(R.id.editTextSerch);
		editTextSerch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, 
					int actionId, KeyEvent event) {

				// The keyboard's search key hides the keyboard (if the box has focus) and reruns
				// the query with the new text.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					
					if(editTextSerch.isFocused()){
						//если был фокус закрываем
				    	InputMethodManager imm = (InputMethodManager) main.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(editTextSerch.getWindowToken(), 0);
					}
					ShowList();
					return true;
				}
				return false;
			}
		});
		Calendar x = Calendar.getInstance();
		totlaRecords = (TextView) findViewById(R.id.textViewTotalRecords);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		SearchTableRow = (LinearLayout) findViewById(R.id.SearchTableRow);
		
		SearchTableRow.setVisibility(View.GONE);
		// Without a stored start, the range starts on day 1 of the same month one year back. For
		// example, mid-month in month index 2 of year Y gives Y-1, month 2, day 1.
		if( ( settings.contains("PERIOD_START_YEAR"))&&
		( settings.contains("PERIOD_START_MONTH"))&&
		( settings.contains("PERIOD_START_DAY")))
		{
			cyear = settings.getInt("PERIOD_START_YEAR",x.get(Calendar.YEAR));
			cmonth = settings.getInt("PERIOD_START_MONTH",0);
			cday = settings.getInt("PERIOD_START_DAY",1);
		}else{
			cyear = x.get(Calendar.YEAR)-1;
			cmonth = x.get(Calendar.MONTH);
			if(cmonth==-1){
				cmonth=11;//december
				cyear--;
			}
			cday =1;
		}

		// Without a stored end, the range ends today.
		if( 
		(settings.contains("PERIOD_END_YEAR")) && 
		(settings.contains("PERIOD_END_MONTH")) && 
		(settings.contains("PERIOD_END_DAY")))
		{
			cyear2 = settings.getInt("PERIOD_END_YEAR",x.get(Calendar.YEAR));
			cmonth2 = settings.getInt("PERIOD_END_MONTH",0);
			cday2 = settings.getInt("PERIOD_END_DAY",1);
		}else{
			cyear2 = x.get(Calendar.YEAR);
			cmonth2 = x.get(Calendar.MONTH);
			cday2 =x.get(Calendar.DAY_OF_MONTH);
			

		}
		
		PreSettingsLayer = (LinearLayout) findViewById(R.id.LLpreSettings);
		LLCoverPreSettings = (LinearLayout) findViewById(R.id.LLCoverPreSettings);
		LLCoverPreSettings.setVisibility(View.GONE);
		linearLayoutBottomMain = (LinearLayout) findViewById(R.id.linearLayoutBottomMain);
		linearLayoutBottomCalendar = (LinearLayout) findViewById(R.id.linearLayoutBottomCalendar);
		
		// Calendar mode shows a single day, so the start is forced to equal the end, and the
		// calendar bottom bar and its menu entries replace the list ones.
		if(Funcs.IsCalendarView)
		{
			linearLayoutBottomCalendar.setVisibility(View.VISIBLE);
			linearLayoutBottomMain.setVisibility(View.GONE);
			
			TextView TextViewStandard = (TextView) findViewById(R.id.textViewStandard);
			TextViewStandard.setVisibility(View.VISIBLE);
			
			TextView TextViewCalendar = (TextView) findViewById(R.id.textViewCalendar);
			TextViewCalendar.setVisibility(View.GONE);
			
			TextView TextViewSearch = (TextView) findViewById(R.id.textViewSearch);
			TextViewSearch.setVisibility(View.GONE);
			
			LinearLayout linearLayoutDoted = (LinearLayout) findViewById(R.id.LLSearchDoted);
			linearLayoutDoted.setVisibility(View.GONE);
			
			cyear = cyear2;
			cmonth = cmonth2;
			cday = cday2;
				
		}else{
			
			linearLayoutBottomCalendar.setVisibility(View.GONE);
			linearLayoutBottomMain.setVisibility(View.VISIBLE);
			
			TextView TextViewStandard = (TextView) findViewById(R.id.textViewStandard);
			TextViewStandard.setVisibility(View.GONE);
			
			TextView TextViewCalendar = (TextView) findViewById(R.id.textViewCalendar);
			TextViewCalendar.setVisibility(View.VISIBLE);
			
			TextView TextViewSearch = (TextView) findViewById(R.id.textViewSearch);
			TextViewSearch.setVisibility(View.VISIBLE);
			
			LinearLayout linearLayoutDoted = (LinearLayout) findViewById(R.id.LLSearchDoted);
			linearLayoutDoted.setVisibility(View.VISIBLE);
		}
		
		LLoading = (RelativeLayout) findViewById(R.id.LLoading);
		LLoading.setVisibility(View.GONE);
		FilterButton = (ImageButton) findViewById(R.id.FilterButton);
		LLEntriesNotFound = (LinearLayout) findViewById(R.id.LLEntriesNotFound);
		// A fresh id list. ShowList fills it.
		Entries = new ArrayList<Integer>();
		lvRecords = (ListView) findViewById(R.id.listViewRecords);
		lvRecords.setOnItemClickListener(onItemClickListener);
		//Клик на долгое нажатие
		lvRecords.setLongClickable(true);
		lvRecords.setOnItemLongClickListener(onItemLongClickListener);
		
		// Auto-hiding of the bottom bar is wired only in portrait on screens below xlarge. In
		// other layouts BottomBar is not bound here and BottomBarIsHidden never becomes true, so
		// the expand calls elsewhere are skipped.
		if(Orientation==Configuration.ORIENTATION_PORTRAIT){
			
			//определяем размер экрана
			if((getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK)!=Configuration.SCREENLAYOUT_SIZE_XLARGE){
				
				BottomBarIsHidden=false;
				BottomBar = (LinearLayout)findViewById(R.id.BottomBar);
				
				lvRecords.setOnTouchListener(onTouchListener);
				
				lvRecords.setOnScrollListener(new AbsListView.OnScrollListener(){
					
			            @Override
			            public void onScrollStateChanged(AbsListView view, int scrollState) {
			            }

			            @Override
			            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			            	// Hiding is enabled once the list holds more items than are visible,
			            	// and stays enabled until ShowList resets it.
			            	if(!EnableHideBar)
			    				if(totalItemCount>visibleItemCount){
			    					EnableHideBar = true;
			    				}
			            }
			        });
				
			}
	    }
		
		//Получаем сведения о "системе"    
		if(MenuSettings.getBoolean("ShowDegreeInFahrenheits", false))
			Funcs.isFahrenheits = true;
		else
			Funcs.isFahrenheits = false;
		
		//Начинечка для точного времени записи
		if(!MenuSettings.contains("CheckBoxMainListWithTime"))
			MenuSettings.edit().putBoolean("CheckBoxMainListWithTime",true).commit();
		
				
		
		// The background colour and loading-panel border come from the theme values that onCreate
		// stored in Funcs.
		RelativeLayout MainLayout = (RelativeLayout) findViewById(R.id.MainLayout);
		MainLayout.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
		
		LinearLayout LLoadingInside = (LinearLayout) findViewById(R.id.LLoadingInside);
		LLoadingInside.setBackgroundResource(Funcs.BorderResId);
		
		
		// Exactly one of the lock and unlock menu entries is visible, chosen by whether a passcode
		// is set.
		if(Funcs.isNeededPassCode)
		{
			TextView LockApp = (TextView) findViewById(R.id.textViewLockApp);
			LockApp.setVisibility(View.GONE);
			TextView UnLockApp = (TextView) findViewById(R.id.textViewUnLockApp);
			UnLockApp.setVisibility(View.VISIBLE);
		}
		else
		{
			TextView LockApp = (TextView) findViewById(R.id.textViewLockApp);
			LockApp.setVisibility(View.VISIBLE);
			TextView UnLockApp = (TextView) findViewById(R.id.textViewUnLockApp);
			UnLockApp.setVisibility(View.GONE);
		}
		
		
		
		// ChangeTheme is stored as a string and parsed here. Transparent buttons override every
		// theme, theme 0 uses the default button states, and any other theme uses the _nd states.
		// ButtonPreSettingsCalendar is looked up only in landscape.
		int ChangeTheme = Integer.valueOf(MenuSettings.getString("ChangeTheme","0"));
		if(MenuSettings.getBoolean("CheckBoxTransporantButton",false)){
			((ImageButton)findViewById(R.id.IBAdd)).setBackgroundResource(R.drawable.main_button_states_tr);
			
			ImageButton ButtonSyncPSL = (ImageButton)findViewById(R.id.ButtonPreSettings);
			ButtonSyncPSL.setBackgroundResource(R.drawable.main_button_states_tr);
			ImageButton BFilterButton = (ImageButton)findViewById(R.id.FilterButton);
			BFilterButton.setBackgroundResource(R.drawable.main_button_states_tr);
			ImageButton SyncButton = (ImageButton) findViewById(R.id.SyncButton);
			SyncButton.setBackgroundResource(R.drawable.main_button_states_tr);
			ImageButton ButtonSearch = (ImageButton) findViewById(R.id.ButtonSearch);
			ButtonSearch.setBackgroundResource(R.drawable.main_button_states_tr);
			ImageButton ButtonDropSearch = (ImageButton) findViewById(R.id.ButtonDropSearch);
			ButtonDropSearch.setBackgroundResource(R.drawable.main_button_states_tr);
			ImageButton CalendarButton = (ImageButton) findViewById(R.id.CalendarButton);
			CalendarButton.setBackgroundResource(R.drawable.main_button_states_tr);
			ImageButton SyncButtonCalendar = (ImageButton) findViewById(R.id.SyncButtonCalendar);
			SyncButtonCalendar.setBackgroundResource(R.drawable.main_button_states_tr);

			if(Orientation==Configuration.ORIENTATION_LANDSCAPE){
				ImageButton ButtonPreSettingsCalendar = (ImageButton) findViewById(R.id.ButtonPreSettingsCalendar);
				ButtonPreSettingsCalendar.setBackgroundResource(R.drawable.main_button_states_tr);
			}
			
			
	    } else 
	    if(ChangeTheme==0){
	    	
	    	((ImageButton)findViewById(R.id.IBAdd)).setBackgroundResource(R.drawable.main_button_states);
	    	
			ImageButton ButtonSyncPSL = (ImageButton)findViewById(R.id.ButtonPreSettings);
			ButtonSyncPSL.setBackgroundResource(R.drawable.main_button_states);
			ImageButton BFilterButton = (ImageButton)findViewById(R.id.FilterButton);
			BFilterButton.setBackgroundResource(R.drawable.main_button_states);
			ImageButton SyncButton = (ImageButton) findViewById(R.id.SyncButton);
			SyncButton.setBackgroundResource(R.drawable.main_button_states);
			ImageButton ButtonSearch = (ImageButton) findViewById(R.id.ButtonSearch);
			ButtonSearch.setBackgroundResource(R.drawable.main_button_states);
			ImageButton ButtonDropSearch = (ImageButton) findViewById(R.id.ButtonDropSearch);
			ButtonDropSearch.setBackgroundResource(R.drawable.main_button_states);
			ImageButton CalendarButton = (ImageButton) findViewById(R.id.CalendarButton);
			CalendarButton.setBackgroundResource(R.drawable.main_button_states);
			ImageButton SyncButtonCalendar = (ImageButton) findViewById(R.id.SyncButtonCalendar);
			SyncButtonCalendar.setBackgroundResource(R.drawable.main_button_states);
			
			if(Orientation==Configuration.ORIENTATION_LANDSCAPE){
				ImageButton ButtonPreSettingsCalendar = (ImageButton) findViewById(R.id.ButtonPreSettingsCalendar);
				ButtonPreSettingsCalendar.setBackgroundResource(R.drawable.main_button_states);
			}
	    	
	    }
		else
	    {
			
			((ImageButton)findViewById(R.id.IBAdd)).setBackgroundResource(R.drawable.main_button_states_nd);
			
			ImageButton ButtonSyncPSL = (ImageButton)findViewById(R.id.ButtonPreSettings);
			ButtonSyncPSL.setBackgroundResource(R.drawable.main_button_states_nd);
			ImageButton BFilterButton = (ImageButton)findViewById(R.id.FilterButton);
			BFilterButton.setBackgroundResource(R.drawable.main_button_states_nd);
			ImageButton SyncButton = (ImageButton) findViewById(R.id.SyncButton);
			SyncButton.setBackgroundResource(R.drawable.main_button_states_nd);
			ImageButton ButtonSearch = (ImageButton) findViewById(R.id.ButtonSearch);
			ButtonSearch.setBackgroundResource(R.drawable.main_button_states_nd);
			ImageButton ButtonDropSearch = (ImageButton) findViewById(R.id.ButtonDropSearch);
			ButtonDropSearch.setBackgroundResource(R.drawable.main_button_states_nd);
			ImageButton CalendarButton = (ImageButton) findViewById(R.id.CalendarButton);
			CalendarButton.setBackgroundResource(R.drawable.main_button_states_nd);
			ImageButton SyncButtonCalendar = (ImageButton) findViewById(R.id.SyncButtonCalendar);
			SyncButtonCalendar.setBackgroundResource(R.drawable.main_button_states_nd);
			if(Orientation==Configuration.ORIENTATION_LANDSCAPE){
				ImageButton ButtonPreSettingsCalendar = (ImageButton) findViewById(R.id.ButtonPreSettingsCalendar);
				ButtonPreSettingsCalendar.setBackgroundResource(R.drawable.main_button_states_nd);
			}
	    	
	    }
		
		// Runs on every MakeIntent but acts only while the first-launch flag is missing.
		FirstTimeInsert();
		
	}

	/**
	 * The pager receives the whole id list and the position to open, and reports back under
	 * SHOW_ENTRY.
	 */
	private void ShowRecordIntent(int PositionToShow) {
		int EntryId = Entries.get(PositionEditing);
		
		Intent intent = new Intent();
		intent.setClass(main.this,records_pager.class);
		intent.putExtra("records_ids",Entries);
	    intent.putExtra("record_id",PositionToShow);
		startActivityForResult(intent, Funcs.SHOW_ENTRY);
	}
	
	/**
	 * Opens the calendar dialog seeded with the end day as "year-month-day" with a zero-based
	 * month, plus a calendar type read from resources. The dialog receives the open database
	 * handle, which is closed only on dismiss. If the dialog returns a value, the picked day
	 * becomes both start and end and the list reloads.
	 */
	public void CalendarClick(View view) 
	{
		
		Calendar cur = Calendar.getInstance(); //creates calendar
		Date date = new Date();
		date.setTime(cur.getTimeInMillis());
		
		dba = new dbinterface(main.this);
		 final calendar_dialog calendarDialog = new calendar_dialog(this,
						cyear2+"-"+cmonth2+"-"+cday2,
						Integer.valueOf(getResources().getString(R.string.calendar_type)),
						dba);
		 calendarDialog.setOwnerActivity(main.this);
		 calendarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{
              public void onDismiss(DialogInterface dialog) {
		
              dba.close();
              
              if(calendarDialog.return_!=null){
          		// The returned month is one-based, hence the -1. For example, a value with month
          		// part 7 and day part 4 is stored as month index 6, day 4, for both bounds.
          		String[] str = calendarDialog.return_.split("-");

      			PrefEditor.putBoolean("UseDateRange", true);
      			PrefEditor.putInt("PERIOD_START_YEAR", Integer.valueOf(str[0]));
      			PrefEditor.putInt("PERIOD_START_MONTH", Integer.valueOf(str[1])-1);
      			PrefEditor.putInt("PERIOD_START_DAY", Integer.valueOf(str[2]));
      			
      			PrefEditor.putBoolean("UseDateRange", true);
      			PrefEditor.putInt("PERIOD_END_YEAR", Integer.valueOf(str[0]));
      			PrefEditor.putInt("PERIOD_END_MONTH", Integer.valueOf(str[1])-1);
      			PrefEditor.putInt("PERIOD_END_DAY",Integer.valueOf(str[2]));
                PrefEditor.commit();
                
                cyear = cyear2 = Integer.valueOf(str[0]);
    			cmonth = cmonth2 = Integer.valueOf(str[1])-1;
    			cday = cday2 = Integer.valueOf(str[2]);
          		ShowList();
              }
		    }
		 });
	    calendarDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		calendarDialog.show();

	}

	public void FilterClick(View view) 
	{
		OpenFilter();
	}
	
	/**
	 * On first launch (flag absent), inserts three sample entries built from string resources,
	 * each stamped with the current time and a fresh random UUID. It then stores the flag so later
	 * calls do nothing.
	 */
	public void FirstTimeInsert() 
	{
		if( ( !settings.contains(IsFirstLunch))&&
		    	( !settings.getBoolean(IsFirstLunch,false)))
		{
			
			NoAdvFirstTime = true;
			
			Calendar cur = Calendar.getInstance(); //creates calendar
			Date date = new Date();
			date.setTime(cur.getTimeInMillis());
			long millis = date.getTime();
			
			dba = new dbinterface(main.this);
			dba.Records_insert(0,millis,
					getResources().getString(R.string.FirstNoteTitle1),
					getResources().getString(R.string.FirstNoteMessage1),
					getResources().getString(R.string.FirstNoteCategory1),
					System.currentTimeMillis(),
					UUID.randomUUID().toString());
			dba.close();
			
			cur = Calendar.getInstance(); //creates calendar
			date = new Date();
			date.setTime(cur.getTimeInMillis());
			millis = date.getTime();
			
			dba = new dbinterface(main.this);
			dba.Records_insert(0,millis, 
					getResources().getString(R.string.FirstNoteTitle3),
					getResources().getString(R.string.FirstNoteMessage3),
					getResources().getString(R.string.FirstNoteCategory3),
					System.currentTimeMillis(),
					UUID.randomUUID().toString());
			dba.close();
			
			cur = Calendar.getInstance(); //creates calendar
			date = new Date();
			date.setTime(cur.getTimeInMillis());
			millis = date.getTime();
			
			dba = new dbinterface(main.this);
			dba.Records_insert(0,millis, 
					getResources().getString(R.string.FirstNoteTitle),
					getResources().getString(R.string.FirstNoteMessage),
					getResources().getString(R.string.FirstNoteCategory),
					System.currentTimeMillis(),
					UUID.randomUUID().toString());
			dba.close();
			
			PrefEditor.putBoolean(IsFirstLunch,true);
		    PrefEditor.commit();
		    
		}
	}
	
	/**
	 * Moves the shown day to the day of the nearest entry before 00:00:00 of the current start
	 * day, writes that day as both bounds and reloads. Its arrow is hidden when the lookup returns
	 * 0, so it is only reachable when an earlier entry exists.
	 */
	public void GetNextLeftEntries(View view) {
		
    	dba = new dbinterface(main.this);
    	Calendar CalendarTime = Calendar.getInstance();
    	CalendarTime.set(cyear,
    			cmonth,
				cday,0,0,0);
		Calendar cal2 = Calendar.getInstance();
    	
		long millis = dba.GetTimeOfNextLeft(CalendarTime.getTimeInMillis());
		
		cal2.setTimeInMillis(millis);
		dba.close();
		
		cyear = cyear2 = cal2.get(Calendar.YEAR);
		cmonth = cmonth2 = cal2.get(Calendar.MONTH);
		cday = cday2 = cal2.get(Calendar.DATE);
		
		PrefEditor.putInt("PERIOD_START_YEAR", cyear);
		PrefEditor.putInt("PERIOD_START_MONTH", cmonth);
		PrefEditor.putInt("PERIOD_START_DAY", cday);
		
		PrefEditor.putInt("PERIOD_END_YEAR", cyear2);
		PrefEditor.putInt("PERIOD_END_MONTH", cmonth2);
		PrefEditor.putInt("PERIOD_END_DAY", cday2);
        
		PrefEditor.commit();

		ShowList();
	}

	/**
	 * Mirror of GetNextLeftEntries: the search starts at 23:59:59 of the current start day and
	 * moves to the nearest later entry.
	 */
	public void GetNextRightEntries(View view) {
		
    	dba = new dbinterface(main.this);
    	Calendar CalendarTime = Calendar.getInstance();
    	CalendarTime.set(cyear,
    			cmonth,
				cday,23,59,59);
		Calendar cal2 = Calendar.getInstance();
		
		long millis = dba.GetTimeOfNextRight(CalendarTime.getTimeInMillis());
		cal2.setTimeInMillis(millis);
		dba.close();
		
		cyear = cyear2 = cal2.get(Calendar.YEAR);
		cmonth = cmonth2 = cal2.get(Calendar.MONTH);
		cday = cday2 = cal2.get(Calendar.DATE);
		
		PrefEditor.putInt("PERIOD_START_YEAR", cyear);
		PrefEditor.putInt("PERIOD_START_MONTH", cmonth);
		PrefEditor.putInt("PERIOD_START_DAY", cday);
		
		PrefEditor.putInt("PERIOD_END_YEAR", cyear2);
		PrefEditor.putInt("PERIOD_END_MONTH", cmonth2);
		PrefEditor.putInt("PERIOD_END_DAY", cday2);
        
		PrefEditor.commit();

		ShowList();
	}
	
	public void HidePreSettings(View view) {
	    LLCoverPreSettings.setVisibility(View.GONE);
	}

	/**
	 * Handles the entries of the menu overlay. Only the Standard and Calendar branches fall
	 * through to the commit and ShowList at the end; every other branch returns early and handles
	 * its own effect.
	 */
	public void MenuActionClick(View view) {

		LLCoverPreSettings.setVisibility(View.VISIBLE);
		
		// Search swaps the main bottom bar for the search row and expands the bar if it was
		// hidden. The list is not reloaded until a search is run.
		if(view.getId()==R.id.textViewSearch)	
		{
			if(BottomBarIsHidden){
				
				BottomBarIsHidden = false;
				Funcs.ExpandView(BottomBar, 0);
			}
			LLCoverPreSettings.setVisibility(View.GONE);
			TextView TextViewSearch = (TextView) findViewById(R.id.textViewSearch);
			TextViewSearch.setVisibility(View.GONE);
			LinearLayout linearLayoutDoted = (LinearLayout) findViewById(R.id.LLSearchDoted);
			linearLayoutDoted.setVisibility(View.GONE);
			Funcs.CollapseView(linearLayoutBottomMain, 5);//согласован
			Funcs.ExpandView(SearchTableRow, 5);//согласован
			// Standard switches to list mode with the default range (one year back, day 1, to
			// today) and turns the date filter off.
			return;
		}else if(view.getId()==R.id.textViewStandard){
			
			LLCoverPreSettings.setVisibility(View.GONE);
			Funcs.IsCalendarView = false;
			
			TextView TextViewStandard = (TextView) findViewById(R.id.textViewStandard);
			TextViewStandard.setVisibility(View.GONE);
			
			TextView TextViewCalendar = (TextView) findViewById(R.id.textViewCalendar);
			TextViewCalendar.setVisibility(View.VISIBLE);
			
			TextView TextViewSearch = (TextView) findViewById(R.id.textViewSearch);
			TextViewSearch.setVisibility(View.VISIBLE);
			
			LinearLayout linearLayoutDoted = (LinearLayout) findViewById(R.id.LLSearchDoted);
			linearLayoutDoted.setVisibility(View.VISIBLE);
		
			Funcs.CollapseView(linearLayoutBottomCalendar, 5);
			Funcs.ExpandView(linearLayoutBottomMain, 5);
			
			Calendar x = Calendar.getInstance();
			cyear = x.get(Calendar.YEAR)-1;
			cmonth = x.get(Calendar.MONTH);
			if(cmonth==-1){
				cmonth=11;//december
				cyear--;
			}
			cday =1;
			
			PrefEditor.putInt("PERIOD_START_YEAR", cyear);
			PrefEditor.putInt("PERIOD_START_MONTH", cmonth);
			PrefEditor.putInt("PERIOD_START_DAY", cday);
			
			cyear2 = x.get(Calendar.YEAR);
			cmonth2 = x.get(Calendar.MONTH);
			cday2 =x.get(Calendar.DAY_OF_MONTH);
			
			PrefEditor.putInt("PERIOD_END_YEAR", cyear2);
			PrefEditor.putInt("PERIOD_END_MONTH", cmonth2);
			PrefEditor.putInt("PERIOD_END_DAY", cday2);
			PrefEditor.putBoolean("UseDateRange", false);
			PrefEditor.putBoolean("IsCalendarView", false);
			
		} else if(view.getId()==R.id.textViewCalendar){
			
			Funcs.IsCalendarView = true;
			LLCoverPreSettings.setVisibility(View.GONE);
			
			TextView TextViewStandard = (TextView) findViewById(R.id.textViewStandard);
			TextViewStandard.setVisibility(View.VISIBLE);
			
			TextView TextViewCalendar = (TextView) findViewById(R.id.textViewCalendar);
			TextViewCalendar.setVisibility(View.GONE);
			
			TextView TextViewSearch = (TextView) findViewById(R.id.textViewSearch);
			TextViewSearch.setVisibility(View.GONE);
			
			LinearLayout linearLayoutDoted = (LinearLayout) findViewById(R.id.LLSearchDoted);
			linearLayoutDoted.setVisibility(View.GONE);
		
			Funcs.CollapseView(linearLayoutBottomMain, 5);//согласован
			Funcs.ExpandView(linearLayoutBottomCalendar, 5);//согласован
			
			editTextSerch.setText("");
			
			Calendar x = Calendar.getInstance();
			
					dba = new dbinterface(main.this);
					if(dba.GetTimeOfLastRecord()>0)
				    x.setTimeInMillis(dba.GetTimeOfLastRecord());
			
			cyear = cyear2 = x.get(Calendar.YEAR);
			cmonth = cmonth2 = x.get(Calendar.MONTH);
			cday = cday2 =x.get(Calendar.DAY_OF_MONTH);
			dba.close();
			PrefEditor.putInt("PERIOD_START_YEAR", cyear);
			PrefEditor.putInt("PERIOD_START_MONTH", cmonth);
			PrefEditor.putInt("PERIOD_START_DAY", cday);
			
			PrefEditor.putInt("PERIOD_END_YEAR", cyear2);
			PrefEditor.putInt("PERIOD_END_MONTH", cmonth2);
			PrefEditor.putInt("PERIOD_END_DAY", cday2);
			PrefEditor.putString("ShownCategory", "");
			PrefEditor.putString("ShownTags", "");
			PrefEditor.putBoolean("UseDateRange", true);
			PrefEditor.putBoolean("IsCalendarView", true);
			
		} else if(view.getId()==R.id.textViewSettings){
			LLCoverPreSettings.setVisibility(View.GONE);
			Intent intent = new Intent(main.this, Preferences.class);
			startActivity(intent);
			return;
		} else if(view.getId()==R.id.textViewLockApp){
			LLCoverPreSettings.setVisibility(View.GONE);
			Intent intent = new Intent(main.this, setpassword.class);
			// Request code 50 is handled in onActivityResult, which refreshes the lock entries.
			startActivityForResult(intent,50);
			return;
		} else if(view.getId()==R.id.textViewUnLockApp){
			LLCoverPreSettings.setVisibility(View.GONE);
		  	final yes_no_dialog unlockDialog = new yes_no_dialog(this,
		     	getResources().getString(R.string.UnlockApp),
		     	getResources().getString(R.string.Sure),
		     	R.drawable.unlock_title);
		     	
		    unlockDialog.setOwnerActivity(main.this);
		    unlockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{
		           public void onDismiss(DialogInterface dialog) {
		            
		        	   if(unlockDialog.isApply){
			        		PrefEditor.remove("PasswdText");
			        		PrefEditor.remove("SecretQuestion");
			        		PrefEditor.remove("SecretAnswer");
			        		if(PrefEditor.commit()){
			        			TextView LockApp = (TextView) findViewById(R.id.textViewLockApp);
			        			LockApp.setVisibility(View.VISIBLE);
			        			TextView UnLockApp = (TextView) findViewById(R.id.textViewUnLockApp);
			        			UnLockApp.setVisibility(View.GONE);
			        			
			        		}
		        			Funcs.mTimer=null;
		        			Funcs.isNeededPassCode=false;
		        	   }
	           }
	         });
		    unlockDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
			unlockDialog.show();
			return;
		} else {
			return;
		}
		
		//обновляем главный лист
		PrefEditor.commit();
		ShowList();
	}

	public void OpenFilter()
	{
    	Intent intent = new Intent();
    	intent.setClass(this,FilterSettings.class);
    	startActivityForResult(intent, FILTER_SETTINGS);
	}
	
	public void PreSettingsShow(View view) {


		// Toggles the overlay menu, re-applying the theme border and an expand animation each time
		// it opens.
		if(LLCoverPreSettings.getVisibility()==View.GONE){
			
			LLCoverPreSettings.setVisibility(View.VISIBLE);
			PreSettingsLayer.setBackgroundResource(Funcs.BorderResId);
			Funcs.ExpandView(PreSettingsLayer, 1);
		}
		else
		{
			LLCoverPreSettings.setVisibility(View.GONE);
		}
}

	/**
	 * Rebuilds the list from the current filters. The range runs from 00:00:00 of the start day to
	 * 23:59:59 of the end day. Ids are fetched with or without those bounds depending on
	 * UseDateRange, then the counts, captions, arrows, adapter and empty-state panel are
	 * refreshed. It requires MakeIntent to have bound editTextSerch, FilterButton, lvRecords and
	 * the other views.
	 */
	public void ShowList() 
	{
		if(BottomBarIsHidden){
			
			BottomBarIsHidden = false;
			Funcs.ExpandView(BottomBar, 0);
		}
		
		// The filled filter icon marks any active filter: a category, search text, tags or a date
		// range.
		if((settings.getString("ShownCategory","").length()>0)||
			    (editTextSerch.getText().length()>0) ||
			    (settings.getString("ShownTags","").length()>0) ||
			    (settings.getBoolean("UseDateRange", false))
		){
			FilterButton.setImageResource(R.drawable.filter_full);
		}else
			FilterButton.setImageResource(R.drawable.filter);
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, cyear);
		cal.set(Calendar.MONTH, cmonth);
		cal.set(Calendar.DAY_OF_MONTH,cday);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		Date date = cal.getTime();
		long DateStart = date.getTime();
		
		Calendar cal2 = Calendar.getInstance();
		cal2.set(Calendar.YEAR, cyear2);
		cal2.set(Calendar.MONTH, cmonth2);
		cal2.set(Calendar.DAY_OF_MONTH,cday2);
		cal2.set(Calendar.HOUR_OF_DAY, 23);
		cal2.set(Calendar.MINUTE, 59);
		cal2.set(Calendar.SECOND, 59);
		Date date2 = cal2.getTime();

		long DateEnd = date2.getTime();
		
		// A new list replaces the old one, so the adapter that referenced the old list is disposed
		// and a new one is built on the new list.
		Entries.clear();
		Entries = new ArrayList<Integer>();
		
		
		if(DCadapter!=null){
			DCadapter.Dispose();
			DCadapter=null;
		}
		
		// Hiding stays off until the scroll listener sees that the new list overflows the screen.
		EnableHideBar = false;
		dba = new dbinterface(this);
	
		record_collection rcol = new record_collection(dba);
		
		// With UseDateRange the query adds the range bounds; otherwise only category, search text
		// and tags filter the entries.
		if(settings.getBoolean("UseDateRange", false)){
			
			Entries.addAll(rcol.GetRecordsArray( 
					DateStart,
					DateEnd,
					settings.getString("ShownCategory",""),
					editTextSerch.getText().toString(),
					settings.getString("ShownTags","")
			));
		}else{
			
			Entries.addAll(rcol.GetRecordsArray( 
					settings.getString("ShownCategory",""),
					editTextSerch.getText().toString(),
					settings.getString("ShownTags","")));
			
		}

		SelectedParamsRecordsCount = Entries.size();
		recordCollTotalRecordCount = rcol.GetTotalRecordCount();
		
		// In calendar mode the day arrows are refreshed while dba is still open. The day caption
		// uses short month names on low-density screens and full names otherwise.
		if(Funcs.IsCalendarView)
		{
			cal2 = Calendar.getInstance();
			cal2.set(cyear2, cmonth2, cday2);
			CheckLeftRightCallendarArrow(cal2);
			
			if(Funcs.DENSITY==DisplayMetrics.DENSITY_LOW){
				TextView DateSelected = (TextView) findViewById(R.id.textViewSelectedDay);
				DateSelected.setText((String.valueOf(cday2)+" "+
					monthShort[cmonth2]+" "+String.valueOf(cyear2)).toUpperCase());
			}
			else
			{
				TextView DateSelected = (TextView) findViewById(R.id.textViewSelectedDay);
				DateSelected.setText((String.valueOf(cday2)+" "+
					monthFull[cmonth2]+" "+String.valueOf(cyear2)).toUpperCase());
				
			}
		}
		else
		{
			// List-mode caption in the form "label: matching/total", uppercased. For example, 3 of
			// 10 entries gives ": 3/10" after the label.
			totlaRecords.setText(
				(getResources().getString(R.string.totalEntries)
				+": "
				+String.valueOf(SelectedParamsRecordsCount)
				+"/"
				+recordCollTotalRecordCount).toUpperCase());
		}

		dba.close();
		
		if(DCadapter==null){
			DCadapter = new DiaryCursorAdapter(this,R.layout.records_list_view, 
					Entries,
					dayOfWeekShort,
					dayOfWeek,
					monthShort,
					monthFull,
					MenuSettings);
			
			lvRecords.setAdapter(DCadapter);
		}

		DCadapter.notifyDataSetChanged();
		
		// With no matches the empty panel appears. The check-filter hint is shown only when the
		// database has entries at all, with wording chosen by mode and orientation.
		if(SelectedParamsRecordsCount==0){
			LLEntriesNotFound.setVisibility(View.VISIBLE);
			LLEntriesNotFound.setBackgroundResource(Funcs.BorderResId);
			TextView textCheckFilterSettings = (TextView) findViewById(R.id.textCheckFilterSettings);
			
			if(recordCollTotalRecordCount>0){
				textCheckFilterSettings.setVisibility(View.VISIBLE);
				
				if(Funcs.IsCalendarView){
					
					textCheckFilterSettings.setText(
						getResources().getString(R.string.CheckFilterSettingsCalendar)
					);
					
				}else{
					if(Orientation==Configuration.ORIENTATION_PORTRAIT)
						textCheckFilterSettings.setText(
							getResources().getString(R.string.CheckFilterSettings)
						);
					else
						textCheckFilterSettings.setText(
								getResources().getString(R.string.CheckFilterSettingsLand)
							);
				}
			}
			else
			{
				textCheckFilterSettings.setVisibility(View.GONE);
			}
			
			
		}else{
			

			LLEntriesNotFound.setVisibility(View.GONE);
			
		}
		
		
	}

	/**
	 * Starts an upload task when both login and password are stored and no sync is running.
	 * Without stored credentials it opens the sign-in screen instead.
	 */
	public void SyncClick(View view) 
	{
		if((settings.getString("PD_SignInLogin", "").length())>0 &&
			(settings.getString("PD_SignInPasswd", "").length())>0)
	    {
			if(!Funcs.isSyncing){
				mSyncThreat = new uploadentries(settings.getString("PD_SignInLogin", ""),
						settings.getString("PD_SignInPasswd", ""),
						main.this,
						true,
						progressBar);
				mSyncThreat.execute();
			}
	    }else{
	    	
	    	Intent intent = new Intent();
			intent.setClass(this, sign_in.class);
			startActivity(intent);
	    }
	}
	
	/**
	 * Same as SyncClick, but with no sign-in fallback: without credentials, or while syncing,
	 * nothing happens.
	 */
	public void UploadEntriesToServer(View view) {
		
		if((settings.getString("PD_SignInLogin", "").length())>0 &&
			(settings.getString("PD_SignInPasswd", "").length())>0 &&
			!Funcs.isSyncing)
	    {
			if(!Funcs.isSyncing){
				mSyncThreat = new uploadentries(settings.getString("PD_SignInLogin", ""),
						settings.getString("PD_SignInPasswd", ""),
						main.this,
						true,
						progressBar);
				mSyncThreat.execute();
			}
	    }
	}

	public void buttonAddOnClick(View view) 
    {
		Intent intent = new Intent();
		intent.setClass(this, newrecord.class);
		startActivityForResult(intent, Funcs.NEW_ENTRY);
	}

	public void clickToBuyFullVersion(View view)
	{
		Funcs.DoNotNeedLockScreenTemp = true;
		
		// Opens the market page for the package id held in Funcs.buyURL.
		Uri uri = Uri.parse("market://details?id="+Funcs.buyURL);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(goToMarket);
	}
	
	/**
	 * Dispatches child-activity results by request code. Branches that return patch the adapter or
	 * views in place; branches that fall through reach ShowList at the end for a full reload.
	 * Result codes that are not handled return without changes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Calendar x = Calendar.getInstance();
		
		if(requestCode==Funcs.UPDATE_ENTRY){
			// An edit from the long-press menu only calls clearRecord at PositionEditing and
			// redraws. RESULT_OK_MAKE_UPDATE falls through to a full reload.
			if(resultCode==Funcs.RESULT_EDIT_OK){
				
				DCadapter.clearRecord(PositionEditing);
				DCadapter.notifyDataSetChanged();
				return;
				
			}
			else if(resultCode!=Funcs.RESULT_OK_MAKE_UPDATE) return;
		} else  if(requestCode==Funcs.NEW_ENTRY){
			// After a new entry the range is re-read from preferences, then the list reloads. Any
			// other result leaves the list as it is.
			if(resultCode==Funcs.RESULT_EDIT_OK){
				
				cyear = settings.getInt("PERIOD_START_YEAR",x.get(Calendar.YEAR));
				cmonth = settings.getInt("PERIOD_START_MONTH",0);
				cday = settings.getInt("PERIOD_START_DAY",1);
				cyear2 = settings.getInt("PERIOD_END_YEAR",x.get(Calendar.YEAR));
				cmonth2 = settings.getInt("PERIOD_END_MONTH",0);
				cday2 = settings.getInt("PERIOD_END_DAY",1);
				
			}
			else return;
		} else if(requestCode==Funcs.SHOW_ENTRY){
			
			// The pager returns the list position of a deleted entry under UpdatedPosition (0 if
			// missing). The row and counts are updated in place, as in the long-press delete.
			if(resultCode==Funcs.RESULT_DELETED_OK){

				int DeletedId=data.getIntExtra(UpdatedPosition, 0);
				DCadapter.removeRecord(DeletedId);
				DCadapter.notifyDataSetChanged();
				
				if(!Funcs.IsCalendarView){
					SelectedParamsRecordsCount--;
					recordCollTotalRecordCount--;
					totlaRecords.setText(
							(getResources().getString(R.string.totalEntries)
							+": "
							+String.valueOf(SelectedParamsRecordsCount)
							+"/"
							+recordCollTotalRecordCount).toUpperCase());
				}
				if(BottomBarIsHidden){
					
					BottomBarIsHidden = false;
					Funcs.ExpandView(BottomBar, 0);
					EnableHideBar = false;
				}
				return;
			}
			else if(resultCode==Funcs.RESULT_EDIT_OK){
				// An edit with data calls clearRecord on the returned position and scrolls to it.
				// An edit without data falls through to a full reload.
				if(data != null){
					
					
					int UpdatedId=data.getIntExtra(UpdatedPosition, 0);
					DCadapter.clearRecord(UpdatedId);
					DCadapter.notifyDataSetChanged();
					lvRecords.setSelection(UpdatedId);
					return;
				}
				
			}
			else if(resultCode!=Funcs.RESULT_OK_MAKE_UPDATE) return;
		} else  if(requestCode== FILTER_SETTINGS)
			{
				// Only a cancelled result from the filter screen reloads: the range is re-read
				// from preferences with the same defaults as MakeIntent, then ShowList runs. Any
				// other result code returns without changes.
				if(resultCode==RESULT_CANCELED){
					if( (settings.contains("PERIOD_START_YEAR"))&&
							(settings.contains("PERIOD_START_MONTH"))&&
							(settings.contains("PERIOD_START_DAY")))
							{
								cyear = settings.getInt("PERIOD_START_YEAR",x.get(Calendar.YEAR));
								cmonth = settings.getInt("PERIOD_START_MONTH",0);
								cday = settings.getInt("PERIOD_START_DAY",1);
							}else{
								cyear = x.get(Calendar.YEAR)-1;
								cmonth = x.get(Calendar.MONTH);
								if(cmonth==-1){
									cmonth=11;//december
									cyear--;
								}
								cday =1;
							}
		
							if( 
							(settings.contains("PERIOD_END_YEAR")) && 
							(settings.contains("PERIOD_END_MONTH")) && 
							(settings.contains("PERIOD_END_DAY")))
							{
								cyear2 = settings.getInt("PERIOD_END_YEAR",x.get(Calendar.YEAR));
								cmonth2 = settings.getInt("PERIOD_END_MONTH",0);
								cday2 = settings.getInt("PERIOD_END_DAY",1);
							}else{
								cyear2 = x.get(Calendar.YEAR);
								cmonth2 = x.get(Calendar.MONTH);
								cday2 =x.get(Calendar.DAY_OF_MONTH);
							}
				} else return;
		    }else if(requestCode==50){
		    	
		    	// Whatever the lock screen returned, the lock and unlock entries are refreshed
		    	// from Funcs.isNeededPassCode.
		    	if(Funcs.isNeededPassCode)
		    	{
		    		TextView LockApp = (TextView) findViewById(R.id.textViewLockApp);
		    		LockApp.setVisibility(View.GONE);
		    		TextView UnLockApp = (TextView) findViewById(R.id.textViewUnLockApp);
		    		UnLockApp.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
		    		TextView LockApp = (TextView) findViewById(R.id.textViewLockApp);
		    		LockApp.setVisibility(View.VISIBLE);
		    		TextView UnLockApp = (TextView) findViewById(R.id.textViewUnLockApp);
		    		UnLockApp.setVisibility(View.GONE);
		    	}
		    	return;
		    } else return;

		ShowList();
	}

	/**
	 * Closes the search row, restores the main bar, clears the text and reloads so the search
	 * filter no longer applies.
	 */
	public void onClickButtonDropSearch(android.view.View view)
	{
		if(editTextSerch.isFocused()){
			//если был фокус закрываем
	    	InputMethodManager imm = (InputMethodManager) main.this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(editTextSerch.getWindowToken(), 0);

		}
		Funcs.CollapseView(SearchTableRow, 5);
		Funcs.ExpandView(linearLayoutBottomMain, 5);
		TextView TextViewSearch = (TextView) findViewById(R.id.textViewSearch);
		TextViewSearch.setVisibility(View.VISIBLE);
		LinearLayout linearLayoutDoted = (LinearLayout) findViewById(R.id.LLSearchDoted);
		linearLayoutDoted.setVisibility(View.VISIBLE);
		editTextSerch.setText("");
		ShowList();
	}

	public void onClickButtonSearch(android.view.View view)	{
		
		if(editTextSerch.isFocused()){
			//если был фокус закрываем
	    	InputMethodManager imm = (InputMethodManager) main.this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(editTextSerch.getWindowToken(), 0);

		}
		ShowList();
	}
	
	/**
	 * Rotation is handled here by re-inflating the layout, rebinding everything through MakeIntent
	 * and reloading. The progress bar is a new view, so its visibility is restored from
	 * Funcs.isSyncing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		Orientation = newConfig.orientation;
		
		setContentView(R.layout.main);
		
		MakeIntent();
		ShowList();
		
		if(Funcs.isSyncing)
			progressBar.setVisibility(View.VISIBLE);
		else
			progressBar.setVisibility(View.GONE);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before the setContentView call further down, or Android
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//APP_DIR
		File dir = new File(appDirPath);
		// mkdir creates a single level, so the folders are made parent first: app folder, media,
		// temp, export.
		if(!dir.exists())
			dir.mkdir();
		
		dir = new File(mediaDirPath);
		if(!dir.exists())
			dir.mkdir();
		
		tmpdir_ = new File(tempDirPath);
		if(!tmpdir_.exists())
			tmpdir_.mkdir();
		
		exportdir_ = new File(exportDirPath);
		if(!exportdir_.exists())
			exportdir_.mkdir();
		
		// Empties the export folder of files left by earlier mail sends.
		if(exportdir_.exists()){
			String[] children = exportdir_.list();
			for (int i = 0; i < children.length; i++)
				new File(exportdir_, children[i]).delete();
		}
	
		Funcs.DENSITY = getResources().getDisplayMetrics().densityDpi;
		themeColors = getResources().getStringArray(R.array.ThemesColorValues);
		settings = getSharedPreferences("PRIVATEDIARYCONST", MODE_PRIVATE);
		PrefEditor = settings.edit();
		Funcs.IsCalendarView = settings.getBoolean("IsCalendarView",false);
		
		// Counts launches up to 4: stored values 0 to 3 are incremented and saved, and a value of
		// 4 is left unchanged.
		ThisCountLunch = settings.getInt(CountLunch,0);
		if(ThisCountLunch<=3){
			
			ThisCountLunch ++;
			PrefEditor.putInt(CountLunch,ThisCountLunch);
			PrefEditor.commit();
		}
		
		// One-time migrations. Each flag stores the boolean the call returns, so a call that
		// returns false runs again on the next launch.
		if(!settings.getBoolean("isUpdateOldEntries", false)){
			dba = new dbinterface(this);
			PrefEditor.putBoolean("isUpdateOldEntries", Funcs.makeUpdateOldEntries(dba));
		    PrefEditor.commit();
		    dba.close();
		}
		if(!settings.getBoolean("isDefaultCategoriesInsert", false)){
			
			dba = new dbinterface(this);
			PrefEditor.putBoolean("isDefaultCategoriesInsert",
					Funcs.makeInsertCategories(dba, getResources().getStringArray(R.array.Category)));
		    PrefEditor.commit();
		    dba.close();
		}
		
		if(!settings.getBoolean("isUpdateOldSmiles", false)){
			
			dba = new dbinterface(this);
			PrefEditor.putBoolean("isUpdateOldSmiles",
					Funcs.makeUpdateOldSmiles(dba));
		    PrefEditor.commit();
		    dba.close();
		}

		
		// Default reminder days are 1 to 7 joined by Funcs.separate_tags_delete.
		if(!settings.contains("NotifyDaysOfWeek")){
					
			PrefEditor.putString("NotifyDaysOfWeek",
					"1"+Funcs.separate_tags_delete+
					"2"+Funcs.separate_tags_delete+
					"3"+Funcs.separate_tags_delete+
					"4"+Funcs.separate_tags_delete+
					"5"+Funcs.separate_tags_delete+
					"6"+Funcs.separate_tags_delete+
					"7");
			PrefEditor.commit();
		}
		
		// Default reminder time is 20:10. The first notification is scheduled at today's 20:10:00
		// plus 86400000 ms (24 hours), which is the next day at 20:10 when there is no clock
		// shift.
		if(!settings.contains("NotifyTimeHours") || !settings.contains("NotifyTimeMinutes")){
			
			Calendar cur = Calendar.getInstance(); //creates calendar
			Date date = new Date();
			date.setTime(cur.getTimeInMillis());
			date.setHours(20);
			date.setMinutes(10);
			date.setSeconds(0);
			
			PrefEditor.putInt("NotifyTimeHours", date.getHours());
			PrefEditor.putInt("NotifyTimeMinutes", date.getMinutes());
			PrefEditor.commit();
			
			Funcs.SetNotification(this,getResources().getString(R.string.NotifyMessage),date.getTime()+86400000);

		}
		
		// Must be assigned before MakeIntent, which reads MenuSettings for the theme and display
		// options.
		MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// The theme index selects both the background colour and the border drawable. Values 0 to
		// 14 each map to a border; any other value leaves Funcs.BorderResId as it was.
		int ChangeTheme = Integer.valueOf(MenuSettings.getString("ChangeTheme","0"));
		Funcs.MainBackGroundColor = themeColors[ChangeTheme];
		switch(ChangeTheme){
			case 1:
				Funcs.BorderResId = R.drawable.border1;
				break;
			case 0:
				Funcs.BorderResId = R.drawable.border;
				break;
			case 2:
				Funcs.BorderResId = R.drawable.border2;
				break;
			case 3:
				Funcs.BorderResId = R.drawable.border3;
				break;
			case 4:
				Funcs.BorderResId = R.drawable.border4;
				break;
			case 5:
				Funcs.BorderResId = R.drawable.border5;
				break;
			case 6:
				Funcs.BorderResId = R.drawable.border6;
				break;
			case 7:
				Funcs.BorderResId = R.drawable.border7;
				break;
			case 8:
				Funcs.BorderResId = R.drawable.border8;
				break;
			case 9:
				Funcs.BorderResId = R.drawable.border9;
				break;
			case 10:
				Funcs.BorderResId = R.drawable.border10;
				break;
			case 11:
				Funcs.BorderResId = R.drawable.border11;
				break;
			case 12:
				Funcs.BorderResId = R.drawable.border12;
				break;
			case 13:
				Funcs.BorderResId = R.drawable.border13;
				break;
			case 14:
				Funcs.BorderResId = R.drawable.border14;
				break;
		}
		
		// A stored password turns the passcode flag on. This method never turns it off.
		if(settings.contains("PasswdText"))
			Funcs.isNeededPassCode = true;
		
		
		
		// FLAG_SECURE, on API 11 and later, keeps the window out of screenshots and recent-apps
		// thumbnails while a passcode is set.
		if(Funcs.isNeededPassCode)
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			
		if(!settings.contains("ShownCategory")){
			PrefEditor.putString("ShownCategory", "");
			PrefEditor.commit();
		}
		
		//Для получения дат
		monthShort = getResources().getStringArray(R.array.MonthShort);
		monthFull = getResources().getStringArray(R.array.Month);
		dayOfWeekShort = getResources().getStringArray(R.array.DayOfWeekArrayShort);
		dayOfWeek = getResources().getStringArray(R.array.DayOfWeekArray);
		
		// The layout must be inflated before MakeIntent's findViewById calls. Entries is also set
		// here, before MakeIntent replaces it.
		setContentView(R.layout.main);
		Entries = new ArrayList<Integer>();
			
		MakeIntent();
		ShowList();

		// The UI has just been built, so onResume does not need to rebuild it.
		Funcs.makeUpdateActivity=false;

	// Sync on opening. With the wifi-only option it is skipped unless wifi is connected or
	// connecting, and it needs stored credentials and no sync already running.
	if(MenuSettings.getBoolean("CheckBoxAutoSyncOpening", false)){

		Boolean DoAutoSync = true;
		// получаем Menu Settings
		
		if(MenuSettings.getBoolean("CheckBoxAutoSyncWifiUsing", false)){
			
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State wifi = 
				connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				
			if (wifi != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTING) {
				DoAutoSync=false;
			}
				
		}
		if((DoAutoSync) &&
			(settings.getString("PD_SignInLogin", "").length())>0 &&
			(settings.getString("PD_SignInPasswd", "").length())>0 &&
			!Funcs.isSyncing)
	    {
			if(!Funcs.isSyncing){
				mSyncThreat = new uploadentries(settings.getString("PD_SignInLogin", ""),
						settings.getString("PD_SignInPasswd", ""),
						main.this,
						true,
						progressBar);
				mSyncThreat.execute();
			}
	    }

	}
	
	// The ad is created at the end of onCreate, and onResume, which always follows, starts loading
	// it. onAdClosed opens the entry at PositionEditing behind a loading overlay, completing a tap
	// that showed an ad.
	mInterstitialAd = new InterstitialAd(this);
	mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	mInterstitialAd.setAdListener(new AdListener() {
		
		@Override
		public void onAdClosed() {
			LLoading.setVisibility(View.VISIBLE);
			ShowRecordIntent(PositionEditing);
        }
		
	});
		
	}
	
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Releases the adapter and id list and tells the running task that the activity is gone. It
	 * then may start a backup, with its own database handle, and a closing sync, each gated by its
	 * menu setting.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(DCadapter!=null){
			DCadapter.Dispose();
			DCadapter.clear();
			DCadapter=null;
		}
		
		if(Entries!=null){
			Entries.clear();
			Entries=null;
		}
		
		if(mSyncThreat!=null){
			mSyncThreat.SetAppIsDestoryed(true);
		}
		
		//создание резервной копии
		if(DoBackUp)
		{
			if(MenuSettings.getBoolean("CheckBoxAutoBackUp",false)){
				
				final dbinterface bdinterface = new dbinterface(main.this);
				final DataBackup backup = new DataBackup(main.this, bdinterface);
				
				backup.execute();
				
			}
			
			if(MenuSettings.getBoolean("CheckBoxAutoSyncClosing", false)){

				Boolean DoAutoSync = true;
				// получаем Menu Settings
				
				if(MenuSettings.getBoolean("CheckBoxAutoSyncWifiUsing", false)){
					
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo.State wifi = 
						connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
						
					if (wifi != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTING) {
						DoAutoSync=false;
					}
						
				}
				// The closing sync gets false and a null progress bar, because this screen's views
				// are being destroyed.
				if((DoAutoSync) &&
					(settings.getString("PD_SignInLogin", "").length())>0 &&
					(settings.getString("PD_SignInPasswd", "").length())>0 &&
					!Funcs.isSyncing)
			    {
					if(!Funcs.isSyncing){
						mSyncThreat = new uploadentries(settings.getString("PD_SignInLogin", ""),
								settings.getString("PD_SignInPasswd", ""),
								main.this,
								false,
								null);
						mSyncThreat.execute();
					}
			    }
			}
		}
	}
	
	/**
	 * Back first closes the search row (clearing the search and reloading), then the overlay menu.
	 * Only when neither is open does the default handling run.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		   switch (keyCode) 
		   {
			    
			   case KeyEvent.KEYCODE_BACK:
				   
				   if(SearchTableRow.getVisibility()==View.VISIBLE)
				   {
						Funcs.CollapseView(SearchTableRow, 5);
						Funcs.ExpandView(linearLayoutBottomMain, 5);
						editTextSerch.setText("");
						ShowList();
						return true;
				   }
				   else if(LLCoverPreSettings.getVisibility()==View.VISIBLE)
				   {
					    LLCoverPreSettings.setVisibility(View.GONE);
						return true;
				   }
				   
		   }
		   
	   return super.onKeyDown(keyCode, event);
	}	
	
	
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId()) {

		case R.id.AddRecord:
		{
			Intent intent = new Intent();
			intent.setClass(this, newrecord.class);
			startActivityForResult(intent, Funcs.NEW_ENTRY);
			break;
		}
		case R.id.Settings:
		{
			
			Intent intent = new Intent(getBaseContext(), Preferences.class);
			startActivity(intent);
			break;
		}
		
		case R.id.Exit: {
			
			finish();
			break;
		}
		}
		return true;
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// Hands pause and resume to Funcs' lock handling in pairs; PassLockerOnResume is called in
		// onResume.
		Funcs.PassLockerOnPause();
		Log.e(TAG, "onPause");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Starts loading an ad whenever none is ready, so one can be shown on the next tap.
		if (!mInterstitialAd.isLoaded())
		{
			mInterstitialAd.loadAd(
				    new AdRequest.Builder()
				    .addTestDevice("9C8BABCAD62BE1461D770E21DCEFC4E6")
				    .addTestDevice("AA1CCCB7927824E75FD3C64E1F06CF21")
				    .build()
			);
				
		}
		
		Funcs.PassLockerOnResume(this);
		if(LLCoverPreSettings.getVisibility()==View.VISIBLE)
			LLCoverPreSettings.setVisibility(View.GONE);
		
		// Hides the loading overlay that was shown before opening an entry.
		LLoading.setVisibility(View.GONE);
		
		if(Funcs.isSyncing)
			progressBar.setVisibility(View.VISIBLE);
		else
			progressBar.setVisibility(View.GONE);
		
		// Another screen can set this flag to request a full UI rebuild here. It is cleared first
		// so the rebuild runs once.
		if(Funcs.makeUpdateActivity)
		{
			Funcs.makeUpdateActivity=false;
			MakeIntent();
			ShowList();
		}
		
	}
	/** Called when the screen is no longer visible */
	@Override
	public void onStop()
	{
		super.onStop();
		Log.e(TAG, "onStop");
	}

	/**
	 * Sets a single RTC_WAKEUP alarm that broadcasts to timealarm 15 minutes from now (1000 * 60 *
	 * 15 = 900000 ms). The same intent and request code 0 give the same PendingIntent, so a new
	 * call replaces the pending alarm instead of adding a second one.
	 */
	public void setOneTimeAlarm() {
	    // Get the alarm manager 
	    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	    
	    int TimeToBackup = (1000 * 60 * 15);//15 минут
	    
	    // Create a PendingIntent to be triggered when the alarm goes off
	    final PendingIntent pIntent = PendingIntent.getBroadcast(this, 0,
	         new Intent(this, timealarm.class), 0);
	    // Add one Time to now for triggering
	    alarmManager.set(AlarmManager.RTC_WAKEUP, new Date().getTime()+TimeToBackup, pIntent);
	}
}
