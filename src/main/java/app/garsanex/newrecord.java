/*
 * Runs the screen that creates or edits one diary record: title, body, category, date and time,
 * tags, emotion icon, location, weather and up to three photos. When the intent carries a record
 * id, onCreate loads that record through dbinterface and record_, fills the views and sets the
 * snapshot strings that EntryIsChanged compares against. SaveEntry writes the record and then
 * rewrites all of its extra rows from the current screen state. It runs from the save buttons, the
 * close prompt, onPause and after every photo change. Photos, camera shots and drawings come back
 * through onActivityResult, are copied into the media directory on worker threads, and reach the
 * gallery through updateImages, handler_ and the imagepreview activity. myImageIdsArrayList and
 * myImageBitmapArrayList are parallel lists shared by the adapter, the loader task and the save
 * code.
 */
package app.garsanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.garsanex.Weather.RemoteFetch;
import app.garsanex.db.add_record_collection;
import app.garsanex.db.category;
import app.garsanex.db.dbinterface;
import app.garsanex.db.record_;
import app.garsanex.filter.DiaryDatePickerDialog;
import app.garsanex.filter.DiaryTimePickerDialog;
import app.garsanex.filter.SelectCategoryDialog;
import app.garsanex.filter.SelectTagsDialog;
import app.garsanex.filter.add_category_dialog;
import app.garsanex.filter.add_tag_dialog;
import app.garsanex.filter.emotion_list;
import app.garsanex.filter.manage_photo_dialog;
import app.garsanex.filter.warning_buy_dialog;
import app.garsanex.filter.yes_no_dialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class newrecord extends Activity {

    /**
     * Set in onCreate from the shorter screen side: the width is a quarter of it and the height is
     * 80 percent of the width. For example, a 720 by 1280 screen gives 180 and (180/100f)*80 =
     * 144.
     */
    private static int ImgPreviewWidth;
    private static int ImgPreviewHeight;

    /**
     * Directory names relative to the external storage root. IMAGE_DIR nests Media under
     * PrivateDiary, and DiaryMediaDir is the File for it, created in onCreate.
     */
    private static String PrivateDiary_DIR = "PrivateDiary";
    private static File DiaryMediaDir;
    private static String IMAGE_DIR = PrivateDiary_DIR + File.separator + "Media";

    /**
     * Each method that touches the database opens its own dbinterface into this field and closes
     * it before returning, so no connection stays open between calls.
     */
    private dbinterface dba = null;
    private Cursor dba_cursor;
    private ArrayList<category> arr_category;
    /**
     * Tag names read by loadTags. _selections is a parallel flag array, reset to all false at the
     * same length each time loadTags runs.
     */
    private ArrayList<String> _options;
    private boolean[] _selections;

    private TextView TopTextViewShowRecordDate;
    private TextView TopTextViewShowRecordMonth;
    private TextView TopTextViewShowRecordYear;
    private TextView TopTextViewShowDayOfWeek;

    private LinearLayout buttonNewDate;
    private TextView buttonNewTime;

    private record_ Record;

    private java.text.DateFormat timeFormat;
    private Date date_;
    private String[] month;
    private static String[] dayOfWeek;

    private EditText spinnerCategory;
    /**
     * Index into arr_category of the category shown in spinnerCategory. It starts at 0, so at
     * least one category must exist when onCreate reads arr_category.get(SelectedCategoryIndex).
     */
    private int SelectedCategoryIndex = 0;
    private EditText textNoteTilte;
    private EditText textNoteText;
    private TextView textEditSetTag;

    private LinearLayout GalleryLayout;

    /**
     * Camera captures are written here as tmpPhoto.jpg (see MakePhoto), and the result handler for
     * request 1 deletes that file once it has been imported.
     */
    protected static final String tempDirPath = Environment
            .getExternalStorageDirectory() + File.separator + IMAGE_DIR + File.separator + "TEMP";
    private File DiaryMediaTMPDir;

    /**
     * Snapshot of the last loaded or saved title, body, tags and category. EntryIsChanged compares
     * the views against these four strings.
     */
    private String TitleNote = "";
    private String BodyNote = "";
    private String TagsNote = "";
    private String CategoryNote = "";

    /**
     * 0 means the record is not yet in the database, so SaveEntry inserts it; any other value is
     * the row that later saves update.
     */
    private int row_id = 0;
    /**
     * Set after an explicit save-and-close or a close prompt, so that onPause does not save again
     * while the activity finishes.
     */
    private Boolean isSaveAndExit = false;

    /**
     * Category and date of the record as loaded. SaveEntry compares them with the current values
     * to choose the result code returned to the caller.
     */
    private String currentCategory = "";
    private long curentDateTime = 0;
    /**
     * Becomes true once this activity inserts the record. After that, saves always report
     * RESULT_EDIT_OK, because the comparison with currentCategory is skipped.
     */
    private Boolean isNewRecord = false;

    /**
     * A coordinate of 0 is treated as "no location" when MapsActivity returns, and DeleteLocation
     * resets both coordinates to 0.
     */
    private double longitude = 0;
    private double latitude = 0;
    private String Location = "";
    /**
     * Pipe-separated string built by renderWeather, in the order icon name, temperature, humidity,
     * pressure in mmHg, weather id. Stored as is and parsed by position when shown.
     */
    private String Weather = "";
    private ImageButton buttonDeleteLocation;
    private ImageButton buttonDeleteWeather;
    private LinearLayout LLShowLocation;
    private LinearLayout LLShowTags;

    private ImageView EmotionButton;

    /**
     * ImageFilePath is the last image added by updateImages, which handler_ opens in the preview.
     * NewImageFilePath is the target path that the preview or the draw flow writes to.
     */
    private String ImageFilePath = null;
    private String NewImageFilePath = null;
    public static final String EXT_RecordId = "RecordId";
    /**
     * Request code for the imagepreview activity. It stays clear of the codes 0 to 3 used for
     * picking, camera, map and drawing.
     */
    private static int UPDATE_GALLERY=99;
    /**
     * Gallery index that the next UpdateGallery call refreshes or replaces. updateImages sets it
     * to the last index, and StartPreviewImage sets it to the clicked position.
     */
    private int UpdateGalleryPosition = 0;

    private Button ButtonLocation;
    private Button ButtonWeather;

    /**
     * Character and word counts kept separately for the title and the body. Each text watcher
     * updates its own pair and shows the sums.
     */
    private int CountTitleSymbols = 0;
    private int CountTitleWords = 0;
    private int CountNoteSymbols = 0;
    private int CountNoteWords = 0;
    private TextView textViewCountSymbols;
    private TextView textViewCountWords;
    private String SymbolsString = "";
    private String WordsString = "";

    private Gallery gallery_;
    private ImageAdapter mImageAdapter;

    private TextView textViewPhotoInfo;
    private AddImageTask addImageTask ;

    /**
     * Parallel lists: index i in both refers to the same photo. A bitmap slot holds null until
     * SetItemBitmap decodes it, and the adapter counts the bitmap list.
     */
    public ArrayList<Bitmap> myImageBitmapArrayList ;
    public ArrayList<String> myImageIdsArrayList ;

    /**
     * True while the camera or photo picker is open, so that onPause does not start the passcode
     * timer. onActivityResult resets it.
     */
    private Boolean doNotStartTimerLocal = false;
    private Boolean GPSIsChecked = false;
    public ArrayList<String> mTagsArrayList;
    /**
     * settings is the private "PRIVATEDIARYCONST" store for the last category and the PERIOD_*
     * keys. MenuSettings holds the user's display options.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor PrefEditor;
    private String SelectedTags = "";
    private SharedPreferences MenuSettings;

    private Handler weatherHandler = new Handler();

    /**
     * Outcome of a photo copy. The worker sets it to "Error" first. CopyImage or the path lookup
     * replace it with an error text, and updateImages sets "OK". handler_ reads it afterwards.
     */
    private String CopyFileMessage;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread and may touch views and start activities.
     */
    private Handler handler_ = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // "OK" opens the preview for the image just added. Any other value, including the
            // initial "Error", is shown as a long toast.
            if (CopyFileMessage.equals("OK")) {
                if (ImageFilePath != null && ImageFilePath.length() > 0 ) {
                    StartPreviewImage(ImageFilePath, UpdateGalleryPosition);
                }
            } else {
                Toast.makeText(getBaseContext(), CopyFileMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Reads from SourceFile when it is given, otherwise opens SourceUri through the content
     * resolver, and copies to DestFile in 8 KB chunks. On failure it returns false and sets
     * CopyFileMessage to the ErrorCopied text followed by the exception message. On success it
     * leaves CopyFileMessage untouched, so callers still need updateImages to set "OK".
     */
    private Boolean CopyImage(File SourceFile, Uri SourceUri, File DestFile) {

        Boolean isSucess = true;
        String StringException = "";
        InputStream in = null;
        OutputStream out = null;

        try {

            if (SourceFile != null) {
                in = new FileInputStream(SourceFile);
            } else {
                in = getContentResolver().openInputStream(SourceUri);
            }

            out = new FileOutputStream(DestFile);

            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }


            in.close();
            out.close();

        } catch (FileNotFoundException e) {
            StringException = e.getMessage();
            e.printStackTrace();
            isSucess = false;
        } catch (IOException e) {
            StringException = e.getMessage();
            e.printStackTrace();
            isSucess = false;
        } finally {
            // After a failed open, read or write the streams are still open here.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!isSucess) {
            CopyFileMessage = getResources().getString(R.string.ErrorCopied) + " (" + StringException + ")";
        }

        return isSucess;

    }

    /**
     * True only when at least one of the four fields differs from its snapshot and the title or
     * the body is non-empty. For example, a new entry whose only change is another category
     * returns false, so nothing is auto-saved or prompted.
     */
    private boolean EntryIsChanged() {
        return (!textNoteTilte.getText().toString().equals(TitleNote)
                || !textNoteText.getText().toString().equals(BodyNote)
                || !textEditSetTag.getText().toString().equals(TagsNote)
                || !spinnerCategory.getText().toString().equals(CategoryNote))
                && (textNoteTilte.getText().toString().length() > 0 || textNoteText.getText().toString().length() > 0)
                ;
    }

    /**
     * Maps a weather condition id to a drawable name. Id 800 gives weather_sunny when the current
     * time lies between sunrise and sunset (both in milliseconds), and weather_clear_night
     * otherwise. Other ids are grouped by their hundreds, so 803/100 = 8 gives weather_cloudy and
     * 501 gives weather_rainy. Any group not listed yields an empty string.
     */
    private String GetWeatherIconId(int ID, long sunrise,long sunset) {
        int id = ID / 100;
        String icon = "";

        if (ID == 800) {
            // Uses the device clock at the time of the call, not the time of the weather
            // observation.
            long currentTime = new Date().getTime();
            if (currentTime>=sunrise && currentTime<sunset) {
                icon = "weather_sunny";
            } else {
                icon = "weather_clear_night";
            }
        } else {
            switch(id) {
                case 2 : icon = "weather_thunder";
                    break;
                case 3 : icon = "weather_drizzle";
                    break;
                case 7 : icon = "weather_foggy";
                    break;
                case 8 : icon = "weather_cloudy";
                    break;
                case 6 : icon = "weather_snowy";
                    break;
                case 5 : icon = "weather_rainy";
                    break;
            }
        }

        return icon;
    }

    /**
     * Copies the current title, body and category into the snapshot first, and the tags once the
     * change check below has compared them, so EntryIsChanged() returns false right after a save.
     * With row_id 0 it inserts a new record and keeps the new id, so later saves in this session
     * update that same row.
     */
    private Boolean SaveEntry() {
        TitleNote = textNoteTilte.getText().toString();
        BodyNote = textNoteText.getText().toString();
        CategoryNote = spinnerCategory.getText().toString();

        Boolean isSucess = true;
        // A fresh connection for this save. It is closed on both the failed-insert return and the
        // normal return.
        dba = new dbinterface(this);

        // Remembers the category so that onCreate preselects it for the next new record.
        PrefEditor.putString("PrevSelectedCatForRecord", spinnerCategory.getText().toString());
        PrefEditor.commit();

        // curent is the record's own date and time chosen on screen. curent_mod is the moment of
        // this save, stored as the modification time.
        long curent = date_.getTime();
        long curent_mod = System.currentTimeMillis();
        int RecordIsUpdate = Funcs.RESULT_EDIT_OK;

        TitleNote = textNoteTilte.getText().toString();
        BodyNote = textNoteText.getText().toString();

        if (row_id != 0) {
            // update current note
            isSucess = dba.Records_update(row_id, curent, TitleNote.trim(), BodyNote.trim(), spinnerCategory.getText().toString(), curent_mod);
            // Deletes every extra row for the record and rebuilds them below from the current
            // screen state. A removed photo, tag, location or weather therefore disappears from
            // the database on this save.
            dba.RecordsADD_deleteByRecord(row_id);
            if (myImageIdsArrayList.size() > 0) {
                for (int i=0;i<myImageIdsArrayList.size();i++) {
                    dba.RecordsADD_insert(0, row_id, "photo", myImageIdsArrayList.get(i));
                }
            }

            // A null tag or the default "drawable/smile_1" stores no smile row.
            if (EmotionButton.getTag() != null && !EmotionButton.getTag().toString().equals("drawable/smile_1")) {
                String smileStr = EmotionButton.getTag().toString();
                dba.RecordsADD_insert(0, row_id, "smile", smileStr);
            }

            // Coordinates are stored only together with the location text, as three separate rows.
            if (Location.length() > 0) {
                dba.RecordsADD_insert(0, row_id, "Location", Location);
                dba.RecordsADD_insert(0, row_id, "longitude", String.valueOf(longitude));
                dba.RecordsADD_insert(0, row_id, "latitude", String.valueOf(latitude));
            }

            if (Weather.length() > 0) {
                dba.RecordsADD_insert(0, row_id, "Weather", Weather);
            }

            String tagsStr = textEditSetTag.getText().toString();
            if (tagsStr.length() > 0) {
                // Splits the tag text on Funcs.separate_tags, trims each part and skips empty
                // parts. For example, the parts "work", " " and " home" become the two rows work
                // and home.
                String[] tags = tagsStr.split(Funcs.separate_tags);
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = tags[i].trim();
                    if (tags[i].length() > 0) {
                        dba.RecordsADD_insert(0, row_id, "Tag", tags[i]);
                    }
                }
            }

            // For a record opened for editing, a changed category, date or tags is reported as
            // RESULT_OK_MAKE_UPDATE; otherwise the caller gets RESULT_EDIT_OK.
            if (!isNewRecord) {
                if (!currentCategory.equals(spinnerCategory.getText().toString())
                        || curentDateTime != curent
                        || !TagsNote.equals(tagsStr))
                    RecordIsUpdate = Funcs.RESULT_OK_MAKE_UPDATE;
            }

        } else {     // new note

            // Marks that this activity created the record, so saves later in this session skip the
            // category, date and tag comparison.
            isNewRecord = true;

            // The period start is written only in calendar view, while the period end is always
            // set to the record's day. The year gets 1900 added, and the month stays 0-based as
            // Date returns it.
            if (Funcs.IsCalendarView) {
                PrefEditor.putInt("PERIOD_START_YEAR", date_.getYear()+1900);
                PrefEditor.putInt("PERIOD_START_MONTH", date_.getMonth());
                PrefEditor.putInt("PERIOD_START_DAY", date_.getDate());
            }
            PrefEditor.putInt("PERIOD_END_YEAR", date_.getYear()+1900);
            PrefEditor.putInt("PERIOD_END_MONTH", date_.getMonth());
            PrefEditor.putInt("PERIOD_END_DAY", date_.getDate());
            PrefEditor.commit();

            UUID uid = UUID.randomUUID();
            // A random UUID string is stored with the new row. The returned long row id is
            // narrowed to int for row_id.
            row_id = (int) dba.Records_insert(0, curent, TitleNote.trim(), BodyNote.trim(), spinnerCategory.getText().toString(), curent_mod, uid.toString());
            // A failed insert (-1) stores no extra rows and leaves row_id 0, so the next save
            // inserts again.
            if (row_id <= 0) {
                row_id = 0;
                dba.close();
                return false;
            }

            if (myImageIdsArrayList.size() > 0) {
                for (int i=0;i<myImageIdsArrayList.size();i++) {
                    dba.RecordsADD_insert(0, row_id, "photo", myImageIdsArrayList.get(i));
                }
            }

            if (EmotionButton.getTag() != null && !EmotionButton.getTag().toString().equals("drawable/smile_1")) {
                String smileStr = EmotionButton.getTag().toString();
                dba.RecordsADD_insert(0, row_id, "smile", smileStr);
            }

            if (Location.length() > 0) {
                dba.RecordsADD_insert(0, row_id, "Location", Location);
                dba.RecordsADD_insert(0, row_id, "longitude", String.valueOf(longitude));
                dba.RecordsADD_insert(0, row_id, "latitude", String.valueOf(latitude));
            }

            if (Weather.length() > 0) {
                dba.RecordsADD_insert(0, row_id, "Weather", Weather);
            }

            String tagsStr = textEditSetTag.getText().toString();
            if (tagsStr.length() > 0) {
                String[] tags = tagsStr.split(Funcs.separate_tags);
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = tags[i].trim();
                    if (tags[i].length() > 0) {
                        dba.RecordsADD_insert(0, row_id, "Tag", tags[i]);
                    }
                }
            }

            if (row_id > 0) isSucess = true;

        }
        // Taken only after the tag comparison above, so that the comparison still sees the tags as
        // they were before this save.
        TagsNote = textEditSetTag.getText().toString();
        dba.close();
        // Runs on every successful path, so the result code of the last save is the one the caller
        // receives when the activity finishes.
        setResult(RecordIsUpdate, new Intent());
        return isSucess;
    }

    /**
     * Rebuilds arr_category from Categories_select(false), creating one category object per row id
     * in column 0, then closes the cursor and the connection.
     */
    private void ShowCategory() {
        arr_category = new ArrayList<category>();

        dba = new dbinterface(this);
        dba_cursor = dba.Categories_select(false);
        dba_cursor.moveToFirst();
        while (dba_cursor.getPosition() < dba_cursor.getCount()) {
            arr_category.add(new category(dba, dba_cursor.getInt(0)));
            dba_cursor.moveToNext();
        }
        dba_cursor.close();
        dba.close();
    }

    /**
     * Shows the SavedSuccess string as a short toast.
     */
    private void ShowToast(String StringToast) {
        Toast.makeText(this,
                getResources().getString(R.string.SavedSuccess),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Decodes the thumbnails of a loaded record off the UI thread. It covers positions 0 to
     * count-1 and publishes the number done after each one, so the label reads "(1/3)", "(2/3)",
     * "(3/3)" and then switches to the delete hint. onDestroy cancels it, and the loop stops at
     * the next check.
     */
    class AddImageTask extends AsyncTask<Integer, Integer, Void> {
        @Override
        public void onProgressUpdate(Integer... values) {
            textViewPhotoInfo.setText(getResources().getString(R.string.LoadingPhotosString) + "(" + values[0] + "/" + Record.getRecordAdCount() + ")");
            // Refreshes the gallery after each thumbnail so that decoded images replace the
            // loading placeholders.
            mImageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPostExecute(Void param) {
            textViewPhotoInfo.setVisibility(View.VISIBLE);
            textViewPhotoInfo.setText(getResources().getString(R.string.HelpDeletePhoto));
        }

        @Override
        protected Void doInBackground(Integer... params) {
            for (int i = 0 ; i <= params[0]-1; i++) {
                if (!isCancelled()) {
                    mImageAdapter.SetItemBitmap(i);
                    publishProgress(i + 1);
                } else {
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Fetches the weather for the stored latitude and longitude. onPreExecute disables the button,
     * doInBackground calls RemoteFetch.getJSON and renderWeather off the UI thread, and
     * showWeather stores and shows the result back on the UI thread.
     */
    private class GetWeatherTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            ButtonWeather.setText("Loading...");
            ButtonWeather.setEnabled(false);
        }
        protected String fetchWeather(Void... p) {
            JSONObject json = RemoteFetch.getJSON(newrecord.this, String.valueOf(latitude),String.valueOf(longitude));

            if (json != null) {
                return renderWeather(json);
            } else {
                return null;
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(String s) {
            showWeather(s);
        }

        protected void showWeather(String weatherStr) {
            // A null result means the fetch or the parse failed. Weather is cleared so that no
            // weather row is saved.
            if (weatherStr == null) {
                Weather = "";
                ButtonWeather.setText(getString(R.string.GetWeather));
                Toast.makeText(newrecord.this, getResources().getString(R.string.weather_not_found), Toast.LENGTH_SHORT).show();
            } else {
                Weather = weatherStr;

                // Field positions follow renderWeather: 0 icon, 1 temperature, 2 humidity, 3
                // pressure, 4 condition id. Only the temperature and the id are shown here.
                String[] weatherStrings = weatherStr.split("\\|");
                String IconId = weatherStrings[0];
                String tempString = weatherStrings[1];
                String humidityString = weatherStrings[2];
                String floatingString = weatherStrings[3];
                String IDString = weatherStrings[4];
                String[] weatherIDStrings = getResources().getStringArray(R.array.weather_codes);
                ArrayList<String> weatherIDstringsList = new ArrayList<String>();
                for(int j=0;j<weatherIDStrings.length;j++) {
                    weatherIDstringsList.add(weatherIDStrings[j]);
                }

                String[] weatherValuesStrings = getResources().getStringArray(R.array.weather_values);

                // The description is found by the position of the id in weather_codes, taking the
                // same index in weather_values, so the two arrays must stay aligned entry for
                // entry.
                String IdString = weatherValuesStrings[weatherIDstringsList.indexOf(IDString)];

                // Falls back to 0 when the stored temperature does not parse as an integer.
                int temperature = 0;
                try {
                    temperature = Integer.parseInt(tempString);
                } catch (NumberFormatException nfe) {
                }

                if (Funcs.isFahrenheits) {
                    // Integer arithmetic throughout: 21 gives 21*9 = 189, 189/5 = 37, plus 32 = 69
                    // °F.
                    temperature = temperature*9/5 + 32;
                    ButtonWeather.setText(String.format("%s °F", String.valueOf(temperature)) + ", " + IdString);
                } else {
                    ButtonWeather.setText(String.format("%s ℃", String.valueOf(temperature)) + ", " + IdString);
                }

                buttonDeleteWeather.setVisibility(View.VISIBLE);
            }
            ButtonWeather.setEnabled(true);
        }

    };

    /**
     * Pulls weather[0].id, main.temp, main.humidity, main.pressure, and sys.sunrise and sys.sunset
     * (seconds, multiplied by 1000 to get milliseconds). For example, temp 21.6, humidity 65,
     * pressure 1013 and id 803 give "weather_cloudy|22|65|760|803". Any missing field throws into
     * the catch and returns null.
     */
    private String renderWeather(JSONObject json) {
        try {
            JSONObject mainWeather = json.getJSONArray("weather").getJSONObject(0);
            JSONObject mainObject = json.getJSONObject("main");
            long sunrise_ = json.getJSONObject("sys").getLong("sunrise")*1000;
            long sunset_ = json.getJSONObject("sys").getLong("sunset")*1000;

            int tempValue = (int)Math.round(mainObject.getDouble("temp"));
            String humidityString = mainObject.getString("humidity");
            int pressureValue = mainObject.getInt("pressure");
            // pressure converted from hPa to mmHg
            int pressureMmHg = (int) Math.round(pressureValue * 0.75);
            int weID = mainWeather.getInt("id");
            String idString = GetWeatherIconId(weID, sunrise_,sunset_);

            return String.format("%s|%s|%s|%s|%s", idString, String.valueOf(tempValue), humidityString, String.valueOf(pressureMmHg), String.valueOf(weID));

        } catch (Exception e) {
            Log.e("SimpleWeather", "One or more fields not found in the JSON data");
            return null;
        }
    }

    /**
     * Keeps the gallery position and builds the target path as DiaryMediaDir plus the current time
     * in milliseconds plus the source extension. For example, ".../Media/123.DIARY" gives a new
     * ".DIARY" file. It then opens imagepreview with both paths under UPDATE_GALLERY, and the
     * result is handled by UpdateGallery.
     */
    private void StartPreviewImage(String ImageInputPath, int Position) {

        UpdateGalleryPosition = Position;

        String ext = ImageInputPath.substring(ImageInputPath.lastIndexOf("."), ImageInputPath.length());
        if (ext == null || ext.length() == 0) ext = ".DIARY";

        Date now = new Date();
        NewImageFilePath = DiaryMediaDir + File.separator + now.getTime() + ext;

        Intent ImgPreview = new Intent();
        ImgPreview.setClass(this, imagepreview.class);
        ImgPreview.putExtra("ImagePath", ImageInputPath);
        ImgPreview.putExtra("ImagePathNew", NewImageFilePath);
        startActivityForResult(ImgPreview, UPDATE_GALLERY);
    }

    /**
     * Called from the copy worker threads and from the draw and destroy paths. Its work runs on the
     * UI thread: at once when called there, and from a worker ahead of the handler_ message the
     * worker sends next. It appends the path with a null bitmap slot so both lists stay the same
     * length, decodes the thumbnail, and saves so the photo row exists in the database. It then
     * sets "OK" and the new last index, so handler_ opens the preview for this image.
     */
    private void updateImages(final File FileAdded) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageFilePath = FileAdded.getAbsolutePath();
                myImageIdsArrayList.add(ImageFilePath);
                myImageBitmapArrayList.add(null);
                mImageAdapter.SetItemBitmap(myImageIdsArrayList.size() - 1);
                SaveEntry();
                CopyFileMessage = "OK";
                UpdateGalleryPosition = myImageIdsArrayList.size() - 1;
            }
        });
    }

    /**
     * Shows the gallery if it is hidden. A result code of 0 replaces the path at
     * UpdateGalleryPosition with NewImageFilePath and saves. Every code re-decodes that thumbnail
     * and refreshes the adapter.
     */
    private void UpdateGallery(int resultCode) {

        if (GalleryLayout.getVisibility() == View.GONE) GalleryLayout.setVisibility(View.VISIBLE);

        if (resultCode == 0) {
            myImageIdsArrayList.set(UpdateGalleryPosition, NewImageFilePath);
            SaveEntry();
        }

        mImageAdapter.SetItemBitmap(UpdateGalleryPosition);
        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches on request code: 0 photo picked, 1 camera shot, 2 location from the map, 3
     * drawing, and UPDATE_GALLERY for a preview result. Any exception in these branches becomes a
     * short toast with its message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The external activity is back, so the next onPause may start the passcode timer again.
        doNotStartTimerLocal = false;

        try {
            if (requestCode == 0) {
                if (resultCode == RESULT_OK) {
                    textViewPhotoInfo.setText(getResources().getString(R.string.HelpDeletePhoto));
                    // The progress dialog cannot be cancelled. The worker thread dismisses it
                    // after queueing the handler message.
                    final ProgressDialog progressDialog = ProgressDialog.show(
                            newrecord.this, "", "Loading...", true, false);

                    // Copies off the UI thread. The resulting path, list updates and save are
                    // handed back through updateImages and handler_.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            CopyFileMessage = "Error";

                            Uri Selected_Uri = data.getData();

                            // URIs with this prefix are read as a content stream because no file
                            // path is looked up for them. Every other URI is resolved to a file
                            // path first.
                            if (Selected_Uri.toString().startsWith("content://com.google.android.apps.photos.content")) { // Google Photos content URI
                                Date now = new Date();
                                File destination = new File(DiaryMediaDir, now.getTime() + ".DIARY");

                                if (CopyImage(null, Selected_Uri, destination)) {
                                    updateImages(destination);
                                }
                            } else {
                                String imagePath = "";
                                // Any scheme other than "file" is resolved through a MediaStore
                                // query for the DATA column. That lookup returns null when the
                                // column or the row is missing.
                                if (!Selected_Uri.getScheme().equals("file")) {
                                    imagePath = getRealPathFromURI(Selected_Uri);
                                } else {
                                    imagePath = Selected_Uri.getPath();
                                }

                                if (imagePath == null) {
                                    CopyFileMessage = "Error in getRealPathFromURI";
                                } else {
                                    File source = new File(imagePath);
                                    Date now = new Date();

                                    // The image is always copied under DiaryMediaDir with a
                                    // time-based name. The record therefore owns its own file, and
                                    // its path contains PrivateDiary_DIR, which ClickAddedPhoto
                                    // checks before rotating or deleting a file.
                                    File destination = new File(DiaryMediaDir, now.getTime() + ".DIARY");

                                    if (CopyImage(source, null, destination)) {
                                        updateImages(destination);
                                    }
                                }
                            }

                            handler_.sendEmptyMessage(0); // handler checks the CopyFileMessage value

                            progressDialog.dismiss();
                        }
                    };
                    thread.start();
                }
            } else if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    textViewPhotoInfo.setText(getResources().getString(R.string.HelpDeletePhoto));

                    final ProgressDialog progressDialog = ProgressDialog.show(
                            newrecord.this, "", "Loading...", true, false);

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            CopyFileMessage = "Error";

                            // The camera wrote its capture to this temporary file. Inserting it
                            // into MediaStore yields a content URI, which is resolved back to a
                            // path and copied like a picked image.
                            File source = new File(tempDirPath, "tmpPhoto.jpg");
                            try {
                                Uri Selected_Uri = Uri.parse(
                                        MediaStore.Images.Media.insertImage(
                                                getContentResolver(),
                                                source.getAbsolutePath(),
                                                null,
                                                null
                                        )
                                );

                                String imagePath = getRealPathFromURI(Selected_Uri);
                                if (imagePath != null) {
                                    File photoFile = new File(imagePath);
                                    Date now = new Date();

                                    File destination = new File(DiaryMediaDir, now.getTime() + ".DIARY");

                                    if (CopyImage(photoFile, null, destination)) {
                                        updateImages(destination);
                                    }
                                } else {
                                    CopyFileMessage = "Error in getRealPathFromURI";
                                }

                                // Removes the temporary capture whether or not the copy succeeded.
                                // It is skipped only when insertImage throws.
                                source.delete();
                            } catch (FileNotFoundException e) {
                                CopyFileMessage = e.getMessage().toString();
                            }

                            handler_.sendEmptyMessage(0); // handler checks the CopyFileMessage value

                            progressDialog.dismiss();
                        }
                    };
                    thread.start();
                }
            } else if (requestCode == UPDATE_GALLERY) {

                UpdateGallery(resultCode);

            } else if (requestCode == 2) {
                if (resultCode == RESULT_OK) {

                    if (data==null) return;
                    // Extras returned by MapsActivity. A 0 in either coordinate clears the
                    // location text and hides the delete button.
                    Location = data.getStringExtra("LocationString");
                    longitude = data.getDoubleExtra("LocationLongitud", 0);
                    latitude = data.getDoubleExtra("LocationLatitude", 0);

                    if (longitude == 0 || latitude == 0) {
                        Location = "";
                        ButtonLocation.setText(getResources().getString(R.string.GetLocation));
                        buttonDeleteLocation.setVisibility(View.GONE);
                    } else {
                        ButtonLocation.setText(Location);
                        buttonDeleteLocation.setVisibility(View.VISIBLE);
                    }
                }
            } else if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    if (data==null) return;
                    textViewPhotoInfo.setText(getResources().getString(R.string.HelpDeletePhoto));
                    // DrawActivity returns a file name relative to DiaryMediaDir. Here
                    // updateImages runs at once because this is the UI thread, which appends the
                    // file and sets UpdateGalleryPosition to the new last index. UpdateGallery(0)
                    // then writes the same path to that slot, saves and redraws.
                    String filename_ = data.getStringExtra("DrawBitmap");
                    File destination = new File(DiaryMediaDir, filename_);
                    if (destination != null) {
                        NewImageFilePath = destination.getAbsolutePath();
                        updateImages(destination);
                        UpdateGallery(0);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Toast.makeText(getBaseContext(), e.getMessage().toString(), Toast.LENGTH_SHORT ).show();
        }

        // Gives the gallery focus after any result, so that the views above it do not take
        // keyboard focus.
        gallery_.setFocusableInTouchMode(true);
        gallery_.requestFocus();
    }

    /**
     * Opens the category chooser at the current index. On dismiss it adopts the dialog's selected
     * index and shows that category's name.
     */
    public void SelectCategory(View view) {
        final SelectCategoryDialog dialog = new SelectCategoryDialog(this, arr_category, SelectedCategoryIndex);
        dialog.setOwnerActivity(this);
        dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface di) {

                        SelectedCategoryIndex = dialog.selected_category;
                        spinnerCategory.setText(arr_category.get(SelectedCategoryIndex).toString());

                    }
                });
        dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        dialog.show();
    }

    /**
     * After a category is added, reloads arr_category and selects the entry whose name matches. If
     * no name matches, the previous index stays selected.
     */
    public void AddCategory(View view) {

        final add_category_dialog dialog = new add_category_dialog(this);
        dialog.setOwnerActivity(this);
        dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface di) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        if (dialog.NewCategoryName.length() > 0) {
                            ShowCategory();
                            for (int i=0;i<arr_category.size();i++) {
                                if (arr_category.get(i).getName().equals(dialog.NewCategoryName)) {
                                    SelectedCategoryIndex = i;
                                    break;
                                }
                            }
                            spinnerCategory.setText(arr_category.get(SelectedCategoryIndex).toString());
                        }
                    }
                });
        dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        dialog.show();
    }

    /**
     * Appends the new tag to the tag text, with the separator only when text already exists:
     * "work" plus new "home" gives "work", separator, "home". It then reopens the database so that
     * loadTags picks up the new tag.
     */
    public void AddTag(View view) {
        final add_tag_dialog dialog = new add_tag_dialog(this);
        dialog.setOwnerActivity(this);
        dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface di) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        if (dialog.NewTagName.length() > 0) {
                            SelectedTags = textEditSetTag.getText().toString();
                            String separate_tags = Funcs.separate_tags;
                            if (SelectedTags.length() > 0) {
                                SelectedTags = SelectedTags + separate_tags + dialog.NewTagName;
                            }
                            else {
                                SelectedTags = dialog.NewTagName;
                            }

                            textEditSetTag.setText(SelectedTags);

                            dba = new dbinterface(newrecord.this);
                            loadTags();
                            dba.close();
                        }
                    }
                });
        dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        dialog.show();
    }

    public void ShowEmotion(View view) {
        final emotion_list dialog = new emotion_list(this);
        dialog.setOwnerActivity(this);
        dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface di) {
                        if (dialog.ResId != 0) {
                            EmotionButton.setImageResource(dialog.ResId);
                            EmotionButton.setTag(dialog.smilesrc);
                        }
                    }
                });
        dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        dialog.show();
    }

    /**
     * The caller must open dba before this and close it afterwards. It reads tag names from column
     * 1 of Tags_select(false).
     */
    void loadTags()  {
        _options = new ArrayList<String>();

        dba_cursor = dba.Tags_select(false);

        if (dba_cursor != null && dba_cursor.getCount()>0) {
            dba_cursor.moveToFirst();
            while (dba_cursor.getPosition() < dba_cursor.getCount()) {
                _options.add(dba_cursor.getString(1));
                dba_cursor.moveToNext();
            }
        }

        // Sized after the names are read, so both arrays have the same length even when there are
        // no tags.
        _selections =  new boolean[_options.size()];
        dba_cursor.close();
    }

    /**
     * Offers every known tag, preselected from SelectedTags. On dismiss the dialog's string is cut
     * at its last separator, so a result ending "a", separator, "b", separator becomes "a",
     * separator, "b".
     */
    public void SelectTag(View view) {

        String[] opt = new String[_options.size()];
        for(int i=0; i<opt.length;i++)
            opt[i] = _options.get(i);

        SelectTagsDialog selectTag = new SelectTagsDialog(this, opt, SelectedTags);
        selectTag.setOwnerActivity(this);
        selectTag.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {

                        SelectedTags = selectTag.selected_tags;
                        if (SelectedTags.length() > 0)
                            SelectedTags = SelectedTags.substring(0, SelectedTags.lastIndexOf(Funcs.separate_tags));

                        textEditSetTag.setText(SelectedTags);
                    }
                });
        selectTag.getWindow().setBackgroundDrawableResource(R.drawable.border);
        selectTag.show();
    }

    /**
     * Used by the TimePickerDialog that onCreateDialog builds for id 1. It writes the hours and
     * minutes into date_ and reformats the time label.
     */
    private TimePickerDialog.OnTimeSetListener myTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    date_.setHours(hourOfDay);
                    date_.setMinutes(minute);
                    buttonNewTime.setText(timeFormat.format(date_));
                }
            };

    /**
     * Opens the date dialog at date_. java.util.Date stores years as an offset from 1900 and
     * months from 0, hence the conversions. On dismiss it writes the chosen day back and refreshes
     * the four header labels.
     */
    private View.OnClickListener datePickerButtonNewDateOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            final DiaryDatePickerDialog datePicker = new DiaryDatePickerDialog(
                    newrecord.this,
                    date_.getYear()+1900,
                    date_.getMonth(),
                    date_.getDate());
            datePicker.setOwnerActivity(newrecord.this);
            datePicker.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            date_.setYear(datePicker.return_year-1900);
                            date_.setMonth(datePicker.return_monthOfYear);
                            date_.setDate(datePicker.return_dayOfMonth);

                            TopTextViewShowRecordDate.setText(String.valueOf(date_.getDate()));
                            TopTextViewShowRecordMonth.setText(month[date_.getMonth()].toUpperCase());
                            TopTextViewShowRecordYear.setText(String.valueOf(date_.getYear()+1900));
                            // getDay returns 0 to 6 and indexes the DayOfWeekArray resource, so
                            // that array needs seven entries in the same order.
                            TopTextViewShowDayOfWeek.setText(String.valueOf(dayOfWeek[date_.getDay()]).toUpperCase());

                        }
                    });
            datePicker.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
            datePicker.show();

        }
    };

    /**
     * Opens the custom time dialog with the 12 or 24 hour mode of the system. On dismiss it copies
     * the returned hours and minutes into date_ and reformats the label.
     */
    private View.OnClickListener timePickerButtonNewDateOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            DiaryTimePickerDialog tp = new DiaryTimePickerDialog(newrecord.this, date_.getHours(), date_.getMinutes(),DateFormat.is24HourFormat(newrecord.this), getResources().getString(R.string.SelectTime));
            tp.setOwnerActivity(newrecord.this);
            tp.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            date_.setHours(tp.return_hours);
                            date_.setMinutes(tp.return_minutes);
                            buttonNewTime.setText(timeFormat.format(date_));
                        }
                    });
            tp.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
            tp.show();
        }
    };

    public void CloseActivity(View view) {
        CloseAct();
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
    }

    /**
     * When EntryIsChanged is true, asks whether to save, and either answer finishes the activity.
     * Otherwise it finishes at once without saving.
     */
    public void CloseAct() {
        if (EntryIsChanged()) {
            final yes_no_dialog dialog = new yes_no_dialog(this, getResources().getString(R.string.Save), getResources().getString(R.string.SaveChanges), R.drawable.save_title);
            dialog.setOwnerActivity(this);
            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface di) {
                            if (dialog.isApply) {
                                SaveEntry();
                            }
                            // Set even when the user declines, so that onPause does not save the
                            // unwanted changes while the activity closes.
                            isSaveAndExit = true;
                            finish();
                            overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                        }
                    });
            dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
            dialog.show();
        } else
            finish();
    }

    /**
     * Finishes only after a successful save. On failure it shows an alert and the screen stays
     * open.
     */
    public void CloseSaveActivity(View view) {
        // SaveEntry returns false when the insert or the update of the record fails.
        if (SaveEntry() == false) {
            showAlert("Error! Check free space on your device!");
        } else {
            ShowToast(getResources().getString(R.string.SavedSuccess));
            isSaveAndExit = true;
            finish();
            overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Saves without closing. isSaveAndExit is also set here, so later onPause calls skip the
     * automatic save.
     */
    public void onClickButtonSave(View view) {
        if (SaveEntry() == false) {
            showAlert("Error! Check free space on your device!");
        } else {
            ShowToast(getResources().getString(R.string.SavedSuccess));
            isSaveAndExit = true;
        }
    }

    /**
     * Allows at most three photos. The camera is told to write to tmpPhoto.jpg in the temp
     * directory, and the shot comes back under request code 1.
     */
    public void MakePhoto(View view) {
        if (myImageIdsArrayList.size()<3) {
            doNotStartTimerLocal = true;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(tempDirPath, "tmpPhoto.jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, 1);
        } else {
            showAlert(getResources().getString(R.string.maximumImagesNumber));
        }
    }

    /**
     * Saves a changed entry first, so that the record row exists before the drawing is attached.
     * The drawing comes back under request code 3.
     */
    public void DrawImage(View view) {
        if (myImageIdsArrayList.size()<3) {
            if (EntryIsChanged()) {
                SaveEntry();
            }
            Intent drawIntent = new Intent(this, DrawActivity.class);
            startActivityForResult(drawIntent, 3);
        } else {
            showAlert(getResources().getString(R.string.maximumImagesNumber));
        }
    }

    /**
     * Opens the image picker, and the result comes back under request code 0. The three-photo
     * limit is checked before any picker starts.
     */
    public void AddPhoto(View view) {
        if (myImageIdsArrayList.size()<3) {
            doNotStartTimerLocal = true;
            Intent intent = new Intent(
                    Intent.ACTION_PICK
            );
            intent.setType("image/*");
            startActivityForResult(intent, 0);
        } else {
            showAlert(getResources().getString(R.string.maximumImagesNumber));
        }
    }

    /**
     * Looks up the DATA column of the image URI with managedQuery, which ties the cursor to this
     * activity's lifecycle. Returns null when the column is absent or the query has no rows.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery( contentUri,
                proj, // Which columns to return
                null,       // WHERE clause; which rows to return (all rows)
                null,       // WHERE clause selection arguments (none)
                null);      // Order-by clause (ascending by name)
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) return null;
        return cursor.getString(column_index);
    }

    /**
     * Multi-choice listener that ignores each click.
     */
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
        public void onClick(DialogInterface dialog, int clicked,	boolean selected) {
        }
    }

    /**
     * On the positive button, joins every option flagged in _selections with ", ": options a, b, c
     * with flags true, false, true give "a, c". With nothing selected it clears the tag text.
     */
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
            switch( clicked ) {
                case DialogInterface.BUTTON_POSITIVE:
                    String selected = "";
                    for(int i=0; i<_options.size();i++) {
                        if (_selections[i] == true) {
                            selected += _options.get(i) + ", ";
                        }
                    }
                    if (selected.length()>0) {
                        selected = selected.substring(0,selected.lastIndexOf(", "));
                        textEditSetTag.setText(selected);
                    } else {
                        textEditSetTag.setText("");
                    }
                    break;
            }
        }
    }

    /**
     * Clears the location in memory and on screen only. The database loses it on the next save,
     * which rewrites the extra rows.
     */
    public void DeleteLocation(View v) {
        Location = "";
        longitude = 0;
        latitude = 0;
        buttonDeleteLocation.setVisibility(View.GONE);
        ButtonLocation.setText(getResources().getString(R.string.GetLocation));
    }

    public void DeleteWeather(View v) {
        Weather = "";
        buttonDeleteWeather.setVisibility(View.GONE);
        ButtonWeather.setText(getResources().getString(R.string.GetWeather));
    }

    /**
     * Saves a changed entry first, then opens the map with the current text and coordinates. Note
     * the extra key spelled "Longitud". The choice comes back under request code 2.
     */
    public void GetLocation(View v) {
        if (EntryIsChanged()) {
            SaveEntry();
        }
        Intent MapIntent = new Intent(newrecord.this, MapsActivity.class);
        MapIntent.putExtra("LocationText", Location);
        MapIntent.putExtra("Latitude", latitude);
        MapIntent.putExtra("Longitud", longitude);
        startActivityForResult(MapIntent, 2);
    }

    /**
     * Weather is fetched only when location text exists, because the request uses the stored
     * latitude and longitude.
     */
    public void GetWeather(View v) {
        if (Location != null && Location.length() > 0) {
            GetWeatherTask get_weather = new GetWeatherTask();
            get_weather.execute();
        } else {
            Toast.makeText(this, getResources().getString(R.string.GetLocationFirst),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int ScreenWidth = display.getWidth();
        int ScreenHeight = display.getHeight();

        // The shorter screen side, so the thumbnail size is the same in portrait and landscape.
        int TargetWidth = ScreenHeight > ScreenWidth ? ScreenWidth : ScreenHeight;

        ImgPreviewWidth = TargetWidth/4;
        ImgPreviewHeight = (int)((ImgPreviewWidth/100.0f)*80.0f);

        // mkdir creates one level at a time, so PrivateDiary is made before Media and Media before
        // TEMP.
        File privatediarydir = new File(Environment.getExternalStorageDirectory()
                + "/" + PrivateDiary_DIR);
        if(!privatediarydir.exists()) {
            privatediarydir.mkdir();
        }

        DiaryMediaDir = new File(Environment.getExternalStorageDirectory()
                + "/" + IMAGE_DIR);
        if(!DiaryMediaDir.exists()) {
            DiaryMediaDir.mkdir();
        }

        DiaryMediaTMPDir = new File(tempDirPath);
        if (!DiaryMediaTMPDir.exists()) {
            DiaryMediaTMPDir.mkdir();
        }

        MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        settings = getSharedPreferences("PRIVATEDIARYCONST", MODE_PRIVATE);
        PrefEditor = settings.edit();

        // FLAG_SECURE keeps the screen content out of screenshots and the recent-apps preview
        // while a passcode is in use.
        if (Funcs.isNeededPassCode && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.newrecord);

        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);;

        TableLayout MainNewLayout = (TableLayout)findViewById(R.id.MainNewLayout);
        int background_color = Color.parseColor(Funcs.MainBackGroundColor);
        MainNewLayout.setBackgroundColor(background_color);

        // The theme is stored as a string and parsed to an int. The transparent-button option
        // overrides the theme choice.
        int themePositionVal = Integer.valueOf(MenuSettings.getString("ChangeTheme", "0"));

        if (MenuSettings.getBoolean("CheckBoxTransporantButton", false)) {
            ((ImageButton)findViewById(R.id.IBMake_photo)).setBackgroundResource(R.drawable.main_button_states_tr);
            ((ImageButton)findViewById(R.id.IBSelect_photo)).setBackgroundResource(R.drawable.main_button_states_tr);
            ((ImageButton)findViewById(R.id.IBdraw_img)).setBackgroundResource(R.drawable.main_button_states_tr);
            ((ImageButton)findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states_tr);
            ((ImageButton)findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states_tr);
        } else if (themePositionVal == 0) {
            ((ImageButton)findViewById(R.id.IBMake_photo)).setBackgroundResource(R.drawable.main_button_states);
            ((ImageButton)findViewById(R.id.IBSelect_photo)).setBackgroundResource(R.drawable.main_button_states);
            ((ImageButton)findViewById(R.id.IBdraw_img)).setBackgroundResource(R.drawable.main_button_states);
            ((ImageButton)findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states);
            ((ImageButton)findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states);
        } else {
            ((ImageButton)findViewById(R.id.IBMake_photo)).setBackgroundResource(R.drawable.main_button_states_nd);
            ((ImageButton)findViewById(R.id.IBSelect_photo)).setBackgroundResource(R.drawable.main_button_states_nd);
            ((ImageButton)findViewById(R.id.IBdraw_img)).setBackgroundResource(R.drawable.main_button_states_nd);
            ((ImageButton)findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states_nd);
            ((ImageButton)findViewById(R.id.IBSave)).setBackgroundResource(R.drawable.main_button_states_nd);
        }

        EmotionButton = (ImageView)findViewById(R.id.imageButtonEmotion);

        Calendar c = Calendar.getInstance();
        date_ = new Date();
        date_.setTime(c.getTimeInMillis());

        timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

        month = getResources().getStringArray(R.array.Month);
        dayOfWeek = getResources().getStringArray(R.array.DayOfWeekArray);

        spinnerCategory = (EditText)findViewById(R.id.spinnerCategory);
        ShowCategory();

        // Preselects the category last saved from this screen. If none matches, index 0 stays
        // selected.
        for(int i=0;i<arr_category.size();i++) {
            String NameCat = arr_category.get(i).getName();
            if (settings.getString("PrevSelectedCatForRecord", "").equals(NameCat)) {
                SelectedCategoryIndex = i;
                break;
            }
        }
        CategoryNote = arr_category.get(SelectedCategoryIndex).toString();
        spinnerCategory.setText(CategoryNote);

        textViewCountSymbols = (TextView)findViewById(R.id.textViewCountSymbols);
        textViewCountWords = (TextView)findViewById(R.id.textViewCountWords);
        SymbolsString = getResources().getString(R.string.Symbols);
        WordsString = getResources().getString(R.string.Words);
        textViewCountSymbols.setText(SymbolsString + " 0");
        textViewCountWords.setText(WordsString + " 0");

        textNoteTilte = (EditText)findViewById(R.id.editTextNoteTitle);

        // Counts characters and space-separated words in the title and shows the totals for title
        // plus body. For example, "Hello big world" counts 15 symbols and 3 words.
        TextWatcher textwatcherTitle = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { // After text has been modified
                CountTitleSymbols = s.length();
                textViewCountSymbols.setText(SymbolsString + " " + String.valueOf(CountTitleSymbols + CountNoteSymbols));

                if (CountTitleSymbols>0) {
                    String[] words = s.toString().split(" ");
                    CountTitleWords = words.length;
                } else {
                    CountTitleWords = 0;
                }
                textViewCountWords.setText(WordsString + " " + String.valueOf(CountTitleWords + CountNoteWords));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { // Before text has been modified
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {// While text is being modified
            }
        };

        textNoteTilte.addTextChangedListener(textwatcherTitle);

        textNoteText = (EditText)findViewById(R.id.editTextNote);
        TextWatcher textwatcherNote = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { // After text has been modified
                CountNoteSymbols = s.length();
                textViewCountSymbols.setText(SymbolsString + " " + String.valueOf(CountTitleSymbols + CountNoteSymbols));

                if (CountNoteSymbols>0) {
                    String[] words = s.toString().split(" ");
                    CountNoteWords = words.length;
                } else {
                    CountNoteWords = 0;
                }

                textViewCountWords.setText(WordsString + " " + String.valueOf(CountTitleWords + CountNoteWords));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { // Before text has been modified
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {// While text is being modified
            }
        };

        textNoteText.addTextChangedListener(textwatcherNote);
        TopTextViewShowRecordDate = (TextView)findViewById(R.id.TopTextViewShowRecordDate);
        TopTextViewShowRecordMonth = (TextView)findViewById(R.id.TopTextViewShowRecordMonth);
        TopTextViewShowRecordYear = (TextView)findViewById(R.id.TopTextViewShowRecordYEAR);
        TopTextViewShowDayOfWeek = (TextView)findViewById(R.id.TopTextViewShowDayOfWeek);

        TopTextViewShowRecordDate.setText(String.valueOf(date_.getDate()));
        TopTextViewShowRecordMonth.setText(month[date_.getMonth()].toUpperCase());
        TopTextViewShowRecordYear.setText(String.valueOf(date_.getYear()+1900));
        TopTextViewShowDayOfWeek.setText(String.valueOf(dayOfWeek[date_.getDay()]).toUpperCase());

        buttonNewDate =  (LinearLayout) findViewById(R.id.buttonNewDate);
        buttonNewDate.setOnClickListener(datePickerButtonNewDateOnClickListener);
        buttonNewTime = (TextView) findViewById(R.id.buttonNewTime);
        buttonNewTime.setText(timeFormat.format(date_));
        buttonNewTime.setOnClickListener(timePickerButtonNewDateOnClickListener);

        textEditSetTag = (TextView)findViewById(R.id.editTextSetTag);

        GalleryLayout = (LinearLayout)findViewById(R.id.GalleryLayout);
        GalleryLayout.setVisibility(View.GONE);
        textViewPhotoInfo = (TextView)findViewById(R.id.textViewPhotoInfo);
        textViewPhotoInfo.setText("");

        mTagsArrayList = new ArrayList<String>();

        myImageIdsArrayList = new ArrayList<String>();
        myImageBitmapArrayList = new ArrayList<Bitmap>();

        gallery_ = (Gallery)findViewById(R.id.galleryImages);
        gallery_.setSpacing(2); // 2 px between items
        gallery_.setFadingEdgeLength(0);

        mImageAdapter = new ImageAdapter(this);
        gallery_.setAdapter(mImageAdapter);
        gallery_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
            {
                // position - current image
                ClickAddedPhoto(position);
            }
        });

        ButtonLocation = (Button)findViewById(R.id.buttonGetLocation);
        buttonDeleteLocation = (ImageButton)findViewById(R.id.buttonDeleteLocation);
        buttonDeleteLocation.setVisibility(View.GONE);

        ButtonWeather = (Button)findViewById(R.id.buttonGetWeather);
        buttonDeleteWeather = (ImageButton)findViewById(R.id.buttonDeleteWeather);
        buttonDeleteWeather.setVisibility(View.GONE);

        LLShowTags = (LinearLayout)findViewById(R.id.LLShowTags);
        LLShowLocation = (LinearLayout)findViewById(R.id.LLShowLocation);

        if (MenuSettings.getBoolean("CheckBoxDisableTags", false))
            LLShowTags.setVisibility(View.GONE);
        if (MenuSettings.getBoolean("CheckBoxDisableLocation", false))
            LLShowLocation.setVisibility(View.GONE);

        // Any extras bundle switches the header to edit mode. getInt returns 0 when EXT_RecordId
        // is absent, and the record is then handled as new below.
        Bundle extras = getIntent().getExtras();

        if(extras != null)
        {
            row_id = extras.getInt(EXT_RecordId);

            TextView TopTextViewEditEntry = (TextView)findViewById(R.id.TopTextViewEditEntry);
            TopTextViewEditEntry.setText(getResources().getString(R.string.EditEntry).toUpperCase());

        } else {
            row_id = 0;
            TextView TopTextViewEditEntry = (TextView)findViewById(R.id.TopTextViewEditEntry);
            TopTextViewEditEntry.setText(getResources().getString(R.string.AddEntry).toUpperCase());
        }

        dba = new dbinterface(this);

        if (row_id != 0) {
            // Loads the record and keeps its category and date for the change check in SaveEntry.
            Record = new record_(dba, row_id, false);
            currentCategory = Record.getCategory();
            curentDateTime = Record.getDate();

            String loc = Record.getLocation();
            if (loc!=null) {
                ButtonLocation.setText(loc);
                Location = loc;
                buttonDeleteLocation.setVisibility(View.VISIBLE);
            }

            // A stored weather string is parsed by position as in showWeather, using the
            // temperature (field 1) and the condition id (field 4).
            String weatherString = Record.getWeather();
            if (weatherString!=null) {
                String[] weatherStrings = weatherString.split("\\|");
                String tempString = weatherStrings[1];
                String IDString = weatherStrings[4];

                String[] weatherIDStrings = getResources().getStringArray(R.array.weather_codes);
                ArrayList<String> weatherIDstringsList = new ArrayList<String>();
                for(int j=0;j<weatherIDStrings.length;j++) {
                    weatherIDstringsList.add(weatherIDStrings[j]);
                }

                String[] weatherValuesStrings = getResources().getStringArray(R.array.weather_values);

                // A stored code missing from weather_codes shows no description.
                int IdIndex = weatherIDstringsList.indexOf(IDString);
                String IdString = IdIndex >= 0 ? weatherValuesStrings[IdIndex] : "";
                int temperature = 0;
                try {
                    temperature = Integer.parseInt(tempString);
                } catch (NumberFormatException nfe) {}

                if (Funcs.isFahrenheits) {
                    temperature = temperature*9/5 + 32;
                    ButtonWeather.setText(String.format("%s °F", String.valueOf(temperature)) + ", " + IdString);
                } else {
                    ButtonWeather.setText(String.format("%s ℃", String.valueOf(temperature)) + ", "+ IdString);
                }

                Weather = weatherString;
                buttonDeleteWeather.setVisibility(View.VISIBLE);
            }

            longitude = Record.getLongitude();
            latitude = Record.getLatitude();

            TitleNote = Record.getTitle();
            textNoteTilte.setText(TitleNote);
            BodyNote = Record.getNote();
            textNoteText.setText(BodyNote);

            // The smile is stored as a resource name such as "drawable/smile_1" and resolved to an
            // id in this package.
            if (Record.getSmileSrcID() != null) {
                int drawableImage = getResources().getIdentifier(Record.getSmileSrcID(), null, getPackageName());
                EmotionButton.setImageResource(drawableImage);
                EmotionButton.setTag(Record.getSmileSrcID());
            }

            date_.setTime(Record.getDate());

            TopTextViewShowRecordDate.setText(String.valueOf(date_.getDate()));
            TopTextViewShowRecordMonth.setText(month[date_.getMonth()].toUpperCase());
            TopTextViewShowRecordYear.setText(String.valueOf(date_.getYear()+1900));
            TopTextViewShowDayOfWeek.setText(String.valueOf(dayOfWeek[date_.getDay()]).toUpperCase());
            buttonNewTime.setText(timeFormat.format(date_));

            // Selects the index of the record's category name. If the name no longer exists, the
            // earlier index stays selected while the record's name is still shown.
            for (int i = 0; i < arr_category.size(); i++) {
                if (arr_category.get(i).getName().equals(Record.getCategory())) {
                    SelectedCategoryIndex = i;
                    break;
                }
            }
            spinnerCategory.setText(Record.getCategory());
            CategoryNote = Record.getCategory();

            // start loading photos
            if (Record.getRecordAdCount() != 0) {

                GalleryLayout.setVisibility(View.VISIBLE);
                add_record_collection additesRecord = new add_record_collection(dba);

                myImageIdsArrayList.addAll(additesRecord.GetAddRecordsValueArray(Record.getRecordId(),"photo"));
                for(int i = 0;i<additesRecord.getCount();i++) myImageBitmapArrayList.add(null);

                mImageAdapter = new ImageAdapter(this);
                gallery_.setAdapter(mImageAdapter);

                addImageTask = new AddImageTask();
                addImageTask.execute(Record.getRecordAdCount());

                textViewPhotoInfo.setText(getResources().getString(R.string.LoadingPhotosString) + "(0/" + Record.getRecordAdCount() + ")");
                AddImageTask addImageTask = new AddImageTask();
                addImageTask.execute(Record.getRecordAdCount());
            }

            mTagsArrayList = Record.getTags();
            if (mTagsArrayList!=null && mTagsArrayList.size()>0) {
                SelectedTags = "";
                // Tags are joined with the separator plus a space, and TagsNote takes the same
                // text, so EntryIsChanged starts out false.
                String separate_tags = Funcs.separate_tags + " ";
                for(int i = 0; i<mTagsArrayList.size();i++) {
                    SelectedTags = SelectedTags + mTagsArrayList.get(i);
                    if (i<mTagsArrayList.size() - 1) SelectedTags = SelectedTags + separate_tags;
                }
                TagsNote = SelectedTags;
                textEditSetTag.setText(SelectedTags);
            }
        }

        // Runs while dba is still open, then closes the connection used for the whole load.
        loadTags();
        dba.close();
    }

    /**
     * Acts only once the last bitmap slot is decoded. Rotation opens the preview and is limited to
     * files under PrivateDiary_DIR. Deletion asks for confirmation, deletes such a file from
     * storage, removes both list entries and saves. It hides the gallery when no photos remain.
     */
    public void ClickAddedPhoto(final int position) {

        if (myImageBitmapArrayList.get(myImageBitmapArrayList.size() - 1) != null) {
            final manage_photo_dialog dialog = new manage_photo_dialog(this);
            dialog.setOwnerActivity(this);
            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface di) {
                            if (dialog.Action == "ChangeOrientation") {

                                if (myImageIdsArrayList.get(position).contains(PrivateDiary_DIR)) {
                                    StartPreviewImage(myImageIdsArrayList.get(position),position);
                                } else {
                                    final AlertDialog alert = new AlertDialog.Builder( newrecord.this ).create();

                                    alert.setTitle( getResources().getString(R.string.Warning) );

                                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.CancelString),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });

                                    alert.setMessage(getResources().getString(R.string.CantRotateImage));

                                    alert.show();
                                }
                            } else if (dialog.Action == "DeletePhoto") {
                                final yes_no_dialog dialog1 = new yes_no_dialog(newrecord.this, getResources().getString(R.string.Warning), getResources().getString(R.string.IsDeletePhoto), R.drawable.alert);
                                dialog1.setOwnerActivity(newrecord.this);
                                dialog1.setOnDismissListener(
                                        new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface di1) {
                                                if (dialog1.isApply) {

                                                    if (myImageIdsArrayList.get(position).contains(PrivateDiary_DIR)) {

                                                        try {
                                                            (new File(myImageIdsArrayList.get(position))).delete();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    // Both parallel lists shrink at the same index, so
                                                    // the adapter count and the save loop stay in step.
                                                    myImageIdsArrayList.remove(position);
                                                    myImageBitmapArrayList.remove(position);
                                                    mImageAdapter.notifyDataSetChanged();
                                                    SaveEntry();
                                                    if (myImageIdsArrayList.size() == 0) {
                                                        GalleryLayout.setVisibility(View.GONE);
                                                    } else if (myImageIdsArrayList.size() > 0) {
                                                        textViewPhotoInfo.setText(getResources().getString(R.string.HelpDeletePhoto));
                                                    }
                                                }
                                            }
                                        });
                                dialog1.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
                                dialog1.show();
                            }
                        }
                    });
            dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
            dialog.show();
        }
    }

    /**
     * The back key goes through the same save prompt as the close button instead of finishing
     * directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            CloseAct();
            overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a warning dialog with the given message and the alert icon.
     */
    public void showAlert(String message) {
        warning_buy_dialog dialog = new warning_buy_dialog (this, getResources().getString(R.string.Warning), message, R.drawable.alert);
        dialog.setOwnerActivity(this);
        dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        dialog.show();
    }

    /**
     * Id 1 builds the platform time picker at date_'s hours and minutes. Every other id returns
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return new TimePickerDialog(newrecord.this, myTimeSetListener,
                        date_.getHours(), date_.getMinutes(), DateFormat.is24HourFormat(this));
        }
        return null;
    }

    /**
     * Cancels thumbnail loading. If Funcs.NewDrawImageFileName names a drawing, adds it through
     * updateImages, which also saves the record. The shared name is then cleared so that the next
     * screen does not add it again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (addImageTask!=null) addImageTask.cancel(true);
        if (Funcs.NewDrawImageFileName!=null && Funcs.NewDrawImageFileName.length()>0) {
            File destination = new File(DiaryMediaDir, Funcs.NewDrawImageFileName);
            if (destination != null) {
                NewImageFilePath = destination.getAbsolutePath();
                updateImages(destination);
            }
        }
        Funcs.NewDrawImageFileName = "";
    }

    /**
     * Auto-saves changed content unless the entry was just saved for closing. With a passcode, the
     * shared timer is created once with arguments 2000 and 100. It is started only when no picker
     * or camera is open; otherwise it is just marked as working.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (!isSaveAndExit && EntryIsChanged()) {
            SaveEntry();
        }

        if (Funcs.isNeededPassCode) {
            if (Funcs.mTimer == null) {
                Funcs.mTimer = new PassCodeTimer(2000, 100);
            }
            if (!doNotStartTimerLocal) {
                Funcs.mTimer.start();
            } else if (doNotStartTimerLocal) {
                Funcs.mTimer.isWorking = true;
            }
        }
    }

    /**
     * Hands control to Funcs.PassLockerOnResume each time the screen returns, which works together
     * with the timer handled in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Funcs.PassLockerOnResume(this);
    }

    /**
     * Adapter over the activity's parallel lists. Counts come from the bitmap list, and paths come
     * from the id list.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context myContext;

        public ImageAdapter(Context c) {
            myContext = c;
        }

        public void SetItemBitmap(int position) {

            Bitmap imageBitmap;
            try {
                String FileName = "";
                int OuterWidth = 0;
                if (myImageIdsArrayList.get(position).startsWith("content://")) {
                    FileName = getRealPathFromURI(Uri.parse(myImageIdsArrayList.get(position)));
                    OuterWidth = ImgPreviewWidth;
                } else {
                    FileName = myImageIdsArrayList.get(position).replace("file://", "").replace("%20", " ");
                    OuterWidth = ImgPreviewWidth;
                }

                imageBitmap = Funcs.showImageFunc(FileName, OuterWidth, ImgPreviewHeight);
            } catch (Exception e) {
                imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo_not_found);
            }

            myImageBitmapArrayList.set(position, imageBitmap);
        }

        public void clearItems() {
        }
        /**
         * Empties one bitmap slot while keeping the list length, so the path at that index stays
         * aligned.
         */
        public void clearItem(int position) {
            myImageBitmapArrayList.set(position, null);
        }
        public int getCount() {
            return myImageBitmapArrayList.size();
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new view starts with the loading image and switches to centre-cropped display once a
         * decoded thumbnail exists for the position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final int myImgPreviewWidth = ImgPreviewWidth;
            final int myImgPreviewHeight = ImgPreviewHeight;

            if (convertView == null) {  // if it's not recycled, initialize some attributes
                ImageView imageView = new ImageView(myContext);
                imageView.setImageResource(R.drawable.loading);
                imageView.setBackgroundColor(Color.WHITE);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setLayoutParams(new Gallery.LayoutParams(myImgPreviewWidth, myImgPreviewHeight));
                Bitmap ThumbBitmap = myImageBitmapArrayList.get(position);

                if (ThumbBitmap != null) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(ThumbBitmap);
                } else {imageView.setImageResource(R.drawable.loading);}

                return imageView;
            } else {
                return (ImageView) convertView;
            }
        }
    }
}
