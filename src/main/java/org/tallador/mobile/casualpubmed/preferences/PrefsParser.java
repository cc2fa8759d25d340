package org.tallador.mobile.casualpubmed.preferences;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * A class for some strange tasks.
 */
public class PrefsParser {

	/**
	 * Forces locale change in the device.
	 * @param langToSet (language to set in).<br>
	 * @param resources - resources to change.<br>
	 */
	public static void forcechangeLocale (String langToSet, Resources resources)
	{
		if (langToSet.length() > 0 && (!langToSet.equalsIgnoreCase("nochoice"))){
			final Configuration configuration = new Configuration();
			Locale locale = null;
			if (langToSet.equals("fi")) {
				locale = new Locale("fi", "FI");
			} else {
				locale = new Locale("en", "GB");
			}
			configuration.locale = locale;
			Locale.setDefault(locale);
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
	}
}
