/*
 * Holds the article title, journal title and author list of one article as three strings, set
 * together by the constructor and read or replaced one at a time through the getters and setters.
 */
package org.tallador.mobile.casualpubmed.unused;

public class Row{
	
	/**
	 * Each field stays null until the constructor or a setter stores a value, so callers must
	 * expect null.
	 */
	private String pmcArticleTitle = null;
	private String pmcJournalTitle = null;
	private String pmcAuthors = null;

	public Row(String articleTitle, String journalTitle, String authors){
		pmcArticleTitle = articleTitle;
		pmcJournalTitle = journalTitle;
		pmcAuthors = authors;
	}
	
	public String getPmcArticleTitle() {
		return pmcArticleTitle;
	}

	public void setPmcArticleTitle(String pmcArticleTitle) {
		this.pmcArticleTitle = pmcArticleTitle;
	}

	public String getPmcJournalTitle() {
		return pmcJournalTitle;
	}

	public void setPmcJournalTitle(String pmcJournalTitle) {
		this.pmcJournalTitle = pmcJournalTitle;
	}

	public String getPmcAuthors() {
		return pmcAuthors;
	}

	public void setPmcAuthors(String pmcAuthors) {
		this.pmcAuthors = pmcAuthors;
	}
	
}
