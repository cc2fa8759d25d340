/*
 * Fetches search results with one request to an intermediary web service that returns JSON, so
 * searching and fetching records happen in a single step. setupUrls sets only the fetch endpoint.
 * fetchItemList sends the same query parameters there and parses the reply with PubMedJsonParser,
 * and getFullcount is taken from that parser. The details request still uses the inherited XML
 * parser.
 */
package org.tallador.mobile.casualpubmed.fetch;

import android.app.ProgressDialog;

import org.tallador.mobile.casualpubmed.R;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;
import org.tallador.mobile.common.ErrorsAndExceptions;

public class ProxifiedFetcher extends Fetcher {

	private String pars = "";
	private String toolinformation = "&tool=casualpubmed0dot63&email=developeratmaildotexample";
	private String jsonStr = null;
	private PubMedJsonParser pubmedjsonparser = new PubMedJsonParser();

	public ProxifiedFetcher(SearchresultsListActivity searchresultslistactivity) {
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
		pars = fixUrlParameters(searchquery, retstart, retmax);
		pars += toolinformation;
	}

	protected String fetchItemList() {
		// This single request replaces the esearch and efetch pair. pars carries the retstart,
		// retmax, term and sort parameters from fixUrlParameters.
		String textontheway = loadFromUrl(urlforfetch + pars);
		if (textontheway == null)
			return String.valueOf(ErrorsAndExceptions.IOEXCEPTION);
		items = pubmedjsonparser.parsePubMedEFetchJSON(textontheway);
		return "-1";
	}

	@Override
	protected int getFullcount() {
		return pubmedjsonparser.getFullcount();
	}

	@Override
	protected String fetchMoreDetails() {
		String pars_fetchlinks = "id=" + lastitem.getPmid() + toolinformation;
		String textontheway = loadFromUrl(urlforgetmoreinformation + pars_fetchlinks);
		if (textontheway == null)
			return String.valueOf(ErrorsAndExceptions.IOEXCEPTION);
		// The link data is parsed as XML, unlike the list response.
		pubmedxmlparser.parsePubMedELinkXML(textontheway, lastitem);
		return "-1";
	}
	
	protected void setupUrls() {
		// Ends with & so pars can be appended directly.
		urlforfetch = "http://webapp.example/passenger857/ginkgobilobaService?needgroup=apiaccess&commandtype=getjson&task=fetchbysearchquery&targetapi=pubmed&";
	}

}
