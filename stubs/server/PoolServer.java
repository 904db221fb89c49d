// Local stand-in for the pool API on https://127.0.0.1:8444: users, pools, members, predictions,
// rankings and the pool/user images, kept in memory. Callers are known by the sign-in stand-in's
// token "Authorization: Bearer local-auth:<URL-encoded name>" (auth id "auth0|<name>"). Scores come
// from the saved predictions and the finished games ("eindstand") of the cloud folder's
// schemadata/<sid>_schema/diff#latest.json: exact score 3 points, right outcome 1, else 0.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class PoolServer {
    public static final int PORT = 8444;
    static final int PAGE_SIZE = 20;
    private static final String TOKEN = "Bearer local-auth:";

    private static HttpsServer server;
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, Pool> pools = new LinkedHashMap<>();
    private static final Map<String, Member> members = new LinkedHashMap<>();
    /** "<uid>/<sid>" -> match id (no mid_) -> {t1, t2, win} */
    private static final Map<String, Map<String, Map<String, Object>>> predictions = new HashMap<>();
    /** "pool/<pid>.jpeg" or "user/<uid>.jpeg" -> uploaded image */
    private static final Map<String, byte[]> images = new HashMap<>();

    private PoolServer() {
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = Http.start(PORT, PoolServer::handle);
        }
    }

    /** Forgets every user, pool, member, prediction and image. */
    public static synchronized void reset() {
        users.clear();
        pools.clear();
        members.clear();
        predictions.clear();
        images.clear();
    }

    private static final class User {
        String id, authId, name, nickname, picture, locale, lastModified;

        Map<String, Object> json() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("_id", id);
            json.put("name", name);
            json.put("nickname", nickname);
            json.put("picture", picture);
            json.put("locale", locale);
            json.put("last_modified", lastModified);
            return json;
        }
    }

    private static final class Pool {
        String id, name, locale, imageUrl, lastModified, ownerId;

        Map<String, Object> json() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("_id", id);
            json.put("name", name);
            json.put("imageurl", imageUrl);
            json.put("locale", locale);
            json.put("last_modified", lastModified);
            return json;
        }
    }

    private static final class Member {
        String id, pid, uid;
        int role; // 0 member, 1 owner

        Map<String, Object> json() {
            User owner = users.get(pools.get(pid).ownerId);
            Map<String, Object> organizer = new LinkedHashMap<>();
            organizer.put("_id", owner.id);
            organizer.put("name", owner.name);
            organizer.put("nickname", owner.nickname);
            organizer.put("picture", owner.picture);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("_id", id);
            json.put("role", role);
            json.put("pool", pools.get(pid).json());
            json.put("organizer", organizer);
            return json;
        }
    }

    /** An error answer: {"message": ...} with a 4xx status. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(segment);
            }
        }
        String method = exchange.getRequestMethod();
        synchronized (PoolServer.class) {
            try {
                if ("GET".equals(method) && is(path, "images", "*", "*")) {
                    byte[] image = images.get(path.get(1) + "/" + path.get(2));
                    if (image == null) {
                        throw new Failure(404, "Image not found");
                    }
                    Http.send(exchange, 200, "image/jpeg", image);
                } else if ("GET".equals(method) && is(path, "pool", "*")) {
                    Http.json(exchange, 200, invitation(path.get(1)));
                } else if ("GET".equals(method)) {
                    Http.json(exchange, 200, get(exchange, path, caller(exchange)));
                } else if ("POST".equals(method)) {
                    Http.json(exchange, 200, post(exchange, path, authId(exchange)));
                } else {
                    throw new Failure(405, "Method not allowed");
                }
            } catch (Failure failure) {
                Http.json(exchange, failure.status, Map.of("message", failure.getMessage()));
            }
        }
    }

    private static Object get(HttpExchange exchange, List<String> path, User me) throws Failure, IOException {
        String lastId = Http.parameter(exchange.getRequestURI().getRawQuery(), "last_id");
        if (is(path, "pool", "pools", "*")) {
            mustBe(me, path.get(2));
            List<Object> result = new ArrayList<>();
            for (Member member : members.values()) {
                if (member.uid.equals(me.id)) {
                    result.add(member.json());
                }
            }
            return result;
        } else if (is(path, "pool", "predictions", "*", "*")) {
            String sid = path.get(2);
            user(path.get(3));
            Map<String, Map<String, Object>> games = games(sid);
            Map<String, Object> matches = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : predictionsOf(path.get(3), sid).entrySet()) {
                matches.put(entry.getKey(), scored(entry.getKey(), entry.getValue(), games));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("sid", sid);
            result.put("matches", matches);
            return result;
        } else if (is(path, "pool", "members", "*", "*", "*")) {
            memberOf(me, pool(path.get(2)));
            return page(memberRanking(path.get(2), path.get(3)), number(path.get(4)), lastId);
        } else if (is(path, "pool", "rankings", "*", "*")) {
            return page(userRanking(path.get(2)), number(path.get(3)), lastId);
        } else if (is(path, "pool", "member", "ranking", "*", "*")) {
            Member member = members.get(path.get(4));
            if (member == null) {
                throw new Failure(404, "Member not found");
            }
            memberOf(me, pools.get(member.pid));
            return own(memberRanking(member.pid, path.get(3)), member.id);
        } else if (is(path, "pool", "user", "ranking", "*", "*")) {
            return own(userRanking(path.get(3)), user(path.get(4)).id);
        }
        throw new Failure(404, "Not found");
    }

    private static Object post(HttpExchange exchange, List<String> path, String authId) throws Failure, IOException {
        if (is(path, "api", "update", "sync", "user")) {
            return syncUser(authId, body(exchange));
        }
        User me = caller(authId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("n", 1);
        if (is(path, "api", "update", "user", "*")) {
            mustBe(me, path.get(3));
            Map<String, Object> body = body(exchange);
            me.nickname = text(body, "nickname");
            me.locale = body.get("locale") instanceof String ? (String) body.get("locale") : me.locale;
            me.lastModified = now();
            result.put("value", me.json());
        } else if (is(path, "api", "update", "user", "delete", "*")) {
            mustBe(me, path.get(4));
            for (Member member : new ArrayList<>(members.values())) {
                if (member.uid.equals(me.id) && member.role == 1) {
                    deletePool(member.pid);
                }
            }
            members.values().removeIf(member -> member.uid.equals(me.id));
            predictions.keySet().removeIf(key -> key.startsWith(me.id + "/"));
            images.remove("user/" + me.id + ".jpeg");
            users.remove(me.id);
        } else if (is(path, "api", "update", "pool", "create")) {
            Map<String, Object> body = body(exchange);
            Pool pool = new Pool();
            pool.id = newId();
            pool.name = text(body, "name");
            pool.locale = body.get("locale") instanceof String ? (String) body.get("locale") : null;
            pool.ownerId = me.id;
            pool.lastModified = now();
            pools.put(pool.id, pool);
            Member member = addMember(pool.id, me.id, 1);
            result.put("new", 1);
            result.put("pid", pool.id);
            result.put("mid", member.id);
            result.put("value", member.json());
        } else if (is(path, "api", "update", "pool", "save", "*", "*")) {
            Pool pool = pool(path.get(4));
            owner(me, pool, path.get(5));
            pool.name = text(body(exchange), "name");
            pool.lastModified = now();
            result.put("value", pool.json());
        } else if (is(path, "api", "update", "pool", "delete", "*", "*")) {
            Pool pool = pool(path.get(4));
            owner(me, pool, path.get(5));
            deletePool(pool.id);
        } else if (is(path, "api", "update", "pool", "join", "*")) {
            Pool pool = pool(path.get(4));
            Member member = membership(me, pool);
            boolean joined = member == null;
            if (joined) {
                member = addMember(pool.id, me.id, 0);
            }
            result.put("n", joined ? 1 : 0);
            result.put("new", joined ? 1 : 0);
            result.put("pid", pool.id);
            result.put("mid", member.id);
            result.put("value", member.json());
        } else if (is(path, "api", "update", "member", "remove", "user", "*", "*", "*")) {
            Pool pool = pool(path.get(5));
            owner(me, pool, null);
            Member member = members.get(path.get(6));
            if (member == null || !member.pid.equals(pool.id) || !member.uid.equals(path.get(7))) {
                throw new Failure(404, "Member not found");
            }
            if (member.role == 1) {
                throw new Failure(400, "The owner cannot be removed from the pool");
            }
            members.remove(member.id);
        } else if (is(path, "api", "update", "member", "remove", "me", "*", "*")) {
            Pool pool = pool(path.get(5));
            Member member = memberOf(me, pool);
            if (!path.get(6).equals(member.id) && !path.get(6).equals(me.id)) {
                throw new Failure(403, "Not your membership");
            }
            if (member.role == 1) {
                throw new Failure(400, "The owner cannot leave the pool");
            }
            members.remove(member.id);
        } else if (is(path, "api", "update", "predictions", "update")) {
            return savePredictions(me, body(exchange));
        } else if (is(path, "api", "uploads", "pool", "image", "*")) {
            Pool pool = pool(path.get(4));
            owner(me, pool, null);
            pool.imageUrl = storeImage(exchange, "pool/" + pool.id + ".jpeg");
            pool.lastModified = now();
            result.put("url", pool.imageUrl);
            result.put("value", pool.json());
        } else if (is(path, "api", "uploads", "user", "image", "*")) {
            mustBe(me, path.get(4));
            me.picture = storeImage(exchange, "user/" + me.id + ".jpeg");
            me.lastModified = now();
            Map<String, Object> value = me.json();
            value.put("imageurl", me.picture);
            result.put("url", me.picture);
            result.put("value", value);
        } else {
            throw new Failure(404, "Not found");
        }
        return result;
    }

    //region Users, pools and members
    private static Map<String, Object> syncUser(String authId, Map<String, Object> body) {
        User user = null;
        for (User known : users.values()) {
            if (known.authId.equals(authId)) {
                user = known;
            }
        }
        boolean isNew = user == null;
        String name = body.get("name") instanceof String && !((String) body.get("name")).isEmpty()
                ? (String) body.get("name") : authId.substring("auth0|".length());
        if (isNew) {
            // The profile fields come from the first sync; later syncs keep what the user saved
            user = new User();
            user.id = newId();
            user.authId = authId;
            user.nickname = body.get("nickname") instanceof String ? (String) body.get("nickname") : name;
            user.picture = body.get("picture") instanceof String && !((String) body.get("picture")).isEmpty()
                    ? (String) body.get("picture") : null;
            user.locale = body.get("locale") instanceof String ? (String) body.get("locale") : "";
            user.lastModified = now();
            users.put(user.id, user);
        }
        user.name = name;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("n", 1);
        result.put("new", isNew ? 1 : 0);
        result.put("value", user.json());
        return result;
    }

    private static Map<String, Object> invitation(String pid) throws Failure {
        Pool pool = pool(pid);
        User owner = users.get(pool.ownerId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("name", pool.name);
        result.put("organizer", owner.nickname != null ? owner.nickname : owner.name);
        result.put("imageurl", pool.imageUrl);
        result.put("last_modified", pool.lastModified);
        return result;
    }

    private static Member addMember(String pid, String uid, int role) {
        Member member = new Member();
        member.id = newId();
        member.pid = pid;
        member.uid = uid;
        member.role = role;
        members.put(member.id, member);
        return member;
    }

    private static void deletePool(String pid) {
        members.values().removeIf(member -> member.pid.equals(pid));
        images.remove("pool/" + pid + ".jpeg");
        pools.remove(pid);
    }

    private static User user(String uid) throws Failure {
        User user = users.get(uid);
        if (user == null) {
            throw new Failure(404, "User not found");
        }
        return user;
    }

    private static Pool pool(String pid) throws Failure {
        Pool pool = pools.get(pid);
        if (pool == null) {
            throw new Failure(404, "Pool not found");
        }
        return pool;
    }

    private static Member membership(User me, Pool pool) {
        for (Member member : members.values()) {
            if (member.pid.equals(pool.id) && member.uid.equals(me.id)) {
                return member;
            }
        }
        return null;
    }

    private static Member memberOf(User me, Pool pool) throws Failure {
        Member member = membership(me, pool);
        if (member == null) {
            throw new Failure(403, "You are not a member of this pool");
        }
        return member;
    }

    /** The caller must own the pool through member mid (null: the caller's membership). */
    private static void owner(User me, Pool pool, String mid) throws Failure {
        Member member = mid == null ? membership(me, pool) : members.get(mid);
        if (member == null || !member.pid.equals(pool.id) || !member.uid.equals(me.id) || member.role != 1) {
            throw new Failure(403, "Only the owner of the pool can do this");
        }
    }

    private static void mustBe(User me, String uid) throws Failure {
        if (!me.id.equals(uid)) {
            throw new Failure(403, "Not allowed for another user");
        }
    }
    //endregion

    //region Predictions and rankings
    private static Map<String, Map<String, Object>> predictionsOf(String uid, String sid) {
        Map<String, Map<String, Object>> saved = predictions.get(uid + "/" + sid);
        return saved == null ? Collections.emptyMap() : saved;
    }

    private static Map<String, Object> savePredictions(User me, Map<String, Object> body) throws Failure, IOException {
        if (!(body.get("season_id") instanceof String) || !(body.get("matches") instanceof List)) {
            throw new Failure(400, "season_id and matches are required");
        }
        String sid = (String) body.get("season_id");
        List<Map<String, Object>> updates = new ArrayList<>();
        for (Object item : (List<?>) body.get("matches")) {
            Map<?, ?> match = item instanceof Map ? (Map<?, ?>) item : Collections.emptyMap();
            if (!(match.get("match_id") instanceof String) || !(match.get("t1") instanceof Number)
                    || !(match.get("t2") instanceof Number)
                    || ((Number) match.get("t1")).intValue() < 0 || ((Number) match.get("t2")).intValue() < 0) {
                throw new Failure(400, "A prediction needs match_id, t1 and t2");
            }
            Map<String, Object> prediction = new LinkedHashMap<>();
            prediction.put("t1", ((Number) match.get("t1")).intValue());
            prediction.put("t2", ((Number) match.get("t2")).intValue());
            if (match.get("win") instanceof String) {
                prediction.put("win", match.get("win"));
            }
            Map<String, Object> update = new LinkedHashMap<>();
            update.put("match_id", ((String) match.get("match_id")).replaceFirst("^mid_", ""));
            update.put("prediction", prediction);
            updates.add(update);
        }
        Map<String, Map<String, Object>> saved = predictions.computeIfAbsent(me.id + "/" + sid, key -> new LinkedHashMap<>());
        Map<String, Map<String, Object>> games = games(sid);
        List<Object> value = new ArrayList<>();
        for (Map<String, Object> update : updates) {
            String matchId = (String) update.get("match_id");
            @SuppressWarnings("unchecked")
            Map<String, Object> prediction = (Map<String, Object>) update.get("prediction");
            saved.put(matchId, prediction);
            Map<String, Object> echo = new LinkedHashMap<>();
            echo.put("match_id", matchId);
            echo.putAll(scored(matchId, prediction, games));
            value.add(echo);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("n", value.size());
        result.put("message", "Predictions saved");
        result.put("value", value);
        return result;
    }

    /** The prediction with its points as "score" once the game is finished. */
    private static Map<String, Object> scored(String matchId, Map<String, Object> prediction, Map<String, Map<String, Object>> games) {
        Map<String, Object> result = new LinkedHashMap<>(prediction);
        Integer points = points(prediction, games.get("mid_" + matchId) != null ? games.get("mid_" + matchId) : games.get(matchId));
        if (points != null) {
            result.put("score", points);
        }
        return result;
    }

    private static Integer points(Map<String, Object> prediction, Map<String, Object> game) {
        if (game == null || !"eindstand".equals(game.get("status")) || !(game.get("stand") instanceof Map)) {
            return null;
        }
        Map<?, ?> stand = (Map<?, ?>) game.get("stand");
        int goals1, goals2;
        try {
            goals1 = Integer.parseInt(String.valueOf(stand.get("t1")).trim());
            goals2 = Integer.parseInt(String.valueOf(stand.get("t2")).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        int predicted1 = ((Number) prediction.get("t1")).intValue();
        int predicted2 = ((Number) prediction.get("t2")).intValue();
        if (predicted1 == goals1 && predicted2 == goals2) {
            return 3;
        }
        return Integer.signum(predicted1 - predicted2) == Integer.signum(goals1 - goals2) ? 1 : 0;
    }

    private static int score(String uid, String sid, Map<String, Map<String, Object>> games) {
        int score = 0;
        for (Map.Entry<String, Map<String, Object>> entry : predictionsOf(uid, sid).entrySet()) {
            Object points = scored(entry.getKey(), entry.getValue(), games).get("score");
            score += points == null ? 0 : (Integer) points;
        }
        return score;
    }

    /** The games of the season's schema file in the cloud folder, by match key. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> games(String sid) throws IOException {
        File schemas = new File(CloudHost.root(), "schemadata");
        for (String name : new String[]{sid + "_schema", "sid_" + sid + "_schema"}) {
            File file = new File(new File(schemas, name), "diff#latest.json");
            if (file.isFile()) {
                Object json = Http.GSON.fromJson(Files.readString(file.toPath()), Object.class);
                // ["+", {"header": .., "body": {"games": {..}, "schema": {..}}}]
                if (json instanceof List && ((List<?>) json).size() > 1 && ((List<?>) json).get(1) instanceof Map) {
                    Map<String, Object> data = (Map<String, Object>) ((List<?>) json).get(1);
                    if (data.get("body") instanceof Map) {
                        data = (Map<String, Object>) data.get("body");
                    }
                    if (data.get("games") instanceof Map) {
                        return (Map<String, Map<String, Object>>) data.get("games");
                    }
                }
            }
        }
        return Collections.emptyMap();
    }

    /** Everyone with predictions for the season; "_id" is the user id. */
    private static List<Map<String, Object>> userRanking(String sid) throws IOException {
        List<String[]> entries = new ArrayList<>();
        for (User user : users.values()) {
            if (!predictionsOf(user.id, sid).isEmpty()) {
                entries.add(new String[]{user.id, user.id});
            }
        }
        return ranking(sid, entries);
    }

    /** The members of a pool; "_id" is the member id, "uid" the user id. */
    private static List<Map<String, Object>> memberRanking(String pid, String sid) throws IOException {
        List<String[]> entries = new ArrayList<>();
        for (Member member : members.values()) {
            if (member.pid.equals(pid)) {
                entries.add(new String[]{member.id, member.uid});
            }
        }
        return ranking(sid, entries);
    }

    /**
     * Rows {_id, uid, nickname, picture, locale, score, rank, index, v} by score, highest first.
     * index is the position, rank the 0-based position of the first equal score, and v a version
     * that changes whenever the order or a score changes.
     */
    private static List<Map<String, Object>> ranking(String sid, List<String[]> entries) throws IOException {
        Map<String, Map<String, Object>> games = games(sid);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] entry : entries) {
            User user = users.get(entry[1]);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("_id", entry[0]);
            row.put("uid", user.id);
            row.put("nickname", user.nickname);
            row.put("picture", user.picture);
            row.put("locale", user.locale);
            row.put("score", score(user.id, sid, games));
            rows.add(row);
        }
        rows.sort(Comparator.comparing((Map<String, Object> row) -> -(Integer) row.get("score"))
                .thenComparing(row -> String.valueOf(row.get("nickname")).toLowerCase())
                .thenComparing(row -> (String) row.get("_id")));
        List<String> order = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            order.add(row.get("_id") + ":" + row.get("score"));
        }
        int version = 1 + Math.floorMod(order.hashCode(), 999_999_999);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            boolean tied = i > 0 && row.get("score").equals(rows.get(i - 1).get("score"));
            row.put("rank", tied ? rows.get(i - 1).get("rank") : i);
            row.put("index", i);
            row.put("v", version);
        }
        return rows;
    }

    /** PAGE_SIZE rows from index, or from just after the row last_id when it is there. */
    private static Map<String, Object> page(List<Map<String, Object>> rows, int index, String lastId) {
        int start = index;
        for (int i = 0; lastId != null && i < rows.size(); i++) {
            if (lastId.equals(rows.get(i).get("_id"))) {
                start = i + 1;
            }
        }
        start = Math.max(0, Math.min(start, rows.size()));
        int end = Math.min(rows.size(), start + PAGE_SIZE);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("users", new ArrayList<>(rows.subList(start, end)));
        result.put("has_next", end < rows.size());
        return result;
    }

    /** {score, rank, index, v} of the row id, or null (JSON null) when it is not ranked. */
    private static Map<String, Object> own(List<Map<String, Object>> rows, String id) {
        for (Map<String, Object> row : rows) {
            if (id.equals(row.get("_id"))) {
                Map<String, Object> result = new LinkedHashMap<>();
                for (String key : Arrays.asList("score", "rank", "index", "v")) {
                    result.put(key, row.get(key));
                }
                return result;
            }
        }
        return null;
    }
    //endregion

    //region Requests
    private static boolean is(List<String> path, String... pattern) {
        if (path.size() != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!"*".equals(pattern[i]) && !pattern[i].equals(path.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The auth id "auth0|<name>" of the bearer token "local-auth:<URL-encoded name>". */
    private static String authId(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String name = null;
        if (header != null && header.startsWith(TOKEN)) {
            try {
                name = URLDecoder.decode(header.substring(TOKEN.length()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                name = null;
            }
        }
        if (name == null || name.isEmpty()) {
            throw new Failure(401, "Missing or invalid access token");
        }
        return "auth0|" + name;
    }

    private static User caller(HttpExchange exchange) throws Failure {
        return caller(authId(exchange));
    }

    private static User caller(String authId) throws Failure {
        for (User user : users.values()) {
            if (user.authId.equals(authId)) {
                return user;
            }
        }
        throw new Failure(404, "User not found");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange exchange) throws Failure, IOException {
        String text = new String(Http.body(exchange), StandardCharsets.UTF_8);
        Object json;
        try {
            json = text.isBlank() ? Collections.emptyMap() : Http.GSON.fromJson(text, Object.class);
        } catch (RuntimeException e) {
            json = null;
        }
        if (!(json instanceof Map)) {
            throw new Failure(400, "A JSON object is expected");
        }
        return (Map<String, Object>) json;
    }

    /** A required non-blank text field, stripped. */
    private static String text(Map<String, Object> body, String key) throws Failure {
        Object value = body.get(key);
        if (!(value instanceof String) || ((String) value).isBlank()) {
            throw new Failure(400, key + " is required");
        }
        return ((String) value).strip();
    }

    private static int number(String segment) throws Failure {
        try {
            return Integer.parseInt(segment);
        } catch (NumberFormatException e) {
            throw new Failure(400, "Not a number: " + segment);
        }
    }

    /** Keeps the "image" part of the multipart body and answers the URL it is served at. */
    private static String storeImage(HttpExchange exchange, String key) throws Failure, IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            throw new Failure(400, "A multipart/form-data body is expected");
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] body = Http.body(exchange);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern image = Pattern.compile("(?is).*[;\\s]name=\"image\".*");
        // Each part follows "--boundary\r\n": headers, a blank line, the data, then "\r\n--boundary"
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start >= 0) {
            int headers = start + delimiter.length;
            int data = indexOf(body, blank, headers);
            int end = data < 0 ? -1 : indexOf(body, delimiter, data + blank.length);
            if (end < 0) {
                break;
            }
            if (image.matcher(new String(body, headers, data - headers, StandardCharsets.ISO_8859_1)).matches()
                    && end > data + blank.length) {
                images.put(key, Arrays.copyOfRange(body, data + blank.length, end));
                String host = exchange.getRequestHeaders().getFirst("Host");
                return "https://" + (host != null ? host : "127.0.0.1:" + PORT) + "/images/" + key;
            }
            start = end + 2;
        }
        throw new Failure(400, "The image part is missing");
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static long lastModified;

    /** A last_modified value: the time in milliseconds, growing with every change. */
    private static String now() {
        lastModified = Math.max(lastModified + 1, System.currentTimeMillis());
        return String.valueOf(lastModified);
    }
    //endregion
}
