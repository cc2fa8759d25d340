/*
 * Tests the article details in portrait, where tapping a hit starts InspectorActivity for a
 * result, and in landscape, where details appear in the detailsframe pane of the list activity.
 * Each test searches "asthma" against the local E-utilities server started by
 * StandIns.startEutils, which also points the app at it, so PMIDs 90000001 onward and their texts
 * come from that server's record file. The swipe helper sends a down event and an up event at
 * different x positions. The portrait test then passes the details activity's result back with
 * receiveResult, and checks which hit is highlighted and opened next.
 */
package org.tallador.mobile.casualpubmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.tallador.mobile.casualpubmed.inspect.InspectorActivity;
import org.tallador.mobile.casualpubmed.search.SearchresultsClickableListAdapter;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

/** Article details, swipes and two panes, against the E-utilities stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * The server is started before and stopped after each test, so each test has its own port and
     * its own URL in the preferences.
     */
    private HttpServer eutils;

    @Before
    public void setUp() throws Exception {
        // startEutils also writes the server's URL into the app's shared preferences, so it runs
        // before any search.
        eutils = StandIns.startEutils();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        eutils.stop(0);
    }

    private static SearchresultsListActivity searched(SearchresultsListActivity activity) throws Exception {
        StandIns.search(activity, "asthma", 0);
        return activity;
    }

    /**
     * Reads getLastid from the list adapter; the tests compare it with PMIDs such as 90000002, so
     * it holds a PMID, not a list position.
     */
    private static int highlighted(SearchresultsListActivity activity) {
        return ((SearchresultsClickableListAdapter) activity.getTitlesfragment().getListView().getAdapter()).getLastid();
    }

    private static InspectorActivity openDetails(SearchresultsListActivity activity) {
        // Details are started for a result, so the intent is taken from the for-result queue, and
        // its result code can later be handed back to the list activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InspectorActivity.class.getName(), started.intent.getComponent().getClassName());
        // Each call takes one recorded intent off the queue, so openDetails is called once for
        // each start of the details screen.
        return Robolectric.buildActivity(InspectorActivity.class, started.intent).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Both events share the down time, and the up event comes 100 ms later at the same height of
     * 200. Only x changes, so 400 to 50 is a 350-unit move from right to left.
     */
    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void tappingATitleShowsItsDetailsAndLinkOutRowsOpenTheChooser() throws Exception {
        SearchresultsListActivity activity = searched(Robolectric.setupActivity(SearchresultsListActivity.class));
        // tapTitle waits until the fetch of the hit's LinkOut links has ended, so the links are
        // present when openDetails builds the details activity.
        StandIns.tapTitle(activity, 0);
        InspectorActivity details = openDetails(activity);
        View root = details.findViewById(R.id.someitem);
        assertEquals("Inhaled corticosteroids in childhood asthma: a randomized controlled trial", text(root, R.id.pmaarticletitle));
        assertEquals("Journal of Invented Pulmonology", text(root, R.id.pmajournaltitle));
        assertEquals("Journal date: 2021-03-15", text(root, R.id.pmajournalpubdate));
        assertEquals("BACKGROUND: Childhood asthma is common.\n\nMETHODS: We randomized 120 children to inhaled "
                + "corticosteroids or placebo.\n\nRESULTS: Exacerbations fell by a third.", text(root, R.id.pmaabtracttext));
        assertEquals("Virtanen A; Smith JB", text(root, R.id.pmaauthors));
        assertEquals("MeSH headings: Asthma, Child, Adrenal Cortex Hormones", text(root, R.id.pmameshheadings));
        assertEquals("Completed in PubMed: 2021-05-02", text(root, R.id.pmacompletedinpubmed));
        assertEquals("Status: MEDLINE", text(root, R.id.pmastatus));
        assertEquals("Publication types: Journal Article; Randomized Controlled Trial", text(root, R.id.pmapublicationtypes));
        assertEquals("PMID: 90000001", text(root, R.id.pmapmid));
        LinearLayout linkouts = (LinearLayout) root.findViewById(R.id.pmalinkouts);
        // This item has two LinkOut rows; the one at index 1 is the free library checked below.
        assertEquals(2, linkouts.getChildCount());
        View row = linkouts.getChildAt(1);
        assertEquals("Free Health Library", text(row, R.id.pubmedlinkoutprovider));
        assertEquals("category: Medical, subject type: -, attributes: free resource", text(row, R.id.pubmedlinkoutdetails));
        // A click on a row starts a chooser rather than the link directly; the wrapped intent in
        // EXTRA_INTENT carries the link's URL as its data.
        row.performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://library.example/asthma/90000001", view.getDataString());
    }

    @Test
    public void swipesOnTheDetailsScreenOpenTheNextAndThePreviousHit() throws Exception {
        SearchresultsListActivity activity = searched(Robolectric.setupActivity(SearchresultsListActivity.class));
        StandIns.tapTitle(activity, 0);
        InspectorActivity details = openDetails(activity);
        // A right-to-left swipe moves to the next hit: the details activity finishes and leaves a
        // result code for the list activity.
        swipe(details.findViewById(R.id.inspectscrollview), 400, 50); // right to left
        assertTrue(details.isFinishing());
        // The details result is passed to the list activity by hand. The list activity then
        // fetches the next hit, so the test waits before checking that the highlight moved from
        // 90000001 to 90000002.
        shadowOf(activity).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        StandIns.waitForFetch();
        assertEquals(90000002, highlighted(activity));
        // The list activity has started a new details screen for the next hit; it is built from
        // the newly recorded intent.
        details = openDetails(activity);
        assertEquals("PMID: 90000002", text(details.findViewById(R.id.someitem), R.id.pmapmid));

        // A left-to-right swipe goes back one hit, here from 90000002 to 90000001, through the
        // same result hand-off.
        swipe(details.findViewById(R.id.inspectscrollview), 50, 400); // left to right
        shadowOf(activity).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        StandIns.waitForFetch();
        assertEquals(90000001, highlighted(activity));
        assertEquals("PMID: 90000001", text(openDetails(activity).findViewById(R.id.someitem), R.id.pmapmid));
    }

    private static View pane(SearchresultsListActivity activity) {
        // In landscape the details fragment sits in R.id.detailsframe of the list activity; the
        // tests look its view up again after each change instead of keeping it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.detailsframe).getView();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsDetailsInAPaneThatSwipesAndOpensLinksAlsoAfterATurn() throws Exception {
        ActivityController<SearchresultsListActivity> controller =
                Robolectric.buildActivity(SearchresultsListActivity.class).setup();
        SearchresultsListActivity activity = searched(controller.get());
        // In the pane, tapping position 1 shows 90000002 in place, with no new activity.
        StandIns.tapTitle(activity, 1);
        assertEquals("PMID: 90000002", text(pane(activity), R.id.pmapmid));

        // A swipe in the pane moves to the next hit without leaving the activity: 90000002 becomes
        // 90000003, and the list highlight follows.
        swipe(pane(activity).findViewById(R.id.inspectscrollview), 400, 50);
        StandIns.waitForFetch();
        assertEquals("PMID: 90000003", text(pane(activity), R.id.pmapmid));
        assertEquals(90000003, highlighted(activity));

        ((LinearLayout) pane(activity).findViewById(R.id.pmalinkouts)).getChildAt(0).performClick();
        // The pane belongs to the list activity, so the chooser for the first LinkOut row of
        // 90000003 is recorded on that activity.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://chest.example/nowhere/5/biologics", view.getDataString());

        // recreate rebuilds the activity as a turn of the device does; the new instance must still
        // take taps and fill the pane, checked with hit 0.
        activity = controller.recreate().get();
        StandIns.tapTitle(activity, 0);
        assertEquals("PMID: 90000001", text(pane(activity), R.id.pmapmid));
    }

    @Test
    public void theDetailsScreenClosesWhenTurnedToLandscape() {
        // The item is given an empty link list rather than none, which is enough for
        // InspectorActivity to set up.
        PubMedAbstract item = new PubMedAbstract();
        item.setPubmedlinks(new java.util.ArrayList<>());
        // The item goes in under the "someitem" key; putExtra accepts it only as a Serializable or
        // Parcelable value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InspectorActivity.class).putExtra("someitem", item);
        ActivityController<InspectorActivity> controller = Robolectric.buildActivity(InspectorActivity.class, intent).setup();
        // "+land" adds the landscape qualifier to the current ones, and configurationChange
        // delivers it to the running details activity, which is then expected to finish, since
        // landscape details live in the list activity's pane.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(controller.get().isFinishing());
    }
}
