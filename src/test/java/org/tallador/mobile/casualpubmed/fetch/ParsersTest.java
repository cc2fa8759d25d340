/*
 * Tests the fetch package's XML and JSON parsers on hand-written inputs, the ProxifiedFetcher path
 * end to end against a small in-process HTTP server, and FetchController's search term check. The
 * XML tests build EFetch, ESearch and ELink documents in code. The article helper fixes everything
 * but the PMID, date, abstract and authors, so each case varies only those. ITEMJSON serves both
 * the JSON parser test and the HTTP server.
 */
package org.tallador.mobile.casualpubmed.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.tallador.mobile.casualpubmed.R;
import org.tallador.mobile.casualpubmed.StandIns;
import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;
import org.tallador.mobile.casualpubmed.entity.PubMedLink;
import org.tallador.mobile.casualpubmed.search.SearchresultsListActivity;

/** The parsers and the search term check, called as other code calls them; their rules grouped. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Each built article has MEDLINE status, journal title "J", title "T" plus the PMID, and one
     * Review publication type. abstractxml and authors are inserted raw, so empty strings give no
     * Abstract element and an empty AuthorList.
     */
    private static String article(String pmid, String pubdate, String abstractxml, String authors) {
        return "<PubmedArticle><MedlineCitation Status=\"MEDLINE\"><PMID>" + pmid + "</PMID>"
                + "<Article PubModel=\"Print\"><Journal><JournalIssue><PubDate>" + pubdate + "</PubDate></JournalIssue>"
                + "<Title>J</Title></Journal><ArticleTitle>T" + pmid + "</ArticleTitle>" + abstractxml
                + "<AuthorList>" + authors + "</AuthorList>"
                + "<PublicationTypeList><PublicationType>Review</PublicationType></PublicationTypeList>"
                + "</Article></MedlineCitation></PubmedArticle>";
    }

    @Test
    public void efetchRulesForAbstractsDatesAndAuthors() {
        // Four articles, one rule each: labelled abstract parts with a Year/Month/Day date; a
        // MedlineDate with a trailing collective name; a year alone; a season alone.
        String xml = "<PubmedArticleSet>"
                + article("1", "<Year>2021</Year><Month>Mar</Month><Day>5</Day>",
                        "<Abstract><AbstractText Label=\"AIM\">a</AbstractText><AbstractText Label=\"RESULT\">b</AbstractText></Abstract>",
                        "<Author><CollectiveName>Study Group</CollectiveName></Author>"
                                + "<Author><LastName>Lahti</LastName><Initials>P</Initials></Author>")
                + article("2", "<MedlineDate>2019 Nov-Dec</MedlineDate>", "<Abstract><AbstractText>plain</AbstractText></Abstract>",
                        "<Author><LastName>Berg</LastName><Initials>E</Initials></Author><Author><CollectiveName>Group</CollectiveName></Author>")
                + article("3", "<Year>2018</Year>", "", "")
                + article("4", "<Season>Spring</Season>", "", "")
                + "</PubmedArticleSet>";
        List<PubMedAbstract> abstracts = new PubMedXmlParser().parsePubMedEFetchXML(xml);
        assertEquals(4, abstracts.size());
        PubMedAbstract first = abstracts.get(0);
        assertEquals(1, first.getPmid());
        // Labelled parts become "LABEL: text" joined by a blank line, while an unlabelled part
        // gives its plain text.
        assertEquals("AIM: a\n\nRESULT: b", first.getAbstracttext());
        // Year, month and day are joined by hyphens as given, so the month name stays and the day
        // is not padded: "2021-Mar-5".
        assertEquals("2021-Mar-5", first.getJournalpubdate());
        // Collective names are kept as written and persons become "LastName Initials", joined with
        // "; " in document order.
        assertEquals("Study Group; Lahti P", first.getAuthors());
        assertEquals("MEDLINE", first.getMedlinecitationstatus());
        assertEquals("Review", first.getPublicationtypes());
        assertEquals("plain", abstracts.get(1).getAbstracttext());
        // MedlineDate text is taken as it is.
        assertEquals("2019 Nov-Dec", abstracts.get(1).getJournalpubdate());
        assertEquals("Berg E; Group", abstracts.get(1).getAuthors());
        PubMedAbstract bare = abstracts.get(2);
        // A year alone is completed with "-01-01"; a missing abstract, author list, MeSH headings
        // or completion date comes out as an empty string, not null.
        assertEquals("2018-01-01", bare.getJournalpubdate());
        assertEquals("", bare.getAbstracttext());
        assertEquals("", bare.getAuthors());
        assertEquals("", bare.getMeshheadings());
        assertEquals("", bare.getCompletedinpubmed());
        // With only a Season in the date, the date becomes "9999-01-01".
        assertEquals("9999-01-01", abstracts.get(3).getJournalpubdate());
    }

    @Test
    public void esearchGivesTheFullCountAndTheIds() {
        PubMedXmlParser parser = new PubMedXmlParser();
        // Count sets the full count, 120, which is kept apart from RetMax 2 and the Id elements;
        // getFullcount is read afterwards from the same parser object.
        List<Integer> ids = parser.parsePubMedESearchXML("<eSearchResult><Count>120</Count><RetMax>2</RetMax>"
                + "<IdList><Id>5</Id><Id> 7 </Id><Id>x</Id></IdList></eSearchResult>");
        // " 7 " is trimmed and "x" is skipped, so a bad id is dropped without failing the parse.
        assertEquals(Arrays.asList(5, 7), ids);
        assertEquals(120, parser.getFullcount());
    }

    @Test
    public void elinkFillsTheLinksAndNoObjUrlGivesNone() {
        PubMedAbstract abs = new PubMedAbstract();
        // The parser writes the links into the given abstract instead of returning them.
        new PubMedXmlParser().parsePubMedELinkXML("<eLinkResult><LinkSet><IdUrlList><IdUrlSet><Id>1</Id>"
                + "<ObjUrl><Url>https://a.example/</Url><Category>Full Text Sources</Category><Attribute>free</Attribute>"
                + "<Attribute>full-text</Attribute><SubjectType>publishers</SubjectType><Provider><Name>P</Name></Provider></ObjUrl>"
                + "<ObjUrl><Url>https://b.example/</Url><Provider><Name>Q</Name></Provider></ObjUrl>"
                + "</IdUrlSet></IdUrlList></LinkSet></eLinkResult>", abs);
        assertEquals(2, abs.getPubmedlinks().size());
        PubMedLink link = abs.getPubmedlinks().get(0);
        assertEquals("https://a.example/", link.getUrl());
        assertEquals("Full Text Sources", link.getCategory());
        // Repeated Attribute elements become a list in document order.
        assertEquals(Arrays.asList("free", "full-text"), link.getAttributes());
        assertEquals("publishers", link.getSubjecttype());
        assertEquals("P", link.getProvider());
        // A missing SubjectType gives null, unlike the empty strings the EFetch parser gives.
        assertEquals(null, abs.getPubmedlinks().get(1).getSubjecttype());

        // Parsing a result with no ObjUrl into the same abstract leaves its list empty, so earlier
        // links are replaced, not added to.
        new PubMedXmlParser().parsePubMedELinkXML("<eLinkResult><LinkSet><IdUrlList/></LinkSet></eLinkResult>", abs);
        assertTrue(abs.getPubmedlinks().isEmpty());
    }

    /**
     * idcount and pmid are JSON strings, and the checks below expect them as ints, 42 and 11.
     */
    private static final String ITEMJSON = "{\"idcount\":\"42\",\"items\":[{\"pmid\":\"11\","
            + "\"status\":\"MEDLINE\",\"pubmodel\":\"Print\",\"createddate\":\"2020-01-02\",\"meshdescriptornames\":\"Asthma\","
            + "\"articletitle\":\"Title\",\"abstracttext\":\"Text\",\"journaltitle\":\"Journal\",\"journalvolume\":\"3\","
            + "\"journalissuepubdate\":\"2020-01-01\",\"publicationtypelist\":\"Review\",\"authorlist\":\"Berg E\"}]}";

    @Test
    public void jsonItemsAreParsedAndBrokenJsonGivesAnEmptyList() {
        PubMedJsonParser parser = new PubMedJsonParser();
        List<PubMedAbstract> items = parser.parsePubMedEFetchJSON(ITEMJSON);
        assertEquals(1, items.size());
        assertEquals(42, parser.getFullcount());
        PubMedAbstract item = items.get(0);
        assertEquals(11, item.getPmid());
        assertEquals("Title", item.getArticletitle());
        // The JSON names differ from the getters: createddate maps to revisedinpubmed, and
        // journalissuepubdate to journalpubdate.
        assertEquals("2020-01-02", item.getRevisedinpubmed());
        assertEquals("2020-01-01", item.getJournalpubdate());
        assertEquals("Berg E", item.getAuthors());
        assertEquals("Review", item.getPublicationtypes());
        // An item with only a pmid makes the whole parse return an empty list, not a partial item.
        assertTrue(new PubMedJsonParser().parsePubMedEFetchJSON("{\"items\":[{\"pmid\":\"1\"}]}").isEmpty());
    }

    @Test
    public void theProxysJsonAnswerListsItsItemsAndCount() throws Exception {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers every path with ITEMJSON, status 200 and its exact byte length.
        proxy.createContext("/", exchange -> {
            byte[] json = ITEMJSON.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        proxy.start();
        SearchresultsListActivity activity = Robolectric.setupActivity(SearchresultsListActivity.class);
        ProxifiedFetcher fetcher = new ProxifiedFetcher(activity);
        // Points the fetcher at the local server by setting its field directly.
        fetcher.urlforfetch = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/?";
        fetcher.prepareUrls("asthma", 0, 50);
        fetcher.startFetching();
        // The wait ends when the fetch's progress dialog closes. The count line then shows idcount
        // 42, though only one item came back.
        StandIns.waitForFetch();
        // The server is stopped only after the wait, once the request has been answered.
        proxy.stop(0);
        assertEquals("Hits found: 42 articles in PubMed",
                ((TextView) activity.findViewById(R.id.searchinformation)).getText().toString());
        assertEquals(11, ((PubMedAbstract) activity.getTitlesfragment().getListView().getAdapter().getItem(0)).getPmid());
    }

    @Test
    public void searchTermsWithIllegalCharactersAreFound() {
        // Words, boolean operators, parentheses, the * wildcard, quotes, bracketed field tags and
        // non-ASCII letters all pass.
        assertFalse(FetchController.containsIllegalCharacters("asthma AND (child* OR \"young adult\"[pt])"));
        assertFalse(FetchController.containsIllegalCharacters("Mäkelä Ångström"));
        // A semicolon is rejected, and the next line rejects angle brackets.
        assertTrue(FetchController.containsIllegalCharacters("asthma; drop"));
        assertTrue(FetchController.containsIllegalCharacters("<script>"));
        // The empty term and a 501-character term count as illegal too.
        assertTrue(FetchController.containsIllegalCharacters(""));
        // new String(new char[501]) holds 501 NUL characters, which replace turns into 501 letters
        // 'a'.
        assertTrue(FetchController.containsIllegalCharacters(new String(new char[501]).replace('\0', 'a')));
    }
}
