/*
 * Stand-in for the app's backend, which cannot be had: a small HTTP server on master.example:8080
 * (this machine, through stubs/hosts; master.announces.example and share.example map here too) that
 * answers the app's `/lua/juasapplive/...` calls from real state kept in memory: users by did,
 * serials and recommenders, credits, call tasks and their recordings, push tokens, purchases,
 * status and announcements. Test-side code: pure JDK and Gson.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Each request runs on a daemon pool thread. A GET serves the announcements XML or a recording. A
 * POST parses a JSON object and dispatches by path to a handler, which answers {"res":"OK",...} or
 * {"res":"KO","content":reason}. Handlers run while holding the State monitor, so State's
 * synchronized helpers re-enter it without blocking.
 */
public final class BackendServer {

    /**
     * A path is served only if it starts with PREFIX plus a slash; the rest, such as /user/create,
     * picks the handler.
     */
    public static final String PREFIX = "/lua/juasapplive";
    /**
     * KO content from create_sip_task when the user's credit is below 1.
     */
    public static final String NO_CREDIT = "You have no credit left";
    /**
     * KO content from every handler whose did or uid maps to no user.
     */
    public static final String UNKNOWN_USER = "Unknown user";

    /**
     * One account. The users map holds this same object under each of its dids, so a lookup by any
     * device reaches it; did stays the first device, the one its tasks are filed under.
     */
    public static final class User {
        public String did;
        public String uv;
        /**
         * Holds did from the start; add_device adds more, and being a set keeps a repeated device
         * from appearing twice.
         */
        public final Set<String> dids = new HashSet<>();
        /**
         * Insertion-ordered, so usr() lists tags in the order they were first set; mergeTags
         * replaces a value in place and removes a key given JSON null.
         */
        public final Map<String, String> tags = new LinkedHashMap<>();
        /**
         * Starts at newUserCredits, drops by one for each created task and grows by a product's
         * credits on purchase; create_sip_task refuses when it is below 1.
         */
        public int credit;
        public String serial;
        /**
         * Empty means none; addRecommender sets it once to another user's serial and refuses any
         * later change.
         */
        public String recommender = "";
        public String token;
        /**
         * The whole create request body, as received.
         */
        public JsonObject created;
    }

    /**
     * One call task: taskId comes from the State counter, oid is the client's _id or "t" plus
     * taskId, and did is the owner's first device.
     */
    public static final class Task {
        public String taskId;
        public String oid;
        public String did;
        public String dst;
        public String name;
        public String date;
        public String pitch;
        /**
         * Cleared or set by modify_task; get_user_tasks leaves out tasks that are not visible.
         */
        public boolean visible = true;
        /**
         * Set by generate_task and reported as gnt.
         */
        public boolean generated = false;
        /**
         * Null until the gateway hands over the recording; until then get_user_tasks leaves the
         * task out and its recording URL answers 404.
         */
        public byte[] wav;
    }

    /** A ticker or a promo of the announcements XML; country null means every country. */
    public static final class Announce {
        public boolean promo;
        /**
         * A null field leaves its element out of the XML. country is compared, ignoring case, with
         * the request's country parameter.
         */
        public String id, country, start, end, data, textES, textEN, urlES, urlIT, urlFR, urlEN;
        public Integer width, height;

        /**
         * country, data, width and height stay null; callers set them on the returned object.
         */
        public static Announce ticker(String id, String start, String end, String textES, String textEN) {
            Announce a = new Announce();
            a.id = id; a.start = start; a.end = end; a.textES = textES; a.textEN = textEN;
            return a;
        }

        /**
         * Built from ticker with null texts, so a promo carries only its dates and url_* elements
         * unless more fields are set afterwards.
         */
        public static Announce promo(String id, String start, String end, String urlES, String urlIT, String urlFR, String urlEN) {
            Announce a = ticker(id, start, end, null, null);
            a.promo = true;
            a.urlES = urlES; a.urlIT = urlIT; a.urlFR = urlFR; a.urlEN = urlEN;
            return a;
        }
    }

    /** Everything the backend knows. Handlers lock it while they run; tests may read and set it. */
    public static final class State {
        /**
         * The scalar fields are volatile so a test thread's writes are seen by handler threads
         * without the lock; the collections are guarded only by the State monitor.
         */
        public volatile int version = 1;
        public volatile boolean maintenance = false;
        /**
         * Dids; get_status reports banned when the uid, or any device of its user, is in this set.
         */
        public final Set<String> banned = new HashSet<>();
        public volatile int newUserCredits = 1;
        public volatile String sipServer = "hasip.voiceapp.example";
        /**
         * Recording URLs are built as baseUrl + PREFIX + /recordings/<oid>.wav.
         */
        public volatile String baseUrl = "http://master.example:8080";
        /**
         * Product id to the credits that purchase/adr/add grants; any other id answers KO "Unknown
         * product".
         */
        public final Map<String, Integer> products = new LinkedHashMap<>();
        /**
         * Keyed by every did of a user, so a user with several devices appears once per device,
         * and iterating the values visits it that many times.
         */
        public final Map<String, User> users = new HashMap<>();
        /**
         * Keyed by taskId in creation order; get_user_tasks walks it backwards to list the newest
         * first.
         */
        public final Map<String, Task> tasks = new LinkedHashMap<>();
        public final List<Announce> announces = new ArrayList<>();
        /**
         * The body of each accepted purchase request, in order.
         */
        public final List<JsonObject> purchases = new ArrayList<>();
        /**
         * The next taskId, starting at 1; only a new State starts it over.
         */
        int nextTask = 1;

        State() {
            products.put("credits_5", 5);
            products.put("credits_10", 10);
            products.put("credits_25", 25);
        }

        /** The user that did (its own or one of its devices) belongs to, or null. */
        public synchronized User user(String did) {
            // Since users holds every device of a user, any of its dids resolves here.
            return did == null ? null : users.get(did);
        }

        public synchronized Task task(String taskId) {
            return tasks.get(taskId);
        }

        public synchronized Task taskByOid(String oid) {
            // A linear scan; the oid of a stored task is never null, because createTask always
            // sets one.
            for (Task t : tasks.values()) if (t.oid.equals(oid)) return t;
            return null;
        }

        /** Creates a user as user/create does: new-user credits and a fresh serial. */
        public synchronized User addUser(String did) {
            // Puts the new user under did even if one is already there; user/create checks for
            // that first, but a direct call would replace the old entry.
            User u = new User();
            u.did = did;
            u.dids.add(did);
            u.credit = newUserCredits;
            u.serial = newSerial();
            users.put(did, u);
            return u;
        }

        public synchronized User userBySerial(String serial) {
            // A user may be visited once per device; the first match is returned, and newSerial
            // keeps serials unique.
            for (User u : users.values()) if (u.serial.equals(serial)) return u;
            return null;
        }

        public synchronized void addAnnounce(Announce a) {
            announces.add(a);
        }

        /**
         * Six characters drawn from a 32-character alphabet, 32^6 = 1,073,741,824 possible codes,
         * drawn again until no user has the code. It runs under the State monitor because addUser
         * is synchronized.
         */
        private String newSerial() {
            String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            while (true) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
                if (userBySerial(sb.toString()) == null) return sb.toString();
            }
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Set once the port is bound; a second start returns early.
     */
    private static HttpServer server;
    /**
     * Volatile so the State swap made by reset is seen by handler threads. Each request reads the
     * State once and locks that object, so a request running across a reset finishes against the
     * old State.
     */
    public static volatile State state = new State();

    private BackendServer() {
    }

    /**
     * The host name must resolve to a local address for the bind to succeed. Requests run on a
     * cached pool of daemon threads.
     */
    public static synchronized void start() {
        if (server != null) return;
        try {
            // A backlog of 0 lets the system choose its default.
            server = HttpServer.create(new InetSocketAddress("master.example", 8080), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in can't bind master.example:8080", e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        // A single context catches every path; handle rejects the paths outside PREFIX.
        server.createContext("/", BackendServer::handle);
        // The dispatcher thread takes the daemon flag of the thread that starts it: a daemon here,
        // so the server never keeps the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            // HttpServer.start only launches the dispatcher thread and returns, so the join ends
            // quickly; the socket is already bound by create, so connections are accepted once
            // start returns.
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Forgets everything: a fresh State with the defaults. */
    public static void reset() {
        // Also restores the three default products, clears all announcements and starts task ids
        // over from 1.
        state = new State();
    }

    /** Whether the callee 698&lt;taskId&gt; is a task. */
    public static boolean hasTask(String taskId) {
        // taskId is the callee with its three-digit prefix removed; for example, callee 6987 asks
        // for task "7".
        return state.task(taskId) != null;
    }

    /** The gateway hands over the WAV of the task's call when it ends. */
    public static void recordingReady(String taskId, byte[] wav) {
        // Locks the State current at the call. An unknown taskId, for example one from before a
        // reset, is ignored; a second recording for the same task replaces the first.
        State s = state;
        synchronized (s) {
            Task t = s.tasks.get(taskId);
            if (t != null) t.wav = wav;
        }
    }

    // -------------------------------------------------------------------------
    // HTTP
    // -------------------------------------------------------------------------

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(PREFIX + "/")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // For example, /lua/juasapplive/user/create becomes /user/create.
            path = path.substring(PREFIX.length());
            // Parsed for both methods, though only GET uses the query.
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            State s = state;
            if (ex.getRequestMethod().equals("GET")) {
                synchronized (s) {
                    get(ex, s, path, query);
                }
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                // Any method other than GET and POST gets 405 with no body.
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            // The charset named in the request's Content-Type is used both to decode the body and
            // to encode the reply; UTF-8 is used when none is named.
            Charset cs = charset(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(ex.getRequestBody().readAllBytes(), cs);
            JsonObject in;
            try {
                in = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, "text/plain", "bad json".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject out;
            synchronized (s) {
                // post returns null for an unknown path, which is answered 404.
                out = post(s, path, in);
            }
            if (out == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=" + cs.name(), out.toString().getBytes(cs));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer that there is no body, whereas 0 would mean a chunked
        // body.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /**
     * Takes the first charset= parameter that names a supported charset; illegal or unknown names
     * throw runtime exceptions and are skipped. For example, "application/json;
     * charset=ISO-8859-1" gives ISO-8859-1.
     */
    private static Charset charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring(8).trim());
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Keys and values are URL-decoded, so + becomes a space. A pair without '=' is dropped, and a
     * repeated key keeps its last value: "a=1&b&a=2" gives {a=2}.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // -------------------------------------------------------------------------
    // GET: announcements XML and recordings
    // -------------------------------------------------------------------------

    private static void get(HttpExchange ex, State s, String path, Map<String, String> query) throws IOException {
        // Without a country parameter, only announcements with no country match, because
        // equalsIgnoreCase(null) is false.
        if (path.equals("/announces/adr")) {
            send(ex, 200, "text/xml; charset=UTF-8", announcesXml(s, query.get("country")).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/recordings/") && path.endsWith(".wav")) {
            // Strips the prefix and ".wav": /recordings/t3.wav looks up oid "t3".
            Task t = s.taskByOid(path.substring("/recordings/".length(), path.length() - 4));
            if (t == null || t.wav == null) send(ex, 404, "text/plain", "no recording".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "audio/wav", t.wav);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String recordingUrl(State s, Task t) {
        return s.baseUrl + PREFIX + "/recordings/" + t.oid + ".wav";
    }

    /**
     * All matching tickers go under <tickers> and all promos under <promos>, each group keeping
     * its order in the list, however the two kinds are interleaved there.
     */
    private static String announcesXml(State s, String country) {
        StringBuilder tickers = new StringBuilder();
        StringBuilder promos = new StringBuilder();
        for (Announce a : s.announces) {
            if (a.country != null && !a.country.equalsIgnoreCase(country)) continue;
            StringBuilder sb = a.promo ? promos : tickers;
            String tag = a.promo ? "promo" : "ticker";
            // The id attribute is omitted when id is null.
            sb.append("<").append(tag).append(a.id == null ? "" : " id=\"" + xml(a.id) + "\"").append(">");
            element(sb, "StartDate", a.start);
            element(sb, "EndDate", a.end);
            element(sb, "data", a.data);
            element(sb, "text_ES", a.textES);
            element(sb, "text_EN", a.textEN);
            if (a.promo) {
                element(sb, "url_ES", a.urlES);
                element(sb, "url_IT", a.urlIT);
                element(sb, "url_FR", a.urlFR);
                element(sb, "url_EN", a.urlEN);
                element(sb, "width", a.width == null ? null : a.width.toString());
                element(sb, "height", a.height == null ? null : a.height.toString());
            }
            sb.append("</").append(tag).append(">");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AnnounceList><tickers>" + tickers
                + "</tickers><promos>" + promos + "</promos></AnnounceList>";
    }

    private static void element(StringBuilder sb, String name, String value) {
        if (value != null) sb.append("<").append(name).append(">").append(xml(value)).append("</").append(name).append(">");
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped again; for example,
     * "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String xml(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // -------------------------------------------------------------------------
    // POST: the JSON calls
    // -------------------------------------------------------------------------

    private static JsonObject post(State s, String path, JsonObject in) {
        switch (path) {
            case "/user/create": return create(s, in);
            case "/user/get": return getUser(s, in);
            case "/user/set_tags": return setTags(s, in);
            case "/user/add_device": return addDevice(s, in);
            case "/user/getCredit": return credit(s, in);
            case "/user/getMembershipInfo": return membership(s, in);
            case "/user/addRecommender": return addRecommender(s, in);
            case "/user/create_sip_task": return createTask(s, in);
            case "/user/get_user_tasks": return userTasks(s, in);
            case "/user/modify_task": return modifyTask(s, in);
            case "/user/generate_task": return generateTask(s, in);
            case "/user/add_adr_token": return addToken(s, in);
            case "/get_status": return status(s, in);
            // Answers without reading the body; the server field is State.sipServer.
            case "/asterisk/sip_server": return ok().with("server", s.sipServer).json;
            case "/purchase/adr/add": return purchase(s, in);
            default: return null;
        }
    }

    /**
     * Rejects an empty did, and a did already known as a user or as a device of one. Keeps uv, the
     * whole request and its tags.
     */
    private static JsonObject create(State s, JsonObject in) {
        String did = str(in, "did");
        if (did == null || did.isEmpty()) return ko("Missing did");
        if (s.user(did) != null) return ko("User exists");
        User u = s.addUser(did);
        u.uv = str(in, "uv");
        u.created = in;
        mergeTags(u, in.get("tags"));
        return ok().with("usr", usr(u)).json;
    }

    private static JsonObject getUser(State s, JsonObject in) {
        String did = null;
        // Accepts the did either nested as {"id":{"did":...}}, the shape usr() returns, or at top
        // level; the nested one wins.
        if (in.has("id") && in.get("id").isJsonObject()) did = str(in.getAsJsonObject("id"), "did");
        if (did == null) did = str(in, "did");
        User u = s.user(did);
        if (u == null) return ko(UNKNOWN_USER);
        return ok().with("usr", usr(u)).json;
    }

    private static JsonObject setTags(State s, JsonObject in) {
        User u = s.user(str(in, "did"));
        if (u == null) return ko(UNKNOWN_USER);
        mergeTags(u, in.get("tags"));
        return ok().with("usr", usr(u)).json;
    }

    /**
     * Maps the new device to this user. Adding a device the user already has succeeds again, and a
     * device owned by another user is refused.
     */
    private static JsonObject addDevice(State s, JsonObject in) {
        User u = s.user(str(in, "did"));
        String device = str(in, "new_did");
        if (u == null) return ko(UNKNOWN_USER);
        if (device == null || device.isEmpty()) return ko("Missing new_did");
        User other = s.users.get(device);
        if (other != null && other != u) return ko("Device belongs to another user");
        u.dids.add(device);
        s.users.put(device, u);
        return ok().with("usr", usr(u)).json;
    }

    private static JsonObject credit(State s, JsonObject in) {
        User u = s.user(str(in, "did"));
        if (u == null) return ko(UNKNOWN_USER);
        return ok().with("credit", u.credit).json;
    }

    private static JsonObject membership(State s, JsonObject in) {
        User u = s.user(str(in, "did"));
        if (u == null) return ko(UNKNOWN_USER);
        return ok().with("srl", u.serial).with("msrl", u.recommender).json;
    }

    private static JsonObject addRecommender(State s, JsonObject in) {
        User u = s.user(str(in, "did"));
        String fat = str(in, "fat");
        if (u == null) return ko(UNKNOWN_USER);
        if (!u.recommender.isEmpty()) return ko("Recommender already set");
        // fat must be another user's serial; the caller's own serial is refused with "Unknown
        // code".
        User recommender = fat == null ? null : s.userBySerial(fat);
        if (recommender == null || recommender == u) return ko("Unknown code");
        u.recommender = fat;
        return ok().with("srl", fat).json;
    }

    /**
     * The user is found by uid. Checks run in order: user, destination, then credit. The credit is
     * charged when the task is created, whatever happens to the call later.
     */
    private static JsonObject createTask(State s, JsonObject in) {
        User u = s.user(str(in, "uid"));
        if (u == null) return ko(UNKNOWN_USER);
        String dst = str(in, "dst");
        if (dst == null || dst.isEmpty()) return ko("Invalid phone number");
        if (u.credit < 1) return ko(NO_CREDIT);
        Task t = new Task();
        t.taskId = String.valueOf(s.nextTask++);
        String oid = str(in, "_id");
        // The client's _id is kept unless it is missing, empty or already used; otherwise the oid
        // is "t" plus taskId, so the third task gets "t3".
        t.oid = (oid == null || oid.isEmpty() || s.taskByOid(oid) != null) ? "t" + t.taskId : oid;
        t.did = u.did;
        t.dst = dst;
        t.name = str(in, "nombre");
        t.date = str(in, "f");
        t.pitch = str(in, "pitch");
        s.tasks.put(t.taskId, t);
        u.credit--;
        JsonObject content = new JsonObject();
        content.addProperty("task_id", t.taskId);
        content.addProperty("_id", t.oid);
        // The phone field carries State.sipServer.
        content.addProperty("phone", s.sipServer);
        return ok().with("content", content).json;
    }

    private static JsonObject userTasks(State s, JsonObject in) {
        User u = s.user(str(in, "uid"));
        if (u == null) return ko(UNKNOWN_USER);
        JsonArray list = new JsonArray();
        List<Task> all = new ArrayList<>(s.tasks.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Task t = all.get(i);
            // Tasks are filed under the owner's first did, so asking with the uid of any of its
            // devices lists the same tasks; tasks without a recording yet are skipped.
            if (!t.did.equals(u.did) || !t.visible || t.wav == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("_id", t.oid);
            o.addProperty("task_id", t.taskId);
            o.addProperty("nombre", t.name);
            o.addProperty("fecha", t.date);
            o.addProperty("dst", t.dst);
            o.addProperty("pitch", t.pitch);
            o.addProperty("url", recordingUrl(s, t));
            o.addProperty("gnt", t.generated);
            list.add(o);
        }
        return ok().with("tasks", list).json;
    }

    private static JsonObject modifyTask(State s, JsonObject in) {
        // String.valueOf turns a missing oid into the text "null" before the lookup.
        Task t = s.taskByOid(String.valueOf(str(in, "oid")));
        if (t == null) return ko("Unknown task");
        // Only visible can be changed; a value that is not a boolean throws and is answered 500.
        if (in.has("visible")) t.visible = in.get("visible").getAsBoolean();
        return ok().json;
    }

    private static JsonObject generateTask(State s, JsonObject in) {
        Task t = s.taskByOid(String.valueOf(str(in, "oid")));
        if (t == null) return ko("Unknown task");
        // gnt defaults to true when absent; otherwise its boolean value is stored.
        t.generated = !in.has("gnt") || in.get("gnt").getAsBoolean();
        return ok().json;
    }

    private static JsonObject addToken(State s, JsonObject in) {
        User u = s.user(str(in, "uid"));
        if (u == null) return ko(UNKNOWN_USER);
        // One token per user; a new one replaces the old, and a missing token stores null.
        u.token = str(in, "token");
        return ok().json;
    }

    /**
     * Needs no known user: the uid itself is checked against banned as well. Maintenance turns res
     * into KO but still reports version and banned.
     */
    private static JsonObject status(State s, JsonObject in) {
        User u = s.user(str(in, "uid"));
        boolean banned = s.banned.contains(str(in, "uid"));
        if (u != null) for (String d : u.dids) banned |= s.banned.contains(d);
        return new Answer(s.maintenance ? "KO" : "OK").with("version", s.version).with("banned", banned).json;
    }

    /**
     * Adds the product's credits and records the request; the reply carries the new balance.
     */
    private static JsonObject purchase(State s, JsonObject in) {
        User u = s.user(str(in, "did"));
        if (u == null) return ko(UNKNOWN_USER);
        Integer credits = s.products.get(str(in, "prod_id"));
        if (credits == null) return ko("Unknown product");
        u.credit += credits;
        s.purchases.add(in);
        return ok().with("credit", u.credit).json;
    }

    // -------------------------------------------------------------------------
    // JSON helpers
    // -------------------------------------------------------------------------

    private static JsonObject usr(User u) {
        // Builds {"id":{"did"},"uv","dids":[...],"tags":[{"k","v"}...],"credit","srl"}. dids
        // follows HashSet order, not insertion order.
        JsonObject o = new JsonObject();
        JsonObject id = new JsonObject();
        id.addProperty("did", u.did);
        o.add("id", id);
        o.addProperty("uv", u.uv);
        JsonArray dids = new JsonArray();
        for (String d : u.dids) dids.add(d);
        o.add("dids", dids);
        JsonArray tags = new JsonArray();
        for (Map.Entry<String, String> e : u.tags.entrySet()) {
            JsonObject tag = new JsonObject();
            tag.addProperty("k", e.getKey());
            tag.addProperty("v", e.getValue());
            tags.add(tag);
        }
        o.add("tags", tags);
        o.addProperty("credit", u.credit);
        o.addProperty("srl", u.serial);
        return o;
    }

    private static void mergeTags(User u, JsonElement tags) {
        // Tags that are absent or not an object are ignored. Strings are stored as they are,
        // numbers and booleans as their text, and arrays or objects as JSON text; {"a":null}
        // removes a.
        if (tags == null || !tags.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : tags.getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull()) u.tags.remove(e.getKey());
            else u.tags.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        // A primitive becomes its string form (5 gives "5"); an object or array becomes its JSON
        // text; an absent key or JSON null gives null.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Answer ok() {
        return new Answer("OK");
    }

    private static JsonObject ko(String content) {
        return new Answer("KO").with("content", content).json;
    }

    /**
     * A reply under construction; res is always its first field.
     */
    private static final class Answer {
        final JsonObject json = new JsonObject();

        Answer(String res) {
            json.addProperty("res", res);
        }

        Answer with(String key, Object value) {
            // Numbers and booleans stay JSON primitives, and anything else is stored as its
            // toString text; a null value is stored as JSON null by Gson's addProperty.
            if (value instanceof JsonElement) json.add(key, (JsonElement) value);
            else if (value instanceof Number) json.addProperty(key, (Number) value);
            else if (value instanceof Boolean) json.addProperty(key, (Boolean) value);
            else json.addProperty(key, value == null ? null : value.toString());
            return this;
        }
    }
}
