// Stand-in for Twitter's API (OAuth 1.0a request token, authentication page, access token, statuses/update.json),
// which can't be reached here; served under /twitter/ by StandInServer for twitter4j-core 3.0.6.
// It checks that the tokens are ones it issued; it does not verify OAuth signatures.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds request tokens, access tokens, accounts and posted tweets in memory, and answers the OAuth
 * token flow and status posting from them. A client calls request_token, then authenticate or
 * authorize with that token, then access_token with the issued verifier, and only then posts.
 * tweets() returns the posted texts in order.
 */
final class TwitterStandIn {

    private static final class Token {
        final String token = UUID.randomUUID().toString().replace("-", "");
        final String secret = UUID.randomUUID().toString().replace("-", "");
        String callback;
        String verifier;
        Account account;
    }

    private static final class Account {
        final long id;
        final String screenName;

        Account(long id, String screenName) {
            this.id = id;
            this.screenName = screenName;
        }
    }

    private static final class Tweet {
        final long id;
        final String text;
        final long created;
        final Account account;

        Tweet(long id, String text, long created, Account account) {
            this.id = id;
            this.text = text;
            this.created = created;
            this.account = account;
        }
    }

    private final Map<String, Token> requestTokens = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Tweet> tweets = new ArrayList<>();

    List<String> tweets() {
        List<String> out = new ArrayList<>();
        for (Tweet t : tweets) {
            out.add(t.text);
        }
        return out;
    }

    StandInServer.Reply handle(Request r) {
        Map<String, String> p = new HashMap<>(r.params);
        p.putAll(oauthHeader(r.header("Authorization")));
        switch (r.path) {
            case "/twitter/oauth/request_token": {
                Token t = new Token();
                t.callback = p.get("oauth_callback");
                requestTokens.put(t.token, t);
                return form("oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
            }
            case "/twitter/oauth/authenticate":
            case "/twitter/oauth/authorize": {
                Token t = requestTokens.get(p.get("oauth_token"));
                if (t == null) {
                    return StandInServer.Reply.text(401, "text/plain", "Unknown request token");
                }
                // Twitter shows a sign-in and approval page at this step; this code shows none and
                // authorizes at once, for the account named by screen_name or else standin.
                String name = p.get("screen_name");
                if (name == null || name.isEmpty()) {
                    name = "standin";
                }
                t.account = accounts.computeIfAbsent(name, n -> new Account(1000L + accounts.size() + 1, n));
                t.verifier = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                if (t.callback == null || t.callback.isEmpty() || t.callback.equals("oob")) {
                    return StandInServer.Reply.text(200, "text/html", "<html><body>PIN: " + t.verifier + "</body></html>");
                }
                String location = t.callback + (t.callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + t.token + "&oauth_verifier=" + t.verifier;
                StandInServer.Reply reply = StandInServer.Reply.text(302, "text/plain", "");
                reply.location = location;
                return reply;
            }
            case "/twitter/oauth/access_token": {
                Token t = requestTokens.get(p.get("oauth_token"));
                if (t == null || t.verifier == null || !t.verifier.equals(p.get("oauth_verifier"))) {
                    return StandInServer.Reply.text(401, "text/plain", "Invalid request token or verifier");
                }
                requestTokens.remove(t.token);
                Token a = new Token();
                a.account = t.account;
                accessTokens.put(a.token, a);
                return form("oauth_token=" + a.token + "&oauth_token_secret=" + a.secret
                        + "&user_id=" + a.account.id + "&screen_name=" + a.account.screenName);
            }
            case "/twitter/1.1/statuses/update.json": {
                Token a = accessTokens.get(p.get("oauth_token"));
                if (a == null) {
                    return StandInServer.Reply.json(401, error("Invalid or expired token", 89));
                }
                // Twitter rejects duplicate statuses; this code accepts them.
                String text = p.get("status");
                if (text == null || text.isEmpty()) {
                    return StandInServer.Reply.json(403, error("Missing status", 170));
                }
                Tweet tw = new Tweet(5000L + tweets.size() + 1, text, System.currentTimeMillis(), a.account);
                tweets.add(tw);
                return StandInServer.Reply.json(200, status(tw));
            }
            default:
                return StandInServer.Reply.json(404, error("Sorry, that page does not exist", 34));
        }
    }

    private static StandInServer.Reply form(String body) {
        return StandInServer.Reply.text(200, "application/x-www-form-urlencoded", body);
    }

    private static Map<String, String> oauthHeader(String header) {
        Map<String, String> out = new HashMap<>();
        if (header == null || !header.startsWith("OAuth ")) {
            return out;
        }
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String k = part.substring(0, eq).trim();
            String v = part.substring(eq + 1).trim();
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                v = v.substring(1, v.length() - 1);
            }
            out.put(Request.decode(k), Request.decode(v));
        }
        return out;
    }

    private static Map<String, Object> error(String message, int code) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("message", message);
        e.put("code", code);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errors", List.of(e));
        return m;
    }

    private static String twitterDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static Map<String, Object> status(Tweet t) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", t.account.id);
        u.put("id_str", String.valueOf(t.account.id));
        u.put("name", t.account.screenName);
        u.put("screen_name", t.account.screenName);
        u.put("location", "");
        u.put("description", "");
        u.put("url", null);
        u.put("protected", false);
        u.put("followers_count", 0);
        u.put("friends_count", 0);
        u.put("listed_count", 0);
        u.put("favourites_count", 0);
        // Stays 0 after posting, whereas Twitter reports the user's real count.
        u.put("statuses_count", 0);
        u.put("created_at", twitterDate(t.created));
        u.put("lang", "en");
        u.put("verified", false);
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", t.id);
        s.put("id_str", String.valueOf(t.id));
        s.put("text", t.text);
        s.put("created_at", twitterDate(t.created));
        s.put("source", "web");
        s.put("truncated", false);
        s.put("in_reply_to_status_id", null);
        s.put("in_reply_to_user_id", null);
        s.put("in_reply_to_screen_name", null);
        s.put("favorited", false);
        s.put("retweeted", false);
        s.put("retweet_count", 0);
        s.put("user", u);
        return s;
    }
}
