package com.dravetor.ptorrent.utils;

import static org.junit.Assert.*;

import com.androidplot.xy.SimpleXYSeries;
import java.util.Arrays;
import org.junit.Test;

public class ReversedSeriesTest {

    /**
     * The timeout turns a lock that is never released into a failure instead of a hang.
     */
    @Test(timeout = 5000)
    public void xRunsBackwardsAndMaxIsLargestY() {
        ReversedSeries s = new ReversedSeries("speed");
        s.setModel(Arrays.asList(3, 9.5, -2, 7), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
        // x falls by one per index: 24 at index 0 and 21 at index 3.
        assertEquals(24, s.getX(0).intValue());
        assertEquals(21, s.getX(3).intValue());
        assertEquals(9.5, s.getMaxValue().doubleValue(), 0);
        // getMaxValue must release its read lock, or this write (same thread) never gets the lock
        s.addLast(null, 20);
        assertEquals(20, s.getMaxValue().doubleValue(), 0);
    }
}
