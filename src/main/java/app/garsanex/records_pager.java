/*
 * Shows diary entries one per page in a swipeable pager, starting at the position given in the
 * launching intent, and lets the user edit, send or delete the entry on screen. onPageSelected
 * keeps row_id and selected_position in step with the pager, and the Edit, Send and Delete buttons
 * all act on row_id. MakeGUI rebuilds the ad banner and the pager adapter. It runs on create,
 * after returning from the editor and on a configuration change. The parent activity learns of
 * edits and deletions through the result intent, which carries the pager position under
 * UpdatedEntryId.
 */
package app.garsanex;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.garsanex.db.add_record_collection;
import app.garsanex.db.dbinterface;
import app.garsanex.db.record_;
import app.garsanex.filter.send_entry_dialog;
import app.garsanex.filter.warning_dialog;
import app.garsanex.filter.yes_no_dialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own page-change listener, so each swipe updates the current entry, the
 * counter text and the ad request in one place.
 */
public class records_pager extends FragmentActivity implements ViewPager.OnPageChangeListener
{
	private ViewPager mPagerView;
	private EntriesPagerAdapter mPagerAdapter;
	
	/**
	 * Database ids of the entries in pager order, so page N shows entries_.get(N). It is read only
	 * after onCreate, so its size is the page count.
	 */
	private ArrayList<Integer> entries_;
	/**
	 * Index into entries_ of the page on screen. It starts from the launch extra and is updated in
	 * onPageSelected.
	 */
	private int selected_position=0;
	
	private SharedPreferences MenuSettings;
	private dbinterface dba = null;
	public TextView textViewShownEntry;
	public static final String EXT_Records="records_ids";
	/**
	 * Read with getInt as a position in the records_ids list, not as a record id.
	 */
	public static final String EXT_SelectedPosition="record_id";
	private Boolean isFinish=false;
	
	/**
	 * Database id of the entry on screen. It is set together with selected_position, so it stays
	 * equal to entries_.get(selected_position).
	 */
	private int row_id = 0;
	
	//AdMob
	private LinearLayout linearLayoutLocalAdv;
	private LinearLayout AdsLayoutShowRecord;
    private AdView adView;
    private AdRequest adRequest;
    /**
     * True from a loadAd call until the listener reports loaded or failed. onPageSelected skips a
     * new request while it is set, so fast swiping does not stack requests.
     */
    private boolean AdsIsLoading=false;
    
    
    /**
     * Bitmap cache sized in kilobytes. It is public and readable through getBitmapFromMemCache
     * until onDestroy nulls it.
     */
    public LruCache<String, Bitmap> mMemoryCache;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Bundle extras = getIntent().getExtras();
        // Both extras must be present. If the list is missing, entries_ is null and the get below
        // throws.
        entries_=extras.getIntegerArrayList(EXT_Records);
        selected_position=extras.getInt(EXT_SelectedPosition);
        
        // Precondition: the position must lie in 0..size-1, or get throws
        // IndexOutOfBoundsException.
        row_id = entries_.get(selected_position);
        
        MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // The budget is one eighth of the heap limit in kilobytes. For example, a 64 MB maxMemory
        // gives 67108864/1024 = 65536 KB, and 65536/8 = 8192 KB.
        final int memClass = ((int) (Runtime.getRuntime().maxMemory() / 1024)) / 8 ;
        mMemoryCache = new LruCache<String, Bitmap>(memClass) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        // The cache size will be measured in kilobytes rather than
                        // number of items.
                        return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
                    }
        };
        
        //запрет скриншотов
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
	        // FLAG_SECURE is set only once a pass code is in use; setpassword turns
	        // Funcs.isNeededPassCode on.
	        if(Funcs.isNeededPassCode)
	        {
	        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	        }
        }
        
		setContentView(R.layout.records_pager);
		// Slides in from the left. Every exit path uses the matching right-hand animations.
		overridePendingTransition( R.anim.trans_left_in, R.anim.trans_left_out);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		TableLayout tableLayoutViewRecords = (TableLayout)findViewById(R.id.RecordsPagerLayout);
		tableLayoutViewRecords.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));
		
		// The theme is stored as a string preference, and any value other than 0 selects the _nd
		// button backgrounds below. A non-numeric value would make Integer.valueOf throw
		// NumberFormatException.
		int selMainColor = Integer.valueOf(MenuSettings.getString("ChangeTheme", "0"));
        
        // The transparent-button setting takes priority over the theme choice.
        if(MenuSettings.getBoolean("CheckBoxTransporantButton", false))
        {
        	((ImageButton)findViewById(R.id.Edit)).setBackgroundResource(R.drawable.main_button_states_tr);
        	((ImageButton)findViewById(R.id.Send)).setBackgroundResource(R.drawable.main_button_states_tr);
        	((ImageButton)findViewById(R.id.Delete)).setBackgroundResource(R.drawable.main_button_states_tr);
        }
        else 
        {
        	if(selMainColor==0) 
        	{
        		((ImageButton)findViewById(R.id.Edit)).setBackgroundResource(R.drawable.main_button_states);
        		((ImageButton)findViewById(R.id.Send)).setBackgroundResource(R.drawable.main_button_states);
        		((ImageButton)findViewById(R.id.Delete)).setBackgroundResource(R.drawable.main_button_states);
        	}
        	else 
        	{
        		((ImageButton)findViewById(R.id.Edit)).setBackgroundResource(R.drawable.main_button_states_nd);
        		((ImageButton)findViewById(R.id.Send)).setBackgroundResource(R.drawable.main_button_states_nd);
        		((ImageButton)findViewById(R.id.Delete)).setBackgroundResource(R.drawable.main_button_states_nd);
        	}
        }
        
        textViewShownEntry = (TextView)findViewById(R.id.textViewShownEntry);
        
        // Below position 99 the counter carries the word, e.g. position 4 of 20 shows "ENTRY
        // 5/20". From position 99 on only the numbers remain, e.g. "100/150". The test uses the
        // position, not the list size.
        if(selected_position<99) textViewShownEntry.setText(getResources().getString(R.string.Entry).toUpperCase()+" "+(selected_position+1)+"/"+entries_.size());
        else textViewShownEntry.setText(""+(selected_position+1)+"/"+entries_.size());
        
		mPagerView = (ViewPager) findViewById(R.id.viewpager);
		// Keeps one neighbouring page on each side alive, so swiping to an adjacent entry does not
		// have to build its fragment first.
		mPagerView.setOffscreenPageLimit(1);
		mPagerView.setOnPageChangeListener(this);
		
		linearLayoutLocalAdv = (LinearLayout)findViewById(R.id.linearLayoutLocalAdv);	
        AdsLayoutShowRecord = (LinearLayout)findViewById(R.id.AdsLayoutShowRecord);
        
        MakeGUI();
	}
	
	private void MakeGUI()
    {
		// On a repeat call (after editing or rotation), the old banner is destroyed and detached
		// first, so only one AdView stays in the layout. On the first call nothing carries the
		// tag.
		if(AdsLayoutShowRecord.findViewWithTag("AdBanner") != null)
		{
			adView.destroy();
			AdsLayoutShowRecord.removeView(adView);
		}
		
		// The local fallback block stays visible until the network banner reports onAdLoaded.
		linearLayoutLocalAdv.setVisibility(View.VISIBLE);
		AdsLayoutShowRecord.setVisibility(View.GONE);
		
		adView = new AdView(this);
	    adView.setAdSize(AdSize.SMART_BANNER);
	    adView.setAdUnitId(Funcs.AdModAppIdentifier);
	    adView.setTag("AdBanner");
	    adView.setAdListener(new AdListener()
	    {
	    	//при открытии
			public void onAdOpened()
			{
				// Opening the banner starts a fresh request and marks loading until the listener
				// hears back.
				adRequest = new AdRequest.Builder().addTestDevice("9C8BABCAD62BE1461D770E21DCEFC4E6").addTestDevice("AA1CCCB7927824E75FD3C64E1F06CF21").build();
	        	adView.loadAd(adRequest);
	        	AdsIsLoading = true;
			}
	    	
	    	//при загрузке
			public void onAdLoaded()
			{
				// The local fallback is swapped for the banner only when an ad is ready.
				AdsIsLoading = false;
				linearLayoutLocalAdv.setVisibility(View.GONE);
				AdsLayoutShowRecord.setVisibility(View.VISIBLE);
			}
			
			public void onAdFailedToLoad(int errorCode)
			{
				// Clearing the flag lets the next page change retry.
				AdsIsLoading = false;
				linearLayoutLocalAdv.setVisibility(View.VISIBLE);
				AdsLayoutShowRecord.setVisibility(View.GONE);
			}
			
			public void onAdClosed(){}
			public void onAdLeftApplication(){}
		});
	    // The banner is attached while its container is still hidden, then the first request is
	    // made right away.
	    AdsLayoutShowRecord.addView(adView);
	    
	    adRequest = new AdRequest.Builder().addTestDevice("9C8BABCAD62BE1461D770E21DCEFC4E6").addTestDevice("AA1CCCB7927824E75FD3C64E1F06CF21").build();
    	adView.loadAd(adRequest);
    	AdsIsLoading = true;
		
		// A new adapter is built on each MakeGUI call. The pager is then moved back to
		// selected_position, so the user stays on the same entry after an edit or rotation.
		mPagerAdapter = new EntriesPagerAdapter(getSupportFragmentManager());
		mPagerView.setAdapter(mPagerAdapter);
		mPagerView.setCurrentItem(selected_position);
    }
	
	/**
	 * Layout click handler. It finishes with the same right-hand animation as onBackPressed.
	 */
	public void CloseActivity(View view)
	{
		finish();
		overridePendingTransition( R.anim.trans_right_in, R.anim.trans_right_out);
	}
	
	//переопределение кнопки "Назад"
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		overridePendingTransition( R.anim.trans_right_in, R.anim.trans_right_out);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_record, menu);
		return true;
	}
	
    //обработка нажатия на кнопку "Убрать панель"
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only HideInterface is handled, yet every item returns true.
		switch(item.getItemId()) 
		{
			case R.id.HideInterface:
				TableRow row = (TableRow)findViewById(R.id.TopLayout);
				// Toggles the top button row between visible and gone on each tap.
				row.setVisibility(row.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				return true;
		}
		return true;
	}
	
    //нажатие на кнопки редактирования, отправки и удаления
	public boolean ButtonClick(View view)
	{
        // Click handler shared by the Edit, Send and Delete buttons. Each branch works on row_id,
        // the entry now shown.
        switch(view.getId()) 
        {
        	case R.id.Edit: //редактировать заметку
        		Intent i = new Intent();
        		i.setClass(this, newrecord.class);
        		i.putExtra("RecordId", row_id);
        		// The result comes back to onActivityResult under UPDATE_ENTRY, which rebuilds the
        		// pager.
        		startActivityForResult(i, Funcs.UPDATE_ENTRY);
        		return true;
        	case R.id.Send:
        		// The record is loaded up front and the database closed at once. The dismiss
        		// listener uses only the loaded title, note and ids, and reopens the database for
        		// attachments.
        		dba = new dbinterface(this);
                final record_ record = new record_(dba, row_id, false);
                dba.close();
                
                final send_entry_dialog	sendDialog = new send_entry_dialog(this);
                sendDialog.setOwnerActivity(this);
        		sendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
        		{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						// send_entry_dialog sets Action to the chosen channel. Any other value,
						// such as a dismissal without a choice, sends nothing.
						if(sendDialog.Action=="Twitter")
						{
							try 
							{       
								Funcs.DoNotNeedLockScreenTemp = true;
								String note = record.getTitle()+"\n"+record.getNote();
		                		
							    Intent shareIntent = new Intent(Intent.ACTION_SEND);
							    shareIntent.putExtra(Intent.EXTRA_TEXT, note);
							    shareIntent.setType("text/plain");
							    final PackageManager pm = getPackageManager(); 
							    // Lists every activity that accepts plain-text ACTION_SEND and
							    // searches them for the exact class name below. Only a match is
							    // launched, directly and without a chooser.
							    final List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);
							  
							    boolean resolved = false;
							    for(final ResolveInfo info : activities)
							    {
							        if("com.twitter.android.PostActivity".equals(info.activityInfo.name))
							        {
							        	final ComponentName cn = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);	        	
										final Intent i = new Intent(Intent.ACTION_SEND);
									    i.addCategory(Intent.CATEGORY_LAUNCHER);		    
									    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
									    i.setComponent(cn);	    
									    i.putExtra(Intent.EXTRA_TEXT, note);
									    startActivity(i);
									    resolved = true;
									    break;
							        }
							    }
							    // When no activity matches, the ErrorTwitter warning is shown
							    // instead of falling back to another sender.
							    if (resolved==false)
							    {
			     					final warning_dialog warningDialog = new warning_dialog(records_pager.this, getResources().getString(R.string.Warning), getResources().getString(R.string.ErrorTwitter), R.drawable.alert);
									warningDialog.setOwnerActivity(records_pager.this);
									warningDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
									warningDialog.show();
							    }
		                	} 
		                	catch(ActivityNotFoundException e)
		                	{
		     					// The same warning covers the matched activity failing to start.
		     					final warning_dialog warningDialog2 = new warning_dialog(records_pager.this, getResources().getString(R.string.Warning), getResources().getString(R.string.ErrorTwitter), R.drawable.alert);
								warningDialog2.setOwnerActivity(records_pager.this);
								warningDialog2.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
								warningDialog2.show();		     	
		                	}
						}
						else if(sendDialog.Action=="Mail")
						{
							Funcs.DoNotNeedLockScreenTemp = true;
							
							// ACTION_SEND_MULTIPLE with message/rfc822 lets mail apps take several
							// attachments. The empty EXTRA_EMAIL array leaves the recipient to the
							// user.
							Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE); 
							emailIntent.setType("message/rfc822");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]);
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, record.getTitle()+" (Private Diary)");
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, record.getNote());
							
							// A non-zero getRecordAddId is taken as the sign that attachments
							// exist. Only values of type photo are attached.
							if(record.getRecordAddId()!=0)
							{
								ArrayList<String> filepaths = new ArrayList<String>();
								
								dba = new dbinterface(records_pager.this);
								add_record_collection add_collection = new add_record_collection(dba);
								filepaths.addAll(add_collection.GetAddRecordsValueArray(record.getRecordId(), "photo"));
								dba.close();
								
								File file_copyTo;
								ArrayList<Uri> uris = new ArrayList<Uri>();
									
								for(int i=0; i<=filepaths.size()-1; i++)
								{
									if(filepaths.get(i).startsWith("content://")) 
									{
										uris.add(Uri.parse(filepaths.get(i)));
									}
									else
									{
										// Copies are named by record id and attachment index, so
										// record 42's third photo becomes privatediary_42_2.jpg.
										// Names therefore do not collide within one message.
										file_copyTo = new File(Funcs.SD_CARD_EXPORT_DIR, "privatediary_"+record.getRecordId()+"_"+i+".jpg");
										
										// Путь к фалу (для вложений из папки privatediary)
	    							    File file_copyFrom = new File(filepaths.get(i).replace("file://", "").replace("%20", " "));
	    							   
	    							    CopyFiles copy = new CopyFiles(file_copyFrom, file_copyTo);
	    							    copy.copy();
	    							    
		    	                	    Uri EntryUri = Uri.fromFile(file_copyTo);
		    	                	    
		    	                	    uris.add(EntryUri);
									    
	    	                	    	// deleteOnExit removes the copy only when the VM exits, so
	    	                	    	// the file is still there while the mail app reads it.
	    	                	    	file_copyTo.deleteOnExit();
									}
	    	                	}
								
								emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							}
		    	                
							startActivity(emailIntent); //отображение письма
		     				// The reminder is scheduled only on the mail path, after the mail app
		     				// has been started.
		     				setOneTimeAlarm();	
						}
					}
        		});
        		
        		sendDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        		sendDialog.show();
        		
        		return true;
        	case R.id.Delete:
        	{
				final yes_no_dialog deleteDialog = new yes_no_dialog(this, getResources().getString(R.string.Warning), getResources().getString(R.string.IsDeleteEntry), R.drawable.alert);
				deleteDialog.setOwnerActivity(this);
				deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						// isApply is read once the dialog closes. Any dismissal without confirming
						// leaves the entry untouched.
						if(deleteDialog.isApply == true)
						{
							dba = new dbinterface(records_pager.this);
							// The record is reloaded to get its GUID before its row is deleted.
							record_ record = new record_(dba,row_id,false);
			
							dba.Records_delete(record.getRecordId());
				            //если у записи есть GUID, то заносим её в таблицу DeletedItems
							if(!record.getGUID().equals("")) dba.DeletedItems_insert(Funcs.DeletedEntryType, record.getGUID());
							
							//удаляем старые прикрепленные медиа файлы
							add_record_collection add_collection = new add_record_collection(dba);
							// Only attachment paths containing PrivateDiary are deleted from
							// storage. Other files stay on disk, and only their database rows go
							// below.
							for(String item : add_collection.GetAddRecordsValueArray(row_id, "photo"))
							{
								if (item.contains("PrivateDiary"))
								{
									File FileImportTemp = new File(item); 
									if (FileImportTemp.exists()) { FileImportTemp.delete(); }
								}
							}
							// Attachment rows are removed only after the loop above has read their
							// paths.
							dba.RecordsADD_deleteByRecord(row_id);
							dba.close();
							
				            //сообщаем что запись удалена
							Intent returnIntent = new Intent();
							// The parent receives the pager position, not the database id, under
							// UpdatedEntryId.
							returnIntent.putExtra("UpdatedEntryId", selected_position);
							setResult(Funcs.RESULT_DELETED_OK, returnIntent);
							
							finish();
							overridePendingTransition( R.anim.trans_right_in, R.anim.trans_right_out);
	        			}
					}
				});
				
				deleteDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
				deleteDialog.show();
				
				return true;
        	}
        } 

		return true;
	}
	
	//переход в маркет для покупки полной версии
	public void clickToBuyFullVersion(View view)
	{
	    Uri uri = Uri.parse("market://details?id="+Funcs.buyURL);
	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    startActivity(intent);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}
	
	@Override
	public void onPageSelected(int position) 
	{
		//если объявление сейчас не загружается
    	if(!AdsIsLoading)
    	{
    		adRequest = new AdRequest.Builder().addTestDevice("9C8BABCAD62BE1461D770E21DCEFC4E6").addTestDevice("AA1CCCB7927824E75FD3C64E1F06CF21").build();
        	adView.loadAd(adRequest);
        	AdsIsLoading = true;
    	}
		
		// row_id and selected_position move together to the new page, so the buttons act on the
		// entry now shown.
		row_id = entries_.get(position);
		
		selected_position = position;
		
		if(selected_position<99) textViewShownEntry.setText(getResources().getString(R.string.Entry).toUpperCase()+" "+(selected_position+1)+"/"+entries_.size());
        else textViewShownEntry.setText(""+(selected_position+1)+"/"+entries_.size());
	}
	
    /**
     * Builds pages on demand from entries_. FragmentStatePagerAdapter saves the state of fragments
     * that leave the offscreen window and drops them, so long lists do not keep every page alive.
     */
    private class EntriesPagerAdapter extends FragmentStatePagerAdapter 
    {
        public EntriesPagerAdapter(FragmentManager fm) 
        {
            super(fm);
        }

        public int getCount() 
        {
            return entries_.size();
        }

        public Fragment getItem(int entryPosition) 
        {
            // Each page is a showrecord fragment created from the entry's database id.
            return showrecord.newInstance(entries_.get(entryPosition));
        }
    }
    
	public void showAlert(String massage) 
	{
        // Plain warning box whose OK button only dismisses it.
        AlertDialog theAlertDialog = new AlertDialog.Builder(this).create();
        theAlertDialog.setTitle(getResources().getString(R.string.Warning));
        theAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
            	return;
            } });
        theAlertDialog.setMessage(massage);

        theAlertDialog.show();
	}
	
	//запуск таймера для напоминания через 15 минут
	 public void setOneTimeAlarm() 
	 {
 		 PendingIntent pendingIntent;
 		 AlarmManager alarmManager;
		
		 Intent intent = new Intent(this, timealarm.class);
		 // Request code 0 with the same intent yields the same PendingIntent on each call, so
		 // scheduling again replaces the pending alarm instead of adding a second one.
		 pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
	
		 alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		 // Wall-clock time plus 1000*60*15 = 900000 ms. RTC_WAKEUP wakes the device to deliver the
		 // broadcast to timealarm.
		 alarmManager.set(AlarmManager.RTC_WAKEUP, new Date().getTime()+1000*60*15, pendingIntent);
	 }
	
	 //возврат из активити newrecord
	 @Override
	 protected void onActivityResult(int req, int resultCode, Intent data) 
	 {		 
  		// Any result code from the editor, cancel included, rebuilds the pager and is passed on to
  		// the parent with the current position.
  		if(req==Funcs.UPDATE_ENTRY)
  		{
  			MakeGUI();
  			
  			//генерируем сообщение в родительскую активити
			Intent returnIntent = new Intent();
			returnIntent.putExtra("UpdatedEntryId", selected_position);
			setResult(resultCode, returnIntent);
  		}
 	 }
	
	 @Override protected void onPause()
	 {
		 super.onPause();
		 // adView is created in onCreate through MakeGUI, so it exists before pause or resume is
		 // reached.
		 adView.pause();
		 Funcs.PassLockerOnPause();
	 }
	 
     @Override protected void onResume()
	 {
		 super.onResume();
		 Log.e("records_pager", "onResume");
		 Funcs.PassLockerOnResume(this);
		 adView.resume();
	 }
     
     @Override public void onDestroy()
 	 {
    	 if(adView != null) adView.destroy(); //уничтожаем баннер
    	 super.onDestroy();
 		 
    	 // Nulling the fields after super.onDestroy lets the cache and request be collected.
    	 if(mMemoryCache != null) mMemoryCache = null;
    	 if(adRequest != null) adRequest = null;
 	 }

     public Bitmap getBitmapFromMemCache(String key) 
     {
          // Returns null for a missing key. It must not be called after onDestroy, which nulls the
          // cache.
          return mMemoryCache.get(key);
     }
     
 	//при смене конфигурации пересоздаём интерфейс
 	@Override
 	public void onConfigurationChanged(final Configuration newConfig) 
 	{
 	  super.onConfigurationChanged(newConfig);
 	  // MakeGUI ends with setCurrentItem, so the pager returns to selected_position after the
 	  // rebuild.
 	  MakeGUI();
 	}
}
