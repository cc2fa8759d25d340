/*
 * Robolectric tests of shared helpers, checked against an in-memory Android app. They cover list
 * joining in Misc, saving and loading text in internal and external storage through
 * GeneralFileloadersaver, and Misc.stripUnderlines swapping a TextView's link spans for
 * UrlSpanNoUnderline.
 */
package org.tallador.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The helpers in org.tallador.mobile.common called by other code. */
@RunWith(RobolectricTestRunner.class)
public class CommonHelpersTest {

    @Test
    public void listsAreJoinedWithoutATrailingSeparator() {
        // The separator between string items is "; " with nothing after the last item, and an
        // empty list gives "", not null.
        assertEquals("Full text; Free", Misc.stringListToConcattedstring(Arrays.asList("Full text", "Free")));
        assertEquals("", Misc.stringListToConcattedstring(Collections.<String>emptyList()));
        // Integer ids are joined with a bare comma and no spaces.
        assertEquals("101,102,103", Misc.idIntegerListToString(Arrays.asList(101, 102, 103)));
        assertEquals("", Misc.idIntegerListToString(Collections.<Integer>emptyList()));
    }

    @Test
    public void internalStorageSavesAndLoadsAndMissingFileGivesEmpty() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The umlauts check that non-ASCII text survives the round trip through internal storage.
        GeneralFileloadersaver.saveDatatoInternalstorage(ctx, "äö saved text", "store.txt");
        assertEquals("äö saved text", GeneralFileloadersaver.loadDatafromInternalstorage(ctx, "store.txt"));
        // A file that was never written loads as the empty string.
        assertEquals("", GeneralFileloadersaver.loadDatafromInternalstorage(ctx, "missing.txt"));
    }

    @Test
    public void externalStorageSavesAndLoadsInTheAppsOwnFolderThere() throws Exception {
        // Marks the shadowed external storage as mounted so that the write and the load below have
        // a volume to use.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GeneralFileloadersaver.writeToExternalStorage("notes/saved.txt", "äö external text");
        // The relative name must land under Android/data/<package>/files on external storage, with
        // its notes subfolder in place.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "Android/data/org.tallador.mobile.casualpubmed/files/notes/saved.txt").isFile());
        assertEquals("äö external text", GeneralFileloadersaver.loadExternalStorage("notes/saved.txt"));
    }

    @Test
    public void stripUnderlinesReplacesLinkSpansWithUnderlineFreeOnes() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        SpannableString text = new SpannableString("see PubMed");
        text.setSpan(new URLSpan("https://example.org/"), 4, 10, 0);
        // SPANNABLE makes getText() return a SpannableString, which the cast after stripUnderlines
        // needs.
        view.setText(text, TextView.BufferType.SPANNABLE);
        Misc.stripUnderlines(view);
        URLSpan[] spans = ((SpannableString) view.getText()).getSpans(0, 10, URLSpan.class);
        // Exactly one span means the original URLSpan was replaced, not kept beside the new one.
        assertEquals(1, spans.length);
        assertTrue(spans[0] instanceof UrlSpanNoUnderline);
        assertEquals("https://example.org/", spans[0].getURL());
        // Drawing the span onto a fresh paint shows it turns underlining off while keeping the
        // URL.
        TextPaint paint = new TextPaint();
        spans[0].updateDrawState(paint);
        assertFalse(paint.isUnderlineText());
    }
}
