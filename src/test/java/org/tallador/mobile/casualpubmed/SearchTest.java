/*
 * Tests searching through the Advanced search dialog against the local E-utilities server: the hit
 * count line, the listed PMIDs and row texts, the latest-searches popup, and how the sorting,
 * publication type and citation status settings change the hits. Each test gets a fresh server and
 * a launcher activity. StandIns.search fills the dialog, presses Search and waits until the
 * fetch's progress dialog has closed. The server's records give four "asthma" hits, PMIDs 90000001
 * to 90000004.
 */
package org.tallador.mobile.casualpubmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.tallador.mobile.casualpubmed.fetch.FetchController;
import org.tallador.mobile.casualpubmed.preferences.SettingsActivity;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

/** Search, latest searches and search settings, against the E-utilities stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private HttpServer eutils;
    private SearchresultsListActivity activity;

    @Before
    public void setUp() throws Exception {
        eutils = StandIns.startEutils();
        activity = Robolectric.setupActivity(SearchresultsListActivity.class);
    }

    @After
    public void tearDown() {
        eutils.stop(0);
    }

    /**
     * Reads the PMIDs in adapter order, so the comparisons check order as well as membership.
     */
    private List<Integer> listedPmids() {
        ListAdapter adapter = activity.getTitlesfragment().getListView().getAdapter();
        List<Integer> pmids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            pmids.add(((PubMedAbstract) adapter.getItem(i)).getPmid());
        return pmids;
    }

    private String searchinformation() {
        return ((TextView) activity.findViewById(R.id.searchinformation)).getText().toString();
    }

    @Test
    public void searchListsTheHitsAndTheirCount() throws Exception {
        StandIns.search(activity, "asthma", 0);
        assertEquals("Hits found: 4 articles in PubMed", searchinformation());
        assertEquals(Arrays.asList(90000001, 90000002, 90000003, 90000004), listedPmids());
        ListView list = activity.getTitlesfragment().getListView();
        // getView builds row 1 straight from the adapter, with no layout pass; the title ends with
        // the year in parentheses.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Asthma and urban air pollution: a review (2019)",
                ((TextView) row.findViewById(R.id.itemrowarticletitle)).getText().toString());
        assertEquals("Annals of Made-up Medicine", ((TextView) row.findViewById(R.id.itemrowjournaltitle)).getText().toString());
        assertEquals("Korhonen M", ((TextView) row.findViewById(R.id.itemrowauthors)).getText().toString());

        // A search with no hits empties the list and still reports a count, 0.
        StandIns.search(activity, "nosuchword", 0);
        assertEquals("Hits found: 0 articles in PubMed", searchinformation());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void longPressShowsLatestSearchesNewestFirstAndAPickFillsTheField() throws Exception {
        StandIns.search(activity, "asthma", 0);
        StandIns.search(activity, "pulmonary disease", 0);
        // After two searches the dialog is opened again, this time to read the latest searches.
        Dialog dialog = StandIns.openSearchDialog(activity);
        EditText query = (EditText) dialog.findViewById(R.id.queryEditText);
        // A long press on the query field opens the popup; Robolectric keeps the latest popup
        // window on the application's shadow.
        query.performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView latest = (ListView) popup.getContentView().findViewById(R.id.latestsearchesListView);
        assertEquals(2, latest.getAdapter().getCount());
        // The newest search comes first.
        assertEquals("pulmonary disease", latest.getAdapter().getItem(0));
        assertEquals("asthma", latest.getAdapter().getItem(1));
        // Picking item 1 copies "asthma" into the query field and closes the popup.
        latest.performItemClick(latest.getAdapter().getView(1, null, latest), 1, 1);
        assertEquals("asthma", query.getText().toString());
        assertFalse(popup.isShowing());
    }

    private void choose(String key, String value) {
        // Sets the value on the settings screen's own list preference, as the user would, then
        // destroys the screen; the next search then runs with the new value.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference(key)).setValue(value);
        settings.pause().stop().destroy();
    }

    @Test
    public void publicationTypeSortingAndCitationStatusChangeTheHits() throws Exception {
        // Spinner position 1 is the Review publication type, and only 90000002 is a review.
        StandIns.search(activity, "asthma", 1); // Review
        assertEquals(Arrays.asList(90000002), listedPmids());
        choose("prefs_sorting", "pub_date");
        StandIns.search(activity, "asthma", 0);
        // With pub_date sorting, the order follows the server's publication dates: 90000004 first
        // and 90000002 last.
        assertEquals(Arrays.asList(90000004, 90000003, 90000001, 90000002), listedPmids());
        // The citation status is added to the pub_date sorting still in effect, and leaves the one
        // "in process" hit.
        choose("prefs_medlinecitationstatus", "in process");
        StandIns.search(activity, "asthma", 0);
        assertEquals(Arrays.asList(90000003), listedPmids());
    }

    @Test
    public void theAskedPageSizeLimitsTheListedHits() throws Exception {
        // Calls FetchController directly with a last argument of 2: the count line still reports
        // all 4 hits, but only the first two are listed.
        new FetchController(activity).doSearch("asthma", 0, 2);
        StandIns.waitForFetch();
        assertEquals("Hits found: 4 articles in PubMed", searchinformation());
        assertEquals(Arrays.asList(90000001, 90000002), listedPmids());
    }

    @Test
    public void pubMedOutOfReachGivesTheNetworkErrorToast() throws Exception {
        // Stopping the server before the search makes the request fail, and the toast reports
        // error code 6.
        eutils.stop(0);
        StandIns.search(activity, "asthma", 0);
        assertEquals("Search ended because of a network error (error code: 6)", ShadowToast.getTextOfLatestToast());
    }
}
