/*
 * Turns a JSON reply holding an items array and an idcount into PubMedAbstract objects, and keeps
 * the total match count for getFullcount.
 */
package org.tallador.mobile.casualpubmed.fetch;

import java.util.ArrayList;
import java.util.List;

import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubMedJsonParser {

	/**
	 * Total matches reported by the last reply parsed without error; 0 until then.
	 */
	private int fullcount;

	public PubMedJsonParser() {
		fullcount = 0;
	}
	
	public int getFullcount() {
		return fullcount;
	}
	
	public List<PubMedAbstract> parsePubMedEFetchJSON(String json) {
		List<PubMedAbstract> pubmedabstractlist = new ArrayList<PubMedAbstract>();
		// A JSONException, such as one from a missing key, ends parsing. Items read before it stay
		// in the returned list, and fullcount keeps its earlier value.
		try {
		    JSONObject obj = new JSONObject(json);
		    JSONArray itemArray = obj.getJSONArray("items");
		    for (int i = 0; i < itemArray.length(); i++) {
		    	// setup a non-filled item
		    		PubMedAbstract abs = new PubMedAbstract();
		        JSONObject itemObject = itemArray.getJSONObject(i);
		        
		        // Every key is required, because getString throws when one is missing.
		        String pmid = itemObject.getString("pmid");
		        String status = itemObject.getString("status");
		        String pm = itemObject.getString("pubmodel");
		        String createddate = itemObject.getString("createddate");
		        String meshdescriptornames = itemObject.getString("meshdescriptornames");
		        String articletitle = itemObject.getString("articletitle");
		        String at = itemObject.getString("abstracttext");
		        String jt = itemObject.getString("journaltitle");
		        String jv = itemObject.getString("journalvolume");
		        String jp = itemObject.getString("journalissuepubdate");
		        String pt = itemObject.getString("publicationtypelist");
		        String al = itemObject.getString("authorlist");
		        
		        // pmid must be numeric text, and a NumberFormatException is not caught here.
		        abs.setPmid(Integer.parseInt(pmid));
		        abs.setMedlinecitationstatus(status);
		        abs.setPubmodel(pm);
		        abs.setRevisedinpubmed(createddate);
		        abs.setMeshheadings(meshdescriptornames);
		        abs.setArticletitle(articletitle);
		        abs.setAbstracttext(at);
		        abs.setJournaltitle(jt);
		        abs.setJournalpubdate(jp);
		        abs.setAuthors(al);
		        abs.setPublicationtypes(pt);
		        pubmedabstractlist.add(abs);
		    }
		    // Set only after every item has parsed. For example, an idcount of "357" gives a
		    // fullcount of 357 even when the list holds only one page.
		    fullcount = Integer.parseInt(obj.getString("idcount"));
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		
		return pubmedabstractlist;
	}

}
