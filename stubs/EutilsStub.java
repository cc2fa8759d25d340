/*
 * Stand-in for PubMed's E-utilities (esearch, efetch and elink), which can't be reached from the build
 * machines. Plain JDK: it serves the invented records of stubs/eutils-records.xml on a loopback port.
 *   java stubs/EutilsStub.java PORT [DATAFILE]
 * then point the app's "prefs_eutilsurl" setting at http://127.0.0.1:PORT/ . Tests start it in-process.
 * - esearch.fcgi: evaluates `term` (AND, OR, NOT left to right, parentheses, quoted phrases, implicit AND,
 *   tags [pt] [la] [sb] and hasabstract[text]; untagged words match title, abstract, authors, journal, MeSH),
 *   sorts by `sort` and pages by `retstart` and `retmax`.
 * - efetch.fcgi: the records named in `id`, in that order. elink.fcgi (cmd=llinks): their LinkOut ObjUrls.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EutilsStub {

    /** One invented record with the fields that the queries and sortings look at. */
    static class Record {
        String pmid;
        Element article;
        String status;
        String language;
        List<String> publicationtypes = new ArrayList<>();
        boolean hasabstract;
        String text;
        String firstauthor;
        String journal;
        String pubdate;
    }

    private final Map<String, Record> records = new LinkedHashMap<>();
    private final Map<String, Element> links = new HashMap<>();

    public EutilsStub(File datafile) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document data = factory.newDocumentBuilder().parse(datafile);
        NodeList articles = data.getElementsByTagName("PubmedArticle");
        for (int i = 0; i < articles.getLength(); i++) {
            Record r = read((Element) articles.item(i));
            records.put(r.pmid, r);
        }
        NodeList sets = data.getElementsByTagName("IdUrlSet");
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            links.put(first(set, "Id").trim(), set);
        }
    }

    private static String first(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }

    private static List<String> all(Element parent, String tag) {
        List<String> values = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            values.add(nodes.item(i).getTextContent().trim());
        return values;
    }

    private static Record read(Element article) {
        Record r = new Record();
        Element citation = (Element) article.getElementsByTagName("MedlineCitation").item(0);
        r.article = article;
        r.pmid = first(citation, "PMID").trim();
        r.status = citation.getAttribute("Status");
        r.language = first(citation, "Language").trim();
        r.publicationtypes = all(citation, "PublicationType");
        String abstracttext = String.join(" ", all(citation, "AbstractText"));
        r.hasabstract = !abstracttext.isEmpty();
        List<String> authors = new ArrayList<>();
        NodeList authornodes = citation.getElementsByTagName("Author");
        for (int i = 0; i < authornodes.getLength(); i++) {
            Element a = (Element) authornodes.item(i);
            String collective = first(a, "CollectiveName");
            authors.add(collective.isEmpty() ? first(a, "LastName") + " " + first(a, "Initials") : collective);
        }
        r.firstauthor = authors.isEmpty() ? "" : authors.get(0);
        Element journal = (Element) citation.getElementsByTagName("Journal").item(0);
        r.journal = first(journal, "Title");
        r.pubdate = sortableDate((Element) journal.getElementsByTagName("PubDate").item(0));
        r.text = String.join(" ", first(citation, "ArticleTitle"), abstracttext, String.join(" ", authors),
                r.journal, String.join(" ", all(citation, "DescriptorName")));
        return r;
    }

    private static final List<String> MONTHS = List.of("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug",
            "sep", "oct", "nov", "dec");

    /** yyyy-mm-dd from a PubDate: Year, Month (number or name) and Day, or the start of a MedlineDate. */
    static String sortableDate(Element pubdate) {
        String year = first(pubdate, "Year");
        String month = first(pubdate, "Month");
        String day = first(pubdate, "Day");
        Matcher m = Pattern.compile("(\\d{4})(?:\\s+([A-Za-z]{3}))?").matcher(first(pubdate, "MedlineDate"));
        if (year.isEmpty() && m.find()) {
            year = m.group(1);
            boolean namesmonth = m.group(2) != null && MONTHS.contains(m.group(2).toLowerCase(Locale.ROOT));
            month = namesmonth ? m.group(2) : "";
        }
        int monthindex = MONTHS.indexOf(month.toLowerCase(Locale.ROOT));
        if (monthindex >= 0)
            month = String.valueOf(monthindex + 1);
        return String.format("%s-%02d-%02d", year.isEmpty() ? "0000" : year,
                month.isEmpty() ? 1 : Integer.parseInt(month), day.isEmpty() ? 1 : Integer.parseInt(day));
    }

    // ---------------------------------------------------------------- the query language

    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|\"[^\"]*\"|\\[[^\\]]*\\]|[^\\s()\"\\[]+)");

    /** Parses a PubMed query into a test over the records; operators taken left to right. */
    static class Query {
        private final List<String> tokens = new ArrayList<>();
        private int pos = 0;

        Query(String term) {
            Matcher m = TOKEN.matcher(term);
            while (m.lookingAt()) {
                tokens.add(m.group(1));
                m.region(m.end(), term.length());
            }
            if (!term.substring(m.regionStart()).isBlank())
                throw new IllegalArgumentException("cannot read " + term.substring(m.regionStart()));
        }

        Predicate<Record> parse() {
            Predicate<Record> p = sequence();
            if (pos < tokens.size())
                throw new IllegalArgumentException("unexpected " + tokens.get(pos));
            return p;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private static boolean isOperator(String t) {
            return "AND".equals(t) || "OR".equals(t) || "NOT".equals(t);
        }

        private Predicate<Record> sequence() {
            Predicate<Record> result = operand();
            while (peek() != null && !")".equals(peek())) {
                String op = isOperator(peek()) ? tokens.get(pos++) : "AND";
                Predicate<Record> next = operand();
                result = "OR".equals(op) ? result.or(next) : "NOT".equals(op) ? result.and(next.negate())
                        : result.and(next);
            }
            return result;
        }

        private Predicate<Record> operand() {
            String t = peek();
            if (t == null || isOperator(t) || ")".equals(t) || t.startsWith("["))
                throw new IllegalArgumentException("a term is missing at " + t);
            pos++;
            if ("(".equals(t)) {
                Predicate<Record> inner = sequence();
                if (!")".equals(peek()))
                    throw new IllegalArgumentException("missing )");
                pos++;
                return inner;
            }
            if (t.startsWith("\"")) {
                String phrase = t.substring(1, t.length() - 1);
                return term(phrase, tag());
            }
            // a run of plain words: a tag after it applies to all of them, else each must match
            List<String> words = new ArrayList<>(List.of(t));
            while (peek() != null && !isOperator(peek()) && !peek().startsWith("\"")
                    && !"(".equals(peek()) && !")".equals(peek()) && !peek().startsWith("["))
                words.add(tokens.get(pos++));
            String tag = tag();
            if (tag != null)
                return term(String.join(" ", words), tag);
            Predicate<Record> all = r -> true;
            for (String w : words)
                all = all.and(term(w, null));
            return all;
        }

        private String tag() {
            String t = peek();
            if (t != null && t.startsWith("[")) {
                pos++;
                return t.substring(1, t.length() - 1).trim().toLowerCase(Locale.ROOT);
            }
            return null;
        }
    }

    private static String letters(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    static Predicate<Record> term(String phrase, String tag) {
        String value = phrase.trim();
        if ("pt".equals(tag))
            return r -> r.publicationtypes.stream().anyMatch(value::equalsIgnoreCase);
        if ("la".equals(tag))
            return r -> r.language.equalsIgnoreCase(value);
        if ("sb".equals(tag))
            return r -> letters(r.status).equals(letters(value));
        if ("text".equals(tag) && value.equalsIgnoreCase("hasabstract"))
            return r -> r.hasabstract;
        // Any tag other than pt, la, sb and hasabstract[text], for example [ti] or [au], falls
        // through to this match over the whole combined text, whereas PubMed limits a tagged term
        // to its field. A trailing * is matched literally here, while PubMed treats it as
        // truncation.
        Pattern words = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(value) + "(?![\\p{L}\\p{N}])",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return r -> words.matcher(r.text).find();
    }

    // ---------------------------------------------------------------- the three utilities

    List<String> search(String term, String sort) {
        Predicate<Record> query = new Query(term).parse();
        List<Record> hits = new ArrayList<>();
        for (Record r : records.values())
            if (query.test(r))
                hits.add(r);
        if ("pub_date".equals(sort))
            hits.sort(Comparator.comparing((Record r) -> r.pubdate).reversed());
        else if ("Author".equalsIgnoreCase(sort))
            hits.sort(Comparator.comparing((Record r) -> r.firstauthor.toLowerCase(Locale.ROOT)));
        else if ("JournalName".equalsIgnoreCase(sort))
            hits.sort(Comparator.comparing((Record r) -> r.journal.toLowerCase(Locale.ROOT)));
        List<String> ids = new ArrayList<>();
        for (Record r : hits)
            ids.add(r.pmid);
        return ids;
    }

    String esearch(Map<String, String> q) {
        List<String> ids = search(q.getOrDefault("term", ""), q.get("sort"));
        int start = Math.min(ids.size(), Integer.parseInt(q.getOrDefault("retstart", "0")));
        // retmax has no upper limit here, while the real esearch caps it at 10,000.
        int end = Math.min(ids.size(), start + Integer.parseInt(q.getOrDefault("retmax", "20")));
        // The reply holds only Count, RetMax, RetStart and IdList. The real esearch also sends
        // QueryTranslation and TranslationSet, and sends WebEnv and QueryKey when usehistory is
        // asked for; this stub never reads usehistory.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eSearchResult><Count>")
                .append(ids.size()).append("</Count><RetMax>").append(end - start).append("</RetMax><RetStart>")
                .append(start).append("</RetStart><IdList>");
        for (String id : ids.subList(start, end))
            sb.append("<Id>").append(id).append("</Id>");
        return sb.append("</IdList></eSearchResult>\n").toString();
    }

    /**
     * rettype and retmode are never read, so the answer is always PubmedArticleSet XML, whereas
     * the real efetch shapes its output by them.
     */
    String efetch(Map<String, String> q) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PubmedArticleSet>\n");
        for (String id : q.getOrDefault("id", "").split(","))
            if (records.containsKey(id.trim()))
                sb.append(serialize(records.get(id.trim()).article)).append('\n');
        return sb.append("</PubmedArticleSet>\n").toString();
    }

    String elink(Map<String, String> q) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eLinkResult><LinkSet>"
                + "<DbFrom>pubmed</DbFrom><IdUrlList>");
        for (String id : q.getOrDefault("id", "").split(","))
            if (links.containsKey(id.trim()))
                sb.append(serialize(links.get(id.trim())));
        return sb.append("</IdUrlList></LinkSet></eLinkResult>\n").toString();
    }

    private static String serialize(Node node) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    static Map<String, String> parameters(String rawquery) {
        Map<String, String> q = new HashMap<>();
        if (rawquery != null)
            for (String pair : rawquery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Parameters come only from the URL's query string and any request body is ignored,
        // although the real E-utilities also accept parameters sent by POST.
        Map<String, String> q = parameters(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        try {
            // The db parameter is never read, so every request is answered from these PubMed
            // records. Other utilities such as esummary or einfo, and any elink command other than
            // llinks (including its default, neighbor), get a 404 here, while the real service
            // serves them.
            if (path.endsWith("/esearch.fcgi"))
                body = esearch(q);
            else if (path.endsWith("/efetch.fcgi"))
                body = efetch(q);
            else if (path.endsWith("/elink.fcgi") && "llinks".equals(q.get("cmd")))
                body = elink(q);
            else {
                status = 404;
                body = "<ERROR>unknown utility " + path + "</ERROR>\n";
            }
        } catch (Exception e) {
            status = 400;
            body = "<ERROR>" + e.getMessage() + "</ERROR>\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Starts the stand-in on 127.0.0.1:port (0: a free port); the caller stops the returned server. */
    public static HttpServer start(int port, File datafile) throws Exception {
        EutilsStub stub = new EutilsStub(datafile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File data = new File(args.length > 1 ? args[1] : "stubs/eutils-records.xml");
        HttpServer server = start(port, data);
        System.out.println("E-utilities stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
