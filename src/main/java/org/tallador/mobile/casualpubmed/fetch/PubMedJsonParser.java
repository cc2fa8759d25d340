package org.tallador.mobile.casualpubmed.fetch;

import java.util.ArrayList;
import java.util.List;

import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubMedJsonParser {

	private int fullcount;

	public PubMedJsonParser() {
		fullcount = 0;
	}
	
	public int getFullcount() {
		return fullcount;
	}
	
	public List<PubMedAbstract> parsePubMedEFetchJSON(String json) {
		List<PubMedAbstract> pubmedabstractlist = new ArrayList<PubMedAbstract>();
		try {
		    JSONObject obj = new JSONObject(json);
		    JSONArray m_jArry = obj.getJSONArray("items");
		    for (int i = 0; i < m_jArry.length(); i++) {
		    	// setup a non-filled item
		    		PubMedAbstract abs = new PubMedAbstract();
		        JSONObject jo_inside = m_jArry.getJSONObject(i);
		        
		        String pmid = jo_inside.getString("pmid");
		        String status = jo_inside.getString("status");
		        String pm = jo_inside.getString("pubmodel");
		        String createddate = jo_inside.getString("createddate");
		        String meshdescriptornames = jo_inside.getString("meshdescriptornames");
		        String articletitle = jo_inside.getString("articletitle");
		        String at = jo_inside.getString("abstracttext");
		        String jt = jo_inside.getString("journaltitle");
		        String jv = jo_inside.getString("journalvolume");
		        String jp = jo_inside.getString("journalissuepubdate");
		        String pt = jo_inside.getString("publicationtypelist");
		        String al = jo_inside.getString("authorlist");
		        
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
		    fullcount = Integer.parseInt(obj.getString("idcount"));
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		
		return pubmedabstractlist;
	}

}
