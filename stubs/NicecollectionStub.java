/*
 * Stand-in for the app's nice-collection web service (Pusher's urlforsave), which can't be reached from the
 * build machines. A plain stand-in of the maker's login-holding service: no real sign-in, just the users,
 * session codes and nice collections of stubs/nicecollection-users.txt, and the items saved while it runs.
 *   java stubs/NicecollectionStub.java PORT [USERSFILE]
 * then point the app's "prefs_serviceurl" setting at http://127.0.0.1:PORT/api/service? . Tests start it in-process.
 * - task=loadnicecollectionsofuser: the user's collections as a JSON array of {"id","title"}.
 * - task=saveitem: stores the item's fields in the user's collection nicecollectionid and prints it.
 * Both answer "parameter error" when the login name or session code is missing, and "no rights" when the
 * session code (or the collection) is not that user's.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NicecollectionStub {

    private final Map<String, String> sessioncodes = new HashMap<>();
    private final Map<String, Map<String, String>> collections = new HashMap<>();
    private final Map<String, List<Map<String, String>>> saved = new HashMap<>();
    private HttpServer server;

    public NicecollectionStub(File usersfile) throws IOException {
        for (String line : Files.readAllLines(usersfile.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] fields = line.split("\\|");
            sessioncodes.put(fields[0].trim(), fields[1].trim());
            Map<String, String> own = new LinkedHashMap<>();
            for (String collection : fields[2].split(";")) {
                String[] idtitle = collection.split("=", 2);
                own.put(idtitle[0].trim(), idtitle[1].trim());
            }
            collections.put(fields[0].trim(), own);
        }
    }

    /** The items saved into a user's collection, each as its request fields. */
    public synchronized List<Map<String, String>> saved(String loginname, String collectionid) {
        return new ArrayList<>(saved.getOrDefault(loginname + "/" + collectionid, List.of()));
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    synchronized String answer(Map<String, String> q) {
        String login = q.getOrDefault("sihteeriopistologinname", "");
        String code = q.getOrDefault("sihteeriopistosessioncode", "");
        String task = q.getOrDefault("task", "");
        if (login.isEmpty() || code.isEmpty())
            return "parameter error";
        if (!code.equals(sessioncodes.get(login)))
            return "no rights";
        Map<String, String> own = collections.get(login);
        if (task.equals("loadnicecollectionsofuser")) {
            List<String> items = new ArrayList<>();
            for (Map.Entry<String, String> c : own.entrySet())
                items.add("{\"id\":" + json(c.getKey()) + ",\"title\":" + json(c.getValue()) + "}");
            return "[" + String.join(",", items) + "]";
        }
        if (task.equals("saveitem")) {
            String collection = q.getOrDefault("nicecollectionid", "");
            if (collection.isEmpty() || q.getOrDefault("pmid", "").isEmpty())
                return "parameter error";
            if (!own.containsKey(collection))
                return "no rights";
            Map<String, String> item = new TreeMap<>(q);
            saved.computeIfAbsent(login + "/" + collection, k -> new ArrayList<>()).add(item);
            System.out.println("saved into " + login + "/" + collection + " (" + own.get(collection) + "): " + item);
            return "saved";
        }
        return "parameter error";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        byte[] bytes = answer(q).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the stand-in on 127.0.0.1:port (0: a free port). */
    public static NicecollectionStub start(int port, File usersfile) throws IOException {
        NicecollectionStub stub = new NicecollectionStub(usersfile);
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/api/service", stub::handle);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        NicecollectionStub stub = start(port, new File(args.length > 1 ? args[1] : "stubs/nicecollection-users.txt"));
        System.out.println("Nice-collection service stand-in at http://127.0.0.1:" + stub.port() + "/api/service?");
    }
}
