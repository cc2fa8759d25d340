/*
 * Queries the NCBI E-utilities directly and parses their XML responses. setupUrls builds the
 * esearch, efetch and elink endpoints from a configurable base, and prepareUrls stores the query
 * parameters. fetchItemList first searches for ids and then fetches those records, while
 * fetchMoreDetails requests links for a single article.
 */
package org.tallador.mobile.casualpubmed.fetch;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.List;

import org.tallador.mobile.casualpubmed.R;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;
import org.tallador.mobile.common.ErrorsAndExceptions;
import org.tallador.mobile.common.Misc;

public class NonProxifiedFetcher extends Fetcher {


	private String pars = "";
	/**
	 * Tool and email parameters appended to every request.
	 */
	private String toolinformation = "&tool=casualpubmed0dot63&email=developeratmaildotexample";
	private String jsonStr = null;

	public NonProxifiedFetcher(SearchresultsListActivity searchresultslistactivity) {
		super(searchresultslistactivity);
	}

	@Override
	protected void showProgressDialog() {
		String title = searchresultslistactivity.getResources().getString(R.string.search_searchinoperationprogressdialogtitle);
		String msg = searchresultslistactivity.getResources().getString(R.string.search_searchinoperationprogressdialogbody_pubmed);
		progressdialog = ProgressDialog.show(searchresultslistactivity, title,
			msg, true);
	}

	@Override
	protected void hideProgressDialog() {
		progressdialog.dismiss();
	}

	protected void prepareUrls(String searchquery, int retstart, int retmax) {
		// pars holds the search parameters, and only the esearch request uses them.
		pars = fixUrlParameters(searchquery, retstart, retmax);
		pars += toolinformation;
	}

	protected String fetchItemList() {
		String textontheway = loadFromUrl(urlforsearch + pars);
		// A null body becomes the IOEXCEPTION code as a string, which onPostExecute shows as an
		// error.
		if (textontheway == null)
			return String.valueOf(ErrorsAndExceptions.IOEXCEPTION);
		List <Integer> idlist = pubmedxmlparser.parsePubMedESearchXML(textontheway);
		// With no ids the efetch step is skipped and items keeps its previous value, yet success
		// is still reported.
		if (idlist.size() > 0) {
			String id_list_commaseparated = Misc.idIntegerListToString(idlist);
			// Sends the ids from the search as a single id parameter, in the form
			// idIntegerListToString produces.
			String pars_fetch = "id=" + id_list_commaseparated + "&retmode=xml" + toolinformation;
			textontheway = loadFromUrl(urlforfetch + pars_fetch);
			if (textontheway == null)
				return String.valueOf(ErrorsAndExceptions.IOEXCEPTION);
			items = pubmedxmlparser.parsePubMedEFetchXML(textontheway);
		}
		return "-1";
	}

	@Override
	protected String fetchMoreDetails() {
		String pars_fetchlinks = "id=" + lastitem.getPmid() + toolinformation;
		String textontheway = loadFromUrl(urlforgetmoreinformation + pars_fetchlinks);
		if (textontheway == null)
			return String.valueOf(ErrorsAndExceptions.IOEXCEPTION);
		// The parser's return value is ignored. The handler later passes this same lastitem to
		// getMoreDetailsCallback.
		pubmedxmlparser.parsePubMedELinkXML(textontheway, lastitem);
		return "-1";
	}
	
	protected void setupUrls() {
		// The base comes from prefs_eutilsurl and defaults to NCBI's public E-utilities path. Each
		// URL ends with & so parameters can be appended directly.
		String eutils = searchresultslistactivity.getSharedPreferences("applicationwideprefs", Context.MODE_PRIVATE)
		 .getString("prefs_eutilsurl", "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/");
		urlforsearch = eutils + "esearch.fcgi?db=pubmed&";
		urlforfetch = eutils + "efetch.fcgi?db=pubmed&";
		urlforgetmoreinformation = eutils + "elink.fcgi?dbfrom=pubmed&cmd=llinks&";
	}

}
