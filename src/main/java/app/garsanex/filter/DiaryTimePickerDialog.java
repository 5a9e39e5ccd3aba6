/*
 * Shows a title-less dialog with a time picker and a label supplied by the caller, and hands the
 * result back through public fields. The constructor seeds the picker and
 * return_hours/return_minutes with the given time. onClick sets return_OK and, only for Select,
 * copies the picker into the hour and minute fields before dismissing. Callers should check
 * return_OK after dismissal, because Cancel leaves the initial time in place.
 */
package app.garsanex.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import app.garsanex.R;

public class DiaryTimePickerDialog extends Dialog  implements
        android.view.View.OnClickListener
{
    public int return_hours;
    public int return_minutes;
    /**
     * True only after Select; any other click on a listened view resets it to false.
     */
    public Boolean return_OK=false;

    private TextView textViewShowTime;
    private Button apply_;
    private TimePicker timepicker_;

    private static SharedPreferences MenuSettings;

    public DiaryTimePickerDialog(Context context, int hours, int minutes, Boolean setIs24HourView, String ShowTime)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timepicker_dialog);

        return_hours = hours;
        return_minutes = minutes;

        timepicker_ = (TimePicker) findViewById(R.id.timePicker1);
        timepicker_.setIs24HourView(setIs24HourView);
        // getCurrentHour returns 0 to 23 even in the 12-hour view, so the hour read back on Select
        // is on the 24-hour scale either way.
        timepicker_.setCurrentHour(hours);
        timepicker_.setCurrentMinute(minutes);

        textViewShowTime = (TextView) findViewById(R.id.textViewShowTime);
        textViewShowTime.setText(ShowTime);


        apply_ = (Button) findViewById(R.id.buttonSelect);

        apply_.setOnClickListener(this);

        Button cancel_ = (Button) findViewById(R.id.buttonCancel);

        cancel_.setOnClickListener(this);

        MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);

        // Uses the same preference key as the date dialog to pick the button background.
        if (MenuSettings.getBoolean("CheckBoxTransporantButton",false)) {
            apply_.setBackgroundResource(R.drawable.button_states_tr);
            cancel_.setBackgroundResource(R.drawable.button_states_tr);
        }
        else
        {
            apply_.setBackgroundResource(R.drawable.button_states);
            cancel_.setBackgroundResource(R.drawable.button_states);
        }



    }

    @Override
    public void onClick(View v)
    {
        if (v==apply_)
        {
          return_OK=true;
          return_hours=timepicker_.getCurrentHour();
          return_minutes=timepicker_.getCurrentMinute();
        }
        else
        {
            return_OK=false;
        }

        dismiss();
    }
}
