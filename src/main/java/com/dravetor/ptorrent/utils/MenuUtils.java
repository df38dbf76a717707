package com.dravetor.ptorrent.utils;

import android.app.Activity;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

public final class MenuUtils {

	public static void applyShowAsAction(Activity activity, Menu menu) {
		
		Display display = activity.getWindowManager().getDefaultDisplay();

		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);

		// Screen width in dp, divided into 60dp slots
		int maxCount = outMetrics.widthPixels * 160 / outMetrics.densityDpi / 60;
		
		// One slot is held back. For example, a 1080px screen at 480dpi is 360dp, which gives 6
		// slots, so 5 items show as actions.
		maxCount = maxCount - 1;			
		int cnt = menu.size();		

		for (int i = 0; i < cnt; i++) {

			MenuItem item = menu.getItem(i);
			if (!item.isVisible()) {
				MenuItemCompat.setShowAsAction(item, 0);
			} else {
				if (maxCount > 0) {
					// The values are the MenuItem constants: 2 is always, 1 is if room and 0 is
					// never.
					MenuItemCompat.setShowAsAction(item, 2);
					maxCount -= 1;
				} else {
					MenuItemCompat.setShowAsAction(item, 1);
				}
			}
		}
	}
}
