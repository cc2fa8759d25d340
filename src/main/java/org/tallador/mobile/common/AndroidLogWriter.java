/*
 * Writes debug messages to the Android log under the tag "applogwriter". Several methods report
 * whether a value is null, true or holds items, together with where the check was made. The
 * methods share no state. Each context-reporting method creates a Throwable only to read the
 * current call stack and logs the frames of the method that called it and of that method's caller.
 */
package org.tallador.mobile.common;

import android.util.Log;

import java.util.List;

public class AndroidLogWriter {
	
	public static void isVariableNull(Object o){		
		Log.d("applogwriter", Boolean.toString(null == o));
	}
	
	public static void isVariableNull(Object o, String text){
		// Frame 0 is this method, frame 1 the method that called it and frame 2 that method's
		// caller, so the stack must be at least three frames deep.
		StackTraceElement[] a = new Throwable().getStackTrace();		
		String myMethod = a[1].toString();
		String myCaller = a[2].toString();
		
		Log.d("applogwriter", text+" is null: "+Boolean.toString( null==o )+" (inside method \""+myMethod+"\", which was called by \""+myCaller+"\")");
	}
	
	public static void isBooleanTrue(Boolean value, String text){
		StackTraceElement[] a = new Throwable().getStackTrace();		
		String myMethod = a[1].toString();
		String myCaller = a[2].toString();
		
				
		Log.d("applogwriter", text + "is true: "+value+" (inside method \""+myMethod+"\", which was called by \""+myCaller+"\")");
	}
	
	public static void hasAtleastOneItem(List<?> list, String text){
		StackTraceElement[] a = new Throwable().getStackTrace();		
		String myMethod = a[1].toString();
		String myCaller = a[2].toString();
		
		// Any non-empty list, even one with a single item, takes the first branch; an empty list
		// takes the second and null takes the last.
		if(list!=null && list.size()>0)
			Log.d("applogwriter", text+" has more than 1 item "+" (inside method \""+myMethod+"\", which was called by \""+myCaller+"\")");
		else if(list!=null)
			Log.d("applogwriter", text+" doesn't contain any items, but it is not null "+" (inside method \""+myMethod+"\", which was called by \""+myCaller+"\")");			
		else
			Log.d("applogwriter", text+" is null "+" (inside method \""+myMethod+"\", which was called by \""+myCaller+"\")");
	}
	
	public static void traceBack(){
		StackTraceElement[] a = new Throwable().getStackTrace();
		String string = "\n---------------------\n";
		
		// Starting at index 1 skips the frame of traceBack itself, so the dump begins with its
		// caller.
		for(int idx=1; idx<a.length; ++idx)
			string+=a[idx].toString()+"\n";
		
		Log.d("applogwriter", string+"---------------------\n");
	}
	
	public static void write(String message){
		Log.d("applogwriter", message);
	}
	
	
}
