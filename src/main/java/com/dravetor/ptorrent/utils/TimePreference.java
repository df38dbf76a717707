/*
 * Dialog preference that edits a time of day with a TimePicker and saves it as epoch milliseconds
 * in a long. calendar holds the value: onSetInitialValue sets it, onBindDialogView copies it into
 * the picker, and a positive close reads it back and persists it. The summary is calendar
 * formatted with the device's time format. The picker exists only after onCreateDialogView, which
 * must run before bind or close.
 */
package com.dravetor.ptorrent.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.dravetor.ptorrent.pro.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint("NewApi")
public class TimePreference extends DialogPreference {
	
    /**
     * Null until the dialog view is created.
     */
    private TimePicker timePicker = null;

    /**
     * Starts at the current date at 00:00. Only hour and minute are ever set, so date, seconds and
     * milliseconds keep their values.
     */
    private Calendar calendar;
    /**
     * Copied from calendar on bind and from the picker on a positive close.
     */
    public int hour, minute;

    public TimePreference(Context ctxt) {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        setPositiveButtonText(R.string.btn_ok); 
        setNegativeButtonText(R.string.btn_cancel);

        calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
    }

    @Override
    public CharSequence getSummary() {
        // calendar is assigned only after the superclass constructor runs, so this guards any call
        // made before then.
        if (calendar == null) {
            return null;
        }

        return DateFormat.getTimeFormat(getContext()).format(
                new Date(calendar.getTimeInMillis()));
    }

    @Override
    protected void onBindDialogView(View v) {

        super.onBindDialogView(v);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        
        // Before API 23 the older setCurrentHour and setCurrentMinute are used; from API 23
        // setHour and setMinute replace them.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            
        	timePicker.setCurrentHour(hour);
        	timePicker.setCurrentMinute(minute);
        } else {
        	
        	timePicker.setHour(hour);
        	timePicker.setMinute(minute);
        }
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        return (timePicker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
        	
        	if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();        		
        	} else {
        		hour = timePicker.getHour();
        		minute = timePicker.getMinute();
        	}
        	
            // Example: picking 07:30 sets only HOUR_OF_DAY 7 and MINUTE 30, so the stored long is
            // a full timestamp on calendar's date.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            setSummary(getSummary());
            // The summary updates first in every case, but the value is saved and change
            // notification sent only when the listener accepts the new millis.
            if (callChangeListener(calendar.getTimeInMillis())) {
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default stays a string here and onSetInitialValue parses it as milliseconds.
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, a null default falls back to the current time as a long. A non-null
        // default is used as the fallback for a persisted string, which is then parsed. A
        // non-numeric string throws NumberFormatException.
        if (restoreValue) {
            if (defaultValue == null) {
            	calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
            } else {
            	calendar.setTimeInMillis(Long.parseLong(getPersistedString((String) defaultValue)));
            }
        } else {
            if (defaultValue == null) {
            	calendar.setTimeInMillis(System.currentTimeMillis());
            } else {
            	calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
            }
        }

        setSummary(getSummary());
    }
}
