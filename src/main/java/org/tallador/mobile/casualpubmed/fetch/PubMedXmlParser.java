/*
 * Turns three kinds of PubMed XML response into plain results: a list of ids with a total count, a
 * list of PubMedAbstract records, and PubMedLink entries attached to a given abstract. Each public
 * method turns the string into UTF-8 bytes, builds a DOM with external entities switched off, and
 * walks the elements by name. Any parse or lookup failure, including a required element that is
 * missing, comes back as a RuntimeException wrapping the cause. The total count from the last
 * ESearch parse is kept on the instance and read through getFullcount.
 */
package org.tallador.mobile.casualpubmed.fetch;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.tallador.mobile.casualpubmed.entity.PubMedLink;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubMedXmlParser {

	/**
	 * Total hit count taken from the last ESearch response; stays 0 until parsePubMedESearchXML
	 * has run, and each call overwrites it.
	 */
	private int fullcount = 0;
	
	public int getFullcount() {
		return fullcount;
	}

	// Keeps the parser from resolving external entities where the platform supports it;
	// the DOCTYPE of the responses itself stays allowed.
	private static void disableExternalEntities(
			DocumentBuilderFactory documentBuilderFactory) {
		try {
			documentBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			documentBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
	}

	/**
	 * Count and IdList are found by descendant search, so the first match in document order is
	 * used. Either one missing makes item(0) null and raises an exception. Because fullcount is
	 * set before IdList is looked up, a response without IdList still updates fullcount before the
	 * exception.
	 */
	public List<Integer> parsePubMedESearchXML(String xml) {
		List<Integer> pmids = new ArrayList<Integer>();

		ByteArrayInputStream inputStream = null;
		try {
			// UTF-8 is a charset every Java platform must support, so this catch does not fire in
			// practice.
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		documentBuilderFactory.setIgnoringElementContentWhitespace(true);
		disableExternalEntities(documentBuilderFactory);

		try {
			Document document = documentBuilderFactory.newDocumentBuilder()
					.parse(inputStream);
			Element root = document.getDocumentElement();
			NodeList countList = root.getElementsByTagName("Count");
			// Count must hold plain digits within int range; otherwise NumberFormatException
			// aborts the whole parse through the outer catch.
			fullcount = Integer.parseInt(countList.item(0).getTextContent());
			NodeList idList = root.getElementsByTagName("IdList");
			NodeList childs = idList.item(0).getChildNodes();
			// Only direct children of the first IdList are read; the name check skips whitespace
			// text nodes and any other child.
			for (int i = 0; i < childs.getLength(); i++) {
				Node node = childs.item(i);

				if (node.getNodeName().equalsIgnoreCase("Id")) {

					Integer pmid;
					try {
						// Trimming allows whitespace around the id; non-numeric or out-of-range
						// ids are dropped one by one instead of failing the parse.
						pmid = Integer.parseInt(node.getTextContent().trim());
					} catch (NumberFormatException e) {
						continue;
					}

					pmids.add(pmid);
				}
			}
		} catch (Exception e) {
			// Wraps every failure, null lookups included, so callers only have to handle an
			// unchecked exception.
			throw new RuntimeException(e);
		}

		return pmids;
	}

	/**
	 * One PubMedAbstract is built for each PubmedArticle, from the first MedlineCitation below it.
	 * That MedlineCitation must carry a Status attribute. Its direct children are dispatched by
	 * case-insensitive name, and a child name seen twice overwrites the earlier value.
	 */
	public List<PubMedAbstract> parsePubMedEFetchXML(String xml) {
		List<PubMedAbstract> abstracts = new ArrayList<PubMedAbstract>();

		ByteArrayInputStream inputStream = null;
		try {
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		documentBuilderFactory.setIgnoringElementContentWhitespace(true);
		disableExternalEntities(documentBuilderFactory);

		try {
			Document document = documentBuilderFactory.newDocumentBuilder()
					.parse(inputStream);

			Element root = document.getDocumentElement();
			NodeList articleList = root.getElementsByTagName("PubmedArticle");
			for (int i = 0; i < articleList.getLength(); i++) {
				PubMedAbstract abstr = new PubMedAbstract();
				Element pubmedArticle = (Element) articleList.item(i);
				Node medLineCitation = pubmedArticle.getElementsByTagName(
						"MedlineCitation").item(0);
				NodeList medLineCitationNodeList = medLineCitation
						.getChildNodes();
				abstr.setMedlinecitationstatus(medLineCitation.getAttributes()
						.getNamedItem("Status").getNodeValue());
				for (int j = 0; j < medLineCitationNodeList.getLength(); j++) {
					Node node = medLineCitationNodeList.item(j);

					String nodeName = node.getNodeName();

					if (nodeName.equalsIgnoreCase("Article")) {
						Element article = (Element) node;
						// The PubModel attribute is required; without it getNamedItem returns null
						// and the parse fails.
						abstr.setPubmodel(article.getAttributes()
								.getNamedItem("PubModel").getNodeValue());

						Element journal = (Element) article
								.getElementsByTagName("Journal").item(0);
						abstr.setJournaltitle(journal
								.getElementsByTagName("Title").item(0)
								.getTextContent());
						Element pubDate = (Element) journal
								.getElementsByTagName("PubDate").item(0);
						NodeList medLineDate = pubDate
								.getElementsByTagName("MedlineDate");
						// A free-text MedlineDate is stored as is. Otherwise the date is built
						// from Year, Month and Day, with 9999, 01 and 01 as fallbacks. Month text
						// is not converted, so Year 2010 with Month Jan and no Day gives
						// "2010-Jan-01".
						if (medLineDate.getLength() > 0) {
							Node medlineDateNode = medLineDate.item(0);
							abstr.setJournalpubdate(medlineDateNode.getTextContent());
						} else {
							NodeList year = pubDate
									.getElementsByTagName("Year");
							NodeList month = pubDate
									.getElementsByTagName("Month");
							NodeList day = pubDate
									.getElementsByTagName("Day");
							String date = ((year.getLength() > 0) ? year.item(0)
									.getTextContent() : "9999")
									+ "-"
									+ ((month.getLength() > 0) ? month.item(0)
											.getTextContent() : "01")
									+ "-"
									+ ((day.getLength() > 0) ? day.item(0)
											.getTextContent() : "01");

							abstr.setJournalpubdate(date);
						}
						// Journal, its Title, PubDate and ArticleTitle are all required here; a
						// missing one throws and aborts every article in the response.
						Element articleTitleElem = (Element) article
								.getElementsByTagName("ArticleTitle").item(0);

						abstr.setArticletitle(articleTitleElem
								.getTextContent());

						NodeList abstractElements = article
								.getElementsByTagName("Abstract");

						// Sections are joined with a blank line, and labeled sections are prefixed
						// with their label. For example, two sections labeled BACKGROUND and
						// METHODS give "BACKGROUND: ...\n\nMETHODS: ...". The separator depends on
						// the index, so the last section has none after it.
						if (abstractElements.getLength() > 0) {
							StringBuilder sb = new StringBuilder();
							Element abstractElement = (Element) abstractElements
									.item(0);
							NodeList abstractTextElements = abstractElement
									.getElementsByTagName("AbstractText");

							for (int k = 0; k < abstractTextElements
									.getLength(); k++) {
								Node abstrNode = abstractTextElements.item(k);
								NamedNodeMap attributes = abstrNode
										.getAttributes();
								Node labelAttribute = attributes
										.getNamedItem("Label");
								if (labelAttribute != null) {
									sb.append(labelAttribute.getNodeValue());
									sb.append(": ");
									sb.append(abstrNode.getTextContent()
											.trim());
								} else
									sb.append(abstrNode.getTextContent().trim());

								if (abstractTextElements.getLength() > k + 1) {
									sb.append("\n\n");
								}
							}
							abstr.setAbstracttext(sb.toString());
						}

						NodeList authors = article
								.getElementsByTagName("AuthorList");
						// Authors are joined with "; ", and CollectiveName wins over LastName plus
						// Initials. An author with neither adds nothing. Because the separator
						// test looks at the builder's length, the first author that actually
						// appears gets no leading separator. setAuthors runs after each Author, so
						// the final value is the full list.
						if (authors.getLength() > 0) {
							NodeList authorsNode = authors.item(0)
									.getChildNodes();
							StringBuilder sb = new StringBuilder();
							for (int k = 0; k < authorsNode.getLength(); k++) {
								if (authorsNode.item(k).getNodeName()
										.equals("Author")) {
									Element authorElement = (Element) authorsNode
											.item(k);

									NodeList lastname = authorElement
											.getElementsByTagName("LastName");
									NodeList initials = authorElement
											.getElementsByTagName("Initials");
									NodeList collectiveName = authorElement
											.getElementsByTagName("CollectiveName");
									if (sb.length() > 0) {
										if (collectiveName.getLength() > 0) {
											sb.append("; ");
											sb.append(collectiveName.item(0)
													.getTextContent());
										} else if (lastname.getLength() > 0
												&& initials.getLength() > 0) {
											sb.append("; ");
											sb.append(lastname.item(0)
													.getTextContent());
											sb.append(" ");
											sb.append(initials.item(0)
													.getTextContent());
										}
									} else {
										if (collectiveName.getLength() > 0) {
											sb.append(collectiveName.item(0)
													.getTextContent());
										} else if (lastname.getLength() > 0
												&& initials.getLength() > 0) {
											sb.append(lastname.item(0)
													.getTextContent());
											sb.append(" ");
											sb.append(initials.item(0)
													.getTextContent());
										}
									}
									abstr.setAuthors(sb.toString());
								}
							}

						}

						// PublicationTypeList is required. Types are joined with "; ", and the
						// field is rewritten after each one, so it ends up holding all of them.
						NodeList pubTypeList = article.getElementsByTagName(
								"PublicationTypeList").item(0).getChildNodes();
						StringBuilder sb = new StringBuilder();
						for (int k = 0; k < pubTypeList.getLength(); k++) {

							if (pubTypeList.item(k).getNodeName()
									.equals("PublicationType")) {
								Node pubmedType = pubTypeList.item(k);
								if (sb.length() > 0) {
									sb.append("; ");
									sb.append(pubmedType.getTextContent());
								} else {
									sb.append(pubmedType.getTextContent());
								}
								abstr.setPublicationtypes(sb.toString());
							}
						}

					} else if (nodeName.equalsIgnoreCase("PMID")) {
						// The text is not trimmed, so whitespace around the PMID makes parseInt
						// throw and fails the whole response. The pmid is also not defaulted
						// below.
						abstr.setPmid(Integer.parseInt(node.getTextContent()));
					} else if (nodeName.equalsIgnoreCase("DateCompleted")) {
						// Year, Month and Day are all required. Year 2010, Month 05 and Day 14
						// give "2010-05-14".
						Element dateCompleted = (Element) node;
						Node year = dateCompleted.getElementsByTagName("Year")
								.item(0);
						Node month = dateCompleted
								.getElementsByTagName("Month").item(0);
						Node day = dateCompleted.getElementsByTagName("Day")
								.item(0);
						String newDate = String.format("%s-%s-%s",
								year.getTextContent(), month.getTextContent(),
								day.getTextContent());
						abstr.setCompletedinpubmed(newDate);
					} else if (nodeName.equalsIgnoreCase("DateRevised")) {
						Element dateRevised = (Element) node;
						Node year = dateRevised.getElementsByTagName("Year")
								.item(0);
						Node month = dateRevised
								.getElementsByTagName("Month").item(0);
						Node day = dateRevised.getElementsByTagName("Day")
								.item(0);
						String newDate = String.format("%s-%s-%s",
								year.getTextContent(), month.getTextContent(),
								day.getTextContent());
						abstr.setRevisedinpubmed(newDate);
					} else if (nodeName.equalsIgnoreCase("MeshHeadingList")) {
						Element meshHeadingList = (Element) node;
						NodeList meshNodes = meshHeadingList
								.getElementsByTagName("MeshHeading");
						StringBuilder sb = new StringBuilder();
						// getElementsByTagName already returns only MeshHeading elements, so the
						// name check always passes. The ", " separator depends on the list length,
						// so no separator trails the last descriptor.
						for (int m = 0; m < meshNodes.getLength(); m++) {
							if (meshNodes.item(m).getNodeName()
									.equals("MeshHeading")) {
								Element meshHeading = (Element) meshNodes
										.item(m);
								// Each MeshHeading must have a DescriptorName, or the parse fails.
								Node descriptorName = meshHeading
										.getElementsByTagName("DescriptorName")
										.item(0);
								sb.append(descriptorName.getTextContent());
								if (meshNodes.getLength() > m + 1) {
									sb.append(", ");
								}
							}
						}
						abstr.setMeshheadings(sb.toString());
					}

				}
				// Every string field that is still null becomes "", so callers get non-null text.
				// Country, affiliation, general note and language are never set in this method, so
				// they end up "" unless they were already non-null.
				if (abstr.getMeshheadings() == null)
					abstr.setMeshheadings("");
				if (abstr.getCompletedinpubmed() == null)
					abstr.setCompletedinpubmed("");
				if (abstr.getRevisedinpubmed() == null)
					abstr.setRevisedinpubmed("");
				if (abstr.getPubmodel() == null)
					abstr.setPubmodel("");
				if (abstr.getPublicationtypes() == null)
					abstr.setPublicationtypes("");
				if (abstr.getAuthors() == null)
					abstr.setAuthors("");
				if (abstr.getAbstracttext() == null)
					abstr.setAbstracttext("");
				if (abstr.getCountry() == null)
					abstr.setCountry("");
				if (abstr.getAffiliation() == null)
					abstr.setAffiliation("");
				if (abstr.getGeneralnote() == null)
					abstr.setGeneralnote("");
				if (abstr.getJournalpubdate() == null)
					abstr.setJournalpubdate("");
				if (abstr.getLang() == null)
					abstr.setLang("");

				abstracts.add(abstr);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return abstracts;
	}

	/**
	 * Replaces the abstract's link list with a new empty one before parsing. A failure part-way
	 * through leaves whatever links were added before it. Each ObjUrl anywhere in the response
	 * becomes one PubMedLink.
	 */
	public void parsePubMedELinkXML(String xml, PubMedAbstract abs) {

		abs.setPubmedlinks(new ArrayList<PubMedLink>());

		ByteArrayInputStream inputStream = null;
		try {
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		documentBuilderFactory.setIgnoringElementContentWhitespace(true);
		disableExternalEntities(documentBuilderFactory);

		try {
			Document document = documentBuilderFactory.newDocumentBuilder()
					.parse(inputStream);

			Element root = document.getDocumentElement();
			NodeList urlList = root.getElementsByTagName("ObjUrl");
			for (int i = 0; i < urlList.getLength(); i++) {
				PubMedLink pml = new PubMedLink();
				// The attributes list is created up front so that Attribute children can be
				// appended to it.
				pml.setAttributes(new ArrayList<String>());

				Node urlNode = urlList.item(i);
				NodeList urlChilds = urlNode.getChildNodes();
				// Values come from direct children only. Url, Category, SubjectType and Provider
				// keep the last occurrence, while each Attribute is added to the list.
				for (int j = 0; j < urlChilds.getLength(); j++) {
					Node objUrlChild = urlChilds.item(j);
					String nodeName = objUrlChild.getNodeName();
					if (nodeName.equalsIgnoreCase("Url")) {
						pml.setUrl(objUrlChild.getTextContent());
					} else if (nodeName.equalsIgnoreCase("Category")) {
						pml.setCategory(objUrlChild.getTextContent());
					} else if (nodeName.equalsIgnoreCase("Attribute")) {
						String attr = objUrlChild.getTextContent();
						pml.getAttributes().add(attr);
					} else if (nodeName.equalsIgnoreCase("SubjectType")) {
						String subjecttype = objUrlChild.getTextContent();
						pml.setSubjecttype(subjecttype);
					} else if (nodeName.equalsIgnoreCase("Provider")) {
						// A Provider must contain a Name element, or nameElem is null and the
						// parse fails.
						Element provElem = (Element) objUrlChild;
						Element nameElem = (Element) provElem
								.getElementsByTagName("Name").item(0);
						pml.setProvider(nameElem.getTextContent());
					}
				}
				abs.getPubmedlinks().add(pml);
			}

		} catch (Exception e) {
			// Wraps the failure after the abstract's link list has already been replaced, so the
			// abstract does not keep its earlier links.
			throw new RuntimeException(e);
		}
	}
}
