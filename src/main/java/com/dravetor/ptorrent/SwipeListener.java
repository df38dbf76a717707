/*
 * Touch listener that turns a press and release into a swipe direction and reports it to the host
 * activity through SwipeCallback. It stores the down coordinates on ACTION_DOWN and compares them
 * with the up coordinates on ACTION_UP against the threshold.
 */
package com.dravetor.ptorrent;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Swipe gesture recognizer.
 */
public final class SwipeListener implements View.OnTouchListener {

	public static final class Direction {
		public static final int LEFT = 1;

		public static final int RIGHT = 2;

		public static final int UP = 3;

		public static final int DOWN = 4;

		private static final int[] ALL = new int[]{LEFT, RIGHT, UP, DOWN};

		public static int[] getAll() {
			return ALL.clone();
		}

		protected Direction() {
			super();
		}
	}

	public interface SwipeCallback {
		/**
		 * @param direction one of Direction constants
		 */
		void onSwipe(int direction);
	}

	private Activity ctx;

	// Used for OnTouchListener
	private float downX;

	private float downY;

	private float upX;

	private float upY;
	private int swipeThreshold;
	SwipeCallback swipeCallback;

	/**
	 * @param threshold required threshold to activate gesture recognition
	 */
	public SwipeListener(Activity ctx, int threshold) {
		super();

		this.ctx = ctx;

		try {
			// If the activity does not implement SwipeCallback, the failure is only logged and
			// swipeCallback stays null.
			swipeCallback = (SwipeCallback) ctx;
		} catch (final ClassCastException e) {
			PTorrentApplication.logException(e);
		}

		swipeThreshold = threshold;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			// Returning true claims the gesture, so the matching ACTION_UP reaches this listener.
			return true;
		}
		case MotionEvent.ACTION_UP: {
			upX = event.getX();
			upY = event.getY();

			// Deltas are down minus up, so a negative value means the finger moved right or down.
			// Example with threshold 100: down x 100 and up x 250 give deltaX -150, beyond 100, so
			// RIGHT. Horizontal wins, and vertical is only checked when the absolute deltaX is at
			// most the threshold.
			float deltaX = downX - upX;
			float deltaY = downY - upY;

			// Horizontal movement
			if (Math.abs(deltaX) > swipeThreshold) {
				if (deltaX < 0) {
					// Swipe right
					swipeCallback.onSwipe(SwipeListener.Direction.RIGHT);
					return true;
				}
				if (deltaX > 0) {
					// Swipe left
					swipeCallback.onSwipe(SwipeListener.Direction.LEFT);
					return true;
				}

			} else if (Math.abs(deltaY) > swipeThreshold) {
				// Vertical movement
				if (deltaY < 0) {
					// Swipe down
					swipeCallback.onSwipe(SwipeListener.Direction.DOWN);
					return true;
				}
				if (deltaY > 0) {
					// Swipe up
					swipeCallback.onSwipe(SwipeListener.Direction.UP);
					return true;
				}
			}

			return false; // no gesture detected
		}
		}

		return false;
	}
}
