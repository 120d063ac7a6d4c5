// Stand-in for the library's API server, used by the tests and the start. Its state is loaded
// from stubs/stub-data.json and every reply is computed from that state and the request.
package ca.caltedor.meescan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubApiServer {

    static final String DATA_FILE = "stubs/stub-data.json";

    /** Recorded params of each feedback and rating request, and item codes returned. */
    public final List<JSONObject> feedback = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> ratings = Collections.synchronizedList(new ArrayList<>());
    public final List<String> returns = Collections.synchronizedList(new ArrayList<>());

    private HttpServer server;

    private JSONObject libraries;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JSONObject> pickups = new HashMap<>();
    private final Map<String, JSONObject> lastParams = new HashMap<>();
    // Never reset, so ids and time stamps stay unique for the app's lifetime.
    private int nextSessionId = 1;
    private int changeCounter = 0;

    private static class Session {
        int id;
        String timeStamp;
        boolean itemReturn;
        final List<JSONObject> items = new ArrayList<>();
    }

    /** An error reply: HTTP status and a JSON body with at least "message". */
    private static class Fail extends Exception {
        final int status;
        final JSONObject body;

        Fail(int status, String message) throws JSONException {
            this(status, new JSONObject().put("message", message));
        }

        Fail(int status, JSONObject body) {
            super(body.optString("message"));
            this.status = status;
            this.body = body;
        }
    }

    /** The library, patron and branch a session request is about. */
    private static class Ctx {
        JSONObject library;
        JSONObject patron;
        JSONObject branch;
        String patronCode;
        String key;
    }

    public static StubApiServer start() {
        System.setProperty("java.awt.headless", "true");
        try {
            StubApiServer stub = new StubApiServer();
            stub.reset();
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            stub.server.setExecutor(Executors.newFixedThreadPool(4));
            stub.server.createContext("/", stub::handle);
            stub.server.start();
            return stub;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Reloads the state from the data file and forgets sessions, pickups and recordings. */
    public synchronized void reset() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
            libraries = new JSONObject(text).getJSONObject("libraries");
        } catch (Exception e) {
            throw new RuntimeException("Cannot load " + DATA_FILE, e);
        }
        sessions.clear();
        pickups.clear();
        lastParams.clear();
        feedback.clear();
        ratings.clear();
        returns.clear();
    }

    /** The live state of a library, so a test can change its profile. */
    public synchronized JSONObject library(String code) {
        return libraries.optJSONObject(code.toUpperCase(Locale.ROOT));
    }

    /** Params of the last request to that endpoint, or null. */
    public synchronized JSONObject lastParams(String endpoint) {
        return lastParams.get(endpoint);
    }

    /** Library side: moves the patron's active pickup request on one step (0 to 1 to 2 to 3). */
    public synchronized void advancePickup(String libraryCode, String patronCode) {
        JSONObject request = openPickup(libraryCode, patronCode);
        try {
            int status = request.getInt("status") + 1;
            String[] stamps = {null, "in_progress_at", "in_delivery_at", "completed_at"};
            request.put("status", status).put(stamps[status], now());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Library side: cancels the patron's active pickup request with a message. */
    public synchronized void cancelPickup(String libraryCode, String patronCode, String message) {
        JSONObject request = openPickup(libraryCode, patronCode);
        try {
            request.put("status", 4).put("cancelled_at", now()).put("cancellation_message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject openPickup(String libraryCode, String patronCode) {
        JSONObject request = pickups.get(libraryCode.toUpperCase(Locale.ROOT) + "/" + patronCode);
        if (request == null || request.optInt("status") >= 3) {
            throw new IllegalStateException("No open pickup request for " + patronCode);
        }
        return request;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String[] segments = exchange.getRequestURI().getPath().replaceFirst("^/+", "").split("/");
            try {
                if (segments.length == 2) {
                    body = image(segments[0], segments[1]);
                    type = "image/png";
                } else {
                    JSONObject params = parseParams(exchange);
                    body = api(segments[0], params).toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Fail fail) {
                status = fail.status;
                body = fail.body.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = ("{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception ignored) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private static JSONObject parseParams(HttpExchange exchange) throws Exception {
        JSONObject params = new JSONObject();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private synchronized JSONObject api(String endpoint, JSONObject p) throws Exception {
        lastParams.put(endpoint, p);
        if (p.optString("api_key").isEmpty()) {
            throw new Fail(401, "Missing API key");
        }
        switch (endpoint) {
            case "activationCode": return activationCode(p);
            case "libraryProfile": return libraryProfile(p);
            case "patronInfo": return patronInfo(p);
            case "sessionItems": {
                Session s = sessions.get(ctx(p, true).key);
                JSONArray items = new JSONArray();
                if (s != null) {
                    for (JSONObject item : s.items) {
                        items.put(item);
                    }
                }
                return sessionFields(s, new JSONObject().put("items", items));
            }
            case "sessionTimestamp": return sessionFields(sessions.get(ctx(p, true).key), new JSONObject());
            case "checkOut": return checkOut(p);
            case "checkIn": return checkIn(p);
            case "endSession": return endSession(p);
            case "feedback": {
                if (p.optString("user_comments").trim().isEmpty()) {
                    throw new Fail(400, "Please enter your comments.");
                }
                feedback.add(p);
                return new JSONObject();
            }
            case "rating": {
                int rating;
                try {
                    rating = Integer.parseInt(p.optString("rating"));
                } catch (NumberFormatException e) {
                    rating = 0;
                }
                if (rating < 1 || rating > 5) {
                    throw new Fail(400, "The rating must be from 1 to 5.");
                }
                ratings.add(p);
                return new JSONObject();
            }
            case "newPickupRequest": return newPickupRequest(p);
            case "activePickupRequest": {
                JSONObject request = pickups.get(ctx(p, false).key);
                if (request == null) {
                    return new JSONObject().put("status", -1);
                }
                JSONObject reply = new JSONObject(request.toString());
                reply.remove("params");
                return reply;
            }
            case "closeActivePickupRequest": {
                if (pickups.remove(ctx(p, false).key) == null) {
                    throw new Fail(404, "You have no pickup request.");
                }
                return new JSONObject();
            }
            default: throw new Fail(404, "Unknown endpoint: " + endpoint);
        }
    }

    // ---- Endpoints ----

    private JSONObject activationCode(JSONObject p) throws Exception {
        double latitude = number(p, "latitude");
        double longitude = number(p, "longitude");
        for (Iterator<String> codes = libraries.keys(); codes.hasNext();) {
            String code = codes.next();
            JSONObject library = libraries.getJSONObject(code);
            JSONObject area = library.optJSONObject("area");
            if (area != null && distance(latitude, longitude, area.getDouble("latitude"),
                    area.getDouble("longitude")) <= area.getDouble("radius")) {
                return new JSONObject().put("library_code", code)
                        .put("message", "Welcome to " + library.optString("name") + ".");
            }
        }
        throw new Fail(404, "No library was found at your location.");
    }

    private JSONObject libraryProfile(JSONObject p) throws Exception {
        JSONObject library = library(p);
        if (library.has("app_url_android")) {
            throw new Fail(403, new JSONObject()
                    .put("message", library.optString("name") + " has its own app. Please install it.")
                    .put("app_url_android", library.getString("app_url_android")));
        }
        JSONObject profile = new JSONObject(library.toString());
        profile.remove("area");
        profile.remove("patrons");
        profile.remove("items");
        return profile;
    }

    private JSONObject patronInfo(JSONObject p) throws Exception {
        Ctx c = ctx(p, false);
        JSONObject reply = new JSONObject();
        for (String name : new String[] {"name", "email", "phone_number", "can_checkout", "can_checkin",
                "message", "hold_items_count", "unavailable_holds_count", "recall_items_count",
                "fee_amount", "amount_owing"}) {
            reply.put(name, c.patron.opt(name));
        }
        int charged = 0;
        int overdue = 0;
        String now = now();
        JSONObject items = c.library.getJSONObject("items");
        for (Iterator<String> codes = items.keys(); codes.hasNext();) {
            JSONObject item = items.getJSONObject(codes.next());
            if (c.patronCode.equals(item.optString("out_to"))) {
                charged++;
                // The date format sorts as text.
                if (item.optString("due_date").compareTo(now) < 0) {
                    overdue++;
                }
            }
        }
        reply.put("charged_items_count", charged).put("overdue_items_count", overdue);
        JSONObject request = pickups.get(c.key);
        if (request != null) {
            reply.put("curbside_pickup_request", new JSONObject().put("status", request.getInt("status")));
        }
        return reply;
    }

    private JSONObject checkOut(JSONObject p) throws Exception {
        Ctx c = ctx(p, true);
        String code = p.optString("item_code");
        JSONObject item = item(c, code);
        boolean itemReturn = "1".equals(p.optString("item_return"));
        Session s = sessions.get(c.key);
        if (s != null && s.itemReturn != itemReturn && !s.items.isEmpty()) {
            throw new Fail(409, itemReturn ? "Please finish your checkout first." : "Please finish your return first.");
        }
        String dueDate;
        if (itemReturn) {
            if (!c.branch.optBoolean("allow_returns")) {
                throw new Fail(403, "Returns are not accepted at this branch.");
            }
            if (!item.has("out_to")) {
                throw new Fail(409, "This item is not checked out.");
            }
            dueDate = item.optString("due_date");
            item.remove("out_to");
            item.remove("due_date");
            returns.add(code);
        } else {
            if (!c.patron.optBoolean("can_checkout")) {
                throw new Fail(403, "You are not allowed to check out items.");
            }
            if (item.has("out_to")) {
                throw new Fail(409, "This item is already checked out.");
            }
            dueDate = format(new Date(System.currentTimeMillis() + item.optInt("loan_days", 21) * 86400000L));
            item.put("out_to", c.patronCode).put("due_date", dueDate);
        }
        if (s == null) {
            s = new Session();
            s.id = nextSessionId++;
            sessions.put(c.key, s);
        }
        s.itemReturn = itemReturn;
        JSONObject entry = new JSONObject().put("item_code", code).put("title", item.optString("title"))
                .put("due_date", dueDate).put("state", "CHECKED_OUT");
        s.items.add(0, entry);
        changed(s);
        JSONObject reply = new JSONObject(entry.toString());
        if (item.has("notification")) {
            reply.put("notification", item.getString("notification"));
        }
        return sessionFields(s, reply);
    }

    private JSONObject checkIn(JSONObject p) throws Exception {
        Ctx c = ctx(p, true);
        if (!c.library.optBoolean("supports_check_in")) {
            throw new Fail(400, "Check-in is not supported by this library.");
        }
        String code = p.optString("item_code");
        JSONObject item = item(c, code);
        if (!c.patronCode.equals(item.optString("out_to"))) {
            throw new Fail(409, "This item is not checked out to you.");
        }
        item.remove("out_to");
        item.remove("due_date");
        returns.add(code);
        Session s = sessions.get(c.key);
        if (s != null && s.items.removeIf(entry -> code.equals(entry.optString("item_code")))) {
            changed(s);
        }
        return sessionFields(s, new JSONObject());
    }

    private JSONObject endSession(JSONObject p) throws Exception {
        Ctx c = ctx(p, true);
        Session s = sessions.remove(c.key);
        if (s == null) {
            throw new Fail(409, "No session is open.");
        }
        int n = s.items.size();
        String message = n == 0 ? "Session ended."
                : n + (n == 1 ? " item " : " items ") + (s.itemReturn ? "returned" : "checked out");
        return new JSONObject().put("message", message)
                .put("receipt_sent", n > 0 && !p.optString("email").isEmpty());
    }

    private JSONObject newPickupRequest(JSONObject p) throws Exception {
        Ctx c = ctx(p, true);
        if (!c.branch.optBoolean("curbside_pickup")) {
            throw new Fail(400, "Curbside pickup is not offered at this branch.");
        }
        if (p.optString("instructions").trim().isEmpty()) {
            throw new Fail(400, "Please enter pickup instructions.");
        }
        JSONObject existing = pickups.get(c.key);
        if (existing != null && existing.getInt("status") < 3) {
            throw new Fail(409, "You already have a pickup request.");
        }
        JSONObject request = new JSONObject().put("status", 0).put("created_at", now()).put("params", p);
        pickups.put(c.key, request);
        return new JSONObject().put("status", 0).put("created_at", request.getString("created_at"));
    }

    // ---- Helpers ----

    private JSONObject library(JSONObject p) throws Exception {
        JSONObject library = libraries.optJSONObject(p.optString("library_code").toUpperCase(Locale.ROOT));
        if (library == null) {
            throw new Fail(404, "Unknown library code.");
        }
        return library;
    }

    /** Authenticates the patron (PIN only when the library requires one), and the branch if asked. */
    private Ctx ctx(JSONObject p, boolean needBranch) throws Exception {
        Ctx c = new Ctx();
        c.library = library(p);
        c.patronCode = p.optString("patron_code");
        JSONObject patrons = c.library.optJSONObject("patrons");
        c.patron = patrons == null ? null : patrons.optJSONObject(c.patronCode);
        if (c.patron == null) {
            throw new Fail(404, "Unknown patron code.");
        }
        if (c.library.optBoolean("pin_required") && !c.patron.optString("pin").equals(p.optString("patron_pin"))) {
            throw new Fail(401, new JSONObject().put("message", "Incorrect PIN.")
                    .put("amount_owing", c.patron.optDouble("amount_owing", 0)));
        }
        c.key = p.optString("library_code").toUpperCase(Locale.ROOT) + "/" + c.patronCode;
        if (needBranch) {
            JSONArray branches = c.library.optJSONArray("branches");
            for (int i = 0; branches != null && i < branches.length(); i++) {
                if (branches.getJSONObject(i).optString("code").equals(p.optString("branch_code"))) {
                    c.branch = branches.getJSONObject(i);
                }
            }
            if (c.branch == null) {
                throw new Fail(404, "Unknown branch code.");
            }
        }
        return c;
    }

    private static JSONObject item(Ctx c, String code) throws Exception {
        JSONObject item = c.library.getJSONObject("items").optJSONObject(code);
        if (item == null) {
            throw new Fail(404, "Unknown item: " + code);
        }
        return item;
    }

    /**
     * Session fields agreeing with LibrarySession.updateSession: in checkout mode not_deactivated
     * counts PENDING and deactivated counts CHECKED_OUT items; in return mode the two swap.
     */
    private static JSONObject sessionFields(Session s, JSONObject reply) throws JSONException {
        if (s == null) {
            return reply.put("session_id", -1).put("item_return", false)
                    .put("item_count_not_deactivated", 0).put("item_count_deactivated", 0);
        }
        int pending = 0;
        int checkedOut = 0;
        for (JSONObject item : s.items) {
            if ("PENDING".equals(item.optString("state"))) {
                pending++;
            } else {
                checkedOut++;
            }
        }
        return reply.put("session_id", s.id).put("time_stamp", s.timeStamp).put("item_return", s.itemReturn)
                .put("item_count_not_deactivated", s.itemReturn ? checkedOut : pending)
                .put("item_count_deactivated", s.itemReturn ? pending : checkedOut);
    }

    private void changed(Session s) {
        s.timeStamp = System.currentTimeMillis() + "-" + (++changeCounter);
    }

    private static double number(JSONObject p, String name) throws Exception {
        try {
            return Double.parseDouble(p.optString(name));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Missing or bad " + name + ".");
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    private static String now() {
        return format(new Date());
    }

    /** A PNG of black and white bars from the bits of the patron code. */
    private byte[] image(String symbology, String patronCode) throws Exception {
        synchronized (this) {
            boolean knownSymbology = false;
            boolean knownPatron = false;
            for (Iterator<String> codes = libraries.keys(); codes.hasNext();) {
                JSONObject library = libraries.getJSONObject(codes.next());
                JSONObject parameters = library.optJSONObject("library_parameters");
                if (parameters != null && symbology.equals(parameters.optString("patron_code_display_symbology"))) {
                    knownSymbology = true;
                }
                JSONArray branches = library.optJSONArray("branches");
                for (int i = 0; branches != null && i < branches.length(); i++) {
                    parameters = branches.getJSONObject(i).optJSONObject("branch_parameters");
                    if (parameters != null && symbology.equals(parameters.optString("patron_code_display_symbology"))) {
                        knownSymbology = true;
                    }
                }
                JSONObject patrons = library.optJSONObject("patrons");
                if (patrons != null && patrons.has(patronCode)) {
                    knownPatron = true;
                }
            }
            if (!knownSymbology) {
                throw new Fail(404, "Unknown symbology: " + symbology);
            }
            if (!knownPatron) {
                throw new Fail(404, "Unknown patron code.");
            }
        }
        byte[] bytes = patronCode.getBytes(StandardCharsets.UTF_8);
        int module = 2;
        int quiet = 10;
        int height = 80;
        BufferedImage image = new BufferedImage(2 * quiet + bytes.length * 8 * module, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            int bit = (x - quiet) / module;
            boolean black = x >= quiet && bit < bytes.length * 8
                    && ((bytes[bit / 8] >> (7 - bit % 8)) & 1) == 1;
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, black ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
