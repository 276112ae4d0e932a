// Stands in for the game server the client talks to, which is not part of this project: a small HTTP server on
// localhost, in memory, answering POST /<endpoint> (a JSON object plus "token") with one object {"code": n, ...}.
// It plays no opponent and checks no game rules: a game ends with the second turn made in it.
package gameserver;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonValue.ValueType;
import com.badlogic.gdx.utils.JsonWriter.OutputType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

public class GameServer {
    static final long HOUR = 3600000, DAY = 24 * HOUR;
    static final int MAX_FRIENDS = 100;
    // Fields the client reads even from a failed answer.
    static final JsonValue NEEDED = parse("{\"home\":{\"hourly\":-1},\"stat\":{\"game\":{\"won\":0,\"lost\":0,\"draw\":0,\"last\":0}},"
            + "\"challenges/computer\":{\"next\":null},\"challenges/generatecode\":{\"code\":null}}");
    // A type with no class of its own: an empty start state and a reply that only tells whether the game ended.
    static final GameType PLAIN = new GameType() {
        public JsonValue start(JsonValue vars) { return obj(); }
        public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) { return obj("ended", ended); }
    };

    static class User {
        String id, name, email, password, fcm;
        boolean temporary, rated;
        long created, forgot;
        long hourlyRound = -1;
        Game hourly;
        JsonValue settings;
        final List<JsonValue> funnels = new ArrayList<>();
        final Set<User> blocked = new LinkedHashSet<>();
    }

    static class Friendship {
        User from, to;
        long created, accepted;

        User other(User u) {
            return from == u ? to : to == u ? from : null;
        }
    }

    static class Challenge {
        String id, type, code = "";
        User from, to;
        JsonValue vars;
        long created;
    }

    // players[1] and players[2]; null is the computer. turn, quit and the arrays are by player index.
    static class Game {
        String id, type, funnel;
        JsonValue vars, state;
        boolean hourly;
        User[] players = new User[3];
        int[] score = new int[3];
        boolean[] seen = new boolean[3], intro = new boolean[3];
        JsonValue[] chat = new JsonValue[3], outro = new JsonValue[3];
        int turn = 1, turns, quit, reason;
        long round, created, updated, ended;
    }

    final Random random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> sessions = new LinkedHashMap<>();
    final List<Friendship> friendships = new ArrayList<>();
    final List<Challenge> challenges = new ArrayList<>();
    final List<Game> games = new ArrayList<>();
    HttpServer http;
    int ids;
    // Login and register from an app older than this answer with it as "update", which makes the app ask for an update.
    public String minVersion = System.getProperty("gameserver.minVersion");
    // Moves that end a turn answer with "ad", which makes the app show an interstitial before the next game.
    public boolean ads = Boolean.getBoolean("gameserver.ads");
    // The type of new hourly games; any type at random when null.
    public String hourlyType = System.getProperty("gameserver.hourlyType");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Stand-in game server listening on http://localhost:" + port);
    }

    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        JsonValue reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonValue params = body.isBlank() ? obj() : parse(body);
            reply = call(path, params, params.getString("token", ""), System.currentTimeMillis());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = obj("code", 0);
        }
        int status = reply == null ? 404 : 200;
        if (reply == null) reply = obj("code", 0);
        if (reply.getInt("code") != 1 && NEEDED.has(path)) {
            for (JsonValue v = NEEDED.get(path).child; v != null; v = v.next) reply.addChild(v.name, copy(v));
        }
        byte[] out = reply.toJson(OutputType.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    JsonValue call(String path, JsonValue p, String token, long now) {
        User u = sessions.get(token);
        if (u == null && !path.equals("register") && !path.equals("login") && !path.equals("forgot")) return obj("code", 3);
        if (minVersion != null && (path.equals("register") || path.equals("login")) && older(p.getString("version", "0"), minVersion))
            return obj("code", 0, "update", minVersion);
        switch (path) {
            case "register": return register(p, now);
            case "login": {
                User v = users.get(p.getString("username").toLowerCase());
                if (v == null || !v.password.equals(p.getString("password"))) return obj("code", 0, "data", obj("type", v == null ? 1 : 2));
                return session(v);
            }
            case "forgot": {
                User v = byEmail(p.getString("email"));
                if (v == null) return obj("code", 2);
                if (now - v.forgot < 60000) return obj("code", 19);
                v.forgot = now;
                mail(v);
                return obj("code", 1);
            }
            case "logout":
                sessions.remove(token);
                return obj("code", 1);
            case "token":
                u.fcm = p.getString("fcm", "");
                return obj("code", 1);
            case "settings": {
                String[] keys = p.getString("key").split("\\.");
                JsonValue o = u.settings;
                for (int i = 0; i < keys.length - 1; i++) {
                    if (o.get(keys[i]) == null || !o.get(keys[i]).isObject()) put(o, keys[i], obj());
                    o = o.get(keys[i]);
                }
                put(o, keys[keys.length - 1], p.get("value"));
                return obj("code", 1);
            }
            case "settings/password": {
                String old = p.getString("old"), pw = p.getString("new");
                if ((!u.temporary || !old.isEmpty()) && !old.equals(u.password)) return obj("code", 17);
                if (pw.equals(u.password)) return obj("code", 18);
                if (pw.length() < 6) return obj("code", 7);
                u.password = pw;
                u.temporary = false;
                return obj("code", 1);
            }
            case "account/delete":
                if (!u.password.equals(p.getString("password"))) return obj("code", 7);
                delete(u, now);
                return obj("code", 1);
            case "home": return home(u, p, now);
            case "rated":
                u.rated = true;
                return obj("code", 1);
            case "friends": {
                JsonValue list = arr(), blocked = arr();
                for (Friendship f : friendships) {
                    User o = f.other(u);
                    if (o == null) continue;
                    long[] rec = record(u, g -> g.players[3 - idx(g, u)] == o);
                    JsonValue e = mark(obj("id", o.id, "username", o.name, "created", f.created, "type", (f.from == u ? 2 : 1) + (f.accepted == 0 ? 0 : 2),
                            "won", rec[0], "lost", rec[1], "played", rec[0] + rec[1] + rec[2]), o, "");
                    if (f.accepted != 0) put(e, "accepted", f.accepted);
                    list.addChild(e);
                }
                for (User b : u.blocked) blocked.addChild(val(b.name));
                return obj("code", 1, "friends", list, "blocked", blocked);
            }
            case "friends/usernames": {
                List<String> names = new ArrayList<>();
                for (User o : friends(u)) names.add(o.name);
                return obj("code", 1, "friends", names);
            }
            case "friends/add": {
                User o = byName(p.getString("username"));
                if (o == null) return obj("code", 2);
                if (o == u) return obj("code", 10);
                if (u.blocked.contains(o) || o.blocked.contains(u)) return obj("code", 14);
                Friendship f = friendship(u, o);
                if (f != null && (f.accepted != 0 || f.from == u)) return obj("code", 11);
                if (friends(u).size() >= MAX_FRIENDS || friends(o).size() >= MAX_FRIENDS) return obj("code", 15);
                if (f == null) {
                    f = new Friendship();
                    f.from = u;
                    f.to = o;
                    f.created = now;
                    friendships.add(f);
                } else f.accepted = now;
                return obj("code", 1);
            }
            case "friends/block": {
                User o = byName(p.getString("username"));
                if (o == null) return obj("code", 2);
                if (o == u) return obj("code", 10);
                if (u.blocked.contains(o)) return obj("code", 13);
                block(u, o);
                return obj("code", 1);
            }
            case "friends/unblock":
                return obj("code", u.blocked.remove(byName(p.getString("username"))) ? 1 : 0);
            case "friends/remove": {
                User o = byName(p.getString("username"));
                Friendship f = o == null ? null : friendship(u, o);
                if (f == null) return obj("code", 0);
                for (JsonValue fu : u.funnels) {
                    if (f.accepted != 0 && fu.getInt("mode") == 3 && Arrays.asList(fu.get("users").asStringArray()).contains(o.id)) return obj("code", 16);
                }
                friendships.remove(f);
                return obj("code", 1);
            }
            case "funnels": {
                JsonValue friends = arr(), funnels = arr();
                for (User o : friends(u)) friends.addChild(obj("id", o.id, "username", o.name, "king", place(o) == 1));
                for (JsonValue f : u.funnels) {
                    JsonValue e = copy(f);
                    Game g = running(f);
                    if (g != null) {
                        put(e, "game", g.type);
                        put(e, "opp", name(g.players[2]));
                        mark(e, g.players[2], "");
                        put(e, "turns", g.turns);
                        put(e, "turn", g.turn);
                        put(e, "created", g.created);
                        put(e, "expires", g.updated + 7 * DAY);
                    }
                    funnels.addChild(e);
                }
                return obj("code", 1, "ai", GameType.TYPES.keySet(), "friends", friends, "funnels", funnels);
            }
            case "funnels/update": {
                JsonValue d = p.get("data");
                for (int i = 0; i < u.funnels.size(); i++) {
                    if (u.funnels.get(i).getString("_id").equals(d.getString("_id"))) {
                        u.funnels.set(i, copy(d));
                        return obj("code", 1);
                    }
                }
                return obj("code", 0);
            }
            case "funnels/tutorial":
                put(u.funnels.get(0), "mode", 1);
                put(u.funnels.get(0), "games", p.get("data").get("games"));
                put(u.settings, "tutorial", false);
                return obj("code", 1);
            case "stats": {
                Set<String> types = new TreeSet<>(GameType.TYPES.keySet());
                for (Game g : games) if (!g.hourly && idx(g, u) != 0) types.add(g.type);
                JsonValue list = arr();
                for (String t : types) {
                    long[] rec = record(u, g -> g.type.equals(t));
                    JsonValue vars = obj();
                    for (Game g : games) {
                        if (!g.type.equals(t) || record(u, x -> x == g)[3] == 0) continue;
                        for (JsonValue v = g.vars.child; v != null; v = v.next) {
                            if (vars.get(v.name) == null) vars.addChild(v.name, arr());
                            if (!has(vars.get(v.name), v)) vars.get(v.name).addChild(copy(v));
                        }
                    }
                    JsonValue e = obj("type", t, "won", rec[0], "lost", rec[1], "draw", rec[2], "last", rec[3], "vars", vars);
                    if (playing(u, t)) put(e, "now", true);
                    list.addChild(e);
                }
                return obj("code", 1, "created", u.created, "games", list);
            }
            case "stat": {
                String t = p.getString("type");
                JsonValue vars = p.get("vars");
                long[] rec = record(u, g -> g.type.equals(t) && matches(g.vars, vars));
                JsonValue game = obj("won", rec[0], "lost", rec[1], "draw", rec[2], "last", rec[3]);
                if (playing(u, t)) put(game, "now", true);
                return obj("code", 1, "game", game);
            }
            case "rankings": {
                long since = now - new long[] {DAY, 7 * DAY, 30 * DAY, 365 * DAY, now}[p.getInt("type", 5) - 1];
                List<User> ranking = ranking(since);
                JsonValue list = arr();
                for (User o : ranking) {
                    long[] rec = record(o, g -> g.ended >= since);
                    list.addChild(mark(obj("username", o.name, "won", rec[0], "lost", rec[1], "draw", rec[2], "score", score(rec)), o, ""));
                }
                long[] rec = record(u, g -> g.ended >= since);
                return obj("code", 1, "ranking", list, "updated", now,
                        "rank", obj("total", score(rec), "rank", ranking.indexOf(u) + 1, "won", rec[0], "lost", rec[1], "draw", rec[2]));
            }
            case "aigames": return obj("code", 1, "ai", GameType.TYPES.keySet());
            case "challenges/computer":
                return obj("code", 1, "next", newGame(p.getString("type"), choose(p.get("vars")), u, null, false, now).id);
            case "challenges/generatecode": {
                Challenge c = challenge(u, null, p, now);
                do c.code = code(7, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"); while (byCode(c.code) != c);
                JsonValue r = obj("code", 1);
                r.addChild("code", val(c.code));
                return r;
            }
            case "challenges/player": {
                User o = byName(p.getString("username"));
                if (o == null) return obj("code", 2);
                if (o == u) return obj("code", 0);
                if (!bool(o.settings, "challenge.enabled", true) || bool(o.settings, "challenge.friends", false) && !friends(o).contains(u)
                        || u.blocked.contains(o) || o.blocked.contains(u)) return obj("code", 24);
                challenge(u, o, p, now);
                return obj("code", 1);
            }
            case "challenge":
            case "challenges/entercode": {
                Challenge c = byCode(p.getString("code"));
                if (c == null) return obj("code", 21);
                if (c.from == u) return obj("code", 23);
                challenges.remove(c);
                Game g = newGame(c.type, choose(c.vars), u, c.from, false, now);
                if (path.equals("challenges/entercode")) return obj("code", 1, "next", g.id);
                put(u.settings, "tutorial", false);
                return obj("code", 1, "challenger", c.from.name, "game", c.type);
            }
            case "challenges/accept":
            case "challenges/reject":
            case "challenges/withdraw": {
                Challenge c = null;
                for (Challenge x : challenges) if (x.id.equals(p.getString("id")) && (path.endsWith("withdraw") ? x.from : x.to) == u) c = x;
                if (c == null) return obj("code", 0);
                challenges.remove(c);
                if (!path.endsWith("accept")) return obj("code", 1);
                return obj("code", 1, "next", newGame(c.type, choose(c.vars), u, c.from, false, now).id);
            }
            case "challenges/pending": {
                int n = 0;
                for (Challenge c : challenges) if (c.to == u) n++;
                return obj("code", 1, "challenges", n);
            }
            case "challenges/active": {
                JsonValue list = arr();
                for (Challenge c : challenges) {
                    if (c.from != u && c.to != u) continue;
                    User o = c.from == u ? c.to : c.from;
                    list.addChild(mark(obj("id", c.id, "game", c.type, "username", o == null ? "" : o.name, "code", c.code,
                            "type", c.to == u ? 1 : 2, "created", c.created, "vars", c.vars), o, ""));
                }
                return obj("code", 1, "challenges", list);
            }
            case "games/active": {
                JsonValue list = arr();
                for (Game g : games) {
                    int i = idx(g, u);
                    if (i == 0 || g.hourly || g.ended != 0) continue;
                    User o = g.players[3 - i];
                    list.addChild(mark(obj("id", g.id, "game", g.type, "opp", name(o), "turns", g.turns, "turn", g.turn == i ? 1 : 2,
                            "created", g.created, "expires", g.updated + 7 * DAY, "vars", g.vars), o, ""));
                }
                return obj("code", 1, "games", list);
            }
            case "games/get": return get(u, p, false);
            case "hourly/get": return get(u, p, true);
            case "games/update": return update(u, p, false, now);
            case "hourly/update": return update(u, p, true, now);
            case "games/next": {
                List<Game> pending = pending(u);
                return pending.isEmpty() ? obj("code", 1) : obj("code", 1, "next", pending.get(0).id);
            }
            case "games/canquit": {
                User o = byName(p.getString("block", ""));
                boolean human = o != null && o != u;
                return obj("code", 1, "quit", 1, "block", human && !u.blocked.contains(o) ? 1 : 0, "report", human ? 1 : 0);
            }
            case "games/quit": {
                Game g = game(u, p, false);
                if (g == null || g.ended != 0) return obj("code", 0);
                int i = idx(g, u);
                g.quit = i;
                g.reason = p.getInt("reason", 0);
                g.ended = now;
                g.seen[i] = true;
                if (p.getBoolean("block", false) && g.players[3 - i] != null) block(u, g.players[3 - i]);
                return obj("code", 1);
            }
            case "hourly":
                return obj("code", 1, "left", HOUR - now % HOUR, "played", u.hourlyRound == now / HOUR ? 1 : 0);
            case "hourly/skip":
            case "hourly/next": {
                if (path.equals("hourly/skip")) u.hourlyRound = -1;
                if (u.hourly == null || u.hourly.ended != 0) {
                    List<String> types = new ArrayList<>(GameType.TYPES.keySet());
                    String t = hourlyType != null ? hourlyType : types.get(random.nextInt(types.size()));
                    u.hourly = newGame(t, choose(definition(t)), u, null, true, now);
                }
                u.hourly.round = now / HOUR;
                return obj("code", 1, "next", u.hourly.id);
            }
            default: return null;
        }
    }

    JsonValue register(JsonValue p, long now) {
        String name = p.getString("username"), email = p.getString("email");
        if (!name.matches("[A-Za-z0-9_]{3,12}")) return obj("code", 6);
        if (byName(name) != null) return obj("code", 5);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return obj("code", 8);
        if (byEmail(email) != null) return obj("code", 9);
        User u = new User();
        u.id = id("u");
        u.name = name;
        u.email = email;
        u.created = now;
        u.settings = obj("language", p.getString("lan", ""), "tutorial", true, "chat", obj(),
                "optins", obj("marketing", p.getBoolean("marketing", false), "report", p.getBoolean("report", false)));
        for (int i = 0; i < 3; i++) u.funnels.add(obj("_id", id("f"), "mode", 0, "unique", false, "cooldown", false, "games", arr(), "users", arr()));
        users.put(name.toLowerCase(), u);
        mail(u);
        return session(u);
    }

    // The new password goes to stdout, standing in for the e-mail.
    void mail(User u) {
        u.password = code(8, "abcdefghijkmnpqrstuvwxyz23456789");
        u.temporary = true;
        System.out.println("Mail to " + u.email + ": user " + u.name + ", temporary password " + u.password);
    }

    JsonValue session(User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u);
        return obj("code", 1, "token", token, "settings", u.settings);
    }

    void delete(User u, long now) {
        users.values().remove(u);
        sessions.values().removeIf(v -> v == u);
        friendships.removeIf(f -> f.other(u) != null);
        challenges.removeIf(c -> c.from == u || c.to == u);
        for (User o : users.values()) o.blocked.remove(u);
        for (Game g : games) {
            if (idx(g, u) != 0 && g.ended == 0) {
                g.quit = idx(g, u);
                g.ended = now;
            }
        }
    }

    // Tips shown on the client's home screen, by language: icon region, title, text.
    static final String[][] TIPS = {
            {"chat_bulb", "Tip", "Turn a funnel on and the next games come to you by themselves."},
            {"chat_trophy", "Tip", "Play the hourly game before the hour is over to win its round."},
            {"chat_bulb", "Tip", "Vul een trechter en de volgende spellen komen vanzelf naar je toe."},
            {"chat_trophy", "Tip", "Speel het uurspel voor het uur om is om de ronde te winnen."}};

    JsonValue home(User u, JsonValue p, long now) {
        // Active funnels without a running game get one against an opponent of their mode.
        for (JsonValue f : u.funnels) {
            int mode = f.getInt("mode");
            JsonValue types = f.get("games");
            if (mode == 0 || types.size == 0 || running(f) != null) continue;
            List<User> opps = new ArrayList<>();
            if (mode == 1) {
                for (User o : users.values()) if (o != u && !u.blocked.contains(o) && !o.blocked.contains(u)) opps.add(o);
            } else if (mode != 4) {
                List<String> chosen = Arrays.asList(f.get("users").asStringArray());
                for (User o : friends(u)) if (mode == 2 || chosen.contains(o.id)) opps.add(o);
            }
            if (mode != 4 && opps.isEmpty()) continue;
            JsonValue t = types.get(random.nextInt(types.size));
            User opp = mode == 4 ? null : opps.get(random.nextInt(opps.size()));
            newGame(t.getString("game"), choose(t.get("vars")), u, opp, false, now).funnel = f.getString("_id");
        }
        List<Game> pending = pending(u);
        int friends = 0, challenged = 0, place = place(u);
        for (Friendship f : friendships) if (f.to == u && f.accepted == 0) friends++;
        for (Challenge c : challenges) if (c.to == u) challenged++;
        JsonValue r = obj("code", 1, "games", pending.size(), "friends", friends, "challenges", challenged, "king", place == 1, "rank", place,
                "hourly", u.hourlyRound == now / HOUR ? HOUR - now % HOUR : -1);
        if (u.funnels.stream().allMatch(f -> f.getInt("mode") == 0)) put(r, "funnels", true);
        if (!pending.isEmpty()) put(r, "next", pending.get(0).id);
        if (u.temporary) put(r, "temporary", true);
        // The client asks for a tip on its first call to home only.
        if (p.getBoolean("tip", true)) put(r, "tip", Arrays.asList(TIPS[(u.settings.getString("language", "").equals("NL") ? 2 : 0) + random.nextInt(2)]));
        return r;
    }

    JsonValue get(User u, JsonValue p, boolean hourly) {
        Game g = game(u, p, hourly);
        if (g == null) return obj("code", 0);
        int i = idx(g, u), j = 3 - i;
        User o = g.players[j];
        JsonValue r = obj("code", 1, "type", g.type, "vars", g.vars, "data", type(g.type).view(g.state, i), "index", i,
                "score1", g.score[i], "score2", g.score[j], "name1", u.name, "name2", name(o));
        mark(r, u, "1");
        mark(r, o, "2");
        if (!hourly && !g.intro[i] && g.ended == 0) {
            g.intro[i] = true;
            put(r, "intro", obj("player", result(record(u, x -> x.type.equals(g.type))), "opp", result(record(o, x -> x.type.equals(g.type)))));
        }
        if (g.ended != 0) {
            g.seen[i] = true;
            if (g.quit == j) put(r, "quit", obj("reason", g.reason, "invite", invite(u, o)));
            if (g.quit == 0) {
                put(r, "won", g.score[i] > g.score[j]);
                put(r, hourly ? "hourlyoutro" : "outro", hourly ? hourlyOutro(g) : g.outro[i]);
            }
        }
        if (g.chat[j] != null) put(r, "chat", g.chat[j]);
        if (o == null) put(r, "nochat", true);
        return r;
    }

    JsonValue update(User u, JsonValue p, boolean hourly, long now) {
        Game g = game(u, p, hourly);
        if (g == null) return obj("code", 0);
        int i = idx(g, u), j = 3 - i;
        if (g.quit != 0) return obj("code", 25);
        if (hourly && g.round != now / HOUR) return obj("code", 22);
        if (g.ended != 0 || g.turn != i) return obj("code", 0);
        if (p.has("chat")) g.chat[i] = copy(p.get("chat"));
        GameType t = type(g.type);
        boolean turn = t.endsTurn(g.state, p.get("data")), end = turn && g.turns == 1;
        JsonValue r = obj("code", 1, "data", t.move(g.state, p.get("data"), i, end));
        g.updated = now;
        if (!turn) return r;
        g.turns++;
        g.score[i]++;
        if (g.players[j] != null) g.turn = j;
        if (hourly) u.hourlyRound = now / HOUR;
        if (ads) put(r, "ad", true);
        put(r, "score1", g.score[i]);
        put(r, "score2", g.score[j]);
        if (end) {
            finish(g, now);
            g.seen[i] = true;
            put(r, "won", g.score[i] > g.score[j]);
            put(r, hourly ? "hourlyoutro" : "outro", hourly ? hourlyOutro(g) : g.outro[i]);
            // From the fifth finished game on, the player is asked to rate the app until it has.
            long[] rec = record(u, x -> true);
            if (!u.rated && rec[0] + rec[1] + rec[2] >= 5) put(r, "rating", true);
        }
        return r;
    }

    // Ends the game and keeps each player's outro: both records after it and what it added to their percentage.
    void finish(Game g, long now) {
        g.ended = now;
        for (int i = 1; i <= 2; i++) {
            User u = g.players[i], o = g.players[3 - i];
            if (u == null || g.hourly) continue;
            JsonValue player = outro(u, g), opp = outro(o, g);
            g.outro[i] = obj("player", player, "opp", put(opp, "invite", invite(u, o)));
        }
    }

    JsonValue outro(User u, Game g) {
        long[] after = record(u, x -> x.type.equals(g.type)), before = record(u, x -> x.type.equals(g.type) && x != g);
        return put(result(after), "add", percent(after) - percent(before));
    }

    JsonValue hourlyOutro(Game g) {
        return obj("users1", 1, "users2", 0, "user1", g.score[1], "user2", g.score[2], "usernames1", List.of(g.players[1].name), "usernames2", List.of());
    }

    // The games waiting for u: its turn, or an end it has not seen yet; the longest waiting first.
    List<Game> pending(User u) {
        List<Game> list = new ArrayList<>();
        for (Game g : games) {
            int i = idx(g, u);
            if (i != 0 && !g.hourly && (g.ended == 0 ? g.turn == i : !g.seen[i])) list.add(g);
        }
        list.sort((a, b) -> Long.compare(a.updated, b.updated));
        return list;
    }

    Game newGame(String type, JsonValue vars, User a, User b, boolean hourly, long now) {
        Game g = new Game();
        g.id = id("g");
        g.type = type;
        g.vars = vars;
        g.players[1] = a;
        g.players[2] = b;
        g.hourly = hourly;
        g.created = g.updated = now;
        g.state = type(type).start(vars);
        games.add(g);
        return g;
    }

    Challenge challenge(User from, User to, JsonValue p, long now) {
        Challenge c = new Challenge();
        c.id = id("c");
        c.from = from;
        c.to = to;
        c.type = p.getString("type");
        c.vars = p.has("vars") ? copy(p.get("vars")) : obj();
        c.created = now;
        challenges.add(c);
        return c;
    }

    // One value picked from each var's options: {var: [options]} -> {var: option}.
    JsonValue choose(JsonValue options) {
        JsonValue vars = obj();
        for (JsonValue v = options == null ? null : options.child; v != null; v = v.next) {
            if (!v.isArray()) vars.addChild(v.name, copy(v));
            else if (v.size > 0) vars.addChild(v.name, copy(v.get(random.nextInt(v.size))));
        }
        return vars;
    }

    // The var options of a type in games.json (class path or src/main/assets), if it is there.
    JsonValue definition(String type) {
        try (InputStream in = GameServer.class.getResourceAsStream("/games.json")) {
            File file = new File("src/main/assets/games.json");
            String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : file.exists() ? Files.readString(file.toPath()) : "[]";
            for (JsonValue d = parse(text).child; d != null; d = d.next) if (type.equals(d.getString("type", null))) return d.get("vars");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Won, lost, draw and the last end of u's finished games (not quit, not hourly) that pass the filter.
    long[] record(User u, Predicate<Game> filter) {
        long[] r = new long[4];
        for (Game g : games) {
            int i = idx(g, u);
            if (u == null || i == 0 || g.ended == 0 || g.quit != 0 || g.hourly || !filter.test(g)) continue;
            int d = Integer.compare(g.score[i], g.score[3 - i]);
            r[d > 0 ? 0 : d < 0 ? 1 : 2]++;
            r[3] = Math.max(r[3], g.ended);
        }
        return r;
    }

    // The users who finished a game since then, the highest score first.
    List<User> ranking(long since) {
        Map<User, Long> scores = new LinkedHashMap<>();
        for (User o : users.values()) {
            long[] rec = record(o, g -> g.ended >= since);
            if (rec[0] + rec[1] + rec[2] > 0) scores.put(o, score(rec));
        }
        List<User> list = new ArrayList<>(scores.keySet());
        list.sort((a, b) -> Long.compare(scores.get(b), scores.get(a)));
        return list;
    }

    // Whether version a is below b, compared number by number ("2.45" is below "2.50" and "3").
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d < 0;
        }
        return false;
    }

    static long score(long[] rec) {
        return rec[0] * 3 + rec[2];
    }

    static long percent(long[] rec) {
        long total = rec[0] + rec[1] + rec[2];
        return total == 0 ? 0 : Math.round((rec[0] - rec[1]) * 100f / total);
    }

    static JsonValue result(long[] rec) {
        return obj("won", rec[0], "lost", rec[1], "draw", rec[2]);
    }

    int place(User u) {
        return u == null ? 0 : ranking(0).indexOf(u) + 1;
    }

    // Adds the king and rank marks of o (by its place in the all-time ranking) as king<suffix> and rank<suffix>.
    JsonValue mark(JsonValue e, User o, String suffix) {
        int place = place(o);
        put(e, "king" + suffix, place == 1);
        return put(e, "rank" + suffix, place);
    }

    boolean invite(User u, User o) {
        return u != null && users.containsValue(o) && friendship(u, o) == null && !u.blocked.contains(o) && !o.blocked.contains(u);
    }

    void block(User u, User o) {
        u.blocked.add(o);
        friendships.remove(friendship(u, o));
    }

    boolean playing(User u, String type) {
        for (Game g : games) if (g.type.equals(type) && !g.hourly && g.ended == 0 && idx(g, u) != 0) return true;
        return false;
    }

    Game running(JsonValue funnel) {
        for (Game g : games) if (funnel.getString("_id").equals(g.funnel) && g.ended == 0) return g;
        return null;
    }

    Game game(User u, JsonValue p, boolean hourly) {
        for (Game g : games) if (g.id.equals(p.getString("id")) && g.hourly == hourly && idx(g, u) != 0) return g;
        return null;
    }

    static int idx(Game g, User u) {
        return g.players[1] == u ? 1 : g.players[2] == u && u != null ? 2 : 0;
    }

    static String name(User u) {
        return u == null ? "Computer" : u.name;
    }

    static GameType type(String type) {
        return GameType.TYPES.getOrDefault(type, PLAIN);
    }

    List<User> friends(User u) {
        List<User> list = new ArrayList<>();
        for (Friendship f : friendships) if (f.accepted != 0 && f.other(u) != null) list.add(f.other(u));
        return list;
    }

    Friendship friendship(User a, User b) {
        for (Friendship f : friendships) if (f.other(a) == b) return f;
        return null;
    }

    User byName(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    Challenge byCode(String code) {
        for (Challenge c : challenges) if (c.code.equalsIgnoreCase(code) && !code.isEmpty()) return c;
        return null;
    }

    static boolean bool(JsonValue settings, String path, boolean fallback) {
        JsonValue v = settings;
        for (String key : path.split("\\.")) v = v == null ? null : v.get(key);
        return v == null ? fallback : v.asBoolean();
    }

    // Whether every var the game has is among the values given for it.
    static boolean matches(JsonValue vars, JsonValue values) {
        for (JsonValue l = values == null ? null : values.child; l != null; l = l.next) {
            if (vars.get(l.name) != null && !has(l, vars.get(l.name))) return false;
        }
        return true;
    }

    static boolean has(JsonValue list, JsonValue value) {
        for (JsonValue v = list.child; v != null; v = v.next) if (v.asString().equals(value.asString())) return true;
        return false;
    }

    String id(String prefix) {
        return prefix + ++ids;
    }

    String code(int length, String chars) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(chars.charAt(random.nextInt(chars.length())));
        return s.toString();
    }

    public static JsonValue parse(String json) {
        return new JsonReader().parse(json);
    }

    public static JsonValue copy(JsonValue v) {
        if (v.isString()) return new JsonValue(v.asString());
        if (v.isDouble()) return new JsonValue(v.asDouble());
        if (v.isLong()) return new JsonValue(v.asLong());
        if (v.isBoolean()) return new JsonValue(v.asBoolean());
        return v.isNull() ? new JsonValue(ValueType.nullValue) : parse(v.toJson(OutputType.json));
    }

    static JsonValue arr() {
        return new JsonValue(ValueType.array);
    }

    // An object of the given names and values (String, Boolean, Number, Iterable, JsonValue (copied) or null).
    public static JsonValue obj(Object... pairs) {
        JsonValue o = new JsonValue(ValueType.object);
        for (int i = 0; i < pairs.length; i += 2) o.addChild((String) pairs[i], val(pairs[i + 1]));
        return o;
    }

    public static JsonValue put(JsonValue o, String name, Object value) {
        o.remove(name);
        o.addChild(name, val(value));
        return o;
    }

    public static JsonValue val(Object v) {
        if (v instanceof JsonValue) return copy((JsonValue) v);
        if (v instanceof String) return new JsonValue((String) v);
        if (v instanceof Boolean) return new JsonValue((Boolean) v);
        if (v instanceof Number) return new JsonValue(((Number) v).longValue());
        if (v instanceof Iterable) {
            JsonValue a = arr();
            for (Object x : (Iterable<?>) v) a.addChild(val(x));
            return a;
        }
        return new JsonValue(ValueType.nullValue);
    }
}
