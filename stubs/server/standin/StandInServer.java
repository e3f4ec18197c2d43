// Stand-in for the app's REST server (paths /api/v2/..., /media/..., the about pages), which can't be had here,
// and, under /twitter/, for Twitter's API (see TwitterStandIn). State lives in memory; every reply is computed
// from it. Started in-process by tests (StandInServer.start(port)) or from the command line:
//   java -cp <classes> standin.StandInServer 8080
// Versions: system properties standin.version.latest and standin.version.minimum (default "1.0"), or the setters.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, Object value) {
            return text(status, "application/json", Json.write(value));
        }
    }

    private static final class Account {
        int id;
        String username, email, password, apiKey, fbToken;
        String firstName = "", lastName = "", gender = "", age = "", about = "", dob, image = "", audio = "";
        long joined = System.currentTimeMillis();
        final Map<String, Object> settings = new LinkedHashMap<>();
    }

    private static final class Post {
        int id;
        Account user;
        String type, image = "", video = "", message = "";
        boolean friendsOnly, shareMilevo;
        long created = System.currentTimeMillis();
        Long expiresAt;
        int views;
        final Set<Integer> winks = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    private static final class Comment {
        int id;
        Account user;
        String message;
    }

    private static final class Message {
        int id;
        Account from, to;
        String text, type, duration, file;
        long created = System.currentTimeMillis();
        boolean seen;
    }

    private static final class Happening {
        Account actor, target;
        String kind; // post, follow, request, wink, comment
        Post post;
        long created = System.currentTimeMillis();
    }

    private static final String[] BOOLEAN_SETTINGS = {"share_facebook", "share_twitter", "share_google",
            "share_milevo", "is_private", "default_post_friends_only", "push_new_friend_request",
            "push_friend_request_accepted", "push_new_message", "push_message_screenshot",
            "push_friend_post_expiring", "push_winks", "push_comments"};
    private static final String[] INTEGER_SETTINGS = {"default_post_expires", "default_message_duration"};

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private final TwitterStandIn twitter = new TwitterStandIn();
    private String latestVersion = System.getProperty("standin.version.latest", "1.0");
    private String minimumVersion = System.getProperty("standin.version.minimum", "1.0");

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final Map<Integer, Message> messages = new LinkedHashMap<>();
    private final List<Happening> happenings = new ArrayList<>();
    private final Set<String> follows = new LinkedHashSet<>();   // "follower>followed"
    private final Set<String> requests = new LinkedHashSet<>();  // "requester>target"
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<String> invites = new ArrayList<>();
    private int nextId = 1;

    private StandInServer(int port) throws IOException {
        // Binds only to the loopback address; port 0 lets the system pick a free port, which
        // port() then reports.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    public synchronized void setMinimumVersion(String version) {
        minimumVersion = version;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer s = start(port);
        System.out.println("http://127.0.0.1:" + s.port());
        System.out.println("twitter4j.restBaseURL=http://127.0.0.1:" + s.port() + "/twitter/1.1/");
    }

    // ---- read methods for tests ----

    /** The user's fields as the server sends them to that user, or null. */
    public synchronized Map<String, Object> user(String username) {
        Account a = byName(username);
        return a == null ? null : userJson(a, a);
    }

    /** The user's settings as stored, or null. */
    public synchronized Map<String, Object> settings(String username) {
        Account a = byName(username);
        return a == null ? null : new LinkedHashMap<>(a.settings);
    }

    /** The post's fields as its owner sees them, or null when there is no such post. */
    public synchronized Map<String, Object> post(String id) {
        Post p = posts.get(toInt(id));
        return p == null ? null : postJson(p, p.user);
    }

    /** Every post of the user (expired ones too), newest first. */
    public synchronized List<Map<String, Object>> posts(String username) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Post p : newestFirst(posts.values())) {
            if (p.user.username.equals(username)) {
                out.add(postJson(p, p.user));
            }
        }
        return out;
    }

    /** The messages the user has received, newest first. */
    public synchronized List<Map<String, Object>> messages(String username) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Message m : inbox(byName(username))) {
            out.add(messageJson(m));
        }
        return out;
    }

    /** The texts of every tweet posted to the Twitter stand-in, in order. */
    public synchronized List<String> tweets() {
        return twitter.tweets();
    }

    /** The e-mail addresses invited so far, in order. */
    public synchronized List<String> invites() {
        return new ArrayList<>(invites);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request(ex);
            synchronized (this) {
                reply = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Server error: " + e);
        }
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // A length of -1 tells HttpServer that the reply has no body.
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Request r) {
        String path = r.path;
        if (path.startsWith("/twitter/")) {
            return twitter.handle(r);
        }
        if (path.startsWith("/media/")) {
            String name = path.substring("/media/".length());
            byte[] bytes = media.get(name);
            return bytes == null ? error(404, "No such file") : new Reply(200, contentType(name), bytes);
        }
        switch (path) {
            case "/terms_of_service.html": return page("Terms of Service", "By using this app you agree to use it lawfully and to respect other people.");
            case "/acceptable_use.html": return page("Acceptable Use", "Do not post content that is unlawful, abusive or that you have no right to share.");
            case "/privacy.html": return page("Privacy", "We keep the details you give us to run the service and share them with no one.");
            default: break;
        }
        if (!path.startsWith("/api/v2/")) {
            return error(404, "Not found");
        }
        List<String> seg = new ArrayList<>();
        for (String s : path.substring("/api/v2/".length()).split("/")) {
            if (!s.isEmpty()) {
                seg.add(s);
            }
        }
        if (seg.isEmpty()) {
            return error(404, "Not found");
        }
        String area = seg.remove(0);
        if (area.equals("user") && seg.size() >= 1) {
            String first = seg.get(0);
            String whole = String.join("/", seg);
            switch (whole) {
                case "auth/normal": return login(r);
                case "auth/facebook": return loginFacebook(r);
                case "register/normal": return register(r);
                case "register/facebook": return registerFacebook(r);
                case "reset-password": return resetPassword(r);
                case "name-check": {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("exists", byName(r.param("username")) != null);
                    return Reply.json(200, m);
                }
                default: break;
            }
            // Login, registration, password reset and name-check answer without credentials;
            // everything below needs matching username and apikey headers.
            Account me = auth(r);
            if (me == null) {
                return error(401, "Invalid username or API key");
            }
            if (first.equals("settings")) {
                return r.method.equals("POST") ? saveSettings(me, r) : settings(me, r);
            }
            switch (whole) {
                case "find/username": return find(me, r.param("uname"), true);
                case "find/email": return find(me, r.param("email"), false);
                case "invite/email": {
                    String email = r.param("email");
                    if (email == null || email.isEmpty()) {
                        return error(400, "Email is required");
                    }
                    invites.add(email);
                    return Reply.json(200, Map.of("sent", email));
                }
                default: break;
            }
            // Any other first segment is read as a user id; a non-number becomes 0, which no
            // account has, since ids start at 1.
            Account u = accounts.get(toInt(first));
            if (u == null) {
                return error(404, "No such user");
            }
            String rest = String.join("/", seg.subList(1, seg.size()));
            switch (rest) {
                case "": return r.method.equals("POST") ? editUser(me, u, r) : Reply.json(200, userJson(u, me));
                case "following": return Reply.json(200, users(followingOf(u), me));
                case "follower": return Reply.json(200, users(followersOf(u), me));
                case "follower-requests": {
                    if (u != me) {
                        return error(403, "Not allowed");
                    }
                    List<Account> list = new ArrayList<>();
                    for (String k : requests) {
                        if (second(k) == me.id) {
                            list.add(accounts.get(first(k)));
                        }
                    }
                    return Reply.json(200, users(list, me));
                }
                case "follow": return follow(me, u);
                case "unfollow": {
                    follows.remove(me.id + ">" + u.id);
                    requests.remove(me.id + ">" + u.id);
                    return result("unfollowed");
                }
                case "following/accept": {
                    // Here u is the requester: accepting turns the pending "u>me" request into u
                    // following me.
                    if (!requests.remove(u.id + ">" + me.id)) {
                        return error(404, "No such request");
                    }
                    follows.add(u.id + ">" + me.id);
                    happen(u, me, "follow", null);
                    return result("accepted");
                }
                case "following/reject": {
                    if (!requests.remove(u.id + ">" + me.id)) {
                        return error(404, "No such request");
                    }
                    return result("rejected");
                }
                default: return error(404, "Not found");
            }
        }
        Account me = auth(r);
        if (me == null) {
            return error(401, "Invalid username or API key");
        }
        if (area.equals("posts")) {
            return posts(me, seg, r);
        }
        if (area.equals("happenings")) {
            return happenings(me, r.param("group"));
        }
        if (area.equals("messages")) {
            if (seg.isEmpty()) {
                return r.method.equals("POST") ? sendMessage(me, r) : Reply.json(200, messageList(me));
            }
            Message m = messages.get(toInt(seg.get(0)));
            if (m == null || m.to != me || seg.size() != 2 || !seg.get(1).equals("seen")) {
                return error(404, "No such message");
            }
            m.seen = true;
            return Reply.json(200, messageJson(m));
        }
        return error(404, "Not found");
    }

    // ---- accounts ----

    private Reply login(Request r) {
        String ue = nz(r.param("email"));
        if (ue.isEmpty()) {
            ue = nz(r.param("username"));
        }
        Account a = byName(ue);
        if (a == null) {
            a = byEmail(ue);
        }
        // An account made through Facebook has no password, so it can't log in this way.
        if (a == null || a.password == null || !a.password.equals(r.param("password"))) {
            return error(401, "Invalid login");
        }
        return Reply.json(200, userJson(a, a));
    }

    private Reply loginFacebook(Request r) {
        String token = nz(r.param("access_token"));
        for (Account a : accounts.values()) {
            if (!token.isEmpty() && token.equals(a.fbToken)) {
                return Reply.json(200, userJson(a, a));
            }
        }
        return error(500, "No account for this Facebook login");
    }

    private Reply register(Request r) {
        String username = nz(r.param("username")).trim();
        String email = nz(r.param("email")).trim();
        String password = nz(r.param("password"));
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return error(400, "Username, email and password are required");
        }
        if (byName(username) != null) {
            return error(400, "That username is taken");
        }
        if (byEmail(email) != null) {
            return error(400, "That email is already registered");
        }
        Account a = newAccount(username, email);
        a.password = password;
        return Reply.json(200, userJson(a, a));
    }

    private Reply registerFacebook(Request r) {
        String token = nz(r.param("access_token"));
        String username = nz(r.param("username")).trim();
        if (token.isEmpty() || username.isEmpty()) {
            return error(400, "Access token and username are required");
        }
        if (byName(username) != null) {
            return error(400, "That username is taken");
        }
        Account a = newAccount(username, "");
        a.fbToken = token;
        return Reply.json(200, userJson(a, a));
    }

    private Account newAccount(String username, String email) {
        Account a = new Account();
        a.id = nextId++;
        a.username = username;
        a.email = email;
        a.apiKey = UUID.randomUUID().toString().replace("-", "");
        a.settings.put("backpeddler", "none");
        for (String k : BOOLEAN_SETTINGS) {
            // Push settings start true and every other boolean setting starts false.
            a.settings.put(k, k.startsWith("push_"));
        }
        a.settings.put("default_post_expires", null);
        a.settings.put("default_message_duration", 30);
        accounts.put(a.id, a);
        return a;
    }

    private Reply resetPassword(Request r) {
        Account a = byEmail(nz(r.param("email")));
        if (a == null) {
            return error(500, "No account with that email");
        }
        return Reply.json(200, Map.of("sent", "true"));
    }

    private Reply settings(Account me, Request r) {
        String version = nz(r.param("version"));
        Map<String, Object> m = new LinkedHashMap<>();
        // Both flags compare the version the app reports, e.g. version "1.2" against latest "1.10"
        // gives update true, since 2 < 10.
        m.put("update", compareVersions(version, latestVersion) < 0);
        m.put("upgrade", compareVersions(version, minimumVersion) < 0);
        m.putAll(me.settings);
        return Reply.json(200, m);
    }

    private Reply saveSettings(Account me, Request r) {
        String bp = r.param("backpeddler");
        if (bp != null && !bp.isEmpty() && !bp.equals("null")) {
            me.settings.put("backpeddler", bp);
        }
        for (String k : BOOLEAN_SETTINGS) {
            String v = r.param(k);
            if (v != null && !v.isEmpty() && !v.equals("null")) {
                me.settings.put(k, Boolean.parseBoolean(v));
            }
        }
        // The app sends the whole Setting; an Integer it leaves out or sends empty is null (never).
        for (String k : INTEGER_SETTINGS) {
            String v = nz(r.param(k)).trim();
            me.settings.put(k, v.isEmpty() || v.equals("null") ? null : Integer.valueOf(v));
        }
        return settings(me, r);
    }

    private Reply find(Account me, String q, boolean byUsername) {
        q = nz(q).trim().toLowerCase();
        List<Account> out = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Account a : accounts.values()) {
                if (a == me) {
                    continue;
                }
                if (byUsername ? a.username.toLowerCase().contains(q) : a.email.equalsIgnoreCase(q)) {
                    out.add(a);
                }
            }
        }
        return Reply.json(200, users(out, me));
    }

    private Reply editUser(Account me, Account u, Request r) {
        if (u != me) {
            return error(403, "Not allowed");
        }
        String email = r.param("email");
        if (email != null) {
            Account other = byEmail(email);
            // The new email must not be blank or belong to another account; it is stored trimmed.
            if (email.trim().isEmpty() || (other != null && other != me)) {
                return error(400, "That email can't be used");
            }
            me.email = email.trim();
        }
        if (r.param("first_name") != null) me.firstName = r.param("first_name");
        if (r.param("last_name") != null) me.lastName = r.param("last_name");
        if (r.param("gender") != null) me.gender = r.param("gender");
        if (r.param("age") != null) me.age = r.param("age");
        if (r.param("about") != null) me.about = r.param("about");
        String dob = r.param("dob");
        if (dob != null) {
            me.dob = dob.isEmpty() || dob.equals("null") ? null : dob;
        }
        if (r.files.containsKey("image")) {
            me.image = "/media/" + store(r.files.get("image"));
        }
        if (r.files.containsKey("audio_profile")) {
            me.audio = store(r.files.get("audio_profile"));
        }
        return Reply.json(200, userJson(me, me));
    }

    // ---- follows ----

    private Reply follow(Account me, Account u) {
        if (u == me) {
            return error(400, "You can't follow yourself");
        }
        if (follows.contains(me.id + ">" + u.id)) {
            return result("following");
        }
        // Following a private user only records a request; asking again adds no second happening.
        if (Boolean.TRUE.equals(u.settings.get("is_private"))) {
            if (requests.add(me.id + ">" + u.id)) {
                happen(me, u, "request", null);
            }
            return result("requested");
        }
        follows.add(me.id + ">" + u.id);
        happen(me, u, "follow", null);
        return result("following");
    }

    private boolean isFollowing(Account a, Account b) {
        return follows.contains(a.id + ">" + b.id);
    }

    private List<Account> followingOf(Account u) {
        List<Account> out = new ArrayList<>();
        for (String k : follows) {
            if (first(k) == u.id) {
                out.add(accounts.get(second(k)));
            }
        }
        return out;
    }

    private List<Account> followersOf(Account u) {
        List<Account> out = new ArrayList<>();
        for (String k : follows) {
            if (second(k) == u.id) {
                out.add(accounts.get(first(k)));
            }
        }
        return out;
    }

    // ---- posts ----

    private Reply posts(Account me, List<String> seg, Request r) {
        if (seg.isEmpty()) {
            return r.method.equals("POST") ? createPost(me, r) : error(404, "Not found");
        }
        String first = seg.get(0);
        if (first.equals("world") || first.equals("feed")) {
            List<Post> list = new ArrayList<>();
            for (Post p : newestFirst(posts.values())) {
                // world keeps every visible, unexpired post; feed keeps only the viewer's own
                // posts and those of users the viewer follows.
                if (!expired(p) && visible(p, me) && (first.equals("world") || p.user == me || isFollowing(me, p.user))) {
                    list.add(p);
                }
            }
            // With offset 2 and limit 3 on 10 posts, this returns items 2 to 4. A missing or zero
            // limit returns the rest from offset, and an offset past the end gives an empty list.
            int offset = Math.max(0, toInt(r.param("offset")));
            int limit = toInt(r.param("limit"));
            int end = limit > 0 ? Math.min(list.size(), offset + limit) : list.size();
            return Reply.json(200, postList(offset < end ? list.subList(offset, end) : List.of(), me));
        }
        if (first.equals("user") && seg.size() == 2) {
            Account u = accounts.get(toInt(seg.get(1)));
            if (u == null) {
                return error(404, "No such user");
            }
            List<Post> list = new ArrayList<>();
            for (Post p : newestFirst(posts.values())) {
                if (p.user == u && !expired(p) && visible(p, me)) {
                    list.add(p);
                }
            }
            return Reply.json(200, postList(list, me));
        }
        Post p = posts.get(toInt(first));
        if (p == null || !visible(p, me)) {
            return error(404, "No such post");
        }
        String rest = String.join("/", seg.subList(1, seg.size()));
        switch (rest) {
            case "": return Reply.json(200, postJson(p, me));
            case "view":
                p.views++;
                return Reply.json(200, postJson(p, me));
            case "winks": {
                List<Account> list = new ArrayList<>();
                for (int id : p.winks) {
                    list.add(accounts.get(id));
                }
                return Reply.json(200, users(list, me));
            }
            case "wink":
                if (p.winks.add(me.id)) {
                    happen(me, p.user, "wink", p);
                }
                return Reply.json(200, Map.of("winked_at", "true"));
            case "unwink":
                p.winks.remove(me.id);
                return Reply.json(200, Map.of("winked_at", "false"));
            case "expires": {
                if (p.user != me) {
                    return error(403, "Not allowed");
                }
                Long secs = seconds(r.param("expires"));
                // Counts from now, whereas createPost counts from the post's creation; an absent
                // or non-numeric value makes the post never expire.
                p.expiresAt = secs == null ? null : System.currentTimeMillis() + secs * 1000L;
                return Reply.json(200, postJson(p, me));
            }
            case "delete":
                if (p.user != me) {
                    return error(403, "Not allowed");
                }
                posts.remove(p.id);
                return Reply.json(200, Map.of("deleted", "true"));
            case "comments":
                if (r.method.equals("POST")) {
                    String text = nz(r.param("message")).trim();
                    if (text.isEmpty()) {
                        return error(400, "Message is required");
                    }
                    Comment c = new Comment();
                    c.id = nextId++;
                    c.user = me;
                    c.message = text;
                    p.comments.add(c);
                    happen(me, p.user, "comment", p);
                    return Reply.json(200, commentJson(c, p));
                } else {
                    List<Object> list = new ArrayList<>();
                    for (Comment c : p.comments) {
                        list.add(commentJson(c, p));
                    }
                    return Reply.json(200, list);
                }
            default:
                break;
        }
        // A comment may be deleted by its author or by the post's owner.
        if (seg.size() == 4 && seg.get(1).equals("comments") && seg.get(3).equals("delete")) {
            int cid = toInt(seg.get(2));
            for (Comment c : p.comments) {
                if (c.id == cid) {
                    if (c.user != me && p.user != me) {
                        return error(403, "Not allowed");
                    }
                    p.comments.remove(c);
                    return Reply.json(200, Map.of("deleted", "true"));
                }
            }
            return error(404, "No such comment");
        }
        return error(404, "Not found");
    }

    private Reply createPost(Account me, Request r) {
        Post p = new Post();
        p.id = nextId++;
        p.user = me;
        p.message = nz(r.param("message"));
        if (r.files.containsKey("image")) {
            p.image = "/media/" + store(r.files.get("image"));
        }
        if (r.files.containsKey("video")) {
            p.video = "/media/" + store(r.files.get("video"));
        }
        String type = nz(r.param("type"));
        // Without a valid type, a post with an uploaded video becomes a video post and any other
        // post an image post.
        p.type = type.equals("image") || type.equals("video") ? type : (p.video.isEmpty() ? "image" : "video");
        p.friendsOnly = "true".equals(r.param("friends_only"));
        p.shareMilevo = "true".equals(r.param("share_milevo"));
        // The first of expires, expires_in that is a number of seconds; neither means never.
        Long secs = seconds(r.param("expires"));
        if (secs == null) {
            secs = seconds(r.param("expires_in"));
        }
        p.expiresAt = secs == null ? null : p.created + secs * 1000L;
        posts.put(p.id, p);
        happen(me, null, "post", p);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(p.id));
        m.put("image", p.image);
        return Reply.json(200, m);
    }

    private boolean expired(Post p) {
        return p.expiresAt != null && p.expiresAt <= System.currentTimeMillis();
    }

    private boolean visible(Post p, Account viewer) {
        if (p.user == viewer || isFollowing(viewer, p.user)) {
            return true;
        }
        return !p.friendsOnly && !Boolean.TRUE.equals(p.user.settings.get("is_private"));
    }

    private static List<Post> newestFirst(Iterable<Post> all) {
        List<Post> list = new ArrayList<>();
        for (Post p : all) {
            list.add(p);
        }
        Collections.reverse(list); // ids grow with time
        return list;
    }

    // ---- happenings ----

    private void happen(Account actor, Account target, String kind, Post post) {
        Happening h = new Happening();
        h.actor = actor;
        h.target = target;
        h.kind = kind;
        h.post = post;
        happenings.add(h);
    }

    private Reply happenings(Account me, String group) {
        boolean news = group == null || group.isEmpty() || group.equals("news");
        boolean following = group == null || group.isEmpty() || group.equals("following");
        List<Object> out = new ArrayList<>();
        // Walks from newest to oldest, dropping the viewer's own happenings and those about
        // deleted, expired or hidden posts.
        for (int i = happenings.size() - 1; i >= 0; i--) {
            Happening h = happenings.get(i);
            if (h.actor == me) {
                continue;
            }
            if (h.post != null && (!posts.containsKey(h.post.id) || expired(h.post) || !visible(h.post, me))) {
                continue;
            }
            boolean aboutMe = h.target == me;
            boolean byFollowed = isFollowing(me, h.actor) && !h.kind.equals("request");
            // Group news keeps happenings aimed at the viewer, and group following keeps those by
            // users the viewer follows, except requests. A missing or empty group keeps both
            // kinds, and any other group keeps none.
            if ((news && aboutMe) || (following && byFollowed)) {
                out.add(happeningJson(h, me));
            }
        }
        return Reply.json(200, out);
    }

    private Map<String, Object> happeningJson(Happening h, Account me) {
        String whom = h.target == me ? "you" : h.target == null ? "" : h.target.username;
        String whose = h.target == me ? "your" : h.target == null ? "" : h.target.username + "'s";
        String text;
        switch (h.kind) {
            case "post": text = h.actor.username + " posted" + (h.post.message.isEmpty() ? "" : ": " + h.post.message); break;
            case "follow": text = h.actor.username + " started following " + whom; break;
            case "request": text = h.actor.username + " asked to follow " + whom; break;
            case "wink": text = h.actor.username + " winked at " + whose + " post"; break;
            default: text = h.actor.username + " commented on " + whose + " post"; break;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", text);
        m.put("username", h.actor.username);
        m.put("user_image", h.actor.image);
        m.put("type", h.post != null ? "post" : "user");
        m.put("pkey", String.valueOf(h.post != null ? h.post.id : h.actor.id));
        m.put("sort_by", iso(h.created));
        return m;
    }

    // ---- messages ----

    private Reply sendMessage(Account me, Request r) {
        Account to = accounts.get(toInt(r.param("recipient")));
        if (to == null) {
            return error(404, "No such recipient");
        }
        String type = nz(r.param("type"));
        if (!List.of("image", "video", "audio", "text").contains(type)) {
            return error(400, "Type must be image, video, audio or text");
        }
        Message m = new Message();
        m.id = nextId++;
        m.from = me;
        m.to = to;
        m.text = nz(r.param("text"));
        m.type = type;
        m.duration = nz(r.param("duration"));
        m.file = r.files.containsKey("file") ? "/media/" + store(r.files.get("file")) : "";
        messages.put(m.id, m);
        return Reply.json(200, messageJson(m));
    }

    private List<Message> inbox(Account me) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.to == me) {
                // Inserting at the front puts the newest first, since messages are stored in id
                // order.
                list.add(0, m);
            }
        }
        return list;
    }

    private List<Object> messageList(Account me) {
        List<Object> out = new ArrayList<>();
        for (Message m : inbox(me)) {
            out.add(messageJson(m));
        }
        return out;
    }

    // ---- JSON shapes ----

    private Map<String, Object> userJson(Account u, Account viewer) {
        int postCount = 0;
        for (Post p : posts.values()) {
            if (p.user == u && !expired(p) && visible(p, viewer)) {
                postCount++;
            }
        }
        int friends = 0;
        // friend_count counts the users u follows who follow u back.
        for (Account f : followingOf(u)) {
            if (isFollowing(f, u)) {
                friends++;
            }
        }
        boolean following = isFollowing(viewer, u);
        boolean follower = isFollowing(u, viewer);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(u.id));
        m.put("user_id", String.valueOf(u.id));
        m.put("username", u.username);
        m.put("email", u.email);
        // Only the user themselves gets the API key; any other viewer gets an empty string.
        m.put("api_key", u == viewer ? u.apiKey : "");
        m.put("is_active", "true");
        m.put("email_is_verified", "false");
        m.put("first_name", u.firstName);
        m.put("last_name", u.lastName);
        m.put("gender", u.gender);
        m.put("age", u.age);
        m.put("about", u.about);
        m.put("dob", u.dob);
        m.put("date_joined", iso(u.joined));
        m.put("image", u.image);
        m.put("audio_profile", u.audio);
        m.put("follower_count", String.valueOf(followersOf(u).size()));
        m.put("following_count", String.valueOf(followingOf(u).size()));
        m.put("post_count", String.valueOf(postCount));
        m.put("friend_count", String.valueOf(friends));
        m.put("is_verified_person", "false");
        m.put("is_follower", String.valueOf(follower));
        m.put("is_following", String.valueOf(following));
        m.put("is_friend", String.valueOf(following && follower));
        m.put("is_self", String.valueOf(u == viewer));
        m.put("sent_friend_request", String.valueOf(requests.contains(viewer.id + ">" + u.id)));
        m.put("received_friend_request", String.valueOf(requests.contains(u.id + ">" + viewer.id)));
        return m;
    }

    private List<Object> users(List<Account> list, Account viewer) {
        List<Object> out = new ArrayList<>();
        for (Account a : list) {
            out.add(userJson(a, viewer));
        }
        return out;
    }

    private Map<String, Object> postJson(Post p, Account viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(p.id));
        m.put("user_id", String.valueOf(p.user.id));
        m.put("username", p.user.username);
        m.put("user_image", p.user.image);
        m.put("type", p.type);
        m.put("image", p.image);
        m.put("video", p.video);
        m.put("message", p.message);
        m.put("created", iso(p.created));
        m.put("comments", String.valueOf(p.comments.size()));
        m.put("views", String.valueOf(p.views));
        m.put("winks", String.valueOf(p.winks.size()));
        m.put("winked_at", String.valueOf(p.winks.contains(viewer.id)));
        // Milliseconds left, never below 0, or null for a post that never expires.
        m.put("expires_in", p.expiresAt == null ? null : String.valueOf(Math.max(0L, p.expiresAt - System.currentTimeMillis())));
        m.put("friends_only", String.valueOf(p.friendsOnly));
        m.put("share_milevo", String.valueOf(p.shareMilevo));
        return m;
    }

    private List<Object> postList(List<Post> list, Account viewer) {
        List<Object> out = new ArrayList<>();
        for (Post p : list) {
            out.add(postJson(p, viewer));
        }
        return out;
    }

    private static Map<String, Object> commentJson(Comment c, Post p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(c.id));
        m.put("post_id", String.valueOf(p.id));
        m.put("message", c.message);
        m.put("user_id", String.valueOf(c.user.id));
        m.put("username", c.user.username);
        m.put("user_image", c.user.image);
        return m;
    }

    private static Map<String, Object> messageJson(Message msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(msg.id));
        m.put("user_id", String.valueOf(msg.from.id));
        m.put("username", msg.from.username);
        m.put("user_image", msg.from.image);
        m.put("recipient", String.valueOf(msg.to.id));
        m.put("text", msg.text);
        m.put("type", msg.type);
        m.put("duration", msg.duration);
        m.put("file", msg.file);
        m.put("created", iso(msg.created));
        m.put("seen", String.valueOf(msg.seen));
        return m;
    }

    // ---- helpers ----

    private Account auth(Request r) {
        Account a = byName(r.header("username"));
        // Needs both the username header, matched without regard to case, and the exact API key.
        return a != null && a.apiKey.equals(r.header("apikey")) ? a : null;
    }

    private Account byName(String username) {
        for (Account a : accounts.values()) {
            if (username != null && a.username.equalsIgnoreCase(username.trim())) {
                return a;
            }
        }
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (email != null && !email.trim().isEmpty() && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private String store(Request.Upload up) {
        // The fresh id prefix keeps stored names unique. Characters other than letters, digits,
        // dot, underscore and dash become underscores, e.g. "my pic.png" with id 7 becomes
        // "7_my_pic.png".
        String name = (nextId++) + "_" + up.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        media.put(name, up.bytes);
        return name;
    }

    private static Reply result(String result) {
        return Reply.json(200, Map.of("result", result));
    }

    private static Reply error(int status, String message) {
        return Reply.json(status, Map.of("error", Map.of("message", message)));
    }

    private static Reply page(String title, String text) {
        return Reply.text(200, "text/html", "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>");
    }

    private static String contentType(String name) {
        // A name without a dot is taken whole as its extension.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "m4a": case "aac": return "audio/mp4";
            case "amr": return "audio/amr";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            default: return "application/octet-stream";
        }
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** A whole number of seconds, or null for null, "", "null" or anything else that is not a number. */
    private static Long seconds(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Compares dotted version numbers: "1.2" < "1.10", missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Each part keeps only its leading digits, so "2b" counts as 2 and "rc1" as 0.
            int p = i < x.length ? toInt(x[i].replaceAll("\\D.*", "")) : 0;
            int q = i < y.length ? toInt(y[i].replaceAll("\\D.*", "")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    /**
     * Null or non-numeric text gives 0.
     */
    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * first and second read the two ids of an "a>b" relation key.
     */
    private static int first(String pair) {
        return Integer.parseInt(pair.substring(0, pair.indexOf('>')));
    }

    private static int second(String pair) {
        return Integer.parseInt(pair.substring(pair.indexOf('>') + 1));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
