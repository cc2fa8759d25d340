/*
 * Integer error codes for network, I/O, argument and service failures. The fields are static but
 * not final, so any code can change a value at run time.
 */
package org.tallador.mobile.common;

public class ErrorsAndExceptions {
	public static int INETERRILLEGALARGUMENT = 5;
	public static int INETERRORCONNECTTIMEOUT = 3;
	public static int INETERRORHTTPRESPONSE = 4;
	public static int INETERRORSOCKETTIMEOUT = 2;
	public static int INETERRORUNKNOWNHOST = 1;
	public static int IOEXCEPTION = 6;
	public static int ILLEGALARGUMENTEXCEPTION = 7;	
	public static int FILENOTFOUND = 8;
	public static int GENERALERROR = 9;
	public static int POSSIBLERESTRICTEDACCESS = 10;
	public static int FLICKRNOTSPESIFICERROR = 201;
	public static int BLIPNOTSPESIFICERROR = 202;

}
