/*
 * Stand-in for the app's server (JDK only, state in memory). It answers the form posts to
 * /beltanex/cgi/handler.php?action=... and serves face pictures at /beltanex/face/<user_id>.jpg,
 * whatever the host name, so the app's URLs stay as written and the JVM's http.proxyHost and
 * http.proxyPort point them here. Start: java stubs/BeltanexServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeltanexServer {

    static class User {
        int id;
        String username, password, phone, sex, city = "", email = "", nickname = "";
    }

    static class Job {
        int id, userId, flag;
        String content, price, publishTime, latitude, longitude;
    }

    static final List<User> users = new ArrayList<>();
    static final List<Job> jobs = new ArrayList<>();
    static final Map<Integer, byte[]> faces = new HashMap<>();
    static final List<String> feedbacks = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", BeltanexServer::handle);
        server.start();
        System.out.println("stand-in server on port " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/beltanex/face/") && path.endsWith(".jpg")) {
            String id = path.substring("/beltanex/face/".length(), path.length() - 4);
            byte[] face = id.matches("\\d+") ? faces.get(Integer.parseInt(id)) : null;
            send(exchange, face == null ? 404 : 200, face == null ? new byte[0] : face);
            return;
        }
        if (!path.equals("/beltanex/cgi/handler.php")) {
            send(exchange, 404, new byte[0]);
            return;
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer = answer(query.getOrDefault("action", ""), form);
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    static String answer(String action, Map<String, String> form) {
        switch (action) {
            case "login": {
                User user = userByName(form.get("username"));
                if (user == null || !user.password.equals(form.get("password"))) {
                    return "{\"ret\":1,\"user_id\":-1,\"msg\":\"帐号或密码错误\"}";
                }
                return "{\"ret\":0,\"user_id\":" + user.id + ",\"msg\":\"登录成功\"}";
            }
            case "register": {
                if (userByName(form.get("username")) != null) {
                    return "该帐号已被注册";
                }
                User user = new User();
                user.id = users.size() + 1;
                user.username = form.get("username");
                user.password = form.get("password");
                user.phone = form.get("phone");
                user.sex = form.get("sex");
                users.add(user);
                return "ok";
            }
            case "getJobs":
                return jobsJson(form.get("user_id"));
            case "addJob": {
                Job job = new Job();
                job.id = jobs.size() + 1;
                job.userId = Integer.parseInt(form.get("user_id"));
                job.content = form.get("job_content");
                job.price = form.get("job_price");
                job.latitude = form.get("latitude");
                job.longitude = form.get("longitude");
                job.publishTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                jobs.add(job);
                return "ok";
            }
            case "manageJob": {
                int jobId = Integer.parseInt(form.get("job_id"));
                if (jobId < 1 || jobId > jobs.size()) {
                    return "没有这个任务";
                }
                jobs.get(jobId - 1).flag = Integer.parseInt(form.get("flag"));
                return "ok";
            }
            case "getInfo": {
                User user = userById(form.get("user_id"));
                if (user == null) {
                    return "没有这个用户";
                }
                int orderNum = 0;
                for (Job job : jobs) {
                    if (job.userId == user.id) {
                        orderNum++;
                    }
                }
                return "{\"username\":" + quote(user.username) + ",\"sex\":" + quote(user.sex)
                        + ",\"city\":" + quote(user.city) + ",\"phone\":" + quote(user.phone)
                        + ",\"email\":" + quote(user.email) + ",\"nickname\":" + quote(user.nickname)
                        + ",\"order_num\":" + orderNum + "}";
            }
            case "updateInfo": {
                User user = userById(form.get("user_id"));
                if (user == null) {
                    return "没有这个用户";
                }
                user.nickname = form.get("nickname");
                user.sex = form.get("sex");
                user.city = form.get("city");
                user.phone = form.get("phone");
                user.email = form.get("email");
                return "ok";
            }
            case "uploadFaceImage": {
                User user = userById(form.get("user_id"));
                if (user == null) {
                    return "没有这个用户";
                }
                faces.put(user.id, Base64.getMimeDecoder().decode(form.get("img_data")));
                return "ok";
            }
            case "feedback":
                feedbacks.add(form.get("feedback"));
                System.out.println("feedback from user " + form.get("user_id") + ": " + form.get("feedback"));
                return "ok";
            default:
                return "unknown action";
        }
    }

    // open jobs (flag 0) of everyone without a user_id, else all jobs of that user; newest first
    static String jobsJson(String userId) {
        StringBuilder json = new StringBuilder("[");
        for (int i = jobs.size() - 1; i >= 0; i--) {
            Job job = jobs.get(i);
            if (userId == null ? job.flag != 0 : !String.valueOf(job.userId).equals(userId)) {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"id\":").append(job.id)
                    .append(",\"content\":").append(quote(job.content))
                    .append(",\"price\":").append(quote(job.price))
                    .append(",\"publish_time\":").append(quote(job.publishTime))
                    .append(",\"flag\":").append(job.flag);
            if (userId == null) {
                User user = users.get(job.userId - 1);
                json.append(",\"latitude\":").append(quote(job.latitude))
                        .append(",\"longitude\":").append(quote(job.longitude))
                        .append(",\"username\":").append(quote(user.username))
                        .append(",\"phone\":").append(quote(user.phone))
                        .append(",\"user_id\":").append(job.userId);
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    static User userByName(String username) {
        for (User user : users) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    static User userById(String userId) {
        for (User user : users) {
            if (String.valueOf(user.id).equals(userId)) {
                return user;
            }
        }
        return null;
    }

    static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
