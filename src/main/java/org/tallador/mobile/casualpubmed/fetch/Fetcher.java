/*
 * Runs one PubMed request off the UI thread and reports the outcome to SearchresultsListActivity.
 * A subclass supplies the URLs and the two fetch steps. startFetching passes a mode string to
 * execute, doInBackground records that mode in loadingwhat and calls the matching fetch method,
 * and onPostExecute turns the string result into a Message for the handler. The result "-1" means
 * success and any other value is an error code shown as a toast. Request parameters come from
 * fixUrlParameters, which reads search filters from shared preferences that the constructor may
 * first update from the dialog's spinner.
 */
package org.tallador.mobile.casualpubmed.fetch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;

import org.tallador.mobile.casualpubmed.R;
import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

/**
 * Each instance is an AsyncTask, and an AsyncTask can be executed only once, so every request
 * needs a new Fetcher.
 */
abstract public class Fetcher extends AsyncTask<String, Void, String> {

	/**
	 * Both timeouts are in milliseconds, so connecting and each read may wait up to 15 seconds.
	 */
	public static final int READ_TIMEOUT = 15000;
	public static final int CONNECTION_TIMEOUT = 15000;
	public static final String REQUEST_METHOD = "GET";
	
	/**
	 * These mode tokens are passed as the execute parameter. loadingwhat is later compared to them
	 * by reference, which matches because doInBackground assigns these same field objects.
	 */
	private String LOADINGITEMLIST = "0";
	private String LOADINGMOREDETAILS = "1";
	
	/**
	 * Set in doInBackground on the worker thread and read in onPostExecute and the handler. It
	 * stays null if the parameter matched neither mode.
	 */
	private String loadingwhat;
	
	protected SearchresultsListActivity searchresultslistactivity = null;
	protected ProgressDialog progressdialog = null;

	/**
	 * Parses the esearch, efetch and elink XML, and getFullcount reads its count by default.
	 */
	protected PubMedXmlParser pubmedxmlparser = new PubMedXmlParser();
	protected PubMedAbstract lastitem = null;
	/**
	 * Filled by fetchItemList and handed to searchCallback. It stays null when nothing is parsed.
	 */
	protected List<PubMedAbstract> items = null;

	protected String urlforsearch = null;
	protected String urlforfetch = null;
	protected String urlforgetmoreinformation = null;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the Fetcher, and handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String errortoast = searchresultslistactivity.getResources().getString(R.string.search_searchendedbecauseofnetworkerrortoasttitle); 
			// A positive what carries an error code. The success messages keep what at 0, so the
			// mode decides which callback runs.
			if (msg.what > 0) {
				Toast.makeText(searchresultslistactivity, errortoast + ": " + msg.what + ")", Toast.LENGTH_SHORT).show();
			} else if (loadingwhat == LOADINGITEMLIST) {
				Bundle msgbundle = msg.getData();
				// count is the value onPostExecute put in the bundle from getFullcount().
				searchresultslistactivity.searchCallback(items, msgbundle.getLong("count"));
			} else if (loadingwhat == LOADINGMOREDETAILS) {
				searchresultslistactivity.getMoreDetailsCallback(lastitem);
			}
		}
	};
	
	public Fetcher(SearchresultsListActivity searchresultslistactivity) {
		super();
		this.searchresultslistactivity = searchresultslistactivity;
		// The publication type preference is refreshed only while the search dialog is showing.
		// Otherwise the value stored earlier is kept.
		if (searchresultslistactivity.getDialogFragment() != null
		    && searchresultslistactivity.getDialogFragment().getDialog() != null) 
			setupPublicationtypeStringsBySpinneritem();
	}

	/*****************************
	 * Abstract methods - Start
	 */
	abstract void showProgressDialog();
	abstract void hideProgressDialog();
	/*
	 * Abstract methods - End
	 *****************************/
	
	protected void onPreExecute() {
		showProgressDialog();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		String ret = "-1";
		// params[0] must be one of the mode tokens. Any other value leaves ret at "-1" and
		// loadingwhat null, which onPostExecute reports as error code 1.
		if (params[0].equals(LOADINGITEMLIST)) {
			loadingwhat = LOADINGITEMLIST; 
			ret = fetchItemList();
		} else if (params[0].equals(LOADINGMOREDETAILS)) {
			loadingwhat = LOADINGMOREDETAILS;
			ret = fetchMoreDetails();
		}
		return ret;
	}

	/**
	 * prepareUrls and setupUrls must have run first, because the fetch methods read pars and the
	 * URL fields on the worker thread.
	 */
	protected void startFetching() throws ExecutionException, InterruptedException {
		this.execute(LOADINGITEMLIST);
	}

	protected void startFetching(PubMedAbstract lastitem) throws ExecutionException, InterruptedException {
		// lastitem must be set before execute, because fetchMoreDetails reads it in the background
		// and the callback later receives it.
		this.lastitem = lastitem;
		this.execute(LOADINGMOREDETAILS);
	}

	@Override
	protected void onPostExecute(String result) {
		hideProgressDialog();
		
		// "-1" is the success sentinel. Otherwise a fetch method returned an error code as a
		// decimal string, which is parsed back into the message's what.
		if (result.equals("-1")) {
			if (loadingwhat == LOADINGITEMLIST) {
				Message msg = new Message();
				Bundle msgbundle = new Bundle();
				// getFullcount is read on the UI thread after the background parse has set it.
				msgbundle.putLong("count", getFullcount());
				msg.setData(msgbundle);
				handler.sendMessage(msg);
			} else if (loadingwhat == LOADINGMOREDETAILS) {
				// handler won't look at a message, it will just execute.
				Message msg = new Message();
				handler.sendMessage(msg);
			} else {
				// really should not ever fall down here...
				handler.sendEmptyMessage(1);
			}
		} else {
			// the fetch failed: the result is its error code
			handler.sendEmptyMessage(Integer.parseInt(result));
		}
	}

	protected int getFullcount() {
		return pubmedxmlparser.getFullcount();
	}

	/**
	 * Empty by default. Subclasses assign urlforsearch, urlforfetch and urlforgetmoreinformation
	 * here.
	 */
	protected void setupUrls() {

	}

	/**
	 * Returns the whole response body as text, or null on a malformed URL or any IOException,
	 * including getInputStream failing on an error status. Callers treat null as a network error.
	 * The connection is disconnected in every case.
	 */
	protected String loadFromUrl(String uri) {
		String ret = null;
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(uri).openConnection();
			urlConnection.setRequestMethod(REQUEST_METHOD);
			urlConnection.setReadTimeout(READ_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.connect();
			// Responses are capped at 1,400,000 characters.
			ret = readStream(urlConnection.getInputStream(), 1400000);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return ret;
	}

	/**
	 * Decodes the stream as UTF-8 and stops after maxReadSize characters. With a limit of
	 * 1,400,000, reads of 1,000,000 and then 500,000 characters keep the first 1,000,000 plus the
	 * first 400,000 of the second, after which the limit is 0 and the loop ends.
	 */
	private String readStream(InputStream is, int maxReadSize) throws IOException, UnsupportedEncodingException {
		Reader reader = new InputStreamReader(is, "UTF-8");
		char[] rawBuffer = new char[maxReadSize];
		int readSize;
		StringBuffer buffer = new StringBuffer();
		// read runs before the limit check, so one more read happens after the limit is used up,
		// and its data is dropped.
		while ((readSize = reader.read(rawBuffer)) != -1 && maxReadSize > 0) {
			if (readSize > maxReadSize) {
				readSize = maxReadSize;
			}
			buffer.append(rawBuffer, 0, readSize);
			maxReadSize -= readSize;
		}
		return buffer.toString();
	}

	/**
	 * Builds the query parameters in the form retstart=...&retmax=...&term=..., adding the
	 * publication type, sorting and medline citation status taken from the shared preferences.
	 * @param searchquery
	 * @param retstart
	 * @param retmax
	 */
	protected String fixUrlParameters(String searchquery, int retstart, int retmax) {
		String ret_absolute;
		SharedPreferences prefs = searchresultslistactivity.getSharedPreferences("applicationwideprefs", Context.MODE_PRIVATE);
		String publicationtype = prefs.getString("publicationtype", "nochoice");
		// A stored type other than "nochoice" (case-insensitive) narrows the term with an AND
		// "type" [pt] clause placed before the fixed filter.
		if (!publicationtype.equalsIgnoreCase("nochoice")) {
		    // Example: query asthma with retstart 0 and retmax 20 gives
		    // retstart=0&retmax=20&term=asthma, followed by the encoded clauses.
		    ret_absolute = "retstart=" + retstart + "&retmax=" + retmax + "&term=" + URLEncoder.encode(searchquery);
		    ret_absolute += URLEncoder.encode(" AND \"" + publicationtype + "\" [pt]");
		    // The fixed filter keeps English records with an abstract from the listed study types
		    // and excludes the other listed types. It is the same in both branches.
		    ret_absolute += URLEncoder.encode(" AND ((\"Case Reports\" [pt] OR \"Classical Article\" [pt] OR \"Clinical Conference\" [pt] OR \"Clinical Trial\" [pt] OR \"Clinical Trial, Phase I\" [pt] OR \"Clinical Trial, Phase II\" [pt] OR \"Clinical Trial, Phase III\" [pt] OR \"Clinical Trial, Phase IV\" [pt] OR \"Collected Works\" [pt] OR \"Controlled Clinical Trial\" [pt] OR \"Evaluation Studies\" [pt] OR \"In Vitro\" [pt] OR \"Journal Article\" [pt] OR \"Multicenter Study\" [pt] OR \"Randomized Controlled Trial\" [pt] OR \"Review\" [pt]) NOT (\"Addresses\" [pt] OR \"Autobiography\" [pt] OR \"Bibliography\" [pt] OR \"Biography\" [pt] OR \"Comment\" [pt] OR \"Comparative Study\" OR \"Congresses\" OR \"Consensus Development Conference\" OR \"Consensus Development Conference, NIH\" OR \"Corrected and Republished Article\" OR \"Dictionary\" OR \"Directory\" OR \"Duplicate Publication\" OR \"Editorial\" OR \"English Abstract\" OR \"Festschrift\" OR \"Government Publications\" OR \"Guideline\" OR \"Historical Article\" OR \"Interactive Tutorial\" OR \"Interview\" OR \"Introductory Journal Article\" OR \"Lectures\" OR \"Legal Cases\" OR \"Legislation\" OR \"Letter\" OR \"Meta-Analysis\" OR \"News\" OR \"Newspaper Article\" OR \"Overall\" OR \"Patient Education Handout\" OR \"Periodical Index\" OR \"Portraits\" OR \"Practice Guideline\" OR \"Publication Components\" OR \"Publication Formats\" OR \"Publication Type Category\" OR \"Published Erratum\" OR \"Retracted Publication\" OR \"Retraction of Publication\" OR \"Scientific Integrity Review\" OR \"Technical Report\" OR \"Twin Study\" OR \"Validation Studies\" OR \"Video-Audio Media\" OR \"Webcasts\") ) AND eng [la] AND hasabstract[text] AND (publisher [sb] OR \"in process\" [sb] OR medline [sb]) NOT pmcbook");
		} else {
		    ret_absolute = "retstart=" + retstart + "&retmax=" + retmax + "&term=" + URLEncoder.encode(searchquery);
		    ret_absolute += URLEncoder.encode(" AND ((\"Case Reports\" [pt] OR \"Classical Article\" [pt] OR \"Clinical Conference\" [pt] OR \"Clinical Trial\" [pt] OR \"Clinical Trial, Phase I\" [pt] OR \"Clinical Trial, Phase II\" [pt] OR \"Clinical Trial, Phase III\" [pt] OR \"Clinical Trial, Phase IV\" [pt] OR \"Collected Works\" [pt] OR \"Controlled Clinical Trial\" [pt] OR \"Evaluation Studies\" [pt] OR \"In Vitro\" [pt] OR \"Journal Article\" [pt] OR \"Multicenter Study\" [pt] OR \"Randomized Controlled Trial\" [pt] OR \"Review\" [pt]) NOT (\"Addresses\" [pt] OR \"Autobiography\" [pt] OR \"Bibliography\" [pt] OR \"Biography\" [pt] OR \"Comment\" [pt] OR \"Comparative Study\" OR \"Congresses\" OR \"Consensus Development Conference\" OR \"Consensus Development Conference, NIH\" OR \"Corrected and Republished Article\" OR \"Dictionary\" OR \"Directory\" OR \"Duplicate Publication\" OR \"Editorial\" OR \"English Abstract\" OR \"Festschrift\" OR \"Government Publications\" OR \"Guideline\" OR \"Historical Article\" OR \"Interactive Tutorial\" OR \"Interview\" OR \"Introductory Journal Article\" OR \"Lectures\" OR \"Legal Cases\" OR \"Legislation\" OR \"Letter\" OR \"Meta-Analysis\" OR \"News\" OR \"Newspaper Article\" OR \"Overall\" OR \"Patient Education Handout\" OR \"Periodical Index\" OR \"Portraits\" OR \"Practice Guideline\" OR \"Publication Components\" OR \"Publication Formats\" OR \"Publication Type Category\" OR \"Published Erratum\" OR \"Retracted Publication\" OR \"Retraction of Publication\" OR \"Scientific Integrity Review\" OR \"Technical Report\" OR \"Twin Study\" OR \"Validation Studies\" OR \"Video-Audio Media\" OR \"Webcasts\") ) AND eng [la] AND hasabstract[text] AND (publisher [sb] OR \"in process\" [sb] OR medline [sb]) NOT pmcbook");
		}
		String ret_sort = ""; // after the term, so that a citation status is not appended to the sort
		// Scans every stored preference, but only prefs_sorting and prefs_medlinecitationstatus
		// are used. An empty or "nochoice" value adds nothing.
		Iterator<? extends Entry<String, ?>> itr = prefs.getAll().entrySet().iterator();
		while(itr.hasNext()) {
			Entry<String, ?> pairs = itr.next();
			// A sort value such as pub date becomes &sort=pub+date and is held apart until the
			// end.
			if (pairs.getKey().equals("prefs_sorting")) {
				if (pairs.getValue().toString().length() > 0 && !pairs.getValue().toString().equalsIgnoreCase("nochoice"))
					ret_sort = "&sort=" + URLEncoder.encode(pairs.getValue().toString());
				continue;
			}
			// A citation status is appended to the encoded term as AND value [sb].
			if (pairs.getKey().equals("prefs_medlinecitationstatus")) {
				if (pairs.getValue().toString().length() > 0 && !pairs.getValue().toString().equalsIgnoreCase("nochoice"))
					ret_absolute += URLEncoder.encode(" AND " + pairs.getValue().toString() + " [sb]");
				continue;
			}
		}
		return ret_absolute + ret_sort;
	}

	abstract void prepareUrls(String searchquery, int retstart, int retmax);

	/**
	 * Uses the spinner's selected item id as the index into publicationtype_values, so the ids
	 * must equal positions in that array. commit writes synchronously, before fixUrlParameters
	 * reads the value back.
	 */
	protected void setupPublicationtypeStringsBySpinneritem() {
		SharedPreferences prefs = searchresultslistactivity.getSharedPreferences("applicationwideprefs", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		Spinner pubtypes = (Spinner) searchresultslistactivity.getDialogFragment().getDialog().findViewById(R.id.searchtermspinner);
		int pubtypes_positionvalue = (int) pubtypes.getSelectedItemId();
		
		String[] pubtypesettings = searchresultslistactivity.getResources().getStringArray(R.array.publicationtype_values);
		edit.putString("publicationtype", pubtypesettings[pubtypes_positionvalue]);
		edit.commit();
	}

	/**
	 * The default does nothing and reports success, leaving items unchanged.
	 */
	protected String fetchItemList() {
		return "-1";
	}

	protected String fetchMoreDetails() {
		return "-1";
	}
	
}
