package org.tallador.mobile.common;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class UrlSpanNoUnderline extends URLSpan {

	/**
	 * A URLSpan that doesn't underline the link.
	 * 
	 * @param url
	 *            The url string
	 */
	public UrlSpanNoUnderline(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
