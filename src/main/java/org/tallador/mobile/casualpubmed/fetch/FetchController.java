/*
 * Builds a fetcher for the results activity and drives it, either for a page of search hits or for
 * the details of one abstract. A new fetcher is made per call and used in a fixed order:
 * setupUrls, then prepareUrls for searches, then startFetching. Execution and interruption errors
 * are only printed, so callers get no failure signal. containsIllegalCharacters is a standalone
 * check of search text against an allowed-character pattern.
 */
package org.tallador.mobile.casualpubmed.fetch;

import android.content.SharedPreferences;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

public class FetchController {

	private SearchresultsListActivity searchresultslistactivity = null;
	
	public FetchController(SearchresultsListActivity searchresultslistactivity) {
		this.searchresultslistactivity = searchresultslistactivity;
	}
	
	/**
	 * 
	 * @param searchterm
	 */
    public void doSearch(String searchterm, int retstart, int howmanyhits) {

        Fetcher fetcher = null;
        if (Boolean.valueOf(false)) {
            fetcher = new ProxifiedFetcher(searchresultslistactivity);
        }
        else {
            fetcher = new NonProxifiedFetcher(searchresultslistactivity);
        }
        fetcher.setupUrls();
	fetcher.prepareUrls(searchterm, retstart, howmanyhits);
	
        try {
            fetcher.startFetching();
        }
        catch (ExecutionException e) {
            e.printStackTrace();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    
    /**
     * Fetches inspection page details for the given abstract
     * 
     * @param pma
     */
    public void fetchInspectpageDetails(PubMedAbstract pma) {

        SharedPreferences sharedprefs = searchresultslistactivity.getSharedPreferences("applicationwideprefs",
                SearchresultsListActivity.MODE_PRIVATE);

        Fetcher fetcher = null;
        if (sharedprefs.getBoolean("pma_prefs_useproxy", false)) {
            fetcher = new NonProxifiedFetcher(searchresultslistactivity);
        }
        else {
            fetcher = new NonProxifiedFetcher(searchresultslistactivity);
        }
        fetcher.setupUrls();

        try {
            fetcher.startFetching(pma);
        }
        catch (ExecutionException e) {
            e.printStackTrace();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when the term fails the pattern: 1 to 500 characters of letters (ASCII and the
     * listed Latin ranges, any case), digits, brackets, parentheses, braces, + - : . ? * ! quotes
     * and spaces. An empty term or one of 501 characters counts as illegal, and "p53 AND cancer"
     * passes while "a&b" does not.
     */
    public static boolean containsIllegalCharacters(String searchterm) {
        Pattern pattern = Pattern.compile(
                "^[(a-zÀ-ÿĀ-ſƀ-\u02000-9\\[\\]\\(\\)\\{\\}\\+\\-\\:\\.\\?\\*\\!\"\\' )]{1,500}$",
                Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(searchterm);
        return !m.matches();
    }
}
