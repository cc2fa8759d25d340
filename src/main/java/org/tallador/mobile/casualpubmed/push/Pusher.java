/*
 * Sends one GET request to the service on a background thread and handles the reply on the UI
 * thread. A caller first builds the query into pars with fixUrlParametersForPush or
 * fixUrlParametersForLoadNicecollections, then calls run, which appends pars to the stored base
 * URL and executes the task. doInBackground passes that URL to loadFromUrl, which records any
 * failure in exception. onPostExecute then shows a toast on failure and, for a collections load,
 * stores the JSON in the shared preferences and opens SettingsActivity. The constructor used
 * decides which context shows the toast and which screen is opened.
 */
package org.tallador.mobile.casualpubmed.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import org.tallador.mobile.casualpubmed.R;
import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.tallador.mobile.casualpubmed.preferences.SettingsActivity;
import org.tallador.mobile.casualpubmed.preferences.SettingsPreferenceFragment;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

public class Pusher extends AsyncTask<String, Void, String> {
	private SharedPreferences prefs = null;
	/**
	 * Mode codes passed as doingwhat and compared in onPostExecute; for SAVINGITEM nothing happens
	 * there beyond the failure toast.
	 */
	public static int SAVINGITEM = 0;
	public static int LOADNICECOLLECTIONS = 1;
	/**
	 * Each constructor sets only one of context, searchresultsListActivity and
	 * settingsPreferenceFragment, and leaves the other two null.
	 */
	private Context context = null;
	private SearchresultsListActivity searchresultsListActivity = null;
	private SettingsPreferenceFragment settingsPreferenceFragment = null;
	private int doingwhat;
	/**
	 * Set by loadFromUrl when the URL is malformed or the request fails; onPostExecute reads it on
	 * the UI thread after doInBackground has returned.
	 */
	private Exception exception;
	
    /**
     * Base address that run uses only when the preferences hold no prefs_serviceurl; it ends in a
     * question mark so pars can follow directly.
     */
    private String urlforsave = "https://app.example/api/service?";
	/**
	 * Query string built by the fixUrlParameters methods; they append with +=, so each call adds
	 * to what is already there.
	 */
	private String pars = "";

	private int networkerror=-1;
	
	
	/**
	 * With this constructor the toast uses the given context, and a LOADNICECOLLECTIONS result is
	 * not stored because neither screen field is set.
	 */
	public Pusher(Context context, int doingwhat, SharedPreferences prefs){
		this.context=context;
		this.doingwhat=doingwhat;
		this.prefs=prefs;
	}
	
	public Pusher(SettingsPreferenceFragment settingsPreferenceFragment,
			int doingwhat, SharedPreferences prefs) {
		this.settingsPreferenceFragment=settingsPreferenceFragment;
		this.doingwhat=doingwhat;
		this.prefs=prefs;
	}

	public Pusher(SearchresultsListActivity searchresultsListActivity,
			int doingwhat, SharedPreferences prefs) {
		this.searchresultsListActivity = searchresultsListActivity;
		this.doingwhat=doingwhat;
		this.prefs=prefs;
	}

	@Override
    protected String doInBackground(String... strings) {
        // Only the first argument is used; run passes exactly one URL.
        return loadFromUrl(strings[0]);
    }

	  @Override
	    protected void onPostExecute(String fetchedjson) {
	  	  if (exception != null) // the service was not reached: keep what was loaded before, and say so
	  		  Toast.makeText((context != null) ? context : (searchresultsListActivity != null) ? searchresultsListActivity
	  				  : settingsPreferenceFragment.getActivity(), R.string.push_serviceoutofreachtoast, Toast.LENGTH_LONG).show();
	  	  if (doingwhat!=SAVINGITEM){
	  		  if (doingwhat==LOADNICECOLLECTIONS){
	  			  // Fired after the collections JSON has been loaded.
	  			  	if (settingsPreferenceFragment!=null){
	  	   			// On failure fetchedjson is null, so the JSON stored earlier is kept; the
	  	   			// settings screen is then started anew and the current activity finished, so
	  	   			// only the new SettingsActivity remains.
	  	   			SharedPreferences.Editor edit = prefs.edit();
			        if (exception == null)
			        	edit.putString("nicecollectionsJson", fetchedjson);
			        edit.commit();
	  					
	  					Intent intent = new Intent(settingsPreferenceFragment.getActivity(), SettingsActivity.class);
	  					settingsPreferenceFragment.startActivity(intent);
	  					settingsPreferenceFragment.getActivity().finish();
	  			    } else if (searchresultsListActivity!=null){
	  				    	
	  			    	SharedPreferences.Editor edit = prefs.edit();
	  			    	if (exception == null)
	  			    		edit.putString("nicecollectionsJson", fetchedjson);
	  			    	edit.commit();

	  			    	// Unlike the fragment path, the search results activity is not finished
	  			    	// and stays beneath the opened settings screen.
	  			    	Intent intent = new Intent(searchresultsListActivity, SettingsActivity.class);
	  			        searchresultsListActivity.startActivity(intent);
	  			    }
	  		  }
	  	  }
      }
    
      protected String loadFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            // The request uses GET with 15-second connect and read timeouts; getInputStream throws
            // IOException for a failed connection or an HTTP error status, and that exception is
            // caught below.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(REQUEST_METHOD);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.connect();
            InputStream in = connection.getInputStream();
            // The body is capped at 100000 characters; the finally block still disconnects after
            // this return.
            return readStream(in, 100000);   
        } catch (MalformedURLException e) {
            e.printStackTrace();
            exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            exception = e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Reached only after a caught exception, so a null result always comes with exception set.
        return null;
    }
    
    /**
     * Reads UTF-8 text until the stream ends or maxReadSize characters are kept. Example: with a
     * limit of 100000, a first read of 60000 chars leaves 40000; a second read of 70000 is cut to
     * 40000, the limit drops to 0, and the loop stops with exactly 100000 chars.
     */
    private String readStream(InputStream inputStream, int maxReadSize) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(inputStream, "UTF-8");        
        char[] rawBuffer = new char[maxReadSize];
        int readSize;
        StringBuffer buffer = new StringBuffer();
        while (((readSize = reader.read(rawBuffer)) != -1) && maxReadSize > 0) {
            if (readSize > maxReadSize) {
                readSize = maxReadSize;
            }
            buffer.append(rawBuffer, 0, readSize);
            maxReadSize -= readSize;
        }
        return buffer.toString();
    }

    /**
     * Must follow one of the fixUrlParameters methods, because pars is appended unchanged; an
     * AsyncTask can be executed only once, so each request needs a new Pusher.
     */
    public void run(){
        //background task must be fired on the main UI thread.
        this.execute(prefs.getString("prefs_serviceurl", this.urlforsave)+this.pars);
    }

    /**
     * Builds the save query for one abstract. Text fields are URL-encoded as UTF-8, and abstract,
     * MeSH headings and pubmodel become empty when null. attachedurl is always empty, while
     * nicecollectionid and pmid are appended unencoded. If encoding fails partway, pars keeps only
     * the parts added before the failure.
     */
    public void fixUrlParametersForPush(String nicecollectionid, PubMedAbstract pubmedabstract){		
		String loginname = prefs.getString("prefs_loginname", "");
		String sessioncode = prefs.getString("prefs_sessioncode", "");
		// Without a stored value, passthrough is sent as nope; it is lowercased before sending.
		String passthrough = prefs.getString("prefs_passthrough", "nope");
		
		try {
			this.pars += "lang=en&needgroup=nicecatch&commandtype=savejson&task=saveitem&itemtype=pubmeditem&";
			this.pars += "nicecollectionid="+nicecollectionid+"&";
			this.pars += "title="+URLEncoder.encode(pubmedabstract.getArticletitle(), "UTF-8")+"&";
			this.pars += "abstracttext="+((pubmedabstract.getAbstracttext()!=null) ? URLEncoder.encode(pubmedabstract.getAbstracttext(), "UTF-8") : "")+"&";
			this.pars += "authors="+URLEncoder.encode(pubmedabstract.getAuthors(), "UTF-8")+"&";
			this.pars += "completedinpubmed="+URLEncoder.encode(pubmedabstract.getCompletedinpubmed(), "UTF-8")+"&";
			this.pars += "revisedinpubmed="+URLEncoder.encode(pubmedabstract.getRevisedinpubmed(), "UTF-8")+"&";
			this.pars += "journalpubdate="+URLEncoder.encode(pubmedabstract.getJournalpubdate(), "UTF-8")+"&";
			this.pars += "journaltitle="+URLEncoder.encode(pubmedabstract.getJournaltitle(), "UTF-8")+"&";
			this.pars += "medlinecitationstatus="+URLEncoder.encode(pubmedabstract.getMedlinecitationstatus(), "UTF-8")+"&";
			this.pars += "publicationtypes="+URLEncoder.encode(pubmedabstract.getPublicationtypes(), "UTF-8")+"&";
			this.pars += "meshheadings="+((pubmedabstract.getMeshheadings()!=null) ? URLEncoder.encode(pubmedabstract.getMeshheadings(), "UTF-8") : "")+"&";
			this.pars += "attachedurl="+"&";
			this.pars += "pubmodel="+((pubmedabstract.getPubmodel()!=null) ? URLEncoder.encode(pubmedabstract.getPubmodel(), "UTF-8") : "")+"&";
			this.pars += "pmid="+pubmedabstract.getPmid();
			this.pars += "&sihteeriopistologinname="+URLEncoder.encode(loginname, "UTF-8")+"&sihteeriopistosessioncode="+URLEncoder.encode(sessioncode, "UTF-8");
			this.pars += "&passthrough="+passthrough.toLowerCase();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the query for the current user's collections of pubmed items; the one-argument
	 * URLEncoder.encode uses the platform default charset instead of an explicit one.
	 */
	public void fixUrlParametersForLoadNicecollections() {
		String loginname = prefs.getString("prefs_loginname", "");
		String sessioncode = prefs.getString("prefs_sessioncode", "");
		this.pars += "lang=en&needgroup=nicecatch&commandtype=getjson&task=loadnicecollectionsofuser";
		this.pars += "&sihteeriopistologinname="+URLEncoder.encode(loginname)+"&sihteeriopistosessioncode="+URLEncoder.encode(sessioncode);
		this.pars += "&nicetype=pubmeditem";

	}


    /**
     * Timeouts are in milliseconds, so connecting and reading may each wait up to 15 seconds.
     */
    public static final String REQUEST_METHOD = "GET";
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 15000;
}
