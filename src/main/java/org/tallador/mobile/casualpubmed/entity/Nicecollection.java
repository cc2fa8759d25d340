package org.tallador.mobile.casualpubmed.entity;

/**
 * A nice collection of the user on the nice-collection web service, filled by Gson from its JSON.
 */
public class Nicecollection {

    private String id = null;
    private String title = null;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

}
