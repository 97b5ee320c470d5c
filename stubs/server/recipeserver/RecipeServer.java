/*
 * RecipeServer: a stand-in for the app's recipe server (the real one is not available).
 * It is entirely in-memory: every instance loads a fresh copy of data.json (next to this class
 * on the classpath) when it starts, and all changes (comments, likes, logins, achievements) are
 * lost when it stops. It serves the REST API under /api/v2/ and a placeholder PNG for every
 * /images/... URL. Used by the tests and by the project's start command.
 */
package recipeserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecipeServer {
    private static final String API = "/api/v2/";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Comparator<JsonObject> NEWEST_FIRST =
            (a, b) -> str(b, "dateAdded").compareTo(str(a, "dateAdded"));

    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final byte[] placeholder;
    private final List<JsonObject> categories = new ArrayList<>();
    private final List<JsonObject> recipes = new ArrayList<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<Integer, List<JsonObject>> comments = new HashMap<>();
    private final Map<String, String> providerTokens = new HashMap<>(); // user id -> provider token
    private final Map<String, String> sessions = new HashMap<>();       // session token -> user id
    private final Map<String, String> userSessions = new HashMap<>();   // user id -> session token

    /** Thrown by the API code to answer an error status with {"error": message}. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private RecipeServer(HttpServer server) throws IOException {
        this.server = server;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
        this.placeholder = resource("placeholder.png");
        String json = new String(resource("data.json"), "UTF-8");
        JsonObject data = new JsonParser().parse(json).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("categories")) categories.add(e.getAsJsonObject());
        categories.sort((a, b) -> a.get("position").getAsInt() - b.get("position").getAsInt());
        for (JsonElement e : data.getAsJsonArray("recipes")) recipes.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            JsonElement token = u.remove("providerToken");
            if (token != null && !token.isJsonNull()) providerTokens.put(str(u, "_id"), token.getAsString());
            users.add(u);
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("comments").entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement c : e.getValue().getAsJsonArray()) list.add(c.getAsJsonObject());
            comments.put(Integer.valueOf(e.getKey()), list);
        }
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "recipe-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static RecipeServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        try {
            RecipeServer recipeServer = new RecipeServer(http);
            http.start();
            return recipeServer;
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
    }

    public String url() {
        return base + API;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/images/") && method.equals("GET")) {
                send(ex, 200, "image/png", placeholder);
                return;
            }
            JsonObject body;
            try {
                if (path.startsWith("/images/")) throw new HttpError(405, "Method not allowed");
                if (!path.startsWith(API)) throw new HttpError(404, "Not found");
                Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
                if (method.equals("POST") || method.equals("DELETE")) {
                    params.putAll(parse(new String(readAll(ex.getRequestBody()), "UTF-8")));
                }
                synchronized (this) {
                    body = route(method, path.substring(API.length()), params);
                }
            } catch (HttpError e) {
                body = status(e.status, error(e.getMessage()));
            } catch (RuntimeException e) {
                body = status(e instanceof IllegalArgumentException ? 400 : 500, error(String.valueOf(e)));
            }
            JsonElement status = body.remove("__status"); // internal marker, never sent
            send(ex, status == null ? 200 : status.getAsInt(), JSON, body.toString().getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static JsonObject status(int status, JsonObject body) {
        body.addProperty("__status", status);
        return body;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = RecipeServer.class.getResourceAsStream(name);
        if (in == null) throw new IOException(name + " is missing from the classpath");
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return m;
    }

    // ---- API ----

    private JsonObject route(String method, String path, Map<String, String> p) {
        String[] s = path.replaceAll("/+$", "").split("/");
        String r = s[0];
        if (s.length == 1 && r.equals("home")) {
            allow(method, "GET");
            List<JsonObject> recent = new ArrayList<>(recipes);
            recent.sort(NEWEST_FIRST);
            JsonObject o = new JsonObject();
            o.add("recent", recipesOut(recent, 5));
            o.add("popular", recipesOut(popular(recipes), 5));
            return o;
        }
        if (s.length == 1 && r.equals("categories")) {
            allow(method, "GET");
            JsonArray a = new JsonArray();
            for (JsonObject c : categories) a.add(out(c, "imageUrl"));
            return wrap("categories", a);
        }
        if (s.length == 1 && r.equals("recipes")) {
            allow(method, "GET");
            return wrap("recipes", recipesOut(findRecipes(p), intParam(p, "limit", Integer.MAX_VALUE)));
        }
        if (s.length == 2 && r.equals("recipes")) {
            allow(method, "GET");
            return wrap("recipes", recipesOut(Collections.singletonList(recipe(s[1])), 1));
        }
        if (s.length == 3 && r.equals("recipes") && s[2].equals("comments")) {
            allow(method, "GET", "POST");
            int id = recipe(s[1]).get("_id").getAsInt();
            return method.equals("GET") ? listComments(id, p) : addComment(id, p);
        }
        if (s.length == 1 && r.equals("favorites")) {
            allow(method, "POST", "DELETE");
            JsonObject recipe = recipe(p.get("recipe_id"));
            int count = recipe.get("favCount").getAsInt() + (method.equals("POST") ? 1 : -1);
            recipe.addProperty("favCount", Math.max(0, count));
            return new JsonObject();
        }
        if (s.length == 2 && r.equals("users")) {
            allow(method, "GET");
            return wrap("users", single(userOut(user(s[1]))));
        }
        if (s.length == 1 && r.equals("login")) {
            allow(method, "POST");
            return login(p);
        }
        if (s.length == 1 && r.equals("achievements")) {
            allow(method, "POST");
            JsonObject user = signedIn(p.get("user_token"));
            String code = blankToNull(p.get("code"));
            if (code == null) throw new HttpError(400, "Missing code");
            JsonArray achievements = user.getAsJsonArray("achievements");
            if (!achievements.contains(new JsonPrimitive(code))) achievements.add(code);
            return new JsonObject();
        }
        throw new HttpError(404, "Not found");
    }

    private List<JsonObject> findRecipes(Map<String, String> p) {
        String category = blankToNull(p.get("category"));
        String search = blankToNull(p.get("search"));
        if (search != null) search = search.toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : recipes) {
            if (category != null && !inCategory(r, category)) continue;
            if (search != null && !str(r, "name").toLowerCase(Locale.ROOT).contains(search)) continue;
            list.add(r);
        }
        String order = p.get("order_by");
        if ("name".equals(order)) {
            list.sort((a, b) -> str(a, "name").compareToIgnoreCase(str(b, "name")));
        } else if ("datetime_added".equals(order)) {
            list.sort(NEWEST_FIRST);
        } else if ("fav_count".equals(order)) {
            list = popular(list);
        }
        return list;
    }

    private static boolean inCategory(JsonObject recipe, String category) {
        for (JsonElement id : recipe.getAsJsonArray("categoryIds")) {
            if (id.getAsString().equals(category)) return true;
        }
        return false;
    }

    private JsonObject listComments(int recipeId, Map<String, String> p) {
        List<JsonObject> all = commentsOf(recipeId);
        int offset = Math.min(intParam(p, "offset", 0), all.size());
        int end = (int) Math.min((long) offset + intParam(p, "limit", Integer.MAX_VALUE), all.size());
        JsonArray a = new JsonArray();
        for (JsonObject c : all.subList(offset, end)) a.add(out(c, "userAvatar"));
        return wrap("comments", a);
    }

    private JsonObject addComment(int recipeId, Map<String, String> p) {
        JsonObject user = signedIn(p.get("user_token"));
        String text = blankToNull(p.get("comment"));
        if (text == null) throw new HttpError(400, "Empty comment");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject c = new JsonObject();
        c.addProperty("userId", Long.parseLong(str(user, "_id")));
        c.add("userName", user.get("userName"));
        c.add("userAvatar", user.get("userAvatar"));
        c.addProperty("dateTime", format.format(new Date()));
        c.addProperty("comment", text);
        commentsOf(recipeId).add(c);
        return status(201, new JsonObject());
    }

    private JsonObject login(Map<String, String> p) {
        String method = blankToNull(p.get("method"));
        String token = blankToNull(p.get("token"));
        if (method == null || token == null) throw new HttpError(400, "Missing method or token");
        JsonObject user = null;
        for (JsonObject u : users) {
            if (method.equals(str(u, "type")) && token.equals(providerTokens.get(str(u, "_id")))) user = u;
        }
        if (user == null) {
            long max = 0;
            for (JsonObject u : users) max = Math.max(max, toLong(str(u, "_id")));
            String avatar = blankToNull(p.get("avatar"));
            user = new JsonObject();
            user.addProperty("_id", String.valueOf(max + 1));
            user.addProperty("userName", p.containsKey("name") ? p.get("name") : "");
            user.addProperty("userAvatar", avatar == null ? "images/avatar-placeholder.png" : avatar);
            user.addProperty("type", method);
            user.add("achievements", new JsonArray());
            user.addProperty("skippedLogin", false);
            users.add(user);
            providerTokens.put(str(user, "_id"), token);
        }
        String id = str(user, "_id");
        String session = userSessions.get(id);
        if (session == null) {
            session = UUID.randomUUID().toString();
            userSessions.put(id, session);
            sessions.put(session, id);
        }
        JsonObject o = userOut(user);
        o.addProperty("userToken", session);
        return wrap("users", single(o));
    }

    // ---- helpers ----

    private static void allow(String method, String... allowed) {
        if (!Arrays.asList(allowed).contains(method)) throw new HttpError(405, "Method not allowed");
    }

    private JsonObject recipe(String id) {
        long wanted = toLong(id);
        for (JsonObject r : recipes) if (r.get("_id").getAsLong() == wanted) return r;
        throw new HttpError(404, "Unknown recipe");
    }

    private JsonObject user(String id) {
        for (JsonObject u : users) if (str(u, "_id").equals(id)) return u;
        throw new HttpError(404, "Unknown user");
    }

    private JsonObject signedIn(String token) {
        String id = token == null ? null : sessions.get(token);
        if (id == null) throw new HttpError(401, "Not signed in");
        return user(id);
    }

    private List<JsonObject> commentsOf(int recipeId) {
        List<JsonObject> list = comments.get(recipeId);
        if (list == null) comments.put(recipeId, list = new ArrayList<>());
        return list;
    }

    private static List<JsonObject> popular(List<JsonObject> source) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : source) if (r.get("favCount").getAsInt() > 0) list.add(r);
        list.sort((a, b) -> b.get("favCount").getAsInt() - a.get("favCount").getAsInt());
        return list;
    }

    private JsonArray recipesOut(List<JsonObject> list, int limit) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < list.size() && i < limit; i++) {
            JsonObject r = list.get(i);
            JsonObject o = out(r, "smallImageUrl", "imageUrl");
            for (String key : new String[] {"ingredients", "directions", "tags", "categoryIds"}) {
                if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
            }
            for (JsonElement d : o.getAsJsonArray("directions")) {
                d.getAsJsonObject().add("imageUrl", img(d.getAsJsonObject().get("imageUrl")));
            }
            o.addProperty("commentsCount", commentsOf(r.get("_id").getAsInt()).size());
            a.add(o);
        }
        return a;
    }

    private JsonObject userOut(JsonObject u) {
        JsonObject o = out(u, "userAvatar");
        if (!o.has("achievements") || !o.get("achievements").isJsonArray()) {
            o.add("achievements", new JsonArray());
        }
        o.addProperty("skippedLogin", false);
        return o;
    }

    /** Turns a relative image path from the data into an absolute URL on this server. */
    private JsonElement img(JsonElement e) {
        if (e == null || e.isJsonNull()) return JsonNull.INSTANCE;
        String s = e.getAsString();
        if (s.isEmpty() || s.startsWith("http://") || s.startsWith("https://")) return new JsonPrimitive(s);
        return new JsonPrimitive(base + "/" + (s.startsWith("/") ? s.substring(1) : s));
    }

    /** A non-negative number parameter; a malformed one answers 400 (NumberFormatException). */
    private static int intParam(Map<String, String> p, String key, int fallback) {
        String value = blankToNull(p.get(key));
        int n = value == null ? fallback : Integer.parseInt(value);
        if (n < 0) throw new HttpError(400, "Negative " + key);
        return n;
    }

    /** Parses an id; anything that is not a number cannot match and answers 404. */
    private static long toLong(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(404, "Not found");
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A deep copy of a stored object, safe to hand out, with the given image fields made absolute. */
    private JsonObject out(JsonObject stored, String... imageKeys) {
        JsonObject o = new JsonParser().parse(stored.toString()).getAsJsonObject();
        for (String key : imageKeys) o.add(key, img(o.get(key)));
        return o;
    }

    private static JsonObject wrap(String key, JsonArray a) {
        JsonObject o = new JsonObject();
        o.add(key, a);
        return o;
    }

    private static JsonArray single(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }
}
