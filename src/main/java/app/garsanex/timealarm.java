/*
 * Handles three kinds of broadcast: device boot, the app's own daily reminder alarm, and any other
 * delivery to this receiver. On boot it schedules a broadcast to itself two minutes later, then
 * works out the next daily reminder time from the stored hour and minute. A broadcast without the
 * reminder id wipes the export folder and the exported zip, then stops. A reminder broadcast posts
 * a notification when today is a chosen weekday. Every path that reaches the end hands the message
 * and the next trigger time to Funcs.SetNotification.
 */
package app.garsanex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class timealarm extends BroadcastReceiver {
	// Путь резервирования
	private static final String BACKUP_DIR = "PrivateDiary";
	private static final String IMAGE_DIR = BACKUP_DIR+"/Media";
	/**
	 * Resolved once, when the class loads, to the external storage root followed by
	 * PrivateDiary/Media/.EXPORT.
	 */
	protected static final String EXPORT_DIR = Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIR + File.separator + ".EXPORT";
	private File exportdir_;
	/**
	 * Static, but reassigned from the context on every onReceive before it is read.
	 */
	private static SharedPreferences settings;
	private SharedPreferences.Editor PrefEditor;

	private static final String ExportToMail_FILE_ZIP = "allentries.zip";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
    	// извлекаем сохранённые значения
    	settings = context.getSharedPreferences("PRIVATEDIARYCONST", Context.MODE_PRIVATE);
    	PrefEditor = settings.edit();
		exportdir_ = new File(EXPORT_DIR);
		String ALARM_MESSAGE="";
		Long MillisecondsToAlarm=0L;
		// смотрим, если устройство включилось заново
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{	// на 2 мин устанавливаем таймер
			Date dat = new Date();
			Intent myIntent = new Intent(context, timealarm.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// 120000 ms is two minutes; this intent carries no extras, so when it fires it takes
			// the cleanup branch below.
			alarmManager.set(AlarmManager.RTC_WAKEUP, dat.getTime() + 120000, pendingIntent);
			
			// Both hour and minute must be stored; with either one missing, the boot path ends
			// with the two-minute alarm as its only scheduled broadcast.
			if (!settings.contains("NotifyTimeHours") || !settings.contains("NotifyTimeMinutes"))
		    {	// если настроек нет, то выходим
		    	return;
		    }
			
	        Calendar cel = Calendar.getInstance();
	        dat = new Date();
	        dat.setTime(cel.getTimeInMillis());
	        // получаем сохранённые настройки
	        int gettedHours=0;
			int gettedMinutes=0;
			// получаем Часы
			gettedHours = settings.getInt("NotifyTimeHours", dat.getHours());
			// получаем Минуты
			gettedMinutes = settings.getInt("NotifyTimeMinutes", dat.getMinutes());
	        // устанавливаем минуты
	        dat = new Date();
	        dat.setTime(cel.getTimeInMillis());
	        // Builds today's date at the stored hour and minute with seconds zeroed, to compare
	        // against the current moment.
	        dat.setHours(gettedHours);
	        dat.setMinutes(gettedMinutes);
	        dat.setSeconds(0);
	        // если действительно время прошло
	        if (dat.getTime() <= cel.getTimeInMillis())
	        {
		        ALARM_MESSAGE = context.getResources().getString(R.string.NotifyMessage);
		        MillisecondsToAlarm = dat.getTime() + 86400000;
	        }
	        else
	        {
	        	ALARM_MESSAGE = context.getResources().getString(R.string.NotifyMessage);
	        	MillisecondsToAlarm = dat.getTime();
	        }
		}
		else
		{
			Bundle extras = intent.getExtras();
			// A missing notify_id reads as 0 from the Bundle, so the broadcast is treated as a
			// reminder only when its id equals Funcs.NotifyMeId.
			if (extras == null || extras.getInt("notify_id") != Funcs.NotifyMeId)
			{
			    if (exportdir_.exists()) 
			    {
			    	String[] files = exportdir_.list();
					for (int i = 0; i < files.length; i++) 
					{
						new File(exportdir_, files[i]).delete();
					}
					// зипованные фотки
					File allentries = new File(Environment.getExternalStorageDirectory()+"/"+BACKUP_DIR+"/"+ExportToMail_FILE_ZIP);
					if (allentries.exists())
					{
						allentries.delete();
					}
			    }
			    return;
			}
			if (!settings.contains("NotifyDaysOfWeek"))
		    {	// если настроек нет, то выходим
		    	return;
		    }
			// An empty string means no weekday is selected, so no notification is posted and no
			// next alarm is set.
			if (settings.getString("NotifyDaysOfWeek", "").equals(""))
		    {	// если настроек нет, то выходим
		    	return;
		    }
			// если пора обработать уведомление
			Calendar cel = Calendar.getInstance();
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, and the stored string is searched for that
			// digit; for example, Monday gives 2, which matches "246".
			int DayOfWeek = cel.get(Calendar.DAY_OF_WEEK);
	    	if (settings.getString("NotifyDaysOfWeek", "").contains(String.valueOf(DayOfWeek)))
	    	{
				// извлекаем её
			    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			    
			    CharSequence from = "PrivateDiary";
			    // получаем сообщение
			    CharSequence message = extras.getString("alarm_message");
			    
			    PendingIntent contentIntent = PendingIntent.getActivity(context,
			        0, new Intent(context, main.class),
			        PendingIntent.FLAG_ONE_SHOT);
			    
			    Notification notif = new Notification(R.drawable.icon, message, System.currentTimeMillis());
			    notif.defaults |= Notification.DEFAULT_SOUND;
			    notif.defaults |= Notification.DEFAULT_VIBRATE;
			    notif.flags |=  Notification.FLAG_AUTO_CANCEL;
			    notif.icon	= R.drawable.new_icon;
			    notif.defaults |= Notification.DEFAULT_SOUND;
			    
	    	    // setLatestEventInfo is looked up by reflection with the signature (Context,
	    	    // CharSequence, CharSequence, PendingIntent); when the lookup fails, the
	    	    // notification is still posted without the title, text and tap intent.
	    	    Class<?> noticlass = notif.getClass();

	    	    // получаем метод setLatestEventInfo через рефлексию
	    	    Class<?>[] paramTypes = new Class<?>[4];
	    	    paramTypes[0] = Context.class;
	    	    paramTypes[1] = CharSequence.class;
	    	    paramTypes[2] = CharSequence.class;
	    	    paramTypes[3] = PendingIntent.class;

	    	    Method sentNotifmethod = null;
		    	try 
		    	{
					sentNotifmethod = noticlass.getMethod("setLatestEventInfo", paramTypes);
				} 
		    	catch (NoSuchMethodException e) 					{e.printStackTrace();}

		    	Object[] params = new Object[4];
		    	params[0] = context;
		    	params[1] = from;
		    	params[2] = message;
		    	params[3] = contentIntent;

		    	if (sentNotifmethod != null)
		    	{
			    	try 
			    	{	sentNotifmethod.invoke(notif, params);
					} 
			    	catch (IllegalArgumentException e) 					{e.printStackTrace();}
					catch (IllegalAccessException e) 					{e.printStackTrace();}
					catch (InvocationTargetException e) 				{e.printStackTrace();}
		    	}

				nm.notify(extras.getInt("notify_id"), notif);
	    	}
	    	ALARM_MESSAGE = context.getResources().getString(R.string.NotifyMessage);
	    	// The next alarm is set 24 hours after now even on unselected days, so the chain keeps
	    	// running daily and the weekday check repeats each time.
	    	MillisecondsToAlarm = cel.getTimeInMillis() + 86400000;
		}
		// устанавливаем на завтра
		Funcs.SetNotification(context, ALARM_MESSAGE, MillisecondsToAlarm);
	}
}
