/*
 * Shows PubMed search results as a list and, when the layout has a details frame, the chosen
 * abstract beside it; otherwise it opens InspectorActivity for that abstract. Each search or
 * detail fetch creates a new FetchController, which later calls back searchCallback or
 * getMoreDetailsCallback; those calls fill the nested TitlesFragment's adapter or show the item.
 * The fragment and the activity read each other's private state: the fragment uses the activity's
 * preferredlanguage, fragmentManager and details-frame flag, and the activity uses the fragment's
 * adapter and items. Result codes from InspectorActivity switch the document language, move the
 * selection by swipe or open a URL, and the count, language and list are kept across recreation
 * through saved instance state.
 */
package org.tallador.mobile.casualpubmed.search;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.tallador.mobile.casualpubmed.AppinfoActivity;
import org.tallador.mobile.casualpubmed.R;
import org.tallador.mobile.casualpubmed.SearchinputDialogFragment;
import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.tallador.mobile.casualpubmed.fetch.FetchController;
import org.tallador.mobile.casualpubmed.inspect.InspectorActivity;
import org.tallador.mobile.casualpubmed.preferences.PrefsParser;
import org.tallador.mobile.casualpubmed.push.PushController;

/**
 * Activity which presents a list of the search results and perhaps also the detailed item contents, if there is enough room on the screen for
 * two fragments (e.g. on horizontally placed tablet.)
 */
public class SearchresultsListActivity extends FragmentActivity {
	/**
	 * De facto the list fragment containing the search result entries.
	 */
	public static class TitlesFragment extends ListFragment {
		/**
		 * Host activity, set through setActivity from the activity's onCreate; showDetails,
		 * reloadItem and onActivityCreated all go through it.
		 */
		private SearchresultsListActivity activity = null;
		/**
		 * Set only by prepareAdapter; while it is null, every navigation and reload method does
		 * nothing.
		 */
		private SearchresultsClickableListAdapter adapter = null;
		/**
		 * Same list the adapter shows; selection moves scan it for the entry whose pmid equals the
		 * adapter's last id.
		 */
		private List<PubMedAbstract> items = new ArrayList<PubMedAbstract>();
		/**
		 * Selection flag per pmid, shared with the adapter and saved alongside the items.
		 */
		private Map<Integer,Boolean> idSelections = new LinkedHashMap<Integer,Boolean>();
		
		/**
		 * Builds a new adapter each time and binds it directly to the ListView, replacing the
		 * placeholder set in onActivityCreated. The items and idSelections passed in may be null,
		 * as searchCallback does for an empty result, and are stored as they are.
		 */
		public void prepareAdapter(SearchresultsListActivity activity, List<PubMedAbstract> items,
		                           Map<Integer,Boolean> idSelections) {
			SearchresultsClickableListAdapter adapter = new SearchresultsClickableListAdapter
			         (activity, R.layout.searchresultrow, items, idSelections);
            // Stores the adapter in the field that the navigation methods check, before the list
            // is bound.
            setAdapter(adapter);
            getListView().setAdapter(adapter);
			this.items = items;
			this.idSelections = idSelections;
			adapter.notifyDataSetChanged();
		}
		
		public void setActivity(SearchresultsListActivity activity) {
			this.activity = activity;
		}
		
		public void setAdapter(SearchresultsClickableListAdapter adapter) {
			this.adapter = adapter;
		}
		
		/**
		 * Called when chosen document languages have changed so that the same item is again shown with the new preference
		 * (if possible.)
		 * @param preferredlanguage Chosen preferred document language code.
		 */
		public void reloadItem(String preferredlanguage) {		
			// Writes straight into the activity's temporary language, so the next showDetails uses
			// it before resetting it.
			activity.preferredlanguage = preferredlanguage;
			// A last id of zero or less means nothing has been selected yet, so there is nothing
			// to reload.
			if (adapter != null && adapter.getLastid() > 0) {
				PubMedAbstract pma = null;
				for (PubMedAbstract abs : items) {
					if (abs.getPmid() == adapter.getLastid()) {
						pma = abs;
						break;
					}
				}
				// Redraws the details frame for the selected item; showDetails does nothing on
				// single-pane layouts.
				showDetails(pma);
			}
		}
		
		/**
		 * Moves the selection one entry forward. For example, with pmids 5, 8 and 9 and last id 8,
		 * the scan stops at 8, takes 9, marks 9 as selected and fetches its details. When the last
		 * entry is selected, goodabs stays null and nothing changes.
		 */
		public void loadNextItem() {
			if (adapter != null && adapter.getLastid() > 0) {
				PubMedAbstract goodabs = null;
				// An explicit iterator lets the loop take the element right after the match with a
				// second next() call.
				ListIterator<PubMedAbstract> iterator = items.listIterator();
				while (iterator.hasNext()) {
					PubMedAbstract abs = iterator.next();
					if (abs.getPmid() == adapter.getLastid()) {
						if (iterator.hasNext())
							goodabs = iterator.next();
						break;
					}
				}
				if (goodabs != null) {
					adapter.changeSelection(goodabs.getPmid());
					adapter.notifyDataSetChanged();
					SearchresultsListActivity searchresultslistactivity =
					 (SearchresultsListActivity)getActivity();
					// The details are fetched again instead of reusing the list entry;
					// getMoreDetailsCallback then shows the fetched item.
					searchresultslistactivity.getMoreDetails(goodabs);
				}
			}
		}	
		
		/**
		 * Moves the selection one entry back by remembering the entry seen before each step. With
		 * pmids 5, 8 and 9 and last id 8, previousabs is 5 when 8 matches, so 5 is selected and
		 * fetched. When the first entry is selected, previousabs is still null and nothing
		 * changes.
		 */
		public void loadPrevious() {
			if (adapter != null && adapter.getLastid() > 0) {
				PubMedAbstract goodabs = null;
				PubMedAbstract previousabs = null;
				ListIterator<PubMedAbstract> iterator = items.listIterator();
				while (iterator.hasNext()) {
					PubMedAbstract abs = iterator.next();
					if (abs.getPmid() == adapter.getLastid()) {
						goodabs = previousabs;
						break;
					}
					previousabs = abs;
				}
				if (previousabs != null) {
					adapter.changeSelection(previousabs.getPmid());
					adapter.notifyDataSetChanged();
					SearchresultsListActivity searchresultslistactivity =
					 (SearchresultsListActivity)getActivity();
					searchresultslistactivity.getMoreDetails(goodabs);
				}
			}
		}
		
		/**
		 * Restores the list after recreation; prepareAdapter here uses the activity field that the
		 * hosting activity's onCreate sets through setActivity.
		 */
		@Override
		public void onActivityCreated(Bundle state) {
			super.onActivityCreated(state);
			// An empty placeholder adapter gives the ListView something to show before any search
			// has run.
			String[] dummydata = new String[0];
			setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.searchresultrow, dummydata));
			
			getListView().setDivider(getResources().getDrawable(R.drawable.divider));
			getListView().setCacheColorHint(Color.TRANSPARENT);
			
			if (state != null) {
				// The casts rely on onSaveInstanceState having stored these keys with these types.
				List<PubMedAbstract> oldresultitems = (List<PubMedAbstract>)state.getSerializable("items");
				Map<Integer,Boolean> oldselections = (Map<Integer,Boolean>)state.getSerializable("idSelections");
				prepareAdapter(activity, oldresultitems, oldselections);
				// Restores which row was selected, so onResume can show that item again in the
				// details frame.
				adapter.setLastpmid(state.getInt("lastid"));
				adapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * After a rotation or a return to this screen, puts the selected abstract back into the
		 * details frame.
		 */
		@Override
		public void onResume() {
			super.onResume();
			if (adapter != null && adapter.getLastid() > 0) {
				PubMedAbstract pma = null;
				for (PubMedAbstract abs : items) {
					if (abs.getPmid() == adapter.getLastid()) {
						pma = abs;
						break;
					}
				}
				showDetails(pma);
			}
		}

		/**
		 * Nothing is saved until an adapter exists, so a restore with no search yet leaves the
		 * placeholder list in place.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			if (adapter != null) {
                outState.putInt("lastid", adapter.getLastid());
		        // The cast relies on the list and map being serializable; the map from pickupIds
		        // is a LinkedHashMap.
		        outState.putSerializable("items", (Serializable)items);
				outState.putSerializable("idSelections", (Serializable)idSelections);
			}
		}
		
		/**
		 * Shows the given item in the details frame, if there is one on the screen.
		 */
		public void showDetails(PubMedAbstract item) {
			if (activity.isDetailsframefound()) {
				InspectorActivity.DetailsFragment detailsFragment =
				      InspectorActivity.DetailsFragment.newInstance(item);
				// Adds the language to the arguments that newInstance created, instead of
				// replacing them.
				Bundle arguments = detailsFragment.getArguments();
				arguments.putString("preferredlanguage", activity.preferredlanguage);
				detailsFragment.setArguments(arguments);
				// The language override applies to this one display; after it, the value from the
				// stored preferences is used again.
				activity.resetTemporaryPreferredlanguage();
				FragmentTransaction ft = activity.fragmentManager.beginTransaction();
				ft.replace(R.id.detailsframe, detailsFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		}
	}

	/**
	 * Self reference used where code needs the activity explicitly, as in the dialog setup and
	 * onActivityResult.
	 */
	private SearchresultsListActivity activity = null;
	private FragmentManager fragmentManager = null;
	private TitlesFragment titlesfragment = null;
	private InspectorActivity.DetailsFragment detailsfragment = null;
	/**
	 * True only when the inflated layout contains a details frame, that is, in the two-pane
	 * layout.
	 */
	private boolean detailsframefound = false;
	/**
	 * Total hit count reported by the last search, used to rebuild the information text after a
	 * locale change or a restore.
	 */
	private long count = 0;
	SearchinputDialogFragment dialogFragment = null;
	/**
	 * Tells onResume whether the information text and rows need rebuilding in the current
	 * language.
	 */
	private boolean searchhasbeenused = false;
	/**
	 * Per-display document language; it starts as the stored preference and is overridden by
	 * InspectorActivity result codes.
	 */
	private String preferredlanguage = "";
	/**
	 * Latest controller; onSaveInstanceState reads a non-null value here as proof that a fetch was
	 * started.
	 */
	private FetchController fetchController = null;
	
	public TitlesFragment getTitlesfragment() {
		return titlesfragment;
	}

	public InspectorActivity.DetailsFragment getDetailsfragment() {
		return detailsfragment;
	}

	public SearchinputDialogFragment getDialogFragment() {
		return dialogFragment;
	}
	
	public boolean isDetailsframefound() {
		return detailsframefound;
	}
	
	/**
	 * The results fragment is declared in the layout, so it can be looked up only after
	 * setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		activity = this;
		
		this.fragmentManager = this.getSupportFragmentManager();
		this.titlesfragment = (TitlesFragment)
		 fragmentManager.findFragmentById(R.id.searchresults);
		titlesfragment.setActivity(this);
		
		detailsframefound = (findViewById(R.id.detailsframe) != null);
		
		if (savedInstanceState != null) {
			// A saved count of zero leaves a blank text, so no "0 results" line is shown before
			// any search.
			if (savedInstanceState.getLong("count") > 0) {
				String prefix = activity.getResources().getString(R.string.search_resultinfoprefix);
				String suffix = activity.getResources().getString(R.string.search_resultinfosuffix);				
				setSearchinformation(prefix + ": " +
				 Long.toString(savedInstanceState.getLong("count")) + " " + suffix);
				count = savedInstanceState.getLong("count");
			} else
				setSearchinformation(" ");
			
			searchhasbeenused = savedInstanceState.getBoolean("searchhasbeenused");
			preferredlanguage = savedInstanceState.getString("preferredlanguage");
		} else
			resetTemporaryPreferredlanguage();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Preferences related to GUI language might have been
		// changed while this Activity was paused:
		PrefsParser.forcechangeLocale(getSharedPreferences
		 ("applicationwideprefs", MODE_PRIVATE).getString("prefs_uilanguage", ""), getResources());
		// Because above might have changed the search information depending on language:
		if (searchhasbeenused) {
			// Rebuilt from the resources just re-localised, so the text follows the new UI
			// language.
			String prefix = activity.getResources().getString(R.string.search_resultinfoprefix);
			String suffix = activity.getResources().getString(R.string.search_resultinfosuffix);
			setSearchinformation(prefix + ": " + count + " " + suffix);
			// Also the row items:
			titlesfragment.adapter.notifyDataSetChanged();
		}
	}	
	
	@Override    
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    outState.putLong("count", count);
	    // Counts the search as used once any fetch has started, even if its callback has not
	    // arrived yet.
	    outState.putBoolean("searchhasbeenused", (fetchController != null || searchhasbeenused));
	    outState.putString("preferredlanguage", preferredlanguage);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		// Every branch falls through to return false.
		switch (item.getItemId()) {
			case R.id.menuitem_advancedsearch:
				dialogFragment = SearchinputDialogFragment.newInstance();
				dialogFragment.setActivity(activity);
				// Shown with the framework fragment manager, not the support one that the results
				// fragments use.
				dialogFragment.show(getFragmentManager(), "advancedsearchinputdialog");
				break;
			case R.id.menuitem_info:
				startActivity(new Intent(this, AppinfoActivity.class));
				break;
			case R.id.menuitem_settings:
				SharedPreferences applicationwideprefs = 
                 getSharedPreferences("applicationwideprefs", MODE_PRIVATE);
				// Push/pull prefs - no activities to launch:
				new PushController(applicationwideprefs, 
				 getApplicationContext()).loadNicecollections(this);
                break;
		}
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {    
		// Inflates with the application context rather than the activity itself.
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.rootmenu, menu);
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Checks the active network's connection state; with no active network it returns false
	 * without further checks.
	 */
	public boolean isOnline() {
	    ConnectivityManager conManager = 
         (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
	    if (networkInfo != null)
	        return (conManager.getActiveNetworkInfo().isConnected());
	    else
	        return false;
	}	
	
	/**
	 * Replacing the controller also makes onSaveInstanceState record that a search was used.
	 */
	public void doFetching(String searchquery) {
		// FetchController will asynchronously start downloading and parsing into PubMedAbstract entities.
		// Then it will call back a function inside this class:
		fetchController = new FetchController(this);
		// Start offset 0, result limit 50:
		fetchController.doSearch(searchquery, 0, 50);
	}
	
	public void getMoreDetails(PubMedAbstract pubmedabstract) {
		// Empties the details frame first, so the previous abstract does not stay visible while
		// the new one downloads.
		if (detailsframefound)
			cleanDetails();
		// FetchController will asynchronously start downloading and parsing into PubMedAbstract entities.
		// Then it will call back a function inside this class:
		fetchController = new FetchController(this);
		fetchController.fetchInspectpageDetails(pubmedabstract);
	}
	
	/**
	 * Fills the information text as prefix + ": " + count + " " + suffix, so a count of 123
	 * becomes prefix: 123 suffix. A null list passes nulls to the adapter instead of building
	 * selections.
	 */
	public void searchCallback(List<PubMedAbstract> pubmedabstracts, long count) {
		searchhasbeenused = true;
		this.count = count;
		String prefix = activity.getResources().getString(R.string.search_resultinfoprefix);
		String suffix = activity.getResources().getString(R.string.search_resultinfosuffix);
		setSearchinformation(prefix + ": " + count + " " + suffix);
		if (detailsframefound)
			cleanDetails();
		if (pubmedabstracts == null)
			titlesfragment.prepareAdapter(this, null, null);
		else {
			// Every hit starts out unselected.
			Map<Integer,Boolean> idSelections = pickupIds(pubmedabstracts);
			titlesfragment.prepareAdapter(this, pubmedabstracts, idSelections);
		}
	}

	/**
	 * Resets the temporary preferred document language to the one stored in the application wide preferences.
	 */
	public void resetTemporaryPreferredlanguage() {
		// Reads the same preferences file and key that the settings write, with an empty string
		// when the key is unset.
		preferredlanguage = getSharedPreferences
	     ("applicationwideprefs", MODE_PRIVATE).getString("prefs_preferredlanguage", "");
	}	
	
	/**
	 * Called when user chooses to view the document using some external browser.
	 * @param url to the "document" to be viewed.
	 */
	public void viewDocumentFromUrl(String url) {
		// The chooser asks the user which app should open the URL.
		String title = getResources().getString(R.string.title_choosebrowser);
		startActivity(Intent.createChooser
		 (new Intent(Intent.ACTION_VIEW, Uri.parse(url)), title));	
	}
	
	/**
	 * Called when an item is to be opened in the app in an InspectorActivity instead of just listing search results.
	 * Called when FetchController has got the item it was asked to from the PubMed and has parsed it to a
	 * PubMedAbstract entity object.
	 * @param pubmedabstract the fetched item, or null if nothing was got.
	 */
	public void getMoreDetailsCallback(PubMedAbstract pubmedabstract) {
		// A null result from the fetch shows nothing and leaves the current screen as it is.
		if (pubmedabstract != null) {
			if (detailsframefound)
				getTitlesfragment().showDetails(pubmedabstract);
			else {
				Intent intent = new Intent(this, InspectorActivity.class);	
				Bundle bundle = new Bundle();
				bundle.putSerializable("someitem", pubmedabstract);
				bundle.putString("preferredlanguage", preferredlanguage);
				intent.putExtras(bundle);
				// Request code 222 routes InspectorActivity's result codes to the branch in
				// onActivityResult.
				startActivityForResult(intent, 222);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 10 to 15 each pick a language and reopen the current item; for example, 11 sets
		// en. 301 and 302 are swipes, and 120 opens the fileurl extra in a browser.
		if (requestCode == 222) {
            if (resultCode == 10 || resultCode == 11 || resultCode == 12 ||
                resultCode == 13 || resultCode == 14 || resultCode == 15)
            {
                if (resultCode == 10)
                    preferredlanguage = "fi";
                else if (resultCode == 11)
                    preferredlanguage = "en";
                else if (resultCode == 12)
                    preferredlanguage = "sv";
                else if (resultCode == 13)
                    preferredlanguage = "notknown0";
                else if (resultCode == 14)
                    preferredlanguage = "notknown1";
                else if (resultCode == 15)
                    preferredlanguage = "notknown2";

                // Reopens InspectorActivity on the item selected in the list, now in the chosen
                // language.
                Intent intent = new Intent(this, InspectorActivity.class);
                PubMedAbstract choseone = null;

                int lastpmid = activity.titlesfragment.adapter.getLastid();

                if (lastpmid > 0) {
                    // Pick up again the PubMedAbstract object that was selected in details pane.
                    for (PubMedAbstract pubmedabstract : activity.titlesfragment.items)
                        if (pubmedabstract.getPmid() == lastpmid) {
                            choseone = pubmedabstract;
                            break;
                        }

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("someitem", choseone);
                    bundle.putString("preferredlanguage", preferredlanguage);
                    intent.putExtras(bundle);
                    // The new language has already been put into the bundle, so the temporary
                    // value can be reset at once.
                    activity.resetTemporaryPreferredlanguage();
                    startActivityForResult(intent, 222);
                    // Returns right away, so a language change with no selected row falls through
                    // and does nothing.
                    return;
                }
            }
            else if (resultCode == 301) {
                // A right-to-left swipe inside InspectorActivity moves to the next result.
                reactToRightToLeftSwipe();
            }
            else if (resultCode == 302) {
                // A left-to-right swipe moves back to the previous result.
                reactToLeftToRightSwipe();
            }
            else if (resultCode == 120) {
                viewDocumentFromUrl(data.getExtras().getString("fileurl"));
            }
		}
		else { // requestCode != 222
			// Any other request code is read as a scan result carrying a URL in its SCAN_RESULT
			// extra; without data there is nothing to open.
			if (data == null)
                return;
 			viewDocumentFromUrl(data.getStringExtra("SCAN_RESULT"));
		}
	}
	
	/**
	 * LinkedHashMap keeps the result order, and a pmid that occurs twice gets only one entry.
	 */
	private Map<Integer,Boolean> pickupIds(List<PubMedAbstract> pubmedabstracts) {
	    Map<Integer,Boolean> idSelections = new LinkedHashMap<Integer,Boolean>();
	    for (PubMedAbstract pubmedabstract : pubmedabstracts)
	        idSelections.put(pubmedabstract.getPmid(), false);
	    return idSelections;
	}
	
	private void setSearchinformation(String text) {
		TextView searchinformation = (TextView)findViewById(R.id.searchinformation);
		searchinformation.setText(text);		
	}
	
	/**
	 * Swaps in an empty details fragment with the same fade that showDetails uses.
	 */
	private void cleanDetails() {
		if (this.isDetailsframefound()) {
		    InspectorActivity.DetailsFragment detailsFragment = InspectorActivity.DetailsFragment.newEmptyInstance();
		    FragmentTransaction ft = fragmentManager.beginTransaction();
		    ft.replace(R.id.detailsframe, detailsFragment);
		    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		    ft.commit();
		}
	}
	
	/**
	 * Called for result code 301 from InspectorActivity.
	 */
	public void reactToRightToLeftSwipe() {
		titlesfragment.loadNextItem();
	}
	
	/**
	 * Called for result code 302 from InspectorActivity.
	 */
	public void reactToLeftToRightSwipe() {
		titlesfragment.loadPrevious();
	}
}
