package app.garsanex;

import java.io.File;
import java.util.UUID;
import java.util.WeakHashMap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import app.garsanex.db.dbinterface;

/**
 * Static helpers and the global state shared by the screens.
 */
public class Funcs {

	// Request codes (main, records_pager, showrecord). They differ from main's 50 and 99.
	public static final int NEW_ENTRY = 1;
	public static final int UPDATE_ENTRY = 2;
	public static final int SHOW_ENTRY = 3;

	// Result codes of newrecord and records_pager. They differ from RESULT_CANCELED (0) and RESULT_OK (-1).
	public static final int RESULT_EDIT_OK = Activity.RESULT_FIRST_USER;
	public static final int RESULT_OK_MAKE_UPDATE = Activity.RESULT_FIRST_USER + 1;
	public static final int RESULT_DELETED_OK = Activity.RESULT_FIRST_USER + 2;

	// Tag list separator (split, StringTokenizer, joined with ", ").
	public static final String separate_tags = ",";
	// Separator of deletion lists and of NotifyDaysOfWeek ("1;2;...;7").
	public static final String separate_tags_delete = ";";

	// Types of the tombstones in table deleted, sent to the sync service as Item_type.
	public static final String DeletedEntryType = "entry";
	public static final String DeletedCategoryType = "category";
	public static final String DeletedTagType = "tag";

	// Sync service (SOAP).
	public static final String NAMESPACE = "ExampleDev.PrivateDiary.Service/";
	public static final String METHOD_NAME_RegisterUser = "RegisterUser";
	public static final String SOAP_ACTION_RegisterUser = NAMESPACE + METHOD_NAME_RegisterUser;
	/** Address of the sync service. A setting: tests point it at their own server. */
	public static String URL = "http://127.0.0.1:8080/PrivateDiaryService.asmx";

	// Placeholders: package id of the full version and the banner ad unit.
	public static final String buyURL = "app.garsanex.full";
	public static final String AdModAppIdentifier = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	/**
	 * Folder for mail attachments (the same as main.exportDirPath). It is read as a field, so it is
	 * taken when the class loads; it is not final so it can be set again when the storage moves.
	 */
	public static String SD_CARD_EXPORT_DIR = Environment.getExternalStorageDirectory()
			+ File.separator + "PrivateDiary" + File.separator + "Media" + File.separator + ".EXPORT";

	/** Id of the daily reminder alarm and of its notification. Not 0: 0 marks the clean-up alarm. */
	public static final int NotifyMeId = 1001;

	// Global state.
	public static int BorderResId = R.drawable.border;
	public static String MainBackGroundColor = "#FFFFFF";
	public static boolean isFahrenheits = false;
	public static boolean IsCalendarView = false;
	public static boolean isNeededPassCode = false;
	public static PassCodeTimer mTimer = null;
	/** One shot: the next return to the app does not show the lock screen. */
	public static boolean DoNotNeedLockScreenTemp = false;
	public static String NewDrawImageFileName = "";
	public static int DENSITY = 0;
	public static boolean makeUpdateActivity = false;
	public static volatile boolean isSyncing = false;
	public static volatile boolean backUpFileIsBusy = false;

	/**
	 * Called from onPause of every screen. With a passcode set, it starts the 2 s grace timer, so
	 * the next screen of the app does not lock. Before an outside app or an ad the timer is not
	 * started and is marked as running.
	 */
	public static void PassLockerOnPause() {
		if (!isNeededPassCode) return;
		if (mTimer == null) mTimer = new PassCodeTimer(2000, 100);
		if (!DoNotNeedLockScreenTemp) {
			mTimer.start();
		}
		// onTick comes later through the handler, so the running state is set here.
		mTimer.isWorking = true;
	}

	/**
	 * Called from onResume of every screen. Starts the lock screen when a passcode is set and the
	 * app was away longer than the grace period (or is starting).
	 */
	public static void PassLockerOnResume(Activity act) {
		boolean skip = DoNotNeedLockScreenTemp;
		DoNotNeedLockScreenTemp = false;
		if (!isNeededPassCode || skip) return;
		if (mTimer == null || !mTimer.isWorking) {
			act.startActivity(new Intent(act, login.class));
		}
	}

	/** A running height animation and the layout height to put back when it ends. */
	private static class HeightAnimation {
		ValueAnimator animator;
		int restoreHeight;
	}

	private static final WeakHashMap<View, HeightAnimation> runningAnimations = new WeakHashMap<View, HeightAnimation>();

	/**
	 * Shows the view and grows its height from 0 to its wrap_content height. speed is the duration
	 * in ms per dp of height; 0 shows it at once.
	 */
	public static void ExpandView(final View v, int speed) {
		if (v == null) return;
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		int restoreHeight = stopAnimation(v, lp);
		boolean wasVisible = v.getVisibility() == View.VISIBLE;
		v.setVisibility(View.VISIBLE);
		if (speed <= 0 || lp == null) {
			if (lp != null) {
				lp.height = restoreHeight;
				v.requestLayout();
			}
			return;
		}
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		if (v.getParent() instanceof View && ((View) v.getParent()).getWidth() > 0) {
			widthSpec = View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.AT_MOST);
		}
		v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int target = restoreHeight >= 0 ? restoreHeight : v.getMeasuredHeight();
		int from = wasVisible ? currentHeight(v, lp) : 0;
		animateHeight(v, lp, from, target, restoreHeight, speed, false);
	}

	/**
	 * Shrinks the view's height to 0 and then hides it (GONE). speed as in ExpandView.
	 */
	public static void CollapseView(final View v, int speed) {
		if (v == null) return;
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		int restoreHeight = stopAnimation(v, lp);
		if (speed <= 0 || lp == null || v.getVisibility() != View.VISIBLE) {
			v.setVisibility(View.GONE);
			if (lp != null) {
				lp.height = restoreHeight;
				v.requestLayout();
			}
			return;
		}
		animateHeight(v, lp, currentHeight(v, lp), 0, restoreHeight, speed, true);
	}

	/** Stops a running height animation of v; returns the layout height to restore at the end. */
	private static int stopAnimation(View v, ViewGroup.LayoutParams lp) {
		HeightAnimation old = runningAnimations.remove(v);
		if (old != null) {
			old.animator.removeAllListeners();
			old.animator.cancel();
			return old.restoreHeight;
		}
		return lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	private static int currentHeight(View v, ViewGroup.LayoutParams lp) {
		if (lp.height >= 0) return lp.height;
		return v.getHeight();
	}

	private static void animateHeight(final View v, final ViewGroup.LayoutParams lp, int from, int to,
			final int restoreHeight, int speed, final boolean hideAtEnd) {
		float density = v.getResources().getDisplayMetrics().density;
		long duration = (long) (Math.abs(to - from) / (density > 0 ? density : 1f)) * speed;
		final ValueAnimator anim = ValueAnimator.ofInt(from, to);
		HeightAnimation running = new HeightAnimation();
		running.animator = anim;
		running.restoreHeight = restoreHeight;
		anim.setDuration(duration);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				v.requestLayout();
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				runningAnimations.remove(v);
				if (hideAtEnd) v.setVisibility(View.GONE);
				lp.height = restoreHeight;
				v.requestLayout();
			}
		});
		lp.height = from;
		v.requestLayout();
		runningAnimations.put(v, running);
		anim.start();
	}

	/**
	 * Decodes an image file subsampled (powers of 2) so that the result fits in w x h, keeping the
	 * aspect ratio. Returns null when the file can't be decoded.
	 */
	public static Bitmap showImageFunc(String path, int w, int h) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

		int sample = 1;
		if (w > 0 && h > 0) {
			while (bounds.outWidth / sample > w || bounds.outHeight / sample > h) sample *= 2;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** File path of a content:// image uri from MediaStore, or null. */
	public static String getRealPathFromURI(Uri contentUri, Activity act) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = act.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor == null) return null;
		try {
			if (!cursor.moveToFirst()) return null;
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} finally {
			cursor.close();
		}
	}

	/** Local _id of the record with this guid, 0 if there is none. */
	public static int GetIDByGuid(dbinterface dba, String guid) {
		Cursor cur = dba.Records_GUID_select(guid);
		if (cur == null) return 0;
		try {
			return cur.moveToFirst() ? cur.getInt(0) : 0;
		} finally {
			cur.close();
		}
	}

	/** Number of photos of the record with this guid. */
	public static int GetEntryMediaCount(dbinterface dba, String guid) {
		Cursor cur = dba.GetMediaCount(guid);
		if (cur == null) return 0;
		try {
			return cur.getCount();
		} finally {
			cur.close();
		}
	}

	/** Gives every record without a guid a new one. */
	public static void MakeGUIDS(dbinterface dba) {
		makeGuids(dba, dba.RecordsIDs_select(false), 0);
	}

	/** Gives every category without a guid a new one. */
	public static void MakeCategoriesGUIDS(dbinterface dba) {
		makeGuids(dba, dba.Categories_select(false), 1);
	}

	/** Gives every tag without a guid a new one. */
	public static void MakeTagsGUIDS(dbinterface dba) {
		makeGuids(dba, dba.Tags_select(false), 2);
	}

	/** Walks rows (_id, guid) of records (0), categories (1) or tags (2) and sets a new guid where it is empty. */
	private static void makeGuids(dbinterface dba, Cursor cur, int table) {
		if (cur == null) return;
		try {
			int idCol = cur.getColumnIndexOrThrow("_id");
			int guidCol = cur.getColumnIndexOrThrow("guid");
			while (cur.moveToNext()) {
				if (!isEmpty(cur.getString(guidCol))) continue;
				int id = cur.getInt(idCol);
				String guid = UUID.randomUUID().toString();
				if (table == 0) dba.Records_GUID_UPDATE(id, guid);
				else if (table == 1) dba.Category_GUID_UPDATE(id, guid);
				else dba.Tag_GUID_UPDATE(id, guid);
			}
		} finally {
			cur.close();
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Inserts each default category that does not exist yet. */
	public static boolean makeInsertCategories(dbinterface dba, String[] names) {
		try {
			for (String name : names) {
				if (dba.CategoriesCount_select(name) == 0)
					dba.Category_insert(name, UUID.randomUUID().toString());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * One-time migration of entries from older versions. The old date encoding is not known, so
	 * this only opens and closes the records query (id, date) and changes nothing; false only
	 * when the query fails.
	 */
	public static boolean makeUpdateOldEntries(dbinterface dba) {
		Cursor cur = dba.records_select_forupdate();
		if (cur == null) return false;
		cur.close();
		return true;
	}

	/**
	 * One-time migration of smile rows to the "drawable/smile_N" form. Rows already in that form
	 * stay as they are; the older form is not known, so no other row is changed.
	 */
	public static boolean makeUpdateOldSmiles(dbinterface dba) {
		Cursor cur = dba.RecordsADD_select("smile");
		if (cur == null) return false;
		cur.close();
		return true;
	}

	/**
	 * Sets the daily reminder alarm for the receiver timealarm. It has its own request code, so it
	 * replaces only an earlier reminder and not the clean-up alarm (request code 0).
	 */
	public static void SetNotification(Context ctx, String message, long triggerAtMillis) {
		Intent intent = new Intent(ctx, timealarm.class);
		intent.putExtra("notify_id", NotifyMeId);
		intent.putExtra("alarm_message", message);
		PendingIntent pIntent = PendingIntent.getBroadcast(ctx, NotifyMeId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pIntent);
	}
}
