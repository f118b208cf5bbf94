// Stand-in for the Zensator account server: a small HTTP server, JSON in and out, state in
// memory. Accounts by email (the password as the app sends it), Facebook users, guests, binding
// of an account to an email or Facebook login, each user's best score per product with a ranking,
// support messages, and a plain ad page. Every reply has "status" (0 ok, 1 error) and "message".
package com.zensator.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each request goes through serve. The ad path returns HTML without reading the body. Any other
 * path parses the body as a JSON object and passes it to answer, which runs under the object's
 * lock so the in-memory maps change one request at a time. On success the result gets status 0
 * added. A Failure sets its own HTTP code, any other exception gives 400, and both send error's
 * JSON. The server listens only on loopback and serves nothing until start is called. User ids
 * count up from 1001, and a score reply ranks the product's top ten best scores.
 */
public class ZensatorServer {
    private static class User {
        String id, name;
        boolean bound;
    }

    private static class Account {
        String password, phone;
        User user;
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Account> emails = new HashMap<String, Account>();
    private final Map<String, User> facebook = new HashMap<String, User>();
    private final Map<String, User> guests = new HashMap<String, User>();
    private final Map<String, Map<String, Integer>> bestScores = new HashMap<String, Map<String, Integer>>();
    private final List<JSONObject> supportMessages = new ArrayList<JSONObject>();

    public ZensatorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> supportMessages() {
        return new ArrayList<JSONObject>(supportMessages);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String type = "application/json";
        String body;
        try {
            if (path.equals("/ad")) {
                type = "text/html";
                body = "<html><body style=\"background:#0277BD;color:#FFFFFF\"><h2>More games from Zensator</h2></body></html>";
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String base = "http://" + exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
                body = answer(path, new JSONObject(text), base).put("status", 0).toString();
            }
        } catch (Failure f) {
            code = f.code;
            body = error(f.getMessage());
        } catch (Exception e) {
            code = 400;
            body = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("status", 1).put("message", message).toString();
        } catch (Exception e) {
            return "{\"status\":1}";
        }
    }

    private synchronized JSONObject answer(String path, JSONObject in, String base) throws Exception {
        switch (path) {
            case "/register": {
                return reply(addEmail(null, in), "Registered");
            }
            case "/login": {
                Account account = emails.get(in.getString("email"));
                if (account == null || !account.password.equals(in.getString("password")))
                    throw new Failure(401, "Wrong email or password");
                return reply(account.user, "Logged in");
            }
            case "/fblogin": {
                User user = facebook.get(in.getString("fb_id"));
                if (user == null) {
                    user = newUser(in.getString("name"));
                    facebook.put(in.getString("fb_id"), user);
                }
                return reply(user, "Logged in");
            }
            case "/guest/start": {
                User user = newUser(null);
                user.name = "Guest " + user.id;
                String key = UUID.randomUUID().toString();
                guests.put(key, user);
                return reply(user, "Guest created").put("guest_key", key);
            }
            case "/guest/login": {
                User user = guests.get(in.getString("guest_key"));
                if (user == null)
                    throw new Failure(404, "Unknown guest");
                return reply(user, "Logged in");
            }
            case "/bind": {
                User user = findUser(in.getString("user_id"));
                if (in.has("fb_id")) {
                    if (facebook.containsKey(in.getString("fb_id")))
                        throw new Failure(409, "Facebook account already in use");
                    facebook.put(in.getString("fb_id"), user);
                    user.name = in.getString("name");
                } else {
                    addEmail(user, in);
                    user.name = in.getString("email");
                }
                user.bound = true;
                return reply(user, "Bound");
            }
            case "/score": {
                User user = findUser(in.getString("user_id"));
                Map<String, Integer> best = bestScores.computeIfAbsent(in.getString("product_id"), product -> new HashMap<String, Integer>());
                Integer own = best.get(user.id);
                if (in.has("score") && (own == null || in.getInt("score") > own))
                    best.put(user.id, in.getInt("score"));
                List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(best.entrySet());
                rows.sort((a, b) -> b.getValue() - a.getValue());
                JSONArray ranking = new JSONArray();
                for (Map.Entry<String, Integer> row : rows.subList(0, Math.min(10, rows.size())))
                    ranking.put(new JSONObject().put("user_name", users.get(row.getKey()).name)
                            .put("user_id", row.getKey()).put("user_score", row.getValue()));
                int shown = in.has("score") ? in.getInt("score") : (own == null ? 0 : own);
                return new JSONObject().put("user_id", user.id).put("user_score", shown).put("ranking", ranking)
                        .put("ad_url", base + "/ad?product_id=" + in.getString("product_id"));
            }
            case "/support": {
                supportMessages.add(in);
                return new JSONObject().put("message", "Thank you, your message was sent");
            }
            default:
                throw new Failure(404, "Unknown request " + path);
        }
    }

    private User newUser(String name) {
        User user = new User();
        user.id = String.valueOf(1001 + users.size());
        user.name = name;
        users.put(user.id, user);
        return user;
    }

    private User findUser(String id) throws Failure {
        User user = users.get(id);
        if (user == null)
            throw new Failure(404, "Unknown user");
        return user;
    }

    /** Gives the email login to the user, or to a new user when user is null. */
    private User addEmail(User user, JSONObject in) throws Exception {
        if (emails.containsKey(in.getString("email")))
            throw new Failure(409, "Email already registered");
        if (user == null)
            user = newUser(in.getString("email"));
        Account account = new Account();
        account.password = in.getString("password");
        account.phone = in.optString("phone");
        account.user = user;
        emails.put(in.getString("email"), account);
        return user;
    }

    private static JSONObject reply(User user, String message) throws Exception {
        return new JSONObject().put("message", message).put("user_id", user.id).put("user_name", user.name).put("bound", user.bound);
    }
}
