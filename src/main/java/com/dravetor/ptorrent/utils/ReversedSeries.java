/*
 * XY series whose x values count down from 24 by index, with a helper that reads the largest y
 * value.
 */
package com.dravetor.ptorrent.utils;

import com.androidplot.util.SeriesUtils;
import com.androidplot.xy.SimpleXYSeries;

public final class ReversedSeries extends SimpleXYSeries {
    
   public ReversedSeries(String series) {
         super(series);
   }

   @Override
   public final Number getX(int index) {
         // Stored x values are ignored: index 0 maps to 24 and index 24 maps to 0.
         return 24 - index;
   }

   public final Number getMaxValue() {
       // The read is wrapped in the same before/after calls a plot draw makes, and the finally
       // runs onAfterDraw even if minMax throws.
       onBeforeDraw(null, null);      
	    try {
			return SeriesUtils.minMax(getyVals()).getMax();
	    } finally {
            onAfterDraw(null, null);
        }
   }   
}
