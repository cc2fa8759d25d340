/*
 * Each public method builds a fresh Pusher for one job, sets its URL parameters, then runs it. The
 * job is either saving an abstract into the collection whose id is stored in preferences, or
 * loading the user's nice collections for a settings fragment or a search results activity. The
 * preferences held here are passed to every Pusher.
 */
package org.tallador.mobile.casualpubmed.push;

import android.content.Context;
import android.content.SharedPreferences;

import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.tallador.mobile.casualpubmed.preferences.SettingsPreferenceFragment;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

public class PushController {
	private SharedPreferences prefs = null;
	private Context context = null;
	
	public PushController(SharedPreferences prefs, Context context) {
		this.prefs=prefs;
		this.context=context;
	}
	
	public void doPush(PubMedAbstract pubmedabstract){
		
		// With no stored id, an empty string is passed on to the Pusher.
		String nicecollectionid = prefs.getString("prefs_nicecollection", "");
		
		Pusher pusher = new Pusher(context, Pusher.SAVINGITEM, prefs);
		// The parameters are set before run so that the request carries them.
		pusher.fixUrlParametersForPush(nicecollectionid, pubmedabstract);
		pusher.run();
	}
	
	/**
	 * Loads the nice collections of the user for a SettingsPreferenceFragment.
	 * @param settingsPreferenceFragment Fragment from which this was invoked from.
	 */
	public void loadNicecollections(SettingsPreferenceFragment settingsPreferenceFragment) {
		
		Pusher pusher = new Pusher(settingsPreferenceFragment, Pusher.LOADNICECOLLECTIONS, prefs);
		pusher.fixUrlParametersForLoadNicecollections();
		pusher.run();
	}

	/**
	 * Same job as the fragment overload, with the activity given to the Pusher instead.
	 */
	public void loadNicecollections(SearchresultsListActivity searchresultsListActivity) {
		Pusher pusher = new Pusher(searchresultsListActivity, Pusher.LOADNICECOLLECTIONS, prefs);
		pusher.fixUrlParametersForLoadNicecollections();
		pusher.run();
	}
	
}
