/*
 * Stands in for the city back end that the app reaches at app.config's api_url, and for the other
 * servers the app reads, all on one port of 127.0.0.1 (default 8642):
 *   /api/v1/...                  accounts and sessions, request types, location to customer,
 *                                requests, comments, files, notification preferences, push
 *                                registration, app settings and server info;
 *   /geoservice/task/identify/   GIS attributes of a point (the app reaches it as /api/v1/../../...);
 *   /slideshow/, /rss/, /pages/  the welcome slideshow, news feeds and the pages the settings link;
 *   /firebase/<path>.json        live vehicle positions, as Firebase's REST interface gives them
 *                                (a DELETE takes a vehicle out);
 *   /r/<request id>              request links, answered with an r2g_id header.
 * State lives in memory, seeded from stubs/backend/seed.json (read from the working directory),
 * whose "${base}" is served as http://127.0.0.1:<port>. It speaks HTTP/1.1 over a plain
 * ServerSocket because the JDK's com.sun.net.httpserver capitalises response header names
 * ("R2g_id"), while the app looks the request-link header up by its exact name.
 */
package backend;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public static final int DEFAULT_PORT = 8642;
    private static final String SESSION_COOKIE = "ASP.NET_SessionId";
    private static final String[] ACCOUNT_FIELDS = {"fname", "lname", "email", "phone", "altphone",
            "addr1", "addr2", "city", "state", "zip"};
    private static final String[] REQUEST_FIELDS = {"id", "reqtype", "lat", "lng", "reqdate", "city",
            "cross", "detail", "lastactivity", "lastactivitycode", "lastactivityid", "lastmodified",
            "rawlocation", "state", "status", "street", "streetnum", "qalertid"};
    private static final Set<String> SESSION_CALLS = new HashSet<>(Arrays.asList("account/get",
            "account/update", "preferences/get", "preferences/update", "requests/add",
            "requests/updates", "comments/add", "files/add", "files/list", "files/get"));
    private static final int ACT_SUBMITTED = 1, ACT_COMMENT = 2, ACT_FILE = 3, ACT_STATUS = 4;

    private final int port;
    private final String base;
    private final JSONObject seed;
    private final long startedAt = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;
    private static BackendServer shared;

    // Guarded by this: accounts by lower-case email, sessions by cookie value, push ids to brands.
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<Long, JSONObject> requests = new LinkedHashMap<>();
    private final List<JSONObject> activities = new ArrayList<>();
    private final Map<Long, FileRec> files = new LinkedHashMap<>();
    private final Set<String> gone = new HashSet<>(); // Firebase paths of deleted vehicles
    private long lastId = 1000;

    public BackendServer() throws IOException, JSONException {
        this(DEFAULT_PORT);
    }

    public BackendServer(int port) throws IOException, JSONException {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), UTF_8));
        reset();
    }

    /** The one server of this JVM, on the default port, started at the first call. */
    public static synchronized BackendServer shared() throws IOException, JSONException {
        if (shared == null) {
            shared = new BackendServer(Integer.getInteger("backend.port", DEFAULT_PORT));
            shared.start();
        }
        return shared;
    }

    /** Back to the seed's state: its accounts only, and no sessions, devices, requests, files or deleted vehicles. */
    public synchronized void reset() throws JSONException {
        accounts.clear();
        sessions.clear();
        devices.clear();
        requests.clear();
        activities.clear();
        files.clear();
        gone.clear();
        lastId = 1000;
        JSONArray seeded = seed.getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++)
            addAccount(seeded.getJSONObject(i), "");
    }

    public void start() throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    connections.add(socket);
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() throws IOException {
        listener.close();
        for (Socket socket : connections)
            socket.close();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("Back end stand-in listening at " + server.base + "/api/v1/");
        Thread.currentThread().join();
    }

    // ---- HTTP/1.1: one thread per connection, requests answered in turn while it stays open ----

    private static void daemon(Runnable job) {
        Thread thread = new Thread(job, "backend");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                String[] start = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0)
                        headers.merge(h.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                                h.substring(colon + 1).trim(), (a, b) -> a + "; " + b);
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
                    out.flush();
                }
                Reply reply = respond(start[0], start.length > 1 ? start[1] : "/", headers, readBody(in, headers));
                boolean close = start.length < 3 || !"HTTP/1.1".equals(start[2])
                        || "close".equalsIgnoreCase(headers.get("connection"));
                StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ')
                        .append(reason(reply.status)).append("\r\nContent-Type: ").append(reply.type)
                        .append("\r\nContent-Length: ").append(reply.body.length).append("\r\n");
                for (String[] h : reply.headers)
                    head.append(h[0]).append(": ").append(h[1]).append("\r\n");
                out.write(head.append(close ? "Connection: close\r\n\r\n" : "\r\n").toString().getBytes(UTF_8));
                if (!"HEAD".equals(start[0]))
                    out.write(reply.body);
                out.flush();
                if (close)
                    break;
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, stayed idle or sent no HTTP
        } finally {
            connections.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                return line.size() == 0 ? null : line.toString(ISO_8859_1);
            if (c != '\r')
                line.write(c);
        }
        return line.toString(ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                body.write(in.readNBytes(size));
            while (!readLine(in).isEmpty()) {
                // trailer lines
            }
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 413: return "Payload Too Large";
            default: return "Internal Server Error";
        }
    }

    private Reply respond(String method, String target, Map<String, String> headers, byte[] body) {
        try {
            int q = target.indexOf('?');
            // The app sends "/api/v1/../../geoservice/..." as is; normalising resolves the "..".
            String path = new URI(q < 0 ? target : target.substring(0, q)).normalize().getPath();
            Map<String, String> params = form(q < 0 ? "" : target.substring(q + 1));
            if (String.valueOf(headers.get("content-type")).startsWith("application/x-www-form-urlencoded"))
                params.putAll(form(new String(body, UTF_8)));
            synchronized (this) {
                return route(method, path, params, headers, body);
            }
        } catch (IllegalArgumentException | java.net.URISyntaxException e) {
            return text(400, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            return text(500, e.toString());
        }
    }

    private Reply route(String method, String path, Map<String, String> p, Map<String, String> h, byte[] body) throws Exception {
        String[] seg = path.split("/");
        if (path.startsWith("/api/v1/"))
            return api(path.substring(8).replaceAll("/+$", ""), p, h, body);
        if (path.startsWith("/geoservice/task/identify"))
            return identify(p);
        if (path.equals("/firebase.json") || path.startsWith("/firebase/"))
            return firebase(method, path.substring(9));
        if (seg.length == 3 && seg[1].equals("r"))
            return requestLink(seg[2]);
        if (seg.length == 3 && seg[1].equals("pages") && seed.getJSONObject("pages").has(seg[2]))
            return html(200, seed.getJSONObject("pages").getString(seg[2]));
        if (seg.length >= 3 && seg[1].equals("slideshow"))
            return slideshow(seg);
        if (seg.length >= 3 && seg[1].equals("rss"))
            return rss(seg);
        return text(404, "Not found");
    }

    // ---- the back end's API ----

    private Reply api(String call, Map<String, String> p, Map<String, String> h, byte[] body) throws Exception {
        JSONObject me = signedIn(h);
        switch (call) {
            case "account/login": return login(p);
            case "account/status": return text(200, String.valueOf(me != null));
            case "account/newpassword": return text(200, String.valueOf(account(arg(p, "email")) != null));
            case "account/register": return register(p, h);
            case "account/resendverification": {
                JSONObject a = account(arg(p, "email"));
                return text(200, String.valueOf(a != null && !a.getBoolean("verified")));
            }
            case "account/logout":
                sessions.remove(cookie(h));
                return text(200, "true");
            case "androidgcm/register": return registerDevice(p);
            case "locations/geo": return geo(p);
            case "types/list": return json(types(customer(arg(p, "cust"))).toString());
            case "client/settings/get": return settings(customer(arg(p, "customer")));
            case "server/info": return serverInfo(arg(p, "setting"));
            default:
        }
        if (!SESSION_CALLS.contains(call))
            return text(404, "Unknown call " + call);
        // No live session: the app logs in again on "{}" (JSON calls), on 403 (files/add) and on
        // any failure of files/get.
        if (me == null)
            return call.equals("files/add") || call.equals("files/get") ? text(403, "Session expired") : json("{}");
        switch (call) {
            case "account/get":
                return json(new JSONObject(me, ACCOUNT_FIELDS).put("verified", me.getBoolean("verified")).toString());
            case "account/update": return updateAccount(me, p);
            case "preferences/get": return preferences(me, h);
            case "preferences/update": return updatePreferences(me, p, h);
            case "requests/add": return addRequest(me, p);
            case "requests/updates": return updates(me, num(arg(p, "since")));
            case "comments/add": return addComment(me, p);
            case "files/add": return addFiles(me, arg(p, "id"), h.get("content-type"), body);
            case "files/list": return listFiles(me, arg(p, "req"));
            default: return getFile(me, arg(p, "id"));
        }
    }

    private Reply login(Map<String, String> p) throws JSONException {
        JSONObject a = account(arg(p, "email"));
        JSONObject r = new JSONObject();
        if (a == null || !a.getString("pwd").equals(arg(p, "pwd")))
            return json(r.put("success", false).toString());
        if (a.getBoolean("banned"))
            return json(r.put("success", false).put("banned", true).toString());
        r.put("success", true).put("verified", a.getBoolean("verified"));
        return json(r.toString()).header("Set-Cookie", openSession(a));
    }

    // A new account starts unverified; the app signs in with it afterwards (account/login).
    private Reply register(Map<String, String> p, Map<String, String> h) throws JSONException {
        JSONArray errors = check(p, null, true);
        if (errors.length() > 0)
            return json(errors.toString());
        addAccount(new JSONObject(new JSONObject(p), new String[]{"fname", "lname", "email", "pwd"}),
                String.valueOf(h.get("brand")));
        return text(200, "true");
    }

    private Reply updateAccount(JSONObject me, Map<String, String> p) throws JSONException {
        JSONArray errors = check(p, me, false);
        for (String field : new String[]{"phone", "altphone"}) {
            String phone = arg(p, field).trim();
            if (!phone.isEmpty() && (!phone.matches("[0-9 ()+.-]+") || phone.replaceAll("\\D", "").length() < 7))
                error(errors, 5, "Please enter a valid phone number.");
        }
        if (!arg(p, "zip").trim().matches("(\\d{5}(-\\d{4})?)?"))
            error(errors, 6, "Please enter a valid ZIP code.");
        if (errors.length() > 0)
            return json(errors.toString());
        accounts.remove(key(me.getString("email")));
        for (String field : ACCOUNT_FIELDS)
            me.put(field, arg(p, field).trim());
        if (!arg(p, "pwd").isEmpty())
            me.put("pwd", arg(p, "pwd"));
        accounts.put(key(me.getString("email")), me);
        return json("[]");
    }

    private JSONArray check(Map<String, String> p, JSONObject me, boolean needPassword) throws JSONException {
        JSONArray errors = new JSONArray();
        String email = arg(p, "email").trim();
        JSONObject holder = account(email);
        if (holder != null && holder != me)
            error(errors, 1, "An account with this email address already exists.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            error(errors, 2, "Please enter a valid email address.");
        if (arg(p, "fname").trim().isEmpty() || arg(p, "lname").trim().isEmpty())
            error(errors, 3, "Please enter your first and last name.");
        String pwd = arg(p, "pwd");
        if ((needPassword || !pwd.isEmpty()) && pwd.length() < 6)
            error(errors, 4, "The password must be at least 6 characters long.");
        return errors;
    }

    private JSONObject addAccount(JSONObject from, String brand) throws JSONException {
        JSONObject a = new JSONObject();
        for (String field : ACCOUNT_FIELDS)
            a.put(field, from.optString(field).trim());
        a.put("pwd", from.optString("pwd")).put("verified", from.optBoolean("verified"))
                .put("banned", from.optBoolean("banned")).put("brand", brand).put("regids", new JSONObject())
                .put("prefs", new JSONObject().put("push", false).put("email", true).put("sms", false)
                        .put("smsbits", 0).put("phone", false).put("phonebits", 0).put("mail", false));
        accounts.put(key(a.getString("email")), a);
        return a;
    }

    private JSONObject account(String email) {
        return accounts.get(key(email));
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private String openSession(JSONObject account) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 24; i++)
            id.append("abcdefghijklmnopqrstuvwxyz012345".charAt(random.nextInt(32)));
        sessions.put(id.toString(), new Session(account));
        return SESSION_COOKIE + "=" + id + "; path=/; HttpOnly";
    }

    // The session's account, if the cookie names a session that has not been idle too long.
    private JSONObject signedIn(Map<String, String> h) throws JSONException {
        String id = cookie(h);
        Session s = sessions.get(id);
        long now = System.currentTimeMillis();
        if (s == null || now - s.lastUsed > seed.getJSONObject("server").getLong("session_minutes") * 60000) {
            sessions.remove(id);
            return null;
        }
        s.lastUsed = now;
        return s.account;
    }

    private static String cookie(Map<String, String> h) {
        for (String c : String.valueOf(h.get("cookie")).split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equalsIgnoreCase(SESSION_COOKIE))
                return kv[1];
        }
        return null;
    }

    private Reply preferences(JSONObject me, Map<String, String> h) throws JSONException {
        rememberDevice(me, h);
        JSONObject r = new JSONObject(me.getJSONObject("prefs").toString())
                .put("acct_phone", me.getString("phone")).put("acct_altphone", me.getString("altphone"));
        return json(new JSONArray().put(r).toString());
    }

    // Phone and SMS bits: 1 the account's phone, 2 its alternate phone, 3 both.
    private Reply updatePreferences(JSONObject me, Map<String, String> p, Map<String, String> h) throws JSONException {
        rememberDevice(me, h);
        JSONObject prefs = new JSONObject();
        for (String k : new String[]{"push", "email", "sms", "phone", "mail"}) {
            if (!arg(p, k).matches("true|false"))
                return text(200, "false");
            prefs.put(k, Boolean.parseBoolean(arg(p, k)));
        }
        for (String k : new String[]{"smsbits", "phonebits"}) {
            int bits = Integer.parseInt(arg(p, k));
            if (bits < 0 || bits > 3 || (bits & 1) != 0 && me.getString("phone").isEmpty()
                    || (bits & 2) != 0 && me.getString("altphone").isEmpty())
                return text(200, "false");
            prefs.put(k, bits);
        }
        me.put("prefs", prefs);
        return text(200, "true");
    }

    private void rememberDevice(JSONObject me, Map<String, String> h) throws JSONException {
        String id = h.get("gcm_reg_id");
        if (id != null && !id.isEmpty())
            me.getJSONObject("regids").put(id, me.getString("brand"));
    }

    private Reply registerDevice(Map<String, String> p) throws JSONException {
        String id = arg(p, "regid"), old = arg(p, "oldregid");
        if (id.isEmpty())
            return text(400, "400 / Bad Request");
        devices.remove(old);
        devices.put(id, arg(p, "brand"));
        for (JSONObject a : accounts.values())
            a.getJSONObject("regids").remove(old);
        JSONObject a = account(arg(p, "email"));
        if (a != null)
            a.getJSONObject("regids").put(id, arg(p, "brand"));
        return text(200, "200 / OK");
    }

    // Customers whose area holds the point, the smallest area first.
    private Reply geo(Map<String, String> p) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject c : customersAt(Double.parseDouble(arg(p, "lat")), Double.parseDouble(arg(p, "lng"))))
            r.put(new JSONObject().put("customer", c.getLong("id")).put("name", c.getString("name")));
        return json(r.toString());
    }

    private List<JSONObject> customersAt(double lat, double lng) throws JSONException {
        List<JSONObject> hits = new ArrayList<>();
        JSONArray all = seed.getJSONArray("customers");
        for (int i = 0; i < all.length(); i++)
            if (inside(all.getJSONObject(i).getJSONArray("area"), lat, lng))
                hits.add(all.getJSONObject(i));
        hits.sort(Comparator.comparingDouble(c -> {
            JSONArray a = c.optJSONArray("area");
            return (a.optDouble(2) - a.optDouble(0)) * (a.optDouble(3) - a.optDouble(1));
        }));
        return hits;
    }

    // area is [south, west, north, east]
    private static boolean inside(JSONArray area, double lat, double lng) {
        return lat >= area.optDouble(0) && lng >= area.optDouble(1) && lat <= area.optDouble(2) && lng <= area.optDouble(3);
    }

    private JSONObject customer(String id) throws JSONException {
        JSONArray all = seed.getJSONArray("customers");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getLong("id") == num(id))
                return all.getJSONObject(i);
        return null;
    }

    private static JSONArray types(JSONObject customer) throws JSONException {
        JSONArray out = new JSONArray();
        if (customer != null)
            flatten(customer.getJSONArray("types"), 0, out);
        return out;
    }

    private static void flatten(JSONArray types, long parent, JSONArray out) throws JSONException {
        for (int i = 0; i < types.length(); i++) {
            JSONObject t = types.getJSONObject(i);
            JSONArray children = t.optJSONArray("children");
            out.put(new JSONObject().put("id", t.getLong("id")).put("parent", parent).put("name", t.getString("name"))
                    .put("haschildren", children != null && children.length() > 0));
            if (children != null)
                flatten(children, t.getLong("id"), out);
        }
    }

    private Reply settings(JSONObject customer) throws JSONException {
        if (customer == null || !customer.has("settings"))
            return json("[]");
        return json(customer.getJSONObject("settings").toString().replace("${base}", base));
    }

    private Reply serverInfo(String setting) throws JSONException {
        boolean known = setting.equals("MaxFileSize") || setting.equals("MaxRequestLen");
        return text(200, known ? String.valueOf(seed.getJSONObject("server").getInt(setting)) : "");
    }

    private Reply addRequest(JSONObject me, Map<String, String> p) throws JSONException {
        double lat = Double.parseDouble(arg(p, "lat")), lng = Double.parseDouble(arg(p, "lng"));
        List<JSONObject> hits = customersAt(lat, lng);
        JSONObject customer = hits.isEmpty() ? null : hits.get(0), type = null;
        JSONArray offered = types(customer);
        for (int i = 0; i < offered.length(); i++)
            if (offered.getJSONObject(i).getString("id").equals(arg(p, "type").trim()))
                type = offered.getJSONObject(i);
        String detail = arg(p, "detail").trim(), location = arg(p, "location").trim();
        JSONArray errors = new JSONArray();
        if (customer == null)
            error(errors, 10, "This location is outside the area we serve.");
        else if (type == null)
            error(errors, 11, "This request type is not taken at this location.");
        else if (type.getBoolean("haschildren"))
            error(errors, 12, "Please choose a more specific request type.");
        if (detail.isEmpty())
            error(errors, 13, "Please describe the problem.");
        if (errors.length() > 0)
            return json(errors.toString());

        // "12 Oak St, Riverton, IL 62701" gives number, street, city and state; bare coordinates
        // and missing parts take the customer's city and state.
        String[] parts = location.split("\\s*,\\s*");
        boolean coordinates = location.matches("-?[0-9.]+\\s*,\\s*-?[0-9.]+");
        Matcher numbered = Pattern.compile("(\\d+[A-Za-z]?)\\s+(.+)").matcher(parts[0]);
        boolean hasNumber = !coordinates && numbered.matches();
        customer.put("tickets", customer.optInt("tickets", 10000) + 1);
        JSONObject r = new JSONObject().put("id", ++lastId).put("reqtype", type.getString("name"))
                .put("lat", lat).put("lng", lng).put("reqdate", System.currentTimeMillis() / 1000)
                .put("city", !coordinates && parts.length > 1 ? parts[1] : customer.getString("city"))
                .put("cross", "").put("detail", detail).put("rawlocation", location)
                .put("state", !coordinates && parts.length > 2 ? parts[2].split(" ")[0] : customer.getString("state"))
                .put("status", "Open").put("street", coordinates ? "" : hasNumber ? numbered.group(2) : parts[0])
                .put("streetnum", hasNumber ? numbered.group(1) : "").put("qalertid", customer.getInt("tickets"))
                .put("owner", me);
        requests.put(r.getLong("id"), r);
        addActivity(r, ACT_SUBMITTED, "Submitted", detail);
        return json(new JSONObject(r, REQUEST_FIELDS).toString());
    }

    /** The city's staff puts a request in a new status ("In Progress", "Closed"), logged as an activity. */
    public synchronized void setStatus(long id, String status) throws JSONException {
        addActivity(requests.get(id).put("status", status), ACT_STATUS, status, "");
    }

    private long addActivity(JSONObject request, int code, String type, String detail) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject a = new JSONObject().put("id", ++lastId).put("reqid", request.getLong("id")).put("act_date", now)
                .put("act_type", type).put("code", code).put("detail", detail);
        activities.add(a);
        request.put("lastactivity", type).put("lastactivitycode", code).put("lastactivityid", a.getLong("id"))
                .put("lastmodified", now);
        return a.getLong("id");
    }

    // The account's requests and activities changed at or after since (seconds).
    private Reply updates(JSONObject me, long since) throws JSONException {
        JSONArray req = new JSONArray(), act = new JSONArray();
        for (JSONObject r : requests.values())
            if (r.opt("owner") == me && r.getLong("lastmodified") >= since)
                req.put(new JSONObject(r, REQUEST_FIELDS));
        for (JSONObject a : activities)
            if (requests.get(a.getLong("reqid")).opt("owner") == me && a.getLong("act_date") >= since)
                act.put(a);
        return json(new JSONObject().put("req", req).put("activity", act).toString());
    }

    private JSONObject owned(JSONObject me, String id) {
        JSONObject r = requests.get(num(id));
        return r != null && r.opt("owner") == me ? r : null;
    }

    private Reply addComment(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject r = owned(me, arg(p, "req"));
        String comment = arg(p, "comment").trim();
        if (r == null)
            return text(404, "No such request");
        // The app sends an empty comment along with photos alone, which come next through files/add.
        return text(200, String.valueOf(addActivity(r, ACT_COMMENT, "Comment", comment)));
    }

    private Reply addFiles(JSONObject me, String id, String contentType, byte[] body) throws JSONException {
        JSONObject r = owned(me, id), server = seed.getJSONObject("server");
        if (r == null)
            return text(404, "No such request");
        if (body.length > server.getInt("MaxRequestLen"))
            return text(413, "Request too large");
        List<FileRec> uploads = multipart(contentType, body);
        if (uploads.isEmpty())
            return text(400, "No file");
        for (FileRec f : uploads)
            if (f.data.length > server.getInt("MaxFileSize"))
                return text(413, f.name + " is too large");
        JSONArray out = new JSONArray();
        for (FileRec f : uploads) {
            f.id = ++lastId;
            f.request = r.getLong("id");
            files.put(f.id, f);
            addActivity(r, ACT_FILE, "Photo", f.name);
            out.put(new JSONObject().put("id", f.id).put("name", f.name));
        }
        return json(out.toString());
    }

    private Reply listFiles(JSONObject me, String req) throws JSONException {
        JSONObject r = owned(me, req);
        JSONArray out = new JSONArray();
        for (FileRec f : files.values())
            if (r != null && f.request == r.getLong("id"))
                out.put(new JSONObject().put("id", f.id).put("name", f.name));
        return json(out.toString());
    }

    private Reply getFile(JSONObject me, String id) {
        FileRec f = files.get(num(id));
        if (f == null || owned(me, String.valueOf(f.request)) == null)
            return text(404, "No such file");
        return new Reply(200, f.type, f.data);
    }

    // The file parts of a multipart/form-data body, whatever their part names.
    private static List<FileRec> multipart(String contentType, byte[] body) {
        List<FileRec> out = new ArrayList<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundary.find())
            return out;
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        for (int at = indexOf(data, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0)
                break;
            String headers = new String(data, start, headersEnd - start, ISO_8859_1);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\s;]+)").matcher(headers);
            if (name.find()) {
                FileRec f = new FileRec();
                f.name = name.group(1).replaceAll(".*[/\\\\]", "");
                f.type = type.find() ? type.group(1) : "application/octet-stream";
                if (f.type.equals("application/octet-stream") && URLConnection.guessContentTypeFromName(f.name) != null)
                    f.type = URLConnection.guessContentTypeFromName(f.name);
                f.data = Arrays.copyOfRange(data, headersEnd + 4, next);
                out.add(f);
            }
            at = next;
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---- the other servers ----

    // Attributes of the GIS zones that hold the point, one object per zone.
    private Reply identify(Map<String, String> p) throws JSONException {
        double lat = Double.parseDouble(arg(p, "latitude")), lng = Double.parseDouble(arg(p, "longitude"));
        JSONArray zones = seed.getJSONArray("gis"), out = new JSONArray();
        for (int i = 0; i < zones.length(); i++) {
            JSONObject attributes = zones.getJSONObject(i).getJSONObject("attributes"), hit = new JSONObject();
            if (!inside(zones.getJSONObject(i).getJSONArray("area"), lat, lng))
                continue;
            for (String name : arg(p, "attributes").split(","))
                if (attributes.has(name.trim()))
                    hit.put(name.trim(), attributes.get(name.trim()));
            if (hit.length() > 0)
                out.put(hit);
        }
        return json(out.toString());
    }

    // Firebase REST: the node at <path>.json, "null" where there is none. DELETE takes a vehicle
    // out until reset().
    private Reply firebase(String method, String rest) throws JSONException {
        if (!rest.endsWith(".json"))
            return text(404, "Not found");
        if (method.equals("DELETE")) {
            // A DELETE only hides a vehicle at exactly this path, while Firebase would remove a
            // parent's whole subtree; PUT, PATCH and POST are answered below as a GET.
            gone.add(rest.substring(0, rest.length() - 5));
            return json("null");
        }
        Object node = vehicles();
        for (String key : rest.substring(0, rest.length() - 5).split("/"))
            if (!key.isEmpty())
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        return json(node == null ? "null" : node instanceof String ? JSONObject.quote((String) node) : node.toString());
    }

    // Each customer's vehicles under the Firebase path and keys its settings name. A vehicle
    // reports every report_seconds, its report reaching the server lag_seconds later; it is shown
    // where it was then, going round its path once per period_seconds, with the report's time
    // (epoch ms) under the opacity key.
    private JSONObject vehicles() throws JSONException {
        JSONObject root = new JSONObject();
        long now = System.currentTimeMillis();
        JSONArray customers = seed.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.getJSONObject(i);
            JSONObject settings = c.optJSONObject("settings");
            JSONObject fb = settings == null ? null : settings.getJSONObject("app_settings").optJSONObject("use_firebase_data");
            JSONArray list = c.optJSONArray("vehicles");
            if (fb == null || list == null)
                continue;
            JSONObject node = root;
            String where = "";
            for (String key : fb.getString("firebase_parent_obj").split("\\.")) {
                if (!node.has(key))
                    node.put(key, new JSONObject());
                node = node.getJSONObject(key);
                where += "/" + key;
            }
            for (int j = 0; j < list.length(); j++) {
                JSONObject v = list.getJSONObject(j);
                if (gone.contains(where + "/" + v.getString("id")))
                    continue;
                long every = v.getLong("report_seconds") * 1000;
                long seen = now - now % every - v.optLong("lag_seconds") * 1000;
                long period = v.getLong("period_seconds");
                double[] at = position(v.getJSONArray("path"), (seen / 1000 % period) / (double) period);
                JSONObject o = new JSONObject().put(fb.getString("firebase_param_label"), v.getString("label"))
                        .put(fb.getString("firebase_param_lat"), at[0]).put(fb.getString("firebase_param_lon"), at[1]);
                if (!fb.optString("firebase_param_opacity").isEmpty())
                    o.put(fb.getString("firebase_param_opacity"), seen);
                node.put(v.getString("id"), o);
            }
        }
        return root;
    }

    // The point that lies share (0..1) of the way round the closed path of [lat, lon] points.
    private static double[] position(JSONArray path, double share) throws JSONException {
        int n = path.length();
        double[] length = new double[n];
        double total = 0;
        for (int i = 0; i < n; i++) {
            JSONArray a = path.getJSONArray(i), b = path.getJSONArray((i + 1) % n);
            total += length[i] = Math.hypot(b.getDouble(0) - a.getDouble(0), b.getDouble(1) - a.getDouble(1));
        }
        double left = share * total;
        int i = 0;
        while (i < n - 1 && left > length[i])
            left -= length[i++];
        JSONArray a = path.getJSONArray(i), b = path.getJSONArray((i + 1) % n);
        double k = length[i] == 0 ? 0 : Math.min(1, left / length[i]);
        return new double[]{Math.round((a.getDouble(0) + k * (b.getDouble(0) - a.getDouble(0))) * 1e6) / 1e6,
                Math.round((a.getDouble(1) + k * (b.getDouble(1) - a.getDouble(1))) * 1e6) / 1e6};
    }

    private Reply requestLink(String id) throws JSONException {
        JSONObject r = requests.get(num(id));
        if (r == null)
            return html(404, "<h1>Request not found</h1>");
        return html(200, "<h1>" + esc(r.getString("reqtype")) + "</h1><p>" + esc(r.getString("status")) + ": "
                + esc(r.getString("rawlocation")) + "</p><p>" + esc(r.getString("detail")) + "</p>")
                .header("r2g_id", String.valueOf(r.getLong("id")));
    }

    // /slideshow/files/ lists the slides; /slideshow/images/<n>.png draws slide n.
    private Reply slideshow(String[] seg) throws Exception {
        JSONArray slides = seed.getJSONArray("slideshow");
        if (seg.length == 3 && seg[2].equals("files")) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < slides.length(); i++)
                out.put(new JSONObject().put("href", "/slideshow/images/" + i + ".png")
                        .put("title", slides.getJSONObject(i).getString("title"))
                        .put("user", slides.getJSONObject(i).getString("user")));
            return json(out.toString());
        }
        int i = seg.length == 4 && seg[2].equals("images") && seg[3].endsWith(".png") ? (int) num(seg[3].replace(".png", "")) : -1;
        if (i < 0 || i >= slides.length())
            return text(404, "Not found");
        return png(picture(480, 320, color(slides.getJSONObject(i)), i));
    }

    // /rss/<feed>.xml, its /rss/<feed>/icon.png, and per item /rss/<feed>/<n>.png and <n>.html.
    private Reply rss(String[] seg) throws Exception {
        JSONArray feeds = seed.getJSONArray("feeds");
        JSONObject feed = null;
        for (int i = 0; i < feeds.length(); i++)
            if (seg[2].equals(feeds.getJSONObject(i).getString("id") + (seg.length == 3 ? ".xml" : "")))
                feed = feeds.getJSONObject(i);
        if (feed == null || seg.length > 4)
            return text(404, "Not found");
        if (seg.length == 3)
            return new Reply(200, "application/rss+xml; charset=utf-8", rssXml(feed).getBytes(UTF_8));
        if (seg[3].equals("icon.png"))
            return png(icon(48, color(feed)));
        JSONArray items = feed.getJSONArray("items");
        int i = (int) num(seg[3].replaceFirst("\\.(png|html)$", ""));
        if (i < 0 || i >= items.length())
            return text(404, "Not found");
        if (seg[3].endsWith(".png"))
            return png(picture(160, 120, color(feed), i));
        JSONObject item = items.getJSONObject(i);
        return html(200, "<h1>" + esc(item.getString("title")) + "</h1><img src=\"" + i + ".png\"><p>"
                + esc(item.getString("description")) + "</p>");
    }

    private String rssXml(JSONObject feed) throws Exception {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        String link = base + "/rss/" + feed.getString("id");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n<title>")
                .append(esc(feed.getString("title"))).append("</title>\n<link>").append(link).append(".xml</link>\n<description>")
                .append(esc(feed.getString("title"))).append("</description>\n");
        JSONArray items = feed.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String page = link + "/" + i;
            x.append("<item>\n<title>").append(esc(item.getString("title"))).append("</title>\n<link>").append(page)
                    .append(".html</link>\n<guid>").append(page).append(".html</guid>\n<pubDate>")
                    .append(date.format(new Date(startedAt - item.getLong("minutes_ago") * 60000))).append("</pubDate>\n<description>")
                    .append(esc(item.getString("description"))).append("</description>\n");
            // An item's picture: an enclosure (the default), a Media RSS thumbnail or none.
            if (item.optString("image").equals("thumbnail"))
                x.append("<media:thumbnail url=\"").append(page).append(".png\"/>\n");
            else if (!item.optString("image").equals("none"))
                x.append("<enclosure url=\"").append(page).append(".png\" length=\"")
                        .append(picture(160, 120, color(feed), i).length).append("\" type=\"image/png\"/>\n");
            x.append("</item>\n");
        }
        return x.append("</channel>\n</rss>\n").toString();
    }

    // A picture in the given colour, darker towards the bottom, with a pale sun placed by variant.
    private static byte[] picture(int w, int h, int rgb, int variant) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int cx = w * (2 + variant % 5) / 8, cy = h / 3, r = h / 6;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double k = 1 - 0.5 * y / h;
                int shaded = (int) ((rgb >> 16 & 255) * k) << 16 | (int) ((rgb >> 8 & 255) * k) << 8 | (int) ((rgb & 255) * k);
                img.setRGB(x, y, (x - cx) * (x - cx) + (y - cy) * (y - cy) < r * r ? 0xFFF2C0 : shaded);
            }
        return encode(img);
    }

    // A disc in the given colour on a transparent square.
    private static byte[] icon(int size, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        int c = size / 2;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                img.setRGB(x, y, (x - c) * (x - c) + (y - c) * (y - c) < c * c ? 0xFF000000 | rgb : 0);
        return encode(img);
    }

    private static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static int color(JSONObject o) throws JSONException {
        return Integer.parseInt(o.getString("color").substring(1), 16);
    }

    // ---- helpers ----

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return m;
    }

    private static String arg(Map<String, String> p, String name) {
        return p.getOrDefault(name, "");
    }

    private static long num(String s) {
        return s.trim().isEmpty() ? 0 : Long.parseLong(s.trim());
    }

    private static void error(JSONArray errors, int code, String desc) throws JSONException {
        errors.put(new JSONObject().put("code", code).put("desc", desc));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body.getBytes(UTF_8));
    }

    private static Reply json(String body) {
        return new Reply(200, "application/json; charset=utf-8", body.getBytes(UTF_8));
    }

    private static Reply html(int status, String body) {
        return new Reply(status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(UTF_8));
    }

    private static Reply png(byte[] data) {
        return new Reply(200, "image/png", data);
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    private static class Session {
        final JSONObject account;
        long lastUsed = System.currentTimeMillis();

        Session(JSONObject account) {
            this.account = account;
        }
    }

    private static class FileRec {
        long id, request;
        String name, type;
        byte[] data;
    }
}
