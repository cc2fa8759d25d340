package org.tallador.mobile.casualpubmed;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.LinearLayout;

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

		Bundle extras = getIntent().getExtras();

		final LinearLayout appinfolayout = (LinearLayout) findViewById(R.id.appinfo);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

}
