/*
 * Checks under Robolectric what the launcher SearchresultsListActivity shows on a fresh start, and
 * that its Info menu item leads to AppinfoActivity. The first test covers the empty hit list, the
 * starting search information text and the options menu. The second clicks Info, takes the intent
 * Robolectric recorded, and builds AppinfoActivity from it to read its description.
 */
package org.tallador.mobile.casualpubmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

/** Start and app info, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsEmptyListSearchLineAndMenu() {
        // setupActivity runs the activity through its start-up lifecycle, so its views and options
        // menu exist before they are read.
        SearchresultsListActivity activity = Robolectric.setupActivity(SearchresultsListActivity.class);
        assertNotNull(activity.getTitlesfragment());
        assertEquals(0, activity.getTitlesfragment().getListView().getCount());
        TextView info = (TextView) activity.findViewById(R.id.searchinformation);
        assertEquals(activity.getString(R.string.search_information_start), info.getText().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The count of 3 pins the menu exactly, so an added item fails here even if the three
        // titles stay.
        assertEquals(3, menu.size());
        // Titles are compared with English literals, so the default-locale strings must be in
        // effect.
        assertEquals("Advanced search", menu.findItem(R.id.menuitem_advancedsearch).getTitle().toString());
        assertEquals("Info", menu.findItem(R.id.menuitem_info).getTitle().toString());
        assertEquals("Settings", menu.findItem(R.id.menuitem_settings).getTitle().toString());
    }

    @Test
    public void menuInfoOpensAppDescription() {
        SearchresultsListActivity activity = Robolectric.setupActivity(SearchresultsListActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menuitem_info);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppinfoActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent; building the activity from it runs
        // AppinfoActivity with the same extras the app passed.
        AppinfoActivity info = Robolectric.buildActivity(AppinfoActivity.class, started).setup().get();
        // The description is expected as the first child of the appinfo view group, so reordering
        // its children breaks this.
        TextView description = (TextView) ((android.view.ViewGroup) info.findViewById(R.id.appinfo)).getChildAt(0);
        assertEquals(info.getString(R.string.app_description), description.getText().toString());
    }
}
