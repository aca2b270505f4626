/*
 * Stand-in for the SharePoint site that the modules call, which can't be had here: an in-memory
 * server on this machine (JDK HttpServer). It signs each connection in over NTLM, checking the
 * Type 3 answer with jcifs against the account's password, and serves the REST calls that the
 * repositories make: contextinfo, currentUser, siteuserinfolist, list items and files.
 * Whatever stands before /_api/ in a path is the web. Usage:
 * SharePointServer PORT USER DOMAIN PASSWORD [USER DOMAIN PASSWORD ...]; the n-th account is site user n.
 */
package sharepoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePointServer implements HttpHandler {
    private static final String LIST = "/web/lists/getbytitle\\('(.*)'\\)";
    private static final Pattern ITEMS = Pattern.compile(LIST + "/items(?:\\((\\d+)\\))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern LIST_FILE = Pattern.compile(LIST + "/RootFolder/Files/add\\(url='([^']*)'.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern FOLDER_FILE = Pattern.compile("/web/getfolderbyserverrelativeurl\\('([^']*)'\\)/files/add\\(url='([^']*)'.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern UPLOAD = Pattern.compile("/web/getfilebyserverrelativeurl\\('([^']*)'\\)/(start|continue|finish)upload\\(uploadId=guid'([^']*)'(?:,fileOffset=(\\d+))?\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern USER_ITEM = Pattern.compile("/web/siteuserinfolist/items\\((\\d+)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Only eq terms joined by and or or are understood, with and binding first and no parentheses;
     * SharePoint's OData $filter also takes other operators and grouping.
     */
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s+eq\\s+'((?:[^']|'')*)'\\s*(and|or)?", Pattern.CASE_INSENSITIVE);

    private final List<String[]> accounts;
    /** Per connection: the Type 2 challenge it was sent, or the Id of the user it signed in as. */
    private final Map<SocketAddress, Object> connections = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> lists = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> files = new HashMap<>();
    private final Set<String> uploads = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        List<String[]> accounts = new ArrayList<>();
        for (int i = 1; i + 2 < args.length; i += 3) {
            accounts.add(new String[] {args[i], args[i + 1], args[i + 2]});
        }
        int port = new SharePointServer(accounts).start(Integer.parseInt(args[0]));
        System.out.println("SharePoint stand-in at http://localhost:" + port);
    }

    public SharePointServer(List<String[]> accounts) {
        this.accounts = accounts;
    }

    /** Starts on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        Integer userId = signIn(ex);
        if (userId == null) {
            return;
        }
        String path = ex.getRequestURI().getPath();
        int api = path.indexOf("/_api/");
        try {
            if (api >= 0) {
                serve(ex, path.substring(0, api), path.substring(api + 5), userId, body);
            } else if (ex.getRequestMethod().equals("GET") && files.containsKey(path.toLowerCase())) {
                send(ex, 200, files.get(path.toLowerCase()).toByteArray());
            } else {
                notFound(ex);
            }
        } catch (JSONException e) {
            send(ex, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange ex, String web, String call, int userId, byte[] body) throws IOException, JSONException {
        boolean post = ex.getRequestMethod().equals("POST");
        String[] account = accounts.get(userId - 1);
        Matcher m;
        if (post && call.equalsIgnoreCase("/contextinfo")) {
            // A new digest is made per call, and no POST checks X-RequestDigest here, whereas
            // SharePoint refuses POSTs without a valid digest.
            JSONObject info = new JSONObject().put("FormDigestValue", "0x" + UUID.randomUUID()).put("FormDigestTimeoutSeconds", 1800);
            send(ex, 200, new JSONObject().put("d", new JSONObject().put("GetContextWebInformation", info)));
        } else if (!post && call.equalsIgnoreCase("/web/currentUser")) {
            send(ex, 200, new JSONObject().put("d", user(userId).put("LoginName", account[1] + "\\" + account[0])));
        } else if (!post && (m = USER_ITEM.matcher(call)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (id >= 1 && id <= accounts.size()) {
                send(ex, 200, new JSONObject().put("d", user(id)));
            } else {
                notFound(ex);
            }
        } else if ((m = ITEMS.matcher(call)).matches()) {
            // A list that does not exist is made empty on first use here; SharePoint answers
            // getbytitle for a missing list with an error.
            items(ex, list(web, m.group(1)), m.group(2), post, body);
        } else if (post && (m = LIST_FILE.matcher(call)).matches()) {
            addFile(ex, web + "/Lists/" + unquote(m.group(1)) + "/" + m.group(2), body);
        } else if (post && (m = FOLDER_FILE.matcher(call)).matches()) {
            addFile(ex, m.group(1) + "/" + m.group(2), body);
        } else if (post && (m = UPLOAD.matcher(call)).matches()) {
            upload(ex, m.group(1), m.group(2).toLowerCase(), m.group(3), m.group(4), body);
        } else {
            notFound(ex);
        }
    }

    private void items(HttpExchange ex, JSONArray items, String id, boolean post, byte[] body) throws IOException, JSONException {
        if (id != null) {
            JSONObject item = null;
            for (int i = 0; i < items.length(); i++) {
                if (String.valueOf(items.getJSONObject(i).get("Id")).equals(id)) {
                    item = items.getJSONObject(i);
                }
            }
            if (item == null) {
                notFound(ex);
            } else if (!post) {
                send(ex, 200, new JSONObject().put("d", item));
            } else if ("MERGE".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-HTTP-Method"))) {
                JSONObject fields = fields(body);
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    item.put(key, fields.get(key));
                }
                send(ex, 204, (byte[]) null);
            } else {
                notFound(ex);
            }
        } else if (post) {
            JSONObject item = fields(body);
            for (int i = 0; i < items.length(); i++) {
                // Every list refuses a repeated Title here; SharePoint does so only for a column
                // set to enforce unique values.
                if (item.has("Title") && String.valueOf(item.get("Title")).equals(String.valueOf(items.getJSONObject(i).opt("Title")))) {
                    send(ex, 500, error("An item with this Title exists."));
                    return;
                }
            }
            item.put("Id", items.length() + 1).put("ID", items.length() + 1);
            items.put(item);
            send(ex, 201, new JSONObject().put("d", item));
        } else {
            JSONArray results = new JSONArray();
            String filter = query(ex, "$filter");
            for (int i = 0; i < items.length(); i++) {
                if (filter == null || matches(items.getJSONObject(i), filter)) {
                    results.put(items.getJSONObject(i));
                }
            }
            send(ex, 200, new JSONObject().put("d", new JSONObject().put("results", results)));
        }
    }

    /** Terms of the form Field eq 'value', joined by and (first) and or. */
    private static boolean matches(JSONObject item, String filter) {
        boolean any = false;
        boolean all = true;
        Matcher m = TERM.matcher(filter);
        while (m.find()) {
            all &= String.valueOf(item.opt(m.group(1))).equals(m.group(2).replace("''", "'"));
            if (!"and".equalsIgnoreCase(m.group(3))) {
                any |= all;
                all = true;
            }
        }
        return any;
    }

    private void addFile(HttpExchange ex, String url, byte[] body) throws IOException, JSONException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(body);
        files.put(url.toLowerCase(), file);
        send(ex, 200, fileJson(url, file));
    }

    /** startupload makes the body the file's content; continue and finish append at the length so far. */
    private void upload(HttpExchange ex, String url, String step, String uploadId, String offset, byte[] body) throws IOException, JSONException {
        ByteArrayOutputStream file = files.get(url.toLowerCase());
        if (file == null) {
            notFound(ex);
            return;
        }
        if (step.equals("start")) {
            file.reset();
            uploads.add(uploadId);
        } else if (!uploads.contains(uploadId) || offset == null || Long.parseLong(offset) != file.size()) {
            send(ex, 400, error("No upload session " + uploadId + " at offset " + offset + "."));
            return;
        } else if (step.equals("finish")) {
            uploads.remove(uploadId);
        }
        file.write(body);
        // Every upload step answers with the file's metadata here, whereas SharePoint answers
        // startupload and continueupload with the byte offset reached and only finishupload with
        // the file.
        send(ex, 200, fileJson(url, file));
    }

    /** NTLM per connection, as IIS does it. Returns the signed-in user's Id, or null once a 401 is sent. */
    private Integer signIn(HttpExchange ex) throws IOException {
        SocketAddress connection = ex.getRemoteAddress();
        Object state = connections.get(connection);
        if (state instanceof Integer) {
            return (Integer) state;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        try {
            byte[] message = auth != null && auth.startsWith("NTLM ") ? Base64.decode(auth.substring(5).trim()) : new byte[0];
            if (message.length > 8 && message[8] == 1) {
                byte[] challenge = new byte[8];
                random.nextBytes(challenge);
                Type2Message type2 = new Type2Message(new Type1Message(message), challenge, null);
                connections.put(connection, type2);
                return refuse(ex, "NTLM " + Base64.encode(type2.toByteArray()));
            }
            if (message.length > 8 && message[8] == 3 && state instanceof Type2Message) {
                Integer id = check(new Type3Message(message), (Type2Message) state);
                if (id != null) {
                    connections.put(connection, id);
                    return id;
                }
            }
        } catch (IOException | RuntimeException e) {
            // a malformed message is refused like a wrong one
        }
        connections.remove(connection);
        return refuse(ex, "NTLM");
    }

    /** Recomputes the LMv2 response from the account's password and the challenge sent. */
    private Integer check(Type3Message type3, Type2Message type2) {
        byte[] answer = type3.getLMResponse();
        for (int i = 0; i < accounts.size(); i++) {
            String[] account = accounts.get(i);
            if (answer != null && answer.length == 24 && account[0].equalsIgnoreCase(type3.getUser()) && account[1].equalsIgnoreCase(type3.getDomain())) {
                byte[] clientChallenge = Arrays.copyOfRange(answer, 16, 24);
                if (Arrays.equals(answer, Type3Message.getLMv2Response(type2, type3.getDomain(), type3.getUser(), account[2], clientChallenge))) {
                    return i + 1;
                }
            }
        }
        return null;
    }

    private Integer refuse(HttpExchange ex, String challenge) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", challenge);
        send(ex, 401, (byte[]) null);
        return null;
    }

    private JSONArray list(String web, String title) {
        String key = (web + "/Lists/" + unquote(title)).toLowerCase();
        if (!lists.containsKey(key)) {
            lists.put(key, new JSONArray());
        }
        return lists.get(key);
    }

    private JSONObject user(int id) throws JSONException {
        return new JSONObject().put("Id", id).put("Title", accounts.get(id - 1)[0]);
    }

    private static JSONObject fields(byte[] body) throws JSONException {
        JSONObject fields = new JSONObject(new String(body, StandardCharsets.UTF_8));
        fields.remove("__metadata");
        return fields;
    }

    private static JSONObject fileJson(String url, ByteArrayOutputStream file) throws JSONException {
        return new JSONObject().put("d", new JSONObject().put("Name", url.substring(url.lastIndexOf('/') + 1))
                .put("ServerRelativeUrl", url).put("Length", String.valueOf(file.size())));
    }

    private static String unquote(String literal) {
        return literal.replace("''", "'");
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private void notFound(HttpExchange ex) throws IOException, JSONException {
        send(ex, 404, error("Not found: " + ex.getRequestURI().getPath()));
    }

    private void send(HttpExchange ex, int code, JSONObject json) throws IOException, JSONException {
        ex.getResponseHeaders().set("Content-Type", "application/json;odata=verbose");
        send(ex, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
