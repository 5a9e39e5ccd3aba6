/*
 * Shows one diary record, loaded by id from the database, as a page: date header, title, note,
 * category, mood image, tags, optional location and weather, and a gallery of attached photos. The
 * id goes from newInstance through the fragment arguments. onCreate caches screen size, month and
 * weekday names and preferences, onCreateView binds the widgets, and onActivityCreated then loads
 * the record and fills them, so it relies on both having run first. Tapping a photo opens the
 * full-screen image pager and tapping the location opens the map screen. A touch listener on the
 * gallery decides when the parent container may take horizontal swipes.
 */
package app.garsanex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.garsanex.db.add_record_collection;
import app.garsanex.db.dbinterface;
import app.garsanex.db.record_;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class showrecord extends Fragment {
	public static final String EXT_RecordId = "RecordId";
	// widget
	private TextView viewTitleRecord;
	private TextView viewRecord;
	private TextView TopTextViewShowRecordDate;
	private TextView TopTextViewShowRecordMonth;
	private TextView TopTextViewShowRecordYear;
	private TextView TopTextViewShowRecordTime;
	private TextView TextViewShowRecordCategory;
	private TextView TopTextViewShowDayOfWeek;
	private ImageView ShowRecordSmile;
	private LinearLayout LLShowRecordSmile;
	// weather info
	private LinearLayout vertDotedSeparator;
	private LinearLayout linearLayoutWeather;
	private TextView weather_icon;
	private TextView weather_descr;
	private TextView weather_temp;
	private TextView weather_details;
	/**
	 * Loaded from the weather font asset in onCreateView and applied to weather_icon, whose text
	 * is a glyph in that font.
	 */
	Typeface weatherTypeface;

	private TextView TextViewShowTags;
	private SharedPreferences MenuSettings;
	// group images
	private static record_ record_;
	private add_record_collection add_recColl;
	/**
	 * Photo URIs as strings, in gallery order; filled in onActivityCreated and read by the adapter
	 * and ShowBigGalleryIntent.
	 */
	public ArrayList<String> myImageIdsArrayList;
	/**
	 * Gallery item count, taken from the record's add-value count rather than the list size;
	 * getCount returns it and the touch listener uses it to find the last position.
	 */
	private int NumberOfImages = 0;
	/**
	 * Kept current by the gallery's item-selected listener and snapshotted by the touch listener
	 * on ACTION_DOWN.
	 */
	private int SelectedImageposition = 0;
	private Gallery gallery_;
	private ImageAdapter mImageAdapter;
	/**
	 * Static like record_, so the most recent onActivityCreated of any instance sets it.
	 */
	private static int row_id;
	private dbinterface dba = null;
	/**
	 * Indexed by Date.getMonth (0 to 11) and Date.getDay (0 is Sunday to 6), so the resource
	 * arrays must hold 12 and 7 entries in that order.
	 */
	private static String[] month;
	private static String[] dayOfWeek;
	/**
	 * Static and set in onCreate from the default display in its current orientation; the adapter
	 * sizes every gallery item from them.
	 */
	private static int ScreenWidth;
	private static int ScreenHeight;
	/**
	 * Pixels for 2 dp, e.g. 4 px at 320 dpi; gallery spacing and item width are multiples of it.
	 */
	private float dpSize;
	/**
	 * The container passed to onCreateView; the touch listener toggles whether it may intercept
	 * gallery touches.
	 */
	private ViewGroup mVpager;
	/**
	 * onActivityCreated fills the views only while this is true; onStop sets it false after the
	 * image pager was opened.
	 */
	private Boolean isUpdateGallery = true;
	private Boolean startShowImage = false;
	/**
	 * Replaced by a new loader for each image missing from the memory cache.
	 */
	private ImageLoader mImageLoader = null;
	/**
	 * Starts as an empty list in onCreate and is only replaced when tags are not disabled, so the
	 * size check in onActivityCreated never sees a stale list from settings.
	 */
	public ArrayList<String> mTagsArrayList;
	private LinearLayout linearLayoutLocation;
	private TextView textViewLocation;
	private LinearLayout weatherLocationLL;
	/**
	 * Copied from the record at the end of onActivityCreated and passed to the map screen; until
	 * then Location is null and the coordinates are 0.
	 */
	private String Location;
	private double latitude;
	private double longitude;

	/**
	 * Sets startShowImage before leaving so onStop can tell this screen was left for the image
	 * pager, then passes all photo URIs and the tapped position.
	 */
	private void ShowBigGalleryIntent(int imagePosition) {
		startShowImage = true;
		String[] uriimages = new String[myImageIdsArrayList.size()];
		for (int i = 0; i < myImageIdsArrayList.size(); i++)
			uriimages[i] = myImageIdsArrayList.get(i);
		Intent in = new Intent();
		in.setClass(getActivity(), images_pager.class);
		in.putExtra("images_uri", uriimages);
		in.putExtra("image_position", imagePosition);
		startActivityForResult(in, Funcs.SHOW_ENTRY);

	}

	/**
	 * Scales by densityDpi / 160; the float cast keeps ratios such as 240/160 = 1.5, so 2 dp at
	 * 480 dpi gives 2 * 3 = 6 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Stores the id in the arguments under IdRecord, which onActivityCreated reads back, so every
	 * instance must be created through here.
	 */
	public static showrecord newInstance(int IdRecord) {
		showrecord show = new showrecord();
		// Supply input as an argument.
		Bundle args = new Bundle();
		args.putInt("IdRecord", IdRecord);
		show.setArguments(args);
		return show;
	}

	/**
	 * Extra keys, including Longitud as spelled, must match what the map screen reads.
	 */
	public void ShowMapActivity() {
		Intent in = new Intent(getActivity().getBaseContext(),
				MapsEntryActivity.class);
		in.putExtra("LocationText", Location);
		in.putExtra("Latitude", latitude);
		in.putExtra("Longitud", longitude);
		startActivity(in);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		row_id = getArguments().getInt("IdRecord");
		try {
			dba = new dbinterface(getActivity());
			// The constructor reads the record for row_id through the open database helper.
			record_ = new record_(dba, row_id, false);
			// Views are filled only for an existing record (id not 0) and when the screen was not
			// just left for the image pager; otherwise they keep their layout defaults.
			if (isUpdateGallery == true && record_.getRecordId() != 0) {
				Date d = new Date();
				DateFormat df = android.text.format.DateFormat
						.getTimeFormat(getActivity().getApplicationContext());
				d.setTime(record_.getDate());
				if (record_.getSmileSrcID() != null) {
					LLShowRecordSmile.setVisibility(View.VISIBLE);
					// With no default type, the stored smile id must be a full resource name
					// including its type for getIdentifier to resolve it.
					int id = getResources().getIdentifier(
							record_.getSmileSrcID(), null,
							getActivity().getPackageName());
					ShowRecordSmile.setImageResource(id);
					ShowRecordSmile.setTag(record_.getSmileSrcID());
				} else
					LLShowRecordSmile.setVisibility(View.GONE);
				record_.getRecordAddValue();
				String tmpLocation = record_.getLocation();
				// The disable-location preference hides the location even when one is stored.
				if (MenuSettings.getBoolean("CheckBoxDisableLocation", false) == true)
					tmpLocation = null;
				if (tmpLocation != null) {
					// Strips literal null parts from the stored address, e.g. "null, Paris"
					// becomes " Paris".
					String ShowLocationString = tmpLocation
							.replace("null,", "").replace("null", "");
					linearLayoutLocation.setVisibility(View.VISIBLE);
					textViewLocation.setText(ShowLocationString.toUpperCase());
				} else {
					linearLayoutLocation.setVisibility(View.GONE);
					// The separator is bound only in landscape or on xlarge screens, so it may be
					// null.
					if (vertDotedSeparator != null)
						vertDotedSeparator.setVisibility(View.GONE);
				}
				if (MenuSettings.getBoolean("CheckBoxDisableTags", false) == false)
					mTagsArrayList = record_.getTags();
				if (mTagsArrayList != null && mTagsArrayList.size() > 0) {
					// Joins with commas, e.g. [home, work] becomes "home, work", shown as "HOME,
					// WORK".
					String ShowTagsString = "";
					for (int i = 0; i < mTagsArrayList.size(); i++) {
						ShowTagsString += mTagsArrayList.get(i);
						if (i != mTagsArrayList.size() - 1)
							ShowTagsString += ", ";
					}
					TextViewShowTags.setText(ShowTagsString.toUpperCase());
				} else
					TextViewShowTags.setVisibility(View.GONE);
				String recordWeatherStr = record_.getWeather();
				// Weather is stored as five pipe-separated fields: icon name, temperature,
				// humidity, pressure and code. split drops trailing empty strings, so a value
				// ending in empty fields also counts as fewer than five and hides the block.
				if (recordWeatherStr == null || recordWeatherStr.split("\\|").length < 5) {
					if (vertDotedSeparator != null)
						vertDotedSeparator.setVisibility(View.GONE);
					linearLayoutWeather.setVisibility(View.GONE);
				} else {
					linearLayoutWeather.setVisibility(View.VISIBLE);
					String[] weatherStrings = recordWeatherStr.split("\\|");
					String weatherIconStr = weatherStrings[0];
					String weatherTempStr = weatherStrings[1];
					String weatherHumidityStr = weatherStrings[2];
					String weatherPressureStr = weatherStrings[3];
					String weatherCodeStr = weatherStrings[4];
					// weather_codes and weather_values are parallel arrays: the position of the
					// stored code in the first picks its description in the second.
					String[] weather_codes = getResources().getStringArray(
							R.array.weather_codes);
					ArrayList<String> wcodes_resource_array = new ArrayList<String>();
					for (int i = 0; i < weather_codes.length; i++) {
						wcodes_resource_array.add(weather_codes[i]);
					}
					String[] weather_values = getResources().getStringArray(
							R.array.weather_values);
					// A code missing from weather_codes shows no description.
					int weatherCodeIndex = wcodes_resource_array.indexOf(weatherCodeStr);
					String text_icon_to_show = weatherCodeIndex >= 0 ? weather_values[weatherCodeIndex] : "";

					// The icon field is a string resource name; if it does not resolve, getString
					// throws and the outer catch shows the error.
					String icon_to_show = getResources().getString(
							getResources().getIdentifier(weatherIconStr,
									"string", getActivity().getPackageName()));
					weather_icon.setText(icon_to_show);
					weather_descr
							.setText(text_icon_to_show.toUpperCase());
					// A temperature that does not parse as an integer is shown as 0.
					int temp = 0;
					try {
						temp = Integer.parseInt(weatherTempStr);
					} catch (NumberFormatException e) {
					}
					// Integer arithmetic truncates: 21 gives 21 * 9 / 5 = 37, plus 32 = 69 instead
					// of 69.8.
					if (Funcs.isFahrenheits == true)
						weather_temp.setText(String.format(
								"%s\u00B0F",
								String.valueOf(temp * 9 / 5 + 32)));
					else
						weather_temp.setText(String.format("%s\u2103",
								String.valueOf(temp)));
					weather_details
							.setText(getResources().getString(R.string.Humidity)
									+ ": "
									+ weatherHumidityStr
									+ "%"
									+ "\n"
									+ getResources().getString(
											R.string.Pressure)
									+ ": "
									+ weatherPressureStr
									+ " "
									+ getResources().getString(R.string.mmHg));
				}
				// The combined row exists only in landscape or xlarge layouts and is hidden when
				// both its weather and location parts are hidden.
				if(weatherLocationLL != null && (linearLayoutWeather.getVisibility() == View.GONE && linearLayoutLocation.getVisibility() == View.GONE))
					weatherLocationLL.setVisibility(View.GONE);
				if (record_.getTitle().length() > 0) {
					viewTitleRecord.setText(record_.getTitle());
					viewTitleRecord.setVisibility(View.VISIBLE);
				} else
					viewTitleRecord.setVisibility(View.GONE);
				// The deprecated Date getters give day of month, and a year counted from 1900,
				// hence the added 1900.
				TopTextViewShowRecordDate.setText(String.valueOf(d.getDate()));
				TopTextViewShowRecordMonth.setText(month[d.getMonth()]
						.toUpperCase());
				TopTextViewShowRecordYear.setText(String.valueOf(d.getYear() + 1900));
				// df is the system time format for the device, so it follows the 12 or 24 hour
				// setting.
				TopTextViewShowRecordTime.setText(df.format(d));
				// parseColor throws on a malformed stored colour, which the outer catch turns into
				// a toast, leaving later views unfilled.
				if (MenuSettings.contains("textColorTitle")) {
					TopTextViewShowRecordTime.setTextColor(Color
							.parseColor(MenuSettings.getString("textColorTitle",
									"#000000")));
					TopTextViewShowRecordMonth.setTextColor(Color
							.parseColor(MenuSettings.getString("textColorTitle",
									"#000000")));
					TopTextViewShowDayOfWeek.setTextColor(Color
							.parseColor(MenuSettings.getString("textColorTitle",
									"#000000")));
					TextViewShowRecordCategory.setTextColor(Color
							.parseColor(MenuSettings.getString("textColorTitle",
									"#000000")));
					TextViewShowTags.setTextColor(Color
							.parseColor(MenuSettings.getString("textColorTitle",
									"#000000")));
					textViewLocation.setTextColor(Color
							.parseColor(MenuSettings.getString("textColorTitle",
									"#000000")));
				}
				TopTextViewShowDayOfWeek.setText(String.valueOf(
						dayOfWeek[d.getDay()]).toUpperCase());
				if (MenuSettings.contains("textColorTitle"))
					viewTitleRecord.setTextColor(Color
							.parseColor(MenuSettings.getString("textColorTitle",
									"#000000")));
				if (MenuSettings.contains("textColor"))
					viewRecord.setTextColor(Color.parseColor(MenuSettings
							.getString("textColor", "#333333")));
				if (record_.getNote().length() > 0) {
					viewRecord.setText(record_.getNote());
					viewRecord.setVisibility(View.VISIBLE);
				} else
					viewRecord.setVisibility(View.GONE);
				TextViewShowRecordCategory.setText(record_.getCategory()
						.toUpperCase());
				// The gallery shows NumberOfImages items while the URIs come from the photo values
				// of the collection, so the adapter indexes the list by position up to that count.
				if (record_.getRecordAdCount() != 0) {
					gallery_.setVisibility(View.VISIBLE);
					myImageIdsArrayList = new ArrayList<String>();
					add_recColl = new add_record_collection(dba);
					ArrayList<String> photosString = add_recColl
							.GetAddRecordsValueArray(record_.getRecordId(),
									"photo");
					myImageIdsArrayList.addAll(photosString);
					NumberOfImages = record_.getRecordAdCount();
					mImageAdapter = new ImageAdapter(getActivity());
					gallery_.setAdapter(mImageAdapter);
				} else
					gallery_.setVisibility(View.GONE);
				Location = record_.getLocation();
				latitude = record_.getLatitude();
				longitude = record_.getLongitude();
			}
			// The database is closed on both the normal and the exception path.
			dba.close();
		} catch (Exception e) {
			dba.close();
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Computed before any view exists so onCreateView can use it for gallery spacing.
		dpSize = convertDpToPixel(2, getActivity().getBaseContext());
		Display display = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		showrecord.ScreenHeight = display.getHeight();
		showrecord.ScreenWidth = display.getWidth();
		month = getResources().getStringArray(R.array.Month);
		dayOfWeek = getResources().getStringArray(R.array.DayOfWeekArray);
		mTagsArrayList = new ArrayList<String>();
		this.MenuSettings = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getBaseContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for the touch listener, which toggles interception on this container.
		mVpager = container;
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.showrecord,
				container, false);

		viewRecord = (TextView) rootView.findViewById(R.id.textViewShowRecord);
		viewTitleRecord = (TextView) rootView
				.findViewById(R.id.textViewShowTitleRecord);
		TopTextViewShowRecordDate = (TextView) rootView
				.findViewById(R.id.TopTextViewShowRecordDate);
		TopTextViewShowRecordMonth = (TextView) rootView
				.findViewById(R.id.TopTextViewShowRecordMonth);
		TopTextViewShowRecordYear = (TextView) rootView
				.findViewById(R.id.TopTextViewShowRecordYEAR);
		TopTextViewShowRecordTime = (TextView) rootView
				.findViewById(R.id.TopTextViewShowRecordTime);
		TextViewShowRecordCategory = (TextView) rootView
				.findViewById(R.id.TextViewShowRecordCategory);
		TopTextViewShowDayOfWeek = (TextView) rootView
				.findViewById(R.id.TopTextViewShowDayOfWeek);
		textViewLocation = (TextView) rootView
				.findViewById(R.id.textViewLocation);
		linearLayoutLocation = (LinearLayout) rootView
				.findViewById(R.id.linearLayoutLocation);
		// location and weather layouts exist only in landscape or on xlarge screens
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
	               == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// On other configurations these stay null, and onActivityCreated checks for that.
			vertDotedSeparator = (LinearLayout) rootView
					.findViewById(R.id.vertDotedSeparator);
			weatherLocationLL =  (LinearLayout) rootView
					.findViewById(R.id.weatherLocationLL);
		}
		TextViewShowTags = (TextView) rootView
				.findViewById(R.id.TextViewShowTags);
		ShowRecordSmile = (ImageView) rootView
				.findViewById(R.id.ShowRecordSmile);
		LLShowRecordSmile = (LinearLayout) rootView
				.findViewById(R.id.LLShowRecordSmile);
		// A stored size of "0" keeps the layout's text size; any other value is read as sp for
		// both title and note.
		if (MenuSettings.contains("recordFontSize"))
			if (!MenuSettings.getString("recordFontSize", "").equals("0")) {
				viewTitleRecord.setTextSize(
						TypedValue.COMPLEX_UNIT_SP,
						Float.parseFloat(MenuSettings.getString("recordFontSize",
								"14")));
				viewRecord.setTextSize(
						TypedValue.COMPLEX_UNIT_SP,
						Float.parseFloat(MenuSettings.getString("recordFontSize",
								"14")));
			}

		// weather
		linearLayoutWeather = (LinearLayout) rootView
				.findViewById(R.id.linearLayoutWeather);
		weather_icon = (TextView) rootView.findViewById(R.id.weather_icon);
		weather_descr = (TextView) rootView.findViewById(R.id.weather_descr);
		weather_temp = (TextView) rootView.findViewById(R.id.weather_temp);
		weather_details = (TextView) rootView
				.findViewById(R.id.weather_details);
		weatherTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/weather.ttf");
		weather_icon.setTypeface(weatherTypeface);
		gallery_ = (DiaryGallery) rootView
				.findViewById(R.id.galleryPreviewImages);
		// 1.5 * dpSize is 3 dp, e.g. 6 px at 320 dpi.
		gallery_.setSpacing((int) ((1.5) * dpSize));
		gallery_.setFadingEdgeLength(0);
		gallery_.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				showrecord.this.ShowBigGalleryIntent(position);
			}

		});

		// location onClick
		linearLayoutLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ShowMapActivity();
			}
		});

		gallery_.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SelectedImageposition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// let the pager take horizontal swipes only at the ends of the gallery
		gallery_.setOnTouchListener(new OnTouchListener() {
			private float deltaX;
			private float xDistance;
			private float yDistance;
			private float lastX;
			private float lastY;
			private float selectedPosition;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// On touch-down the container is told not to intercept, so the gallery gets
					// the gesture until the move checks below release it.
					mVpager.requestDisallowInterceptTouchEvent(true);
					// The position is frozen for the whole gesture, so edge checks use the image
					// shown when the finger went down.
					selectedPosition = SelectedImageposition;
					xDistance = yDistance = 0f;
					lastX = motionEvent.getX();
					lastY = motionEvent.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					final float curX = motionEvent.getX();
					final float curY = motionEvent.getY();
					// Total travel along each axis decides whether the gesture is horizontal or
					// vertical.
					xDistance += Math.abs(curX - lastX);
					yDistance += Math.abs(lastY - curY);
					// Positive deltaX means the finger moved left, toward the next image.
					deltaX = lastX - curX;
					lastX = curX;
					lastY = curY;
					// A horizontal gesture is handed back to the container with one image, at the
					// first image moving right, or at the last moving left; e.g. with 3 images at
					// position 2 a leftward move releases it.
					if (xDistance > yDistance) {
						if (NumberOfImages == 1)
							mVpager.requestDisallowInterceptTouchEvent(false);
						else {
							if (selectedPosition == 0 && deltaX < 0)
								mVpager.requestDisallowInterceptTouchEvent(false);
							else if (selectedPosition == NumberOfImages - 1
									&& deltaX > 0)
								mVpager.requestDisallowInterceptTouchEvent(false);
						}
					} else
						view.getParent().requestDisallowInterceptTouchEvent(
								false);
				}
				// Returning false lets the gallery still process every event itself.
				return false;
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// When the image pager was opened, the next fill of the views is skipped and the flag is
		// consumed; any other stop re-enables the fill.
		if (startShowImage) {
			isUpdateGallery = false;
			startShowImage = false;
		} else
			isUpdateGallery = true;
	}

	/**
	 * Items are ImageViews 18 * dpSize (36 dp) narrower than the screen and half its height tall,
	 * e.g. 720 - 72 = 648 px wide at dpSize 4.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context myContext;

		public ImageAdapter(Context context) {
			myContext = context;
		}

		@Override
		public int getCount() {
			return NumberOfImages;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				ImageView iv = new ImageView(myContext);
				iv.setBackgroundColor(Color.WHITE);
				iv.setAdjustViewBounds(true);
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iv.setLayoutParams(new Gallery.LayoutParams(
						(int) (showrecord.ScreenWidth - dpSize * 18),
						showrecord.ScreenHeight / 2));
				// The host activity must be records_pager; its memory cache is keyed by the URI
				// string.
				Bitmap bitmap = ((records_pager) getActivity())
						.getBitmapFromMemCache(myImageIdsArrayList
								.get(position));
				if (bitmap == null) {
					// On a cache miss the loader is given the activity's cache and a target size
					// of screen / 1.4, e.g. 1080 / 1.4 rounds to 771.
					mImageLoader = new ImageLoader(getActivity(), Math.round(showrecord.ScreenWidth / 1.4f),
							Math.round(showrecord.ScreenHeight / 1.4f), showrecord.ScreenWidth, showrecord.ScreenHeight, dpSize, ((records_pager) getActivity()).mMemoryCache);
					mImageLoader.loadBitmap(myImageIdsArrayList.get(position),
							iv);
					return iv;
				} else {
					// A cached bitmap is center-cropped to fill the item instead of fitted inside
					// it.
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setLayoutParams(new Gallery.LayoutParams(
							(int) (showrecord.ScreenWidth - dpSize * 18),
							showrecord.ScreenHeight / 2));
					iv.setImageBitmap(bitmap);
					return iv;
				}

			} else
				return (ImageView) convertView;
		}

	}
}
