/*
 * Tests the settings screen and the Nice button against two local servers, the nice-collection
 * stub and the E-utilities server, both reached through URLs in the "applicationwideprefs"
 * preferences. Before starting a screen, the tests write login name, session code, chosen
 * collection and cached collection JSON into those preferences. They then check what the
 * preference fragment lists, and what the stub records as saved. Opening settings takes two steps:
 * the screen asking for it first loads the user's collections and only then starts
 * SettingsActivity. settingsStartedBy waits for that start, then builds the settings activity from
 * the recorded intent.
 */
package org.tallador.mobile.casualpubmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.tallador.mobile.casualpubmed.inspect.InspectorActivity;
import org.tallador.mobile.casualpubmed.preferences.SettingsActivity;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

import stubs.NicecollectionStub;

/** Settings, nice collections and the Nice button, against the nice-collection stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NiceCollectionTest {

    /**
     * Started first, so that its URL is already in the preferences when the screens are created.
     */
    private NicecollectionStub service;
    private HttpServer eutils;
    /**
     * The same preferences file the app reads; entries written with commit are stored before the
     * next line runs, so screens built afterwards see them.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        service = StandIns.startNicecollections();
        eutils = StandIns.startEutils();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("applicationwideprefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        service.stop();
        eutils.stop(0);
    }

    /** Waits until the screen starts the settings screen after loading the collections; that one covers it. */
    private PreferenceFragment settingsStartedBy(ActivityController<? extends Activity> screen) throws Exception {
        // Polls while running the main looper, because the collections load in the background and
        // the settings start comes afterwards; peek leaves the intent queued for the next line to
        // take.
        StandIns.waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The starting screen is paused and stopped, as when a new activity covers it, before the
        // settings screen is built.
        screen.pause().stop();
        return fragment(Robolectric.buildActivity(SettingsActivity.class, intent).setup());
    }

    private PreferenceFragment fragment(ActivityController<SettingsActivity> settings) {
        // Keeps the settings controller, so that a later settingsStartedBy can wait on this
        // settings screen when it restarts itself after a login change.
        settingsController = settings;
        // The PreferenceFragment sits in android.R.id.content of the framework fragment manager,
        // not the support one.
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Holds the latest settings controller; it is set only by fragment, so it is read only after
     * fragment has run.
     */
    private ActivityController<SettingsActivity> settingsController;

    private static ListPreference list(PreferenceFragment settings, String key) {
        return (ListPreference) settings.findPreference(key);
    }

    @Test
    public void menuSettingsLoadsCollectionsShowsSummariesAndFinnishChangesTheTexts() throws Exception {
        // Login "aino" and pub_date sorting are committed before the launcher is built, so the
        // screens that follow read them.
        prefs.edit().putString("prefs_loginname", "aino").putString("prefs_sessioncode", "s3ss10n-aino")
                .putString("prefs_sorting", "pub_date").commit();
        ActivityController<SearchresultsListActivity> launcher =
                Robolectric.buildActivity(SearchresultsListActivity.class).setup();
        // Settings opened from the launcher's menu load the collections first, so the settings
        // screen is reached through settingsStartedBy.
        shadowOf(launcher.get()).clickMenuItem(R.id.menuitem_settings);
        PreferenceFragment settings = settingsStartedBy(launcher);
        // A list summary shows the entry text of the stored value, so "pub_date" reads
        // "Publication date", and the unset citation status reads "No choice".
        assertEquals("Publication date", list(settings, "prefs_sorting").getSummary().toString());
        assertEquals("No choice", list(settings, "prefs_medlinecitationstatus").getSummary().toString());
        assertEquals("aino", settings.findPreference("prefs_loginname").getSummary().toString());
        assertEquals("s3ss10n-aino", settings.findPreference("prefs_sessioncode").getSummary().toString());
        // The entries are the two collection titles the service gives for aino, and the list is
        // enabled because there are collections to pick.
        assertArrayEquals(new CharSequence[] {"Asthma reading", "To cite in the thesis"},
                list(settings, "prefs_nicecollection").getEntries());
        assertTrue(list(settings, "prefs_nicecollection").isEnabled());

        // Choosing "fi" switches the resources at once: the summary and the strings read through
        // the fragment come out in Finnish.
        list(settings, "prefs_uilanguage").setValue("fi");
        assertEquals("Suomi", list(settings, "prefs_uilanguage").getSummary().toString());
        assertEquals("Ei valintaa", settings.getResources().getString(R.string.prefs_default_nochoice));
        assertEquals("Osumia", settings.getResources().getString(R.string.search_resultinfoprefix));
    }

    @Test
    public void enteredLoginListsTheUsersCollectionsAndAWrongSessionCodeLeavesNoChoiceOnly() throws Exception {
        // With no login stored, the collection list holds only the "No choice" entry.
        PreferenceFragment settings = fragment(Robolectric.buildActivity(SettingsActivity.class).setup());
        Activity first = settings.getActivity();
        assertArrayEquals(new CharSequence[] {"No choice"}, list(settings, "prefs_nicecollection").getEntries());
        ((EditTextPreference) settings.findPreference("prefs_loginname")).setText("mikko");
        ((EditTextPreference) settings.findPreference("prefs_sessioncode")).setText("code-mikko-42");
        // Entering login and session code makes the settings screen load the collections and start
        // itself again while the first instance finishes; hence settingsStartedBy on
        // settingsController.
        settings = settingsStartedBy(settingsController);
        assertTrue(first.isFinishing());
        // Titles become entries and ids become entry values, so mikko's one collection shows
        // "COPD" and stores "21".
        assertArrayEquals(new CharSequence[] {"COPD"}, list(settings, "prefs_nicecollection").getEntries());
        assertArrayEquals(new CharSequence[] {"21"}, list(settings, "prefs_nicecollection").getEntryValues());

        ((EditTextPreference) settings.findPreference("prefs_sessioncode")).setText("wrong");
        settings = settingsStartedBy(settingsController);
        // For a wrong session code, the service's answer "no rights" is cached as is under
        // nicecollectionsJson. It is not a JSON list, so the list falls back to the nochoice value
        // only.
        assertEquals("no rights", prefs.getString("nicecollectionsJson", ""));
        assertArrayEquals(new CharSequence[] {"nochoice"}, list(settings, "prefs_nicecollection").getEntryValues());
    }

    @Test
    public void serviceOutOfReachKeepsTheLoadedCollectionsAndSaysSo() throws Exception {
        // One collection, id 12, is cached before the service stops, so the settings screen has
        // something to keep.
        prefs.edit().putString("prefs_loginname", "aino").putString("prefs_sessioncode", "s3ss10n-aino")
                .putString("nicecollectionsJson", "[{\"id\":\"12\",\"title\":\"Asthma reading\"}]").commit();
        service.stop();
        ActivityController<SearchresultsListActivity> launcher =
                Robolectric.buildActivity(SearchresultsListActivity.class).setup();
        shadowOf(launcher.get()).clickMenuItem(R.id.menuitem_settings);
        PreferenceFragment settings = settingsStartedBy(launcher);
        // When the service cannot be reached, the app shows a toast and keeps listing the cached
        // collection.
        assertEquals("The nice-collection service could not be reached", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new CharSequence[] {"Asthma reading"}, list(settings, "prefs_nicecollection").getEntries());
    }

    @Test
    public void brokenStoredCollectionsWithAChoiceLeaveNoChoiceOnly() throws Exception {
        // The cached text is not JSON while collection 12 is chosen. The list then offers only
        // "nochoice", so the stored "12" has no matching entry.
        prefs.edit().putString("prefs_loginname", "aino").putString("prefs_sessioncode", "s3ss10n-aino")
                .putString("prefs_nicecollection", "12").putString("nicecollectionsJson", "<html>Bad gateway</html>").commit();
        PreferenceFragment settings = fragment(Robolectric.buildActivity(SettingsActivity.class).setup());
        assertArrayEquals(new CharSequence[] {"nochoice"}, list(settings, "prefs_nicecollection").getEntryValues());
    }

    /** Searches, taps the hit's title and gives the layout of the Nice button, on the screen or in the pane. */
    private static LinearLayout niceLayout(SearchresultsListActivity activity, int hit) throws Exception {
        StandIns.search(activity, "asthma", 0);
        StandIns.tapTitle(activity, hit);
        // isDetailsframefound tells whether the activity has the landscape pane; without it, the
        // details are built as an InspectorActivity from the recorded intent.
        if (activity.isDetailsframefound())
            return (LinearLayout) activity.getSupportFragmentManager().findFragmentById(R.id.detailsframe).getView()
                    .findViewById(R.id.itemnicebuttonLinearlayout);
        Intent details = shadowOf(activity).getNextStartedActivity();
        InspectorActivity inspector = Robolectric.buildActivity(InspectorActivity.class, details).setup().get();
        return (LinearLayout) inspector.findViewById(R.id.itemnicebuttonLinearlayout);
    }

    @Test
    public void niceButtonSavesTheArticleIntoTheChosenCollectionAndIsHiddenWithoutOne() throws Exception {
        SearchresultsListActivity activity = Robolectric.setupActivity(SearchresultsListActivity.class);
        // With no login, session code or chosen collection, the Nice layout has no children, so
        // the button is left out rather than disabled.
        assertEquals(0, niceLayout(activity, 0).getChildCount());

        // The same activity is used again after the commit: the new search and tap show the
        // details with these preferences in effect.
        prefs.edit().putString("prefs_loginname", "aino").putString("prefs_sessioncode", "s3ss10n-aino")
                .putString("prefs_nicecollection", "12").putString("prefs_passthrough", "yes").commit();
        Button button = (Button) niceLayout(activity, 0).getChildAt(0);
        assertEquals("Nice", button.getText().toString());
        // The save request runs in the background, so the test polls until the stub has an entry
        // for aino in collection 12.
        button.performClick();
        StandIns.waitFor(() -> !service.saved("aino", "12").isEmpty());
        // Exactly one record is expected, so a click must not send the save twice.
        List<Map<String, String>> saved = service.saved("aino", "12");
        assertEquals(1, saved.size());
        assertEquals("90000001", saved.get(0).get("pmid"));
        assertEquals("Inhaled corticosteroids in childhood asthma: a randomized controlled trial", saved.get(0).get("title"));
        assertEquals("Virtanen A; Smith JB", saved.get(0).get("authors"));
        // The record carries the PMID, the title and the authors as shown in the details, and the
        // prefs_passthrough value "yes".
        assertEquals("yes", saved.get(0).get("passthrough"));
    }

    @Test
    @Config(qualifiers = "land")
    public void niceButtonInTheDetailsPaneSavesTheArticle() throws Exception {
        SearchresultsListActivity activity = Robolectric.setupActivity(SearchresultsListActivity.class);
        assertEquals(0, niceLayout(activity, 0).getChildCount());

        prefs.edit().putString("prefs_loginname", "mikko").putString("prefs_sessioncode", "code-mikko-42")
                .putString("prefs_nicecollection", "21").commit();
        niceLayout(activity, 1).getChildAt(0).performClick();
        StandIns.waitFor(() -> !service.saved("mikko", "21").isEmpty());
        assertEquals("90000002", service.saved("mikko", "21").get(0).get("pmid"));
        // This test leaves prefs_passthrough unset, and the saved record's passthrough field reads
        // "nope".
        assertEquals("nope", service.saved("mikko", "21").get(0).get("passthrough"));
    }
}
