/*
 * Two integer codes for XML parsing failures: a malformed URL and a document error.
 */
package org.tallador.mobile.common;

public class XMLParserErrorcode {
	public static int MALFORMEDURLEXCEPTION = 1;
	public static int DOCUMENTEXCEPTION = 2;
}
