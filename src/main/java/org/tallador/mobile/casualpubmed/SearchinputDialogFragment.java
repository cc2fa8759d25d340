/*
 * Shows a dialog where the user types a query, picks a publication type and starts the search in
 * the owning results activity. Past queries live in one private shared-preferences string,
 * separated by runs of asterisks and stored oldest first. A long press on the query field reads
 * them back newest first into a popup, and tapping one copies it into the field. The search button
 * stores the query, hands it to the activity's doFetching and closes the dialog.
 */
package org.tallador.mobile.casualpubmed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

public class SearchinputDialogFragment extends DialogFragment {

    /**
     * Owning results activity that receives the query and supplies preferences, inflater, display
     * and input service to the view code, so it must be set before onCreateView runs.
     */
    private SearchresultsListActivity activity;
    public void setActivity(SearchresultsListActivity activity){
        this.activity = activity;
    }

    /**
     * Creates the fragment with no arguments; the caller still has to pass the activity through
     * setActivity before the dialog is shown.
     */
    public static SearchinputDialogFragment newInstance() {
        SearchinputDialogFragment frag = new SearchinputDialogFragment();
        return frag;
    }

    // ---------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here, before the dialog is built, so the no-title Material dialog theme
        // takes effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog);
    }

    // ---------------------------------------------------------
    // Called when the dialog is displayed
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_advancedsearchinput , container, false);
        view.requestFocus();

        final EditText queryEditText = (EditText) view.findViewById(R.id.queryEditText);

        queryEditText.setOnLongClickListener(new View.OnLongClickListener() {

            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            public boolean onLongClick(View v) {

                // Show the saved latest searches in a popup to pick from.

                final SharedPreferences sharedprefs = activity.getSharedPreferences("applicationwideprefs", Context.MODE_PRIVATE);
                String latestsearches = sharedprefs.getString("latestsearches", "");
                // StringTokenizer reads the delimiter as a set of characters, so every asterisk
                // separates entries and empty pieces between consecutive asterisks are skipped; an
                // empty stored string gives an empty array.
                StringTokenizer st = new StringTokenizer(latestsearches, "*********");
                final String[] latestsearchesarray = new String[st.countTokens()];

                // Fill the array from the end so that the latest search comes first
                for (int i = latestsearchesarray.length - 1; i >= 0; --i) {
                    latestsearchesarray[i] = st.nextToken();
                }

                RelativeLayout pickerlayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.latestsearchespopup,
                        null);

                Display d = activity.getWindowManager().getDefaultDisplay();
                int w = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Safe to use this method
                    Point s = new Point();
                    d.getSize(s);
                    w = s.x;
                }
                else {
                    // Older versions only have this deprecated method
                    w = d.getWidth();
                }

                final ListView listview = (ListView) pickerlayout.findViewById(R.id.latestsearchesListView);
                listview.setAdapter(new ArrayAdapter<String>(activity, R.layout.latestsearchesrow, latestsearchesarray));
                // The popup is 80% of the display width, rounded down, and a fixed 400 pixels
                // high; on a 1080 pixel wide display it is 864 wide. Passing true makes it
                // focusable so it takes the touches.
                final PopupWindow picker = new PopupWindow(pickerlayout, (int) Math.floor(w * 0.8d), 400, true);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each row is cast to TextView, so the root of the row layout has to be a
                        // TextView; its text replaces the whole query.
                        queryEditText.setText(((TextView) view).getText());
                        picker.dismiss();
                    }
                });

                // Set up on touch to dismiss also...
                pickerlayout.setOnClickListener(new View.OnClickListener() {

                    // Tapping the popup's background also closes it and drops focus and selection
                    // from the query field.
                    public void onClick(View arg0) {
                        picker.dismiss();
                        queryEditText.clearFocus();
                        queryEditText.setSelected(false);
                    }

                });

                picker.showAtLocation(queryEditText, Gravity.CENTER, 0, 0);
                listview.setCacheColorHint(Color.TRANSPARENT);
                listview.setDividerHeight(1);
                queryEditText.clearFocus();
                queryEditText.setSelected(false);

                // Returning true consumes the long press, so the field's default long-press
                // handling does not run as well.
                return true;
            }

        });

        final Spinner spinner = (Spinner) view.findViewById(R.id.searchtermspinner);
        spinner.setOnItemSelectedListener(this.onSpinnerItemSelectedListener);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.activity, R.array.publicationtype,
                R.layout.spinnersimple);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Restores the publication type last picked in this fragment instance; on the first
        // showing it is the first item of the array.
        spinner.setSelection(this.currentspinneritem, true);

        final Button searchButton = (Button) view.findViewById(R.id.searchButton);

        searchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Hide keyboard...
                InputMethodManager mgr = (InputMethodManager) SearchinputDialogFragment.this.activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(queryEditText.getWindowToken(), 0);

                // The query is stored in the history before the fetch starts, and the same text is
                // added again each time it is searched, so duplicates are kept.
                SearchinputDialogFragment.this.addToLatestSearches(queryEditText.getText().toString());
                SearchinputDialogFragment.this.activity.doFetching(queryEditText.getText().toString());
                dismiss();
            }

        });

        getDialog().setTitle(R.string.dialog_advancedsearch_title);

        return view;
    }

    private AdapterView.OnItemSelectedListener onSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // For an ArrayAdapter the item id equals the position, so this records the selected
            // index that setSelection uses when the view is created again.
            SearchinputDialogFragment.this.currentspinneritem = (int) parent.getItemIdAtPosition(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    private int currentspinneritem = 0;

    private void addToLatestSearches(String newsearchterm) {

        // Uses the attached activity rather than the field set through setActivity, so the
        // fragment must still be attached when this runs.
        Activity activity = getActivity();
        final SharedPreferences sharedprefs = activity.getSharedPreferences("applicationwideprefs", Context.MODE_PRIVATE);
        String latestsearches = sharedprefs.getString("latestsearches", ""); // delimited with *********, create
                                                                             // tokenizer for it

        StringTokenizer st = new StringTokenizer(latestsearches, "*********");
        // One extra slot at the end holds the new term, making the array run from oldest to
        // newest.
        final String[] latestsearchesarray = new String[st.countTokens() + 1];

        for (int t = 0; t < latestsearchesarray.length - 1; ++t) {
            latestsearchesarray[t] = st.nextToken();
        }

        // Add newest on top...
        latestsearchesarray[latestsearchesarray.length - 1] = newsearchterm;

        // ...so that it goes to shared prefs first, if of course memory allows
        List<String> latestsearches2keep = new ArrayList<String>();

        int availablememory = 8 * 1024;
        int usedmemory = 0;
        // Walks from newest to oldest, charging each entry its length plus nine for its delimiter.
        // Once the running total reaches 8192 every older entry is dropped too, since the total
        // only grows; a new term of 8183 or more characters leaves nothing kept at all.
        for (int t = latestsearchesarray.length - 1; t >= 0; --t) {
            usedmemory += latestsearchesarray[t].length() + 9; // *********
            if (usedmemory < availablememory) {
                // The newest kept entry gets no delimiter and the others get one appended, so
                // after reversal delimiters fall only between entries.
                if (latestsearches2keep.size() == 0)
                    latestsearches2keep.add(latestsearchesarray[t]);
                else
                    latestsearches2keep.add(latestsearchesarray[t] + "*********");
            }
        }

        String latestsearches2keepstring = "";
        // Reversing the newest-first list writes the string oldest first; with stored
        // "a*********b" and new term c, the list is [c, b*********, a*********] and the result is
        // "a*********b*********c".
        for (int t = latestsearches2keep.size() - 1; t >= 0; --t) {
            latestsearches2keepstring += latestsearches2keep.get(t);
        }

        SharedPreferences.Editor editor = sharedprefs.edit();
        editor.putString("latestsearches", latestsearches2keepstring); // ...so that it goes to shared prefs first
        // commit writes synchronously, so the updated history is stored before the search button's
        // handler goes on to fetching.
        editor.commit();
    }

}
