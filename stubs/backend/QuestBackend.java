/*
 * Each endpoint runs under the server object's lock once its bearer token has been looked up, and
 * moving a point edits the quests held in memory, so nothing is ever written back to quests.json.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the game's backend, which can't be had here: a small HTTP server on a loopback port
 * that answers BackendConnector's five endpoints under /app. Its quests come from quests.json
 * beside this file; the answers in it never leave the server. Every answer is
 * {"status":"ok","data":{...}}, or {"status":"error","msg":...}.
 */
public class QuestBackend {

    interface Endpoint {
        JSONObject answer(String email, JSONObject request) throws Exception;
    }

    private final HttpServer server;
    private JSONObject quests;
    private final Map<String, String> emailByToken = new HashMap<>();
    private final Map<String, Set<String>> checkedCards = new HashMap<>();
    private final Map<String, String> positions = new HashMap<>();

    public QuestBackend() throws Exception {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        endpoint("refreshkey", true, (email, request) -> {
            String token = UUID.randomUUID().toString();
            emailByToken.put(token, request.getString("email"));
            return new JSONObject().put("token", token);
        });
        endpoint("load", false, this::load);
        endpoint("checkin", false, this::checkIn);
        endpoint("cardpos", false, this::setCardPosition);
        endpoint("position", false, (email, request) -> {
            positions.put(email, request.getString("lat") + "," + request.getString("lon"));
            return new JSONObject();
        });
        server.start();
    }

    /** The base address to give BackendConnector. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
    }

    /** Reads the quests anew and forgets every token, check-in and position. */
    public synchronized void reset() throws Exception {
        quests = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/quests.json")),
                StandardCharsets.UTF_8));
        emailByToken.clear();
        checkedCards.clear();
        positions.clear();
    }

    /** The last position that the caller with this email reported, as "lat,lon". */
    public synchronized String position(String email) {
        return positions.get(email);
    }

    private void endpoint(String name, boolean open, Endpoint endpoint) {
        server.createContext("/app/" + name, exchange -> {
            String answer;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                synchronized (this) {
                    String email = emailByToken.get(bearer(exchange));
                    if (email == null && !open) {
                        throw new IllegalArgumentException("Unauthorized");
                    }
                    answer = new JSONObject().put("status", "ok")
                            .put("data", endpoint.answer(email, request)).toString();
                }
            } catch (Exception e) {
                answer = "{\"status\":\"error\",\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private JSONObject quest(String id) throws Exception {
        JSONObject quest = quests.optJSONObject(id);
        if (quest == null) {
            throw new IllegalArgumentException("No quest with id '" + id + "'");
        }
        return quest;
    }

    /** The point of a card id "questid-index". */
    private JSONObject point(String card) throws Exception {
        int dash = card.lastIndexOf('-');
        JSONObject quest = dash < 0 ? null : quests.optJSONObject(card.substring(0, dash));
        JSONObject point = quest == null ? null
                : quest.getJSONArray("points").optJSONObject(Integer.parseInt(card.substring(dash + 1)));
        if (point == null) {
            throw new IllegalArgumentException("No card '" + card + "'");
        }
        return point;
    }

    private JSONObject load(String email, JSONObject request) throws Exception {
        String id = request.getString("id");
        JSONObject quest = quest(id);
        Set<String> checked = checkedCards.getOrDefault(email, new HashSet<>());
        JSONArray points = new JSONArray();
        JSONArray source = quest.getJSONArray("points");
        for (int i = 0; i < source.length(); i++) {
            JSONObject point = source.getJSONObject(i);
            points.put(new JSONObject()
                    .put("name", point.getString("name"))
                    .put("loc", new JSONObject().put("lat", point.getDouble("lat")).put("lon", point.getDouble("lon")))
                    .put("quest", point.optString("question", ""))
                    .put("check", checked.contains(id + "-" + i)));
        }
        return new JSONObject().put("id", id).put("name", quest.getString("name"))
                .put("edit", email.equals(quest.getString("author"))).put("points", points);
    }

    private JSONObject checkIn(String email, JSONObject request) throws Exception {
        String card = request.getString("card");
        JSONObject point = point(card);
        String answer = request.isNull("answer") ? "" : request.getString("answer").trim();
        boolean right = !point.has("question") || point.getString("answer").equalsIgnoreCase(answer);
        if (right) {
            checkedCards.computeIfAbsent(email, e -> new HashSet<>()).add(card);
        }
        return new JSONObject().put("msg", right ? "ok" : "wrong");
    }

    private JSONObject setCardPosition(String email, JSONObject request) throws Exception {
        String card = request.getString("card");
        JSONObject point = point(card);
        if (!email.equals(quest(card.substring(0, card.lastIndexOf('-'))).getString("author"))) {
            throw new IllegalArgumentException("Only the quest's author can move its points");
        }
        point.put("lat", Double.parseDouble(request.getString("lat")));
        point.put("lon", Double.parseDouble(request.getString("lon")));
        return new JSONObject();
    }
}
