/*
 * Sets the action-bar placement of each menu item from the screen width in dp. Visible items take
 * the reserved slots as always-shown, later visible items show only if there is room, and hidden
 * items never show.
 */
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
		
		// One slot is held back. Example: 1080 px at 480 dpi is 360 dp, which gives 6 slots, so 5
		// items are always shown.
		maxCount = maxCount - 1;			
		int cnt = menu.size();		

		for (int i = 0; i < cnt; i++) {

			MenuItem item = menu.getItem(i);
			if (!item.isVisible()) {
				MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
			} else {
				if (maxCount > 0) {
					MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
					maxCount -= 1;
				} else {
					MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}
			}
		}
	}
}
