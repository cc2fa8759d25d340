/*
 * Shows the static app information screen from the appinfo layout, and passes touch events
 * unchanged to the default Activity handling.
 */
package org.tallador.mobile.casualpubmed;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * App description
 * 
 * 
 */
public class AppinfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appinfo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

}
