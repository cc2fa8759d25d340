package org.tallador.mobile.casualpubmed.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tallador.mobile.casualpubmed.R;
import org.tallador.mobile.casualpubmed.entity.Nicecollection;
import org.tallador.mobile.casualpubmed.push.PushController;

/**
 * A listener and the related background processing and validations for preferences/settings screen.
 *
 */
public class SettingsPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	// core class level variables:
	private PreferenceScreen ps = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setSummaries needs the preferences loaded from R.xml.settings first, because
		// findPreference returns nothing before that.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		this.ps = getPreferenceScreen();
		setSummaries();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is only registered while the fragment is resumed. Changes made while paused
		// do not update summaries here; onCreate's setSummaries covers the stored state.
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		// This pairs with the registration in onResume so the listener never outlives the visible
		// screen.
		super.onPause();
		this.getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each handler copies the widget's value into the "applicationwideprefs" file, which
		// setSummaries reads back. The sharedPreferences argument is not used for this.
		SharedPreferences prefs = getActivity().getSharedPreferences("applicationwideprefs",
		        Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		// summary shown when nothing has been chosen:
		String prefs_default_nochoice = getResources().getString(R.string.prefs_default_nochoice);

		if (key.equalsIgnoreCase("prefs_sorting")){
			ListPreference o = (ListPreference) findPreference("prefs_sorting");
			// A null value, an empty value and "nochoice" all show the default "no choice"
			// summary. Otherwise the summary is the displayed entry, not the stored value.
			if ((o.getValue() == null) || (o.getValue().length() <= 0)
					|| (o.getValue().equalsIgnoreCase("nochoice"))) {
				o.setSummary(prefs_default_nochoice);
			} else {
				o.setSummary(o.getEntry());
			}
			prefsEditor.putString("prefs_sorting", o.getValue());
			prefsEditor.commit();
////////////////// medline citation status //////////////////
		} else if (key.equalsIgnoreCase("prefs_medlinecitationstatus")){
			ListPreference o = (ListPreference) findPreference("prefs_medlinecitationstatus");
			if ((o.getValue() == null) || (o.getValue().length() <= 0)
					|| (o.getValue().equalsIgnoreCase("nochoice"))) {
				o.setSummary(prefs_default_nochoice);
			} else {
				o.setSummary(o.getEntry());
			}
			prefsEditor.putString("prefs_medlinecitationstatus", o.getValue());
			prefsEditor.commit();
////////////////// UI language //////////////////
		} else if (key.equalsIgnoreCase("prefs_uilanguage")){
			ListPreference o = (ListPreference) findPreference("prefs_uilanguage");
			if ((o.getValue() == null) || (o.getValue().length() <= 0)
					|| (o.getValue().equalsIgnoreCase("nochoice"))) {
				o.setSummary(prefs_default_nochoice);
			} else {
				o.setSummary(o.getEntry());
			}
			prefsEditor.putString("prefs_uilanguage", o.getValue());
			prefsEditor.commit();
			// change locale:
			PrefsParser.forcechangeLocale(prefs.getString("prefs_uilanguage", ""), getResources());
			////////////////// nice collection //////////////////
		} else if (key.equalsIgnoreCase("prefs_nicecollection")){
			ListPreference o = (ListPreference) findPreference("prefs_nicecollection");
			if ((o.getValue() == null) || (o.getValue().length() <= 0)
					|| (o.getValue().equalsIgnoreCase("nochoice"))) {
				o.setSummary(prefs_default_nochoice);
			} else {
				o.setSummary(o.getEntry());
			}
			prefsEditor.putString("prefs_nicecollection", o.getValue());
			prefsEditor.commit();
			////////////////// username //////////////////
		} else if (key.equalsIgnoreCase("prefs_loginname")){
			// if the user name has been entered:
			EditTextPreference o = (EditTextPreference) findPreference("prefs_loginname");
			// Empty text shows the emptytextvalue placeholder instead of a blank summary.
			if (o.getText().length() > 0) {
				o.setSummary(o.getText());
			} else {
				o.setSummary(R.string.emptytextvalue);
			}
			prefsEditor.putString("prefs_loginname", o.getText());
			// commit writes synchronously, so the reads just below see the new login name together
			// with the stored session code.
			prefsEditor.commit();
			// attempt asynch fetch of nice collections
			String prefs_loginname= prefs.getString("prefs_loginname", "");
			String prefs_sessioncode= prefs.getString("prefs_sessioncode", "");

			//setup the nice collection and passthrough components:
			ListPreference nicecollections = (ListPreference) findPreference("prefs_nicecollection");
			ListPreference passthroughs = (ListPreference) findPreference("prefs_passthrough");

			// are both login name and session code set?
					if ((prefs_loginname.length() > 0)&&(prefs_sessioncode.length()>0)) {
				// both login name and session code set, query for nice collections		
						PushController pc = new PushController(prefs, this.getContext());
						// This runs only when both credentials are non-empty. The fetched
						// collections reach this fragment through the passed reference.
						pc.loadNicecollections(this);
					} else {
					// session code and/or loginname are empty, disable components related to push
					nicecollections.setEnabled(false);
					passthroughs.setEnabled(false);
						// now set empty options:
						String [] nicecolTitlesEmpty= {};
						String [] nicecolIdsEmpty = {};
						// With either credential missing, the collection list is emptied so no
						// collections from an earlier login stay selectable.
						nicecollections.setEntries(nicecolTitlesEmpty); // displayed to user
						nicecollections.setEntryValues(nicecolIdsEmpty);
					}
			////////////////// session code //////////////////
		} else if (key.equalsIgnoreCase("prefs_sessioncode")){
			// if the session code has been entered:
			EditTextPreference o = (EditTextPreference) findPreference("prefs_sessioncode");
			if (o.getText().length() > 0) {
				o.setSummary(o.getText());
			} else {
				o.setSummary(R.string.emptytextvalue);
			}

			prefsEditor.putString("prefs_sessioncode", o.getText());
			prefsEditor.commit();

			// attempt asynch fetch of nice collections
			String prefs_loginname= prefs.getString("prefs_loginname", "");
			String prefs_sessioncode= prefs.getString("prefs_sessioncode", "");

			//setup the nice collection and passthrough components:
			ListPreference nicecollections = (ListPreference) findPreference("prefs_nicecollection");
			ListPreference passthroughs = (ListPreference) findPreference("prefs_passthrough");

			// a changed session code disables the passthrough
			passthroughs.setEnabled(false);

			// are both login name and session code set?
					if ((prefs_loginname.length() > 0)&&(prefs_sessioncode.length()>0)) {
						// both login name and session code set, query for nice collections
						PushController pc = new PushController(prefs, this.getContext());
						// This fetches again for the new session code. The passthrough stays
						// disabled until setSummaries runs again.
						pc.loadNicecollections(this);
					} else {
					// session code and/or loginname are empty, disable components related to push
					nicecollections.setEnabled(false);
					passthroughs.setEnabled(false);
					// now set empty options:
					String [] nicecolTitlesEmpty= {};
					String [] nicecolIdsEmpty = {};

					nicecollections.setEntries(nicecolTitlesEmpty); // displayed to user
					nicecollections.setEntryValues(nicecolIdsEmpty);
					}
////////////////// passthrough //////////////////
		} else if (key.equalsIgnoreCase("prefs_passthrough")){
			ListPreference o = (ListPreference) findPreference("prefs_passthrough");
			if ((o.getValue() == null) || (o.getValue().length() <= 0)
					|| (o.getValue().equalsIgnoreCase("nochoice"))) {
				o.setSummary(prefs_default_nochoice);
			} else {
				o.setSummary(o.getEntry());
			}
			prefsEditor.putString("prefs_passthrough", o.getValue());
			prefsEditor.commit();
////////////////// proxy usage //////////////////
		} else if (key.equalsIgnoreCase("prefs_useproxy")){
			// nothing to store for the proxy setting
		}
	}

	/**
	 * Sets the summary texts for all entries within preferences if necessary.
	 */
	private void setSummaries() {
		SharedPreferences prefs = getActivity().getSharedPreferences("applicationwideprefs",
		        Context.MODE_PRIVATE);
		String prefs_default_nochoice = getResources().getString(R.string.prefs_default_nochoice);

		// sorting:
		ListPreference o = (ListPreference) findPreference("prefs_sorting");
		String prefs_sorting = prefs.getString("prefs_sorting", "");
		if ((prefs_sorting.length() <= 0)
		        || (prefs_sorting.equalsIgnoreCase("nochoice"))) {
			o.setSummary(prefs_default_nochoice);
		} else {
			String [] sortingvalues = getResources().getStringArray(R.array.prefs_sorting);
			List<String> sortingvaluesList = Arrays.asList(getResources().getStringArray(R.array.prefs_sorting_values));
			// The display array and the values array must be parallel and in the same order, and
			// the stored value must appear in the values array. The same rule holds for every list
			// below that looks up its summary this way.
			o.setSummary(sortingvalues[sortingvaluesList.indexOf(prefs_sorting)]);
		}
		// medline citation status:
		o = (ListPreference) findPreference("prefs_medlinecitationstatus");
		String prefs_medlinecitationstatus = prefs.getString("prefs_medlinecitationstatus",
		        "");
		if ((prefs_medlinecitationstatus.length() <= 0)
		        || (prefs_medlinecitationstatus.equalsIgnoreCase("nochoice"))) {
			o.setSummary(prefs_default_nochoice);
		} else {
			String [] medlinecitationstatusvalues = getResources().getStringArray(R.array.prefs_medlinecitationstatus);
			List<String> medlinecitationstatusvaluesList = Arrays.asList(getResources().getStringArray(R.array.prefs_medlinecitationstatus_values));
			o.setSummary(medlinecitationstatusvalues[medlinecitationstatusvaluesList.indexOf(prefs_medlinecitationstatus)]);
		}
////////////////// UI language //////////////////
		o = (ListPreference) findPreference("prefs_uilanguage");
		String prefs_uilanguage = prefs.getString("prefs_uilanguage",
		        "");
		if ((prefs_uilanguage.length() <= 0)
		        || (prefs_uilanguage.equalsIgnoreCase("nochoice"))) {
			o.setSummary(prefs_default_nochoice);
		} else {
			String [] uilanguagevalues = getResources().getStringArray(R.array.prefs_uilanguage);
			List<String> uilanguagevaluesList = Arrays.asList(getResources().getStringArray(R.array.prefs_uilanguage_values));
			o.setSummary(uilanguagevalues[uilanguagevaluesList.indexOf(prefs_uilanguage)]);
		}
		// change locale:
		PrefsParser.forcechangeLocale(prefs.getString("prefs_uilanguage", ""), getResources());
		
 		// user name:
		EditTextPreference etxtpref = (EditTextPreference) findPreference("prefs_loginname");
		String prefs_loginname = prefs.getString("prefs_loginname", "");
		if (prefs_loginname.length() > 0) {
			// The widget text is set from the file so the edit dialog opens with the stored value.
			etxtpref.setText(prefs_loginname);
			etxtpref.setSummary(prefs_loginname);
		} else {
			etxtpref.setText("");
			etxtpref.setSummary(R.string.emptytextvalue);
		}
		// session code:
		EditTextPreference etxtprefsc = (EditTextPreference) findPreference("prefs_sessioncode");
		String prefs_sessioncode = prefs.getString("prefs_sessioncode", "");
		if (prefs_sessioncode.length() > 0) {
			etxtprefsc.setText(prefs_sessioncode);
			etxtprefsc.setSummary(prefs_sessioncode);
		} else {
			etxtprefsc.setText("");
			etxtprefsc.setSummary(R.string.emptytextvalue);
		}

	/////////////////////
		ListPreference nicecollections = (ListPreference) findPreference("prefs_nicecollection");
		String prefs_nicecollection = prefs.getString("prefs_nicecollection", "");
		// if nice collection has been used, set acceptable values

		String nicecollectionsJson= prefs.getString("nicecollectionsJson", "");

		List<Nicecollection> fetchedNicecollections= new ArrayList<Nicecollection>();

		// Parsing is skipped for an empty string, "[]" or a "parameter error" text. A "no rights"
		// text still goes to Gson and is caught by the fallback below.
		if (!(nicecollectionsJson.equals("") || nicecollectionsJson.equals("[]") || nicecollectionsJson.contains("parameter error"))) {
			// if nice collections have been fetched, bind them here:
			Gson gson = new Gson();
			Type nicecollectionListType = new TypeToken<List<Nicecollection>>(){}.getType();
			try {
				fetchedNicecollections =  gson.fromJson(nicecollectionsJson, nicecollectionListType);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				// Unreadable JSON becomes an empty list, so the "no choice" branch below is taken.
				fetchedNicecollections = new ArrayList<Nicecollection>();
			}
		}
		// set info:
		if (nicecollectionsJson.equals("") || nicecollectionsJson.equals("[]") || nicecollectionsJson.contains("parameter error") || nicecollectionsJson.contains("no rights")
				|| fetchedNicecollections.isEmpty()) {
			// if no nice collection preferences have been set, an error occurred or the stored text could not be read, set the "no choice" value only:
			String [] nicecolTitles = new String[1];
			// The list always keeps one selectable entry whose title is the "no choice" text and
			// whose stored value is "nochoice". This way the summary and the stored value match
			// the other lists' "no choice" handling.
			nicecolTitles[0] = getResources().getString(R.string.prefs_default_nochoice);
			String [] nicecolIds = new String[1];
			nicecolIds[0] = "nochoice";

			nicecollections.setSummary(nicecolTitles[0]); // displayed to user
			nicecollections.setEntries(nicecolTitles); // displayed to user
			nicecollections.setEntryValues(nicecolIds); // actual id value, stored after user choice
		} else {
			// else if nice collections were fetched, then set them here:
			String [] nicecolTitles = new String[fetchedNicecollections.size()];
			String [] nicecolIds = new String[fetchedNicecollections.size()];
			// Titles and ids are filled by the same index, so the id at position i maps to the
			// title at position i. The summary lookup by id depends on this.
			for (int i = 0; i < fetchedNicecollections.size(); i++) {
				Nicecollection nicecoll = fetchedNicecollections.get(i);

				nicecolTitles[i] = nicecoll.getTitle();
				nicecolIds[i] = nicecoll.getId();
			}

			// set up display:
			List<String> nicecolIdsList = Arrays.asList(nicecolIds);
			// A stored id that is not among the fetched collections also shows the "no choice"
			// summary, which keeps indexOf from returning -1.
			if ((prefs_nicecollection.length() <= 0)
					|| (prefs_nicecollection.equalsIgnoreCase("nochoice")) || !nicecolIdsList.contains(prefs_nicecollection)) {
				nicecollections.setSummary(prefs_default_nochoice);
			} else {
				nicecollections.setSummary(nicecolTitles[nicecolIdsList.indexOf(prefs_nicecollection)]);
			}
			nicecollections.setEntries(nicecolTitles); // displayed to user
			nicecollections.setEntryValues(nicecolIds); // actual id value, stored after user choice
		}
		// If username or session code has not been provided, do not enable the Nice collection picker.

		if ((prefs_loginname.length() <= 0)||(prefs_sessioncode.length() <= 0)) {
			// The nice collection picker is enabled only when both the login name and the session
			// code are non-empty.
			nicecollections.setEnabled(false);
		} else {
			nicecollections.setEnabled(true);
		}

		// passthrough:
		o = (ListPreference) findPreference("prefs_passthrough");
		String prefs_passthrough = prefs.getString("prefs_passthrough",
				"");
		if ((prefs_passthrough.length() <= 0)
				|| (prefs_passthrough.equalsIgnoreCase("nochoice"))) {
			o.setSummary(prefs_default_nochoice);
		} else {
			String [] passthroughvalues = getResources().getStringArray(R.array.prefs_passthrough);
			List<String> passthroughvaluesList = Arrays.asList(getResources().getStringArray(R.array.prefs_passthrough_values));
			o.setSummary(passthroughvalues[passthroughvaluesList.indexOf(prefs_passthrough)]);

		}
		// If username, session code or nice collection has not been provided, do not enable the passthrough.

		if ((prefs_loginname.length() <= 0)||(prefs_sessioncode.length() <= 0) ||(prefs_nicecollection.length() <= 0)) {
			// A stored "nochoice" value is not empty, so it counts as a chosen nice collection
			// here.
			o.setEnabled(false);
		} else {
			o.setEnabled(true);
		}
	}

}
