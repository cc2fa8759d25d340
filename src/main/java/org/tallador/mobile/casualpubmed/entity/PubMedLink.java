/*
 * Holds one link's URL, category, attribute list, subject type and provider as a serializable
 * value that can be passed whole between components. Every field starts null and is only set
 * through plain setters with no checks, so readers must allow for null on any field.
 */
package org.tallador.mobile.casualpubmed.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One LinkOut link of a PubMed item, as given by the elink utility (an ObjUrl entry).
 */
public class PubMedLink implements Serializable {

    /**
     * A fixed version lets copies serialized earlier still be read back after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = 1L;
    private String url = null;
    private String category = null;
    private List<String> attributes = null;
    private String subjecttype = null;
    private String provider = null;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<String> getAttributes() {
        return attributes;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show through
     * getAttributes.
     */
    public void setAttributes(List<String> attributes) {
        this.attributes = attributes;
    }

    public String getSubjecttype() {
        return subjecttype;
    }

    public void setSubjecttype(String subjecttype) {
        this.subjecttype = subjecttype;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

}
