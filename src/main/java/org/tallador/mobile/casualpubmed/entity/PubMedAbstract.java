/*
 * A mutable, serializable bean that holds one PubMed record's citation details as plain strings,
 * plus a list of PubMedLink objects. Each field has one getter and one setter that read or assign
 * it directly, with no validation or conversion, so callers may fill it in any order and
 * partially.
 */
package org.tallador.mobile.casualpubmed.entity;

import java.io.Serializable;
import java.util.List;

public class PubMedAbstract implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized form compatible across recompiles; changing it
     * makes instances serialized under the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -4480438461695948629L;
    /**
     * A primitive int, so an unset pmid reads as 0 rather than null, and 0 cannot be told apart
     * from an explicitly stored 0.
     */
    private int pmid;
    /**
     * Every String field starts null, and its getter returns null until the matching setter runs,
     * so readers must handle null for any field not yet filled.
     */
    private String medlinecitationstatus = null;
    private String completedinpubmed = null;
    private String revisedinpubmed = null;
    private String abstracttext = null;
    private String affiliation = null;
    private String pubmodel = null; // print-only, print-electronic, electronic-only
    private String journaltitle = null;
    private String journalpubdate = null;
    private String articletitle = null;
    private String authors = null;
    private String lang = null;
    private String publicationtypes = null;
    private String country = null;
    private String generalnote = null;
    /**
     * Serializing this object also serializes this list, so that succeeds only if the list and
     * every PubMedLink element in it are themselves serializable.
     */
    private List<PubMedLink> pubmedlinks = null;
    private String meshheadings = null;

    public String getMeshheadings() {
        return meshheadings;
    }

    public void setMeshheadings(String meshheadings) {
        this.meshheadings = meshheadings;
    }

    public String getMedlinecitationstatus() {
        return medlinecitationstatus;
    }

    public void setMedlinecitationstatus(String medlinecitationstatus) {
        this.medlinecitationstatus = medlinecitationstatus;
    }

    public int getPmid() {
        return pmid;
    }

    /**
     * Any int is accepted, including zero or negative values; nothing here checks that the id is
     * valid.
     */
    public void setPmid(int pmid) {
        this.pmid = pmid;
    }

    public String getAbstracttext() {
        return abstracttext;
    }

    public void setAbstracttext(String abstracttext) {
        this.abstracttext = abstracttext;
    }

    public String getCompletedinpubmed() {
        return completedinpubmed;
    }

    public void setCompletedinpubmed(String completedinpubmed) {
        this.completedinpubmed = completedinpubmed;
    }

    public String getRevisedinpubmed() {
        return revisedinpubmed;
    }

    public void setRevisedinpubmed(String revisedinpubmed) {
        this.revisedinpubmed = revisedinpubmed;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public String getPubmodel() {
        return pubmodel;
    }

    public void setPubmodel(String pubmodel) {
        this.pubmodel = pubmodel;
    }

    public String getJournaltitle() {
        return journaltitle;
    }

    public void setJournaltitle(String journaltitle) {
        this.journaltitle = journaltitle;
    }

    public String getJournalpubdate() {
        return journalpubdate;
    }

    public void setJournalpubdate(String journalpubdate) {
        this.journalpubdate = journalpubdate;
    }

    public String getArticletitle() {
        return articletitle;
    }

    public void setArticletitle(String articletitle) {
        this.articletitle = articletitle;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getPublicationtypes() {
        return publicationtypes;
    }

    public void setPublicationtypes(String publicationtypes) {
        this.publicationtypes = publicationtypes;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGeneralnote() {
        return generalnote;
    }

    public void setGeneralnote(String generalnote) {
        this.generalnote = generalnote;
    }

    public List<PubMedLink> getPubmedlinks() {
        return pubmedlinks;
    }

    /**
     * Stores the caller's list reference itself, so later changes made through that list, or
     * through the one getPubmedlinks returns, show up in this object.
     */
    public void setPubmedlinks(List<PubMedLink> pubmedlinks) {
        this.pubmedlinks = pubmedlinks;
    }

}
