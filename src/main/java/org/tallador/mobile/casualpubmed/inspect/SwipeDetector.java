/*
 * Turns touch events on a view into horizontal swipe callbacks on a search results activity. The
 * constructor scales pixel thresholds by screen density into static fields. onTouch records where
 * the finger went down and, on release, compares horizontal travel against the scaled minimum to
 * call one of two activity handlers.
 */
package org.tallador.mobile.casualpubmed.inspect;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

public class SwipeDetector implements View.OnTouchListener {
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// conversion to device density-adjusted values
	private static int REL_SWIPE_MIN_DISTANCE;
	private static int REL_SWIPE_MAX_OFF_PATH;
	private static int REL_SWIPE_THRESHOLD_VELOCITY;

	private SearchresultsListActivity activity = null;
	private DisplayMetrics dm = null;

	private float downX;
	private float downY;

	private float upX;
	private float upY;

	public SwipeDetector(SearchresultsListActivity activity) {
		this.activity = activity;
		dm = activity.getResources().getDisplayMetrics();

		// At 320 dpi, 120 * 320 / 160 gives 240 pixels; because the fields are static, the last
		// detector constructed sets the values for every instance.
		REL_SWIPE_MIN_DISTANCE = (int) (SWIPE_MIN_DISTANCE * dm.densityDpi / 160.0f);
		REL_SWIPE_MAX_OFF_PATH = (int) (SWIPE_MAX_OFF_PATH * dm.densityDpi / 160.0f);
		REL_SWIPE_THRESHOLD_VELOCITY = (int) (SWIPE_THRESHOLD_VELOCITY * dm.densityDpi / 160.0f);
	}


	public void onRightToLeftSwipe() {
		activity.reactToRightToLeftSwipe();

	}

	public void onLeftToRightSwipe() {
		activity.reactToLeftToRightSwipe();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			// falls through: with no distance covered yet no swipe is detected
		}
		case MotionEvent.ACTION_UP: {
			upX = event.getX();
			upY = event.getY();

			// Positive fromX means the finger moved left, negative means it moved right.
			float fromX = downX - upX;
			float fromY = downY - upY;

			// left to right swipe
			if (Math.abs(fromX) > REL_SWIPE_MIN_DISTANCE) {
				if (fromX < 0) {
					onLeftToRightSwipe();
					// Returning true consumes the up event.
					return true;
				}

				// right to left swipe
				if (fromX > 0) {
					onRightToLeftSwipe();
					return true;
				}
			}

			return false; // no horizontal swipe
		}
		}

		// Events other than down and up, such as moves, are not consumed.
		return false;
	}

}
