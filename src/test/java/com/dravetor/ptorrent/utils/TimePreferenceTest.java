/*
 * Puts a TimePreference keyed alarm on a PreferenceFragment in a plain Activity, opens its dialog
 * by clicking its row, sets 19:45 and confirms. It reads the stored long back through a Calendar
 * and checks the summary. A second TimePreference on the same key must then show the same summary
 * and time. The main looper is idled after each step so posted UI work has run.
 */
package com.dravetor.ptorrent.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.preference.*;
import android.view.*;
import android.widget.*;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class TimePreferenceTest {

    /**
     * Depth-first search of the view tree; returns the first TimePicker found, or null.
     */
    static TimePicker picker(View v) {
        if (v instanceof TimePicker) return (TimePicker) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TimePicker p = picker(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    /** Taps the preference's row, which opens its dialog. */
    static TimePicker open(PreferenceFragment frag, TimePreference pref) {
        ((ListView) frag.getView().findViewById(android.R.id.list)).performItemClick(null, pref.getOrder(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return picker(pref.getDialog().getWindow().getDecorView());
    }

    @Test
    public void keepsChosenTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceFragment frag = new PreferenceFragment() {};
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
        PreferenceScreen screen = frag.getPreferenceManager().createPreferenceScreen(activity);
        // again shares the key but is added to the screen only after the time is saved.
        TimePreference pref = new TimePreference(activity), again = new TimePreference(activity);
        pref.setKey("alarm");
        again.setKey("alarm");
        screen.addPreference(pref);
        frag.setPreferenceScreen(screen);
        shadowOf(Looper.getMainLooper()).idle();

        TimePicker tp = open(frag, pref);
        // Nothing is stored under alarm yet, and the picker starts at hour 0.
        assertEquals(0, (int) tp.getHour());
        tp.setHour(19);
        tp.setMinute(45);
        ((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Calendar saved = Calendar.getInstance();
        // -1 is the fallback when nothing was saved. Calendar.getInstance reads the millis in the
        // default time zone.
        saved.setTimeInMillis(screen.getSharedPreferences().getLong("alarm", -1));
        assertEquals(19, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, saved.get(Calendar.MINUTE));
        // \h matches any horizontal whitespace, such as a no-break space before PM, and the
        // replace turns it into a plain space so the text compares equal.
        assertEquals("7:45 PM", pref.getSummary().toString().replaceAll("\\h", " "));

        // a second preference on the same key reads the stored time back, into its dialog too
        screen.addPreference(again);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pref.getSummary(), again.getSummary());
        tp = open(frag, again);
        assertEquals(19, (int) tp.getHour());
        assertEquals(45, (int) tp.getMinute());
    }
}
