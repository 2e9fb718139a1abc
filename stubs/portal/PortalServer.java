// Stand-in for the college portal's server, which can't be had here: a small working server
// (com.sun.net.httpserver, org.json) with its own seed data, seed.json. It checks passwords and
// Bearer tokens (JWTs signed with HMAC-SHA256, holding exp), keeps its state in memory while it
// runs, and answers the endpoints that the app calls with the keys that the app reads.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {
    // Seconds that a new token lives; a test may shorten it
    public long tokenLifetime = 3600;
    // Attendance marked: classId, entered_on, hours and absentees of each submission
    public final List<JSONObject> attendance = new ArrayList<>();
    public final JSONObject users;
    public final JSONArray passes, surveys, classes;
    private final Map<String, Object> fcmIds = new HashMap<>();
    private final byte[] secret = "portal stand-in secret".getBytes(StandardCharsets.UTF_8);
    private final HttpServer server;
    // Requests answered so far
    public int requests;

    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public PortalServer(int port) throws IOException, JSONException {
        try (InputStream in = PortalServer.class.getResourceAsStream("/seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            users = seed.getJSONObject("users");
            passes = seed.getJSONArray("passes");
            surveys = seed.getJSONArray("surveys");
            classes = seed.getJSONArray("classes");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public JSONObject pass(long id) {
        for (int i = 0; i < passes.length(); i++) {
            if (passes.optJSONObject(i).optLong("id") == id) {
                return passes.optJSONObject(i);
            }
        }
        throw new Refusal(404, "Pass not found");
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object reply;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parse(body));
            }
            if (path.equals("/api/v1/auth/login")) {
                reply = login(params.get("username"), params.get("password"));
            } else {
                String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    throw new Refusal(401, "Unauthenticated");
                }
                reply = route(exchange.getRequestMethod(), path, user, params, body);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = new JSONObject(Map.of(path.equals("/api/v1/auth/me") ? "errors" : "error", refusal.getMessage()));
        } catch (Exception e) {
            status = 500;
            reply = new JSONObject(Map.of("error", String.valueOf(e)));
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/png" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(String method, String path, String user, Map<String, String> params, String body) throws Exception {
        JSONObject me = users.getJSONObject(user);
        switch (method + " " + path) {
            case "GET /api/v1/android/fcm-id":
                return new JSONObject().put("data", fcmIds.getOrDefault(user, JSONObject.NULL));
            case "POST /api/v1/android/fcm-id":
                fcmIds.put(user, params.get("id"));
                return new JSONObject().put("success", true);
            case "GET /api/v1/auth/me":
                JSONArray pending = pendingSurveys(user);
                return profile(user).put("survey_available", pending.length() > 0).put("surveys", pending);
            case "POST /api/v1/submit-survey":
                return submitSurvey(user, new JSONObject(body));
            case "GET /api/v1/student-details":
                return profile(student(params.get("username")));
            case "GET /api/v1/students":
                return new JSONObject().put("data", students(null, user));
            case "GET /api/v1/gpms/passes":
                JSONArray visible = new JSONArray();
                for (int i = 0; i < passes.length(); i++) {
                    String rollNo = passes.getJSONObject(i).getString("roll_no");
                    if (rollNo.equals(user) || user.equals(users.getJSONObject(rollNo).optString("advisor_id"))) {
                        visible.put(passes.getJSONObject(i));
                    }
                }
                return new JSONObject().put("success", true).put("passes", visible);
            case "POST /api/v1/gpms/recommend":
                return recommend(user, me, pass(Long.parseLong(params.get("id"))));
            case "POST /api/v1/gpms/cancel":
                return cancel(user, pass(Long.parseLong(params.get("id"))));
            case "GET /api/v1/attendance/classes":
                JSONArray taught = new JSONArray();
                for (int i = 0; i < classes.length(); i++) {
                    JSONObject course = classes.getJSONObject(i);
                    if (course.getString("faculty").equals(user)) {
                        taught.put(new JSONObject().put("id", course.getLong("id")).put("name", course.getString("name")));
                    }
                }
                return new JSONObject().put("classes", taught);
            case "GET /api/v1/attendance/class-details":
                JSONObject course = course(user, params.get("classId"));
                JSONArray enrolled = new JSONArray();
                for (int i = 0; i < course.getJSONArray("students").length(); i++) {
                    String rollNo = course.getJSONArray("students").getString(i);
                    enrolled.put(new JSONObject().put("name", users.getJSONObject(rollNo).getString("name")).put("roll_no", rollNo));
                }
                return new JSONObject().put("students", enrolled).put("entered_hours", course.getJSONArray("hours"));
            case "POST /api/v1/attendance/mark":
                course(user, params.get("classId"));
                if (params.getOrDefault("hours", "").isEmpty()) {
                    throw new Refusal(422, "Choose at least one hour");
                }
                String[] hours = params.get("hours").split(",");
                attendance.add(new JSONObject().put("classId", Long.parseLong(params.get("classId")))
                        .put("entered_on", params.get("entered_on")).put("hours", new JSONArray(hours))
                        .put("absentees", new JSONArray(params.get("absentees").isEmpty() ? new String[0] : params.get("absentees").split(","))));
                return new JSONObject().put("message", "Attendance marked for " + hours.length + " hour(s)");
            case "POST /api/v1/auth/change-password":
                if (!me.getString("password").equals(params.get("current_password"))) {
                    throw new Refusal(422, "Current password is incorrect");
                }
                me.put("password", params.get("new_password"));
                return new JSONObject().put("message", "Password changed");
            case "GET /api/v1/profile-pic":
                return image(student(params.get("username")), 120, 150);
            case "GET /api/v1/signature":
                return image(student(params.get("username")), 300, 100);
        }
        if (method.equals("GET") && path.startsWith("/api/v1/search-students/")) {
            return new JSONObject().put("data", students(path.substring("/api/v1/search-students/".length()).toLowerCase(), null));
        }
        throw new Refusal(404, "Not found");
    }

    private JSONObject login(String username, String password) throws Exception {
        JSONObject user = users.optJSONObject(String.valueOf(username));
        if (user == null || !user.getString("password").equals(password)) {
            throw new Refusal(401, "Invalid username or password");
        }
        String head = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String payload = encode(new JSONObject().put("sub", username)
                .put("exp", System.currentTimeMillis() / 1000 + tokenLifetime).toString());
        return new JSONObject().put("access_token", head + "." + payload + "." + sign(head + "." + payload));
    }

    // The user a valid, unexpired token names, else null
    private String authenticate(String header) throws Exception {
        String[] parts = header == null ? new String[0] : header.replaceFirst("^Bearer ", "").split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) {
            return null;
        }
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return payload.getLong("exp") > System.currentTimeMillis() / 1000 ? payload.getString("sub") : null;
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject profile(String username) throws JSONException {
        JSONObject profile = new JSONObject(users.getJSONObject(username).toString());
        profile.remove("password");
        return profile;
    }

    private String student(String username) {
        JSONObject user = users.optJSONObject(String.valueOf(username));
        if (user == null || !user.optJSONArray("roles").toString().contains("\"student\"")) {
            throw new Refusal(404, "Student not found");
        }
        return username;
    }

    // Students whose name or roll number holds the query, or else the advisor's students
    private JSONArray students(String query, String advisor) throws JSONException {
        JSONArray found = new JSONArray();
        for (Iterator<String> names = users.keys(); names.hasNext(); ) {
            String rollNo = names.next();
            JSONObject user = users.getJSONObject(rollNo);
            boolean matches = query != null
                    ? (user.getString("name").toLowerCase().contains(query) || rollNo.contains(query))
                    : advisor.equals(user.optString("advisor_id"));
            if (matches && user.getJSONArray("roles").toString().contains("\"student\"")) {
                found.put(new JSONObject().put("roll_no", rollNo).put("name", user.getString("name"))
                        .put("mobile", user.getString("mobile")).put("email", user.getString("email"))
                        .put("gender", user.getString("gender")).put("is_resident", user.getInt("is_resident")));
            }
        }
        return found;
    }

    private static boolean isPending(JSONObject survey, String user) throws JSONException {
        return survey.getJSONArray("for").toString().contains("\"" + user + "\"") && !survey.getJSONObject("answers").has(user);
    }

    private JSONArray pendingSurveys(String user) throws JSONException {
        JSONArray pending = new JSONArray();
        for (int i = 0; i < surveys.length(); i++) {
            if (isPending(surveys.getJSONObject(i), user)) {
                JSONObject shown = new JSONObject(surveys.getJSONObject(i).toString());
                shown.remove("answers");
                shown.remove("for");
                pending.put(shown);
            }
        }
        return pending;
    }

    private JSONObject submitSurvey(String user, JSONObject answers) throws JSONException {
        for (int i = 0; i < surveys.length(); i++) {
            JSONObject survey = surveys.getJSONObject(i);
            if (survey.getLong("id") != answers.optLong("survey_id") || !isPending(survey, user)) {
                continue;
            }
            JSONArray questions = survey.getJSONArray("questions");
            for (int q = 0; q < questions.length(); q++) {
                if (answers.optString(questions.getJSONObject(q).getString("id")).trim().isEmpty()) {
                    throw new Refusal(422, "Every question needs an answer");
                }
            }
            survey.getJSONObject("answers").put(user, answers);
            JSONArray left = pendingSurveys(user);
            return new JSONObject().put("survey_pending", left.length() > 0).put("surveys", left);
        }
        throw new Refusal(422, "This survey is not pending");
    }

    private JSONObject recommend(String user, JSONObject me, JSONObject pass) throws JSONException {
        if (!me.getJSONArray("roles").toString().contains("\"staff\"")) {
            throw new Refusal(403, "Only staff can recommend passes");
        }
        if (!user.equals(users.getJSONObject(pass.getString("roll_no")).optString("advisor_id"))) {
            throw new Refusal(403, "This is not your student's pass");
        }
        if (!pass.getString("request_status").equals("pending")) {
            throw new Refusal(422, "This pass is not pending");
        }
        pass.put("request_status", "forwarded").put("ca_status", "approved").put("acted_on_by_name", me.getString("name"));
        return new JSONObject().put("message", "Pass recommended");
    }

    private JSONObject cancel(String user, JSONObject pass) throws JSONException {
        if (!pass.getString("roll_no").equals(user)) {
            throw new Refusal(403, "This is not your pass");
        }
        String status = pass.getString("request_status");
        if (!status.equals("pending") && !status.equals("forwarded")) {
            throw new Refusal(422, "This pass can no longer be cancelled");
        }
        pass.put("request_status", "cancelled");
        return new JSONObject().put("message", "Pass cancelled");
    }

    private JSONObject course(String user, String classId) throws JSONException {
        for (int i = 0; i < classes.length(); i++) {
            JSONObject course = classes.getJSONObject(i);
            if (String.valueOf(course.getLong("id")).equals(classId) && course.getString("faculty").equals(user)) {
                return course;
            }
        }
        throw new Refusal(404, "Class not found");
    }

    // A PNG of the given size in a colour of the student's own
    private static byte[] image(String username, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(username.hashCode() & 0xFFFFFF);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
