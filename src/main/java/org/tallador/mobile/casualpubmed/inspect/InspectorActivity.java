/*
 * Shows one PubMed abstract in full, either as a standalone screen started with the abstract in
 * its intent extras or, through the nested DetailsFragment, inside a SearchresultsListActivity.
 * Both paths inflate the same inspect layout, fill its text views with the static
 * fillContentFields, add one clickable row per link-out, and add a push button only when the
 * shared preference prefs_nicecollection holds something other than "nochoice". The standalone
 * screen ends itself on a horizontal swipe, a landscape rotation or returnFromActivity, while the
 * fragment variants send link clicks to the hosting list activity instead.
 */
package org.tallador.mobile.casualpubmed.inspect;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.tallador.mobile.casualpubmed.R;
import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.tallador.mobile.casualpubmed.entity.PubMedLink;
import org.tallador.mobile.casualpubmed.preferences.PrefsParser;
import org.tallador.mobile.casualpubmed.push.PushController;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;
import org.tallador.mobile.common.Misc;

/**
 * Every way out except a landscape rotation sets a result code before finishing, which only
 * reaches the caller if it started this screen with startActivityForResult.
 */
public class InspectorActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Both preferences are read once here; the nice-collection value later decides whether the
		// push button is built, and its default "nochoice" means no button.
		SharedPreferences globalprefs = getSharedPreferences("applicationwideprefs", MODE_PRIVATE);
		String niceCollectionuri = globalprefs.getString("prefs_nicecollection", "nochoice");
		String languagepref = globalprefs.getString("prefs_uilanguage", "");

		// Runs before setContentView, so the layout and the strings fetched below are resolved
		// after any locale change it makes.
		PrefsParser.forcechangeLocale(languagepref, getResources());

		setContentView(R.layout.inspect);

		// Requires the launching intent to carry extras holding a serializable PubMedAbstract
		// under "someitem"; without extras getExtras returns null and nothing below can run.
		Bundle inspectActExtras = getIntent().getExtras();
		PubMedAbstract theitem = (PubMedAbstract) inspectActExtras.getSerializable("someitem");
		String selectedlanguagefilter = inspectActExtras.getString("preferredlanguage");
		LinearLayout itemDetailLayout = (LinearLayout) findViewById(R.id.someitem);
		LinearLayout itemNiceLayout = (LinearLayout) findViewById(R.id.itemnicebuttonLinearlayout);
		ScrollView fullScrollview = (ScrollView) findViewById(R.id.inspectscrollview);

		// The two fill methods are static so DetailsFragment can reuse the text filling, while the
		// button method is an instance method because its click handler uses this activity as the
		// push context.
		fillContentFields(theitem, itemDetailLayout, getResources(), selectedlanguagefilter);
		fillLinkoutFields(theitem, itemDetailLayout, getResources(), getLayoutInflater(), this);
		fillInspectorLayoutFornicebutton(theitem, itemDetailLayout, itemNiceLayout, niceCollectionuri);

		// gesture detector
		fullScrollview.setOnTouchListener(new SwipeDetectorB(this));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// screen orientation changed?
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Closes without calling setResult, so a caller waiting for a result gets
			// RESULT_CANCELED.
			this.finish();
		}
	}

	/**
	 * Finishes with a code chosen by the caller, unlike the swipe handlers below, which each
	 * report a fixed code.
	 */
	public void returnFromActivity(int resultCode) {
		setResult(resultCode);
		this.finish();
	}

	/**
	 * Called by SwipeDetectorB when the finger moved right to left; 301 is the code the caller
	 * receives.
	 */
	public void delegateReactToRightToLeftSwipe() {
		setResult(301);
		this.finish();
	}

	/**
	 * Counterpart for a left to right swipe, reporting 302.
	 */
	public void delegateReactToLeftToRightSwipe() {
		setResult(302);
		this.finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * itemDetailLayout only has to contain these ids somewhere beneath it, which is why
	 * DetailsFragment can pass its whole inflated view. Every line except title, journal, abstract
	 * and authors gets a localized heading and a colon in front of the value, so the PMID view
	 * shows the pmid heading, ": " and the number.
	 */
	public static void fillContentFields(PubMedAbstract theitem, LinearLayout itemDetailLayout, Resources activitysResources, String selectedlanguagefilter) {

		TextView ati = (TextView) itemDetailLayout.findViewById(R.id.pmaarticletitle);
		TextView jti = (TextView) itemDetailLayout.findViewById(R.id.pmajournaltitle);
		TextView jpdi = (TextView) itemDetailLayout.findViewById(R.id.pmajournalpubdate);
		TextView abstracti = (TextView) itemDetailLayout.findViewById(R.id.pmaabtracttext);
		TextView aui = (TextView) itemDetailLayout.findViewById(R.id.pmaauthors);
		TextView mhsi = (TextView) itemDetailLayout.findViewById(R.id.pmameshheadings);
		TextView cipubmedi = (TextView) itemDetailLayout.findViewById(R.id.pmacompletedinpubmed);
		TextView statusi = (TextView) itemDetailLayout.findViewById(R.id.pmastatus);
		TextView ptypesi = (TextView) itemDetailLayout.findViewById(R.id.pmapublicationtypes);
		TextView pmidi = (TextView) itemDetailLayout.findViewById(R.id.pmapmid);
		String meshdescriptorshead = activitysResources.getString(R.string.inspecttitle_meshdescriptors);
		String noMeshesfound = activitysResources.getString(R.string.inspecttcomment_nomeshdescriptors);
		String journaldatehead = activitysResources.getString(R.string.inspecttitle_journaldate);
		String pubmeddatehead = activitysResources.getString(R.string.inspecttitle_pubmeddate);
		String belongingshead = activitysResources.getString(R.string.inspecttitle_publicationbelongings);
		String statushead = activitysResources.getString(R.string.inspecttitle_status);
		String pmidhead = activitysResources.getString(R.string.inspecttitle_pmid);

		ati.setText(theitem.getArticletitle());
		jti.setText(theitem.getJournaltitle());
		jpdi.setText(journaldatehead + ": " + theitem.getJournalpubdate());
		abstracti.setText(theitem.getAbstracttext());
		aui.setText(theitem.getAuthors());
		// Null MeSH headings are replaced by the localized no-descriptors text, so the line reads
		// heading: placeholder rather than heading: null.
		mhsi.setText(meshdescriptorshead + ": " + ((theitem.getMeshheadings() != null) ? theitem.getMeshheadings() : noMeshesfound));
		cipubmedi.setText(pubmeddatehead + ": " + theitem.getCompletedinpubmed());
		statusi.setText(statushead + ": " + theitem.getMedlinecitationstatus());
		ptypesi.setText(belongingshead + ": " + theitem.getPublicationtypes());
		pmidi.setText(pmidhead + ": " + theitem.getPmid());
	}

	/**
	 * Appends one inflated pubmedlinkrow per link of the abstract to the pmalinkouts list, in list
	 * order; an empty link list leaves that list untouched. Rows are only ever added, so calling
	 * this twice on the same layout shows every link twice.
	 */
	public static void fillLinkoutFields(final PubMedAbstract theitem, LinearLayout itemDetailLayout, Resources activitysResources, LayoutInflater mFactory, final InspectorActivity inspectorActivity) {

		LinearLayout linkouturilist = (LinearLayout) itemDetailLayout.findViewById(R.id.pmalinkouts);
		// Read once and captured by every row's click handler as the chooser title.
		final String choosebrowserStr = itemDetailLayout.getResources().getString(R.string.title_choosebrowser);

		for (int i = 0; i < theitem.getPubmedlinks().size(); i++) {
			final PubMedLink pubmedlink = theitem.getPubmedlinks().get(i);

			LinearLayout thisrow = (LinearLayout) mFactory.inflate(R.layout.pubmedlinkrow, null);
			TextView oneuriprovider = (TextView) thisrow.findViewById(R.id.pubmedlinkoutprovider);

			// A click opens the link's URL with ACTION_VIEW through a chooser, so the user picks
			// which app shows it; the activity passed in is only used to start that intent.
			thisrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(pubmedlink.getUrl()));
					inspectorActivity.startActivity(Intent.createChooser(i2, choosebrowserStr));
				}
			});

			String wcategory = activitysResources.getString(R.string.inspectword_category);
			String wsubjecttype = activitysResources.getString(R.string.inspectword_subjecttype);
			String wattributes = activitysResources.getString(R.string.inspectword_attributes);

			TextView oneurilabels = (TextView) thisrow.findViewById(R.id.pubmedlinkoutdetails);

			oneuriprovider.setText(pubmedlink.getProvider());
			// Builds one summary line such as category word: value, subject type word: -,
			// attributes word: joined list, with "-" standing in when the subject type is null and
			// the attributes joined by Misc.stringListToConcattedstring.
			oneurilabels.setText(wcategory + ": " + pubmedlink.getCategory() + ", " + wsubjecttype + ": "
					+ ((pubmedlink.getSubjecttype() != null) ? pubmedlink.getSubjecttype() : "-") + ", " + wattributes + ": "
					+ Misc.stringListToConcattedstring(pubmedlink.getAttributes()));

			linkouturilist.addView(thisrow);

		}
	}

	/**
	 * Adds a button to itemNiceLayout only when a nice collection is configured, using the value
	 * read in onCreate. The click handler reads the preferences again, so PushController sees
	 * their state at click time rather than at screen creation.
	 */
	private void fillInspectorLayoutFornicebutton(final PubMedAbstract theitem, LinearLayout itemDetailLayout, final LinearLayout itemNiceLayout,
			String nicecollectionprefsuri) {

		if (!nicecollectionprefsuri.equals("nochoice")) {
			String nicebuttontext = itemDetailLayout.getResources().getString(R.string.but_nicebutton);
			Button button = new Button(itemDetailLayout.getContext());
			button.setText(nicebuttontext);
			itemNiceLayout.addView(button);
			button.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences globalprefs = itemNiceLayout.getContext().getSharedPreferences("applicationwideprefs", MODE_PRIVATE);

					PushController pushcon = new PushController(globalprefs, InspectorActivity.this);
					pushcon.doPush(theitem);
				}
			});
		}
	}

	/**
	 * Fragment form of the same detail view; onCreateView casts the host to
	 * SearchresultsListActivity, so it must be attached to that activity or the cast throws
	 * ClassCastException.
	 */
	public static class DetailsFragment extends Fragment {
		// This is the secondary fragment, displaying the details of a particular
		// item.

		// Create a new instance of DetailsFragment
		public static DetailsFragment newInstance(PubMedAbstract pubmedabstract) {
			// The abstract travels in the arguments bundle under the same "someitem" key the
			// activity reads from its extras, and arguments are kept when the system re-creates
			// the fragment.
			DetailsFragment f = new DetailsFragment();

			// Supply the item as an argument.
			Bundle args = new Bundle();
			args.putSerializable("someitem", pubmedabstract); // Serializable
			f.setArguments(args);

			return f;
		}

		public static DetailsFragment newEmptyInstance() {
			DetailsFragment f = new DetailsFragment();

			// Flag the fragment to show nothing.
			Bundle args = new Bundle();
			// onCreateView checks this flag first and inflates the empty layout instead of the
			// inspect layout.
			args.putBoolean("shownothing", true);
			f.setArguments(args);

			return f;
		}

		/**
		 * Only meaningful for instances made by newInstance, since an empty instance stores no
		 * "someitem".
		 */
		public int getCurrentPmid() {
			return ((PubMedAbstract) getArguments().getSerializable("someitem")).getPmid();
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

		}

		public View onCreateView(LayoutInflater mFactory, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout thisView;

			final SearchresultsListActivity activity = (SearchresultsListActivity) getActivity();

			// containsKey separates the two factories: an instance from newInstance lacks the key
			// and falls through to the full inspect layout.
			if (getArguments().containsKey("shownothing") && getArguments().getBoolean("shownothing")) {
				thisView = (LinearLayout) mFactory.inflate(R.layout.empty, null);

			} else {
				thisView = (LinearLayout) mFactory.inflate(R.layout.inspect, null);
				PubMedAbstract theitem = (PubMedAbstract) getArguments().getSerializable("someitem");
				ScrollView fullScrollview = (ScrollView) thisView.findViewById(R.id.inspectscrollview);
				LinearLayout itemNiceLayout = (LinearLayout) thisView.findViewById(R.id.itemnicebuttonLinearlayout);
				LinearLayout itemDetailLayout = (LinearLayout) thisView.findViewById(R.id.someitem);

				// Passes the whole inflated view rather than itemDetailLayout; fillContentFields
				// finds its text views anywhere beneath it.
				InspectorActivity.fillContentFields(theitem, thisView, getResources(), getArguments().getString("preferredlanguage"));
				fillLinkoutFields(theitem, itemDetailLayout, getResources(), mFactory, activity);
				fillInspectorLayoutFornicebutton(theitem, itemDetailLayout, itemNiceLayout, activity);

				// gesture detector
				fullScrollview.setOnTouchListener(new SwipeDetector(activity));
			}

			return thisView;
		}

		/**
		 * Same row building as the activity's version, except that a click hands the URL to the
		 * host's viewDocumentFromUrl instead of opening a browser chooser.
		 */
		public static void fillLinkoutFields(final PubMedAbstract theitem, LinearLayout itemDetailLayout, Resources activitysResources, LayoutInflater mFactory,
				final SearchresultsListActivity activity) {

			LinearLayout linkouturilist = (LinearLayout) itemDetailLayout.findViewById(R.id.pmalinkouts);

			for (int i = 0; i < theitem.getPubmedlinks().size(); i++) {
				final PubMedLink pubmedlink = theitem.getPubmedlinks().get(i);

				LinearLayout thisrow = (LinearLayout) mFactory.inflate(R.layout.pubmedlinkrow, null);
				TextView oneuriprovider = (TextView) thisrow.findViewById(R.id.pubmedlinkoutprovider);

				thisrow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// only subtle difference between this and the inspectoractivity method
						activity.viewDocumentFromUrl(pubmedlink.getUrl());
					}
				});

				String wcategory = activitysResources.getString(R.string.inspectword_category);
				String wsubjecttype = activitysResources.getString(R.string.inspectword_subjecttype);
				String wattributes = activitysResources.getString(R.string.inspectword_attributes);

				TextView oneurilabels = (TextView) thisrow.findViewById(R.id.pubmedlinkoutdetails);

				oneuriprovider.setText(pubmedlink.getProvider());
				oneurilabels.setText(wcategory + ": " + pubmedlink.getCategory() + ", " + wsubjecttype + ": "
						+ ((pubmedlink.getSubjecttype() != null) ? pubmedlink.getSubjecttype() : "-") + ", " + wattributes + ": "
						+ Misc.stringListToConcattedstring(pubmedlink.getAttributes()));

				linkouturilist.addView(thisrow);

			}
		}

		/**
		 * Unlike the activity version this reads prefs_nicecollection itself, since the fragment
		 * has no copy taken at creation; the button is built with the host activity as its
		 * context, and the push uses the application context.
		 */
		public static void fillInspectorLayoutFornicebutton(final PubMedAbstract theitem, LinearLayout itemDetailLayout, final LinearLayout itemNiceLayout,
				final SearchresultsListActivity activity) {

			// the button is only shown when a nice collection is chosen
			SharedPreferences globalprefs = activity.getSharedPreferences("applicationwideprefs", MODE_PRIVATE);
			String nicecollectionprefsuri = globalprefs.getString("prefs_nicecollection", "nochoice");

			if (!nicecollectionprefsuri.equals("nochoice")) {
				String nicebuttontext = activity.getResources().getString(R.string.but_nicebutton);
				Button button = new Button(activity);
				button.setText(nicebuttontext);
				itemNiceLayout.addView(button);
				button.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences globalprefs = activity.getSharedPreferences("applicationwideprefs", MODE_PRIVATE);

						PushController pushcon = new PushController(globalprefs, activity.getApplicationContext());
						pushcon.doPush(theitem);
					}
				});
			}
		}

	}

}
