package org.tallador.mobile.casualpubmed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

import stubs.EutilsStub;
import stubs.NicecollectionStub;

/** Test helper: starts the stand-ins, points the app's setting at it, and drives a search. */
public final class StandIns {

    private StandIns() {
    }

    public static HttpServer startEutils() throws Exception {
        // Port 0 lets the system pick a free port. The real port is read back into prefs_eutilsurl
        // so the app calls this server. The records file path is relative to the working
        // directory.
        HttpServer server = EutilsStub.start(0, new File("stubs/eutils-records.xml"));
        RuntimeEnvironment.getApplication().getSharedPreferences("applicationwideprefs", Context.MODE_PRIVATE).edit()
                .putString("prefs_eutilsurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/entrez/eutils/")
                .commit();
        return server;
    }

    public static NicecollectionStub startNicecollections() throws Exception {
        // Same pattern for the nice-collection server. The stored URL ends in "?" so that the
        // query parameters follow it.
        NicecollectionStub stub = NicecollectionStub.start(0, new File("stubs/nicecollection-users.txt"));
        RuntimeEnvironment.getApplication().getSharedPreferences("applicationwideprefs", Context.MODE_PRIVATE).edit()
                .putString("prefs_serviceurl", "http://127.0.0.1:" + stub.port() + "/api/service?").commit();
        return stub;
    }

    /** Runs the main looper until the condition holds, while the app's background fetches go on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 s. Each round runs the main looper so that callbacks posted by
        // background work execute, then sleeps 20 ms so those threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits until the fetch whose progress dialog is showing has ended and its callback has run. */
    public static void waitForFetch() throws InterruptedException {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Holds only after a ProgressDialog has been shown and closed. A step that shows no
            // progress dialog makes this time out.
            return d instanceof ProgressDialog && !d.isShowing();
        });
    }

    /** Opens menu Advanced search, opens the dialog and returns it. */
    public static Dialog openSearchDialog(SearchresultsListActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menuitem_advancedsearch);
        // Runs the looper so that the dialog fragment is actually shown before its dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getDialogFragment().getDialog();
    }

    /** Menu Advanced search, the query typed, a publication type picked, Search, and the hits arrived. */
    public static void search(SearchresultsListActivity activity, String query, int publicationtype)
            throws InterruptedException {
        Dialog dialog = openSearchDialog(activity);
        ((EditText) dialog.findViewById(R.id.queryEditText)).setText(query);
        ((Spinner) dialog.findViewById(R.id.searchtermspinner)).setSelection(publicationtype);
        dialog.findViewById(R.id.searchButton).performClick();
        waitForFetch();
    }

    /** Taps the title of the hit at the position, as the user does, and waits for its LinkOut links. */
    public static void tapTitle(SearchresultsListActivity activity, int position) throws InterruptedException {
        ListView list = activity.getTitlesfragment().getListView();
        // Builds a new row and clicks its title view, so the click listener must be set on the
        // title view by the adapter.
        list.getAdapter().getView(position, null, list).findViewById(R.id.itemrowarticletitle).performClick();
        waitForFetch();
    }
}
