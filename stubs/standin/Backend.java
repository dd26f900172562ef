/*
 * Stand-in for the servers the app talks to, which cannot be had here: the app's server (the list
 * API under app_LinkAddress, the group API and the web pages under app_WebAddress), the OCR token
 * server and the OCR service. It keeps its state in memory, loaded from stubs/seed.json, and does
 * the work on what the app sends. The OCR service hands the picture to Debian's tesseract.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    /** The port of app_WebAddress and app_LinkAddress in strings.xml. */
    public static final int PORT = 18080;

    public static class User {
        public String id, username, password, nickname, group_id, token;
        public int level;
    }

    public static class Group {
        public String id, name, notice;
    }

    public static class Project {
        public String id, name, addtime, user_id, group_id;
    }

    public static class Phone {
        public String id, project_id, user_id = "", phone, nick_name = "", info = "", phone_status = "0",
                add_time = "", update_time = "", remark = "", talk_time = "";
    }

    public static class State {
        public List<User> users;
        public List<Group> groups;
        public List<Project> projects;
        public List<Phone> phones;
    }

    /** The server's data, as the app has left it. */
    public static State state;
    private static final Set<String> ocrTokens = new HashSet<>();
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static boolean started;

    /** Starts the servers once and loads the seed again, so each run begins from the same data. */
    public static synchronized void start() throws Exception {
        try (InputStreamReader seed = new InputStreamReader(new FileInputStream("stubs/seed.json"), StandardCharsets.UTF_8)) {
            state = gson.fromJson(seed, State.class);
        }
        ocrTokens.clear();
        if (started) return;
        HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        app.createContext("/", Backend::handle);
        app.start();
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);
        for (int port : new int[]{443, 8004}) {
            HttpsServer ocr = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ocr.setHttpsConfigurator(new HttpsConfigurator(tls));
            ocr.createContext("/", Backend::handle);
            ocr.start();
        }
        started = true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        String reply;
        int code = 200;
        try {
            synchronized (Backend.class) {
                reply = route(path, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = e.toString();
            code = 500;
        }
        if (reply == null) {
            reply = "not found";
            code = 404;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (reply.startsWith("<html>") ? "text/html" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String route(String path, Map<String, String> p) throws Exception {
        String[] seg = path.split("/");
        if (path.startsWith("/api/baiduapi/get_use_token")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            ocrTokens.add(token);
            return token;
        }
        if (path.startsWith("/rest/2.0/ocr/v1/accurate_basic")) return ocr(p);
        if (path.startsWith("/api/") && seg.length > 2) {
            // path parameters: /api/ACTION/key/value/key/value
            for (int i = 3; i + 1 < seg.length; i += 2) p.put(seg[i], seg[i + 1]);
            return api(seg[2], p);
        }
        if (path.startsWith("/addons/cms/wxapp.project_group/")) return group(seg[seg.length - 1], p);
        if (path.startsWith("/index/")) return page(path.substring("/index/".length()), p);
        return null;
    }

    private static String api(String action, Map<String, String> p) {
        switch (action) {
            case "login":
                for (User user : state.users) {
                    if (user.username.equals(p.get("username"))) {
                        if (!user.password.equals(p.get("password"))) return "密码错误";
                        user.token = UUID.randomUUID().toString().replace("-", "");
                        Map<String, Object> json = new LinkedHashMap<>();
                        json.put("id", user.id);
                        json.put("username", user.username);
                        json.put("nickname", user.nickname);
                        json.put("user_token", user.token);
                        json.put("user_level", user.level);
                        json.put("group_id", user.group_id);
                        return gson.toJson(json);
                    }
                }
                return "用户不存在";
            case "getProjectList": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Project project : state.projects) {
                    if (project.user_id.equals(p.get("user_id"))) list.add(projectJson(project));
                }
                return gson.toJson(list);
            }
            case "getPhoneList": {
                Project project = project(p.get("projectid"), p.get("user_id"));
                if (project == null) return "[]";
                String status = p.get("phone_status");
                List<Phone> rows = new ArrayList<>();
                for (Phone phone : phones(project)) {
                    if (status.equals("1") ? called(phone) : phone.phone_status.equals(status)) rows.add(phone);
                }
                return gson.toJson(rows);
            }
            case "setPhoneStatus":
                phone(p.get("strPhoneId")).phone_status = p.get("phone_status");
                return "ok";
            case "updatePhoneInfo": {
                Phone phone = phone(p.get("strPhoneId"));
                phone.phone_status = p.get("strPhoneStatus");
                phone.remark = p.get("strDoStatus");
                phone.update_time = p.get("strCallTime");
                phone.talk_time = p.get("strTalkTime");
                return "ok";
            }
            case "getProjectDataCount": {
                Project project = project(p.get("projectid"), p.get("user_id"));
                if (project == null) return "没有这个项目";
                int called = 0, pending = 0, intent = 0;
                List<Phone> rows = phones(project);
                for (Phone phone : rows) {
                    if (called(phone)) called++;
                    if (phone.phone_status.equals("0")) pending++;
                    if (phone.phone_status.equals("7")) intent++;
                }
                return rows.size() + "|" + called + "|" + pending + "|" + intent;
            }
            case "setPhoneToZero": {
                Project project = project(p.get("projectid"), p.get("user_id"));
                if (project == null) return "没有这个项目";
                resetCalled(project);
                return "ok";
            }
            case "getUploadPhones": {
                Project project = project(p.get("projectid"), p.get("user_id"));
                if (project == null) return "没有这个项目";
                for (String number : p.get("phones").split("\\|")) {
                    Phone phone = new Phone();
                    phone.id = String.valueOf(state.phones.size() + 1);
                    phone.project_id = project.id;
                    phone.phone = number;
                    phone.add_time = now();
                    state.phones.add(phone);
                }
                return "ok";
            }
            default:
                return null;
        }
    }

    private static String group(String action, Map<String, String> p) {
        User user = user(p.get("user_id"));
        Map<String, Object> json = new LinkedHashMap<>();
        if (user == null || user.token == null || !user.token.equals(p.get("token"))) {
            json.put("code", 0);
            json.put("msg", "请重新登录");
            json.put("data", new ArrayList<>());
            return gson.toJson(json);
        }
        json.put("code", 1);
        json.put("msg", "ok");
        Project project = project(p.get("project_id"), user.id);
        switch (action) {
            case "index": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Project each : state.projects) {
                    if (each.group_id.equals(user.group_id)) list.add(projectJson(each));
                }
                json.put("data", list);
                break;
            }
            case "group_info":
                for (Group each : state.groups) {
                    if (each.id.equals(user.group_id)) {
                        Map<String, String> info = new LinkedHashMap<>();
                        info.put("name", each.name);
                        info.put("notice", each.notice);
                        info.put("status", "normal");
                        json.put("data", info);
                    }
                }
                break;
            case "phone_list": {
                List<Phone> rows = new ArrayList<>();
                if (project != null) {
                    String type = p.get("type");
                    int skip = Integer.parseInt(p.get("limit")), count = Integer.parseInt(p.get("count"));
                    for (Phone phone : phones(project)) {
                        boolean match = type.equals("0") ? phone.phone_status.equals("0")
                                : type.equals("1") ? called(phone) : phone.phone_status.equals("7");
                        if (match && skip-- <= 0 && rows.size() < count) rows.add(phone);
                    }
                }
                json.put("data", rows);
                break;
            }
            case "phone_change_status":
            case "phone_mark": {
                Phone phone = phone(p.get("phoneid"));
                if (phone == null || project(phone.project_id, user.id) == null) {
                    json.put("code", 0);
                    json.put("msg", "没有这个号码");
                    break;
                }
                phone.phone_status = p.get("phone_status");
                if (action.equals("phone_mark")) {
                    phone.remark = p.get("remark");
                    phone.update_time = p.get("end_time");
                    phone.talk_time = p.get("talk_time");
                }
                break;
            }
            case "user_phone_reset":
                if (project != null) resetCalled(project);
                break;
            default:
                return null;
        }
        return gson.toJson(json);
    }

    private static String page(String name, Map<String, String> p) {
        String[] known = {"webview/sponsor", "webview/contact", "webview/help", "project/index", "project/info",
                "project/report", "index/helpImportFromExcel", "index/helpIntroduce"};
        if (!List.of(known).contains(name)) return null;
        User user = null;
        for (User each : state.users) {
            if (each.token != null && each.token.equals(p.get("token"))) user = each;
        }
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + name
                + "</title></head><body><h1>" + name + "</h1><p>用户：" + (user == null ? "未登录" : user.nickname) + "</p>");
        if (name.equals("webview/sponsor")) html.append("<p>您还没有赞助，当前是免费用户。</p>");
        if (name.equals("project/info") || name.equals("project/report")) {
            Project project = user == null ? null : project(p.get("projectid"), user.id);
            if (project != null) {
                html.append("<p>").append(project.name).append("：")
                        .append(api("getProjectDataCount", Map.of("projectid", project.id, "user_id", user.id))).append("</p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    private static String ocr(Map<String, String> p) throws Exception {
        // A token stays valid until the next start() clears the set, with no expiry time. The OCR
        // service's own access tokens, by contrast, run out after a fixed period.
        if (!ocrTokens.contains(p.get("access_token"))) {
            return "{\"error_code\":110,\"error_msg\":\"Access token invalid or no longer valid\"}";
        }
        File image = File.createTempFile("ocr", ".jpg");
        try {
            Files.write(image.toPath(), Base64.getDecoder().decode(p.get("image")));
            // Without a language option, tesseract reads with its default English data. The OCR
            // service's accurate_basic defaults to mixed Chinese and English, so Chinese text in a
            // picture comes back here garbled or missing. Other request options the service takes,
            // such as language_type or detect_direction, are ignored.
            Process tesseract = new ProcessBuilder("tesseract", image.getPath(), "stdout").redirectErrorStream(false).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            tesseract.waitFor();
            List<Map<String, String>> words = new ArrayList<>();
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) words.add(Map.of("words", line.trim()));
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("words_result", words);
            json.put("words_result_num", words.size());
            // The reply carries only words_result and words_result_num, one entry for each
            // non-blank tesseract line. It lacks the log_id field that every reply of the OCR
            // service includes.
            return gson.toJson(json);
        } finally {
            image.delete();
        }
    }

    private static Map<String, String> projectJson(Project project) {
        Map<String, String> json = new LinkedHashMap<>();
        json.put("id", project.id);
        json.put("name", project.name);
        json.put("addtime", project.addtime);
        return json;
    }

    /** The project, when the user owns it or belongs to its group. */
    private static Project project(String id, String userId) {
        User user = user(userId);
        for (Project project : state.projects) {
            if (user != null && project.id.equals(id)
                    && (project.user_id.equals(user.id) || project.group_id.equals(user.group_id) && !"0".equals(user.group_id))) {
                return project;
            }
        }
        return null;
    }

    private static List<Phone> phones(Project project) {
        List<Phone> rows = new ArrayList<>();
        for (Phone phone : state.phones) {
            if (phone.project_id.equals(project.id)) {
                phone.user_id = project.user_id;
                rows.add(phone);
            }
        }
        return rows;
    }

    /** Called: statuses 1 to 5. */
    private static boolean called(Phone phone) {
        return phone.phone_status.compareTo("1") >= 0 && phone.phone_status.compareTo("5") <= 0 && phone.phone_status.length() == 1;
    }

    private static void resetCalled(Project project) {
        for (Phone phone : phones(project)) {
            if (called(phone)) phone.phone_status = "0";
        }
    }

    public static Phone phone(String id) {
        for (Phone phone : state.phones) {
            if (phone.id.equals(id)) return phone;
        }
        return null;
    }

    private static User user(String id) {
        for (User user : state.users) {
            if (user.id.equals(id)) return user;
        }
        return null;
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }
}
