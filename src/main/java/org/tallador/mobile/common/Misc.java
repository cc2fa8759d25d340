/*
 * Small static text and display helpers: link styling on a TextView, joining lists into delimited
 * strings, dp-to-pixel conversion, and clipping of labels and date strings.
 */
package org.tallador.mobile.common;

import android.content.Context;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.List;

public class Misc {

	/**
	 * Strips the underline out of the URLSpans used by android's
	 * Linkify to linkify links in text.
	 * 
	 * @param textView
	 *            The TextView we want to remove underlines from.
	 */
	public static void stripUnderlines(TextView textView) {
		// The cast throws ClassCastException unless the TextView already holds Spannable text.
		Spannable textViewSpannable = (Spannable) textView.getText();
		URLSpan[] urlSpans = textViewSpannable.getSpans(0, textViewSpannable.length(), URLSpan.class);
		for (URLSpan span : urlSpans) {
			int start = textViewSpannable.getSpanStart(span);
			int end = textViewSpannable.getSpanEnd(span);
			// Each URLSpan is swapped, over the same range, for a UrlSpanNoUnderline with the same
			// URL, which turns underlining off when drawn.
			textViewSpannable.removeSpan(span);
			span = new UrlSpanNoUnderline(span.getURL());
			textViewSpannable.setSpan(span, start, end, 0);
		}
		textView.setText(textViewSpannable);
	}
	
	public static String stringListToConcattedstring(List<String> lista){
		String returnee = "";		
		
		for(String s : lista)
			returnee+=s+"; ";
		
		// Cuts at the final separator, dropping both the ';' and its trailing space: ["a","b"]
		// builds "a; b; " and returns "a; b"; an empty list yields "".
		if(returnee.lastIndexOf(";")!=-1)
			returnee = returnee.substring(0, returnee.lastIndexOf(";"));
		
		return returnee;
	}
	
	public static String idIntegerListToString(List<Integer> lista){
		String palautettava = "";
		
		for(Integer l : lista)
			palautettava+=String.valueOf(l)+",";
		
		// [1,2,3] builds "1,2,3," and the trailing comma is cut, giving "1,2,3".
		if(palautettava.lastIndexOf(",")!=-1)
			palautettava = palautettava.substring(0, palautettava.lastIndexOf(","));
		
		return palautettava;
	}
	
	
	public static int countMaxImagepixelwidth(int dp, Context ctx){
		
		// convert dp to pixels
		float scale = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest: 100 dp at density 2.625 gives 263.0,
		// returned as 263.
		return (int) (dp * scale + 0.5f);
	}
	
	public static String shortenIfNeeded(String val){
		// A 20-character value becomes its first 15 characters, trimmed of surrounding spaces,
		// plus "..."; values of 15 or fewer characters are returned as is.
		if(val.length() > 15)
			return val.substring(0, 15).trim()+"...";
		else
			return val;
	}
	
	public static String parseDate(String va) {
		if(va == null || va.length() == 0)
			va = "no date";
		else if(va.length() > 9)
			va = va.substring(0, 10);

		return va;
	}
}
