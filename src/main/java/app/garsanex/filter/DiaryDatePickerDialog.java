/*
 * Shows a title-less dialog with a date picker and a label that spells out the chosen date, and
 * hands the picked date back through the public return_ fields. The constructor seeds both the
 * picker and those fields with the caller's date. The change listener only refreshes the label,
 * and onClick copies the picker into the fields when Select is pressed. Callers read the fields
 * after dismissal; Cancel leaves them at the values that were passed in.
 */
package app.garsanex.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import app.garsanex.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DiaryDatePickerDialog extends Dialog  implements
        android.view.View.OnClickListener
{
    /**
     * The month is zero-based, as in Calendar and DatePicker.
     */
    public int return_year;
    public int return_monthOfYear;
    public int return_dayOfMonth;

    private TextView textViewShowDate;
    private Calendar mCalendar;
    private String currentDateTimeString;

    private Button apply_;
    private DatePicker datepicker_;

    /**
     * Static, so each new dialog replaces the one instance shared by every dialog of this class.
     */
    private static SharedPreferences MenuSettings;

    public DiaryDatePickerDialog(Context context, int year, int monthOfYear, int dayOfMonth)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.datepicker_dialog);

        textViewShowDate = (TextView) findViewById(R.id.textViewShowDate);

        mCalendar = Calendar.getInstance();
        mCalendar.set(year, monthOfYear, dayOfMonth);
        currentDateTimeString = DateFormat.getDateInstance().format(mCalendar.getTime());

        // The pattern gives an abbreviated weekday, a two-digit day, the full month name and a
        // four-digit year in the default locale, all read from the same Calendar.
        textViewShowDate.setText(String.format(Locale.getDefault(), "%ta, %td %tB %tY", mCalendar, mCalendar, mCalendar, mCalendar));

        apply_ = (Button) findViewById(R.id.buttonSelect);

        apply_.setOnClickListener(this);

        Button cancel_ = (Button) findViewById(R.id.buttonCancel);

        cancel_.setOnClickListener(this);

        MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);

        // The preference picks the transparent or the normal button background, and defaults to
        // normal when the preference is absent.
        if (MenuSettings.getBoolean("CheckBoxTransporantButton",false)) {
            apply_.setBackgroundResource(R.drawable.button_states_tr);
            cancel_.setBackgroundResource(R.drawable.button_states_tr);
        }
        else
        {
            apply_.setBackgroundResource(R.drawable.button_states);
            cancel_.setBackgroundResource(R.drawable.button_states);
        }

        return_year=year;
        return_monthOfYear=monthOfYear;
        return_dayOfMonth=dayOfMonth;

        datepicker_ = (DatePicker) findViewById(R.id.datePicker1);
        datepicker_.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker datePicker, int return_year, int return_monthOfYear, int return_dayOfMonth) {
                        mCalendar.set(return_year, return_monthOfYear, return_dayOfMonth);
                        currentDateTimeString = DateFormat.getDateInstance().format(mCalendar.getTime());
                        textViewShowDate.setText(String.format(Locale.getDefault(),"%ta, %td %tB %tY", mCalendar, mCalendar, mCalendar, mCalendar));
                    }



                });




    }

    @Override
    public void onClick(View v)
    {
        if (v==apply_)
        {
            return_year=datepicker_.getYear();
            return_monthOfYear=datepicker_.getMonth();
            return_dayOfMonth=datepicker_.getDayOfMonth();
        }
        dismiss();
    }
}
