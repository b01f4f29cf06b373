/*
 * Stand-ins for the app's PHP backend and for Gmail's SMTP server, which can't be had here.
 *
 * The backend: the stand-in for it is this class. It answers every call under /MM/ that
 * the app makes, on http (port 80) and https (port 443) of 127.0.0.1, for all the host names that the
 * app names (stubs/hosts points them here). It keeps its users, pictures, logins and messages in
 * memory, and stores values without the doubled apostrophes that the app adds for the real server's SQL.
 *
 * Gmail (smtp.gmail.com): GreenMail, a served mail server, receives the app's mail over SMTP with SSL on
 * 127.0.0.1:465, with the same certificate, and serves each recipient's mailbox over POP3 on
 * 127.0.0.1:110 (any login is taken, as GreenMail does with authentication disabled).
 *
 * Start it on its own: mvn -B test-compile exec:exec@stubs -Dstubs.async=false
 * Usage: java -cp CLASSPATH StubServer KEYSTORE.p12 PASSWORD
 */
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final String[] ACCOUNT_FIELDS = {"firstName", "lastName", "email", "city", "age", "sex", "username",
            "password", "secretQuestion", "secretAnswer", "about"};

    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    final Map<String, String[]> imageTypes = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final List<String[]> logins = new ArrayList<>();
    final List<Map<String, String>> messages = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer();
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/MM/", stub::handle);
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.start();
        }
        System.setProperty("greenmail.tls.keystore.file", args[0]);
        System.setProperty("greenmail.tls.keystore.password", args[1]);
        System.setProperty("greenmail.tls.key.password", args[1]);
        GreenMail mail = new GreenMail(new ServerSetup[] {new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
                new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
        mail.withConfiguration(new GreenMailConfiguration().withDisabledAuthentication());
        mail.start();
        System.out.println("stand-ins listening on 127.0.0.1: backend on 80 and 443, mail on 465 (SMTPS) and 110 (POP3)");
    }

    void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/MM/".length());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] reply;
        int status = 200;
        synchronized (this) {
            if (call.startsWith("uploads/")) {
                reply = uploads.get(call.substring("uploads/".length()));
                if (reply == null) {
                    reply = new byte[0];
                    status = 404;
                }
            } else {
                reply = answer(call, form).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    String answer(String call, Map<String, String> form) {
        String username = form.get("username");
        Map<String, String> user = users.get(username);
        switch (call) {
            case "query_user.php":
                boolean match = user != null && user.get("password").equals(form.get("password"));
                return "{\"user\":[" + (match ? object(user, "username", "password") : "") + "]}";
            case "track_login.php":
                logins.add(new String[] {username, form.get("timeStamp")});
                return "";
            case "query_username.php":
                return "{\"username\":[" + (user != null ? object(user, "username") : "") + "]}";
            case "add_user.php":
                user = new HashMap<>(form);
                user.put("about", null);
                users.put(username, user);
                return "";
            case "register_image_types.php":
                imageTypes.put(username, new String[5]);
                return "";
            case "add_secret_question.php":
                user = users.get(form.get("userName"));
                if (user != null) {
                    user.put("secretQuestion", form.get("secretQuestion"));
                    user.put("secretAnswer", form.get("secretAnswer"));
                }
                return "";
            case "get_account_info.php":
                return "{\"info\":[" + (user != null ? object(user, ACCOUNT_FIELDS) : "") + "]}";
            case "update_about.php":
                if (user != null) {
                    user.put("about", form.get("about"));
                }
                return "";
            case "update_user.php":
                if (user != null) {
                    for (String field : new String[] {"firstName", "lastName", "email", "city", "age", "password", "deviceSerial"}) {
                        user.put(field, form.get(field));
                    }
                }
                return "";
            case "get_image_types.php":
                String[] types = imageTypes.get(username);
                if (types == null) {
                    return "{\"imageTypes\":[]}";
                }
                StringBuilder row = new StringBuilder("{\"imageTypes\":[{");
                for (int i = 0; i < 5; i++) {
                    row.append(i == 0 ? "" : ",").append("\"image").append(i + 1).append("\":").append(quote(types[i]));
                }
                return row.append("}]}").toString();
            case "upload_image.php":
                int number = Integer.parseInt(form.get("imageNumber"));
                String ending = form.get("ending");
                imageTypes.computeIfAbsent(username, name -> new String[5])[number - 1] = ending;
                uploads.put(number + "-" + username + ending, Base64.getDecoder().decode(form.get("image")));
                return "";
            case "get_search_results.php":
                int fromAge = Integer.parseInt(form.get("fromAge"));
                int toAge = Integer.parseInt(form.get("toAge"));
                List<String> found = new ArrayList<>();
                for (Map<String, String> person : users.values()) {
                    int age = Integer.parseInt(person.get("age"));
                    if (person.get("sex").equals(form.get("targetSex")) && age >= fromAge && age <= toAge) {
                        String[] personTypes = imageTypes.get(person.get("username"));
                        String main = personTypes == null ? null : personTypes[0];
                        String fields = object(person, "username", "firstName", "city", "age", "sex", "about");
                        found.add(fields.substring(0, fields.length() - 1) + ",\"mainImageType\":" + quote(main) + "}");
                    }
                }
                return "{\"users\":[" + String.join(",", found) + "]}";
            case "send_message.php":
                Map<String, String> message = new HashMap<>(form);
                message.put("messageId", String.valueOf(messages.size() + 1));
                message.put("opened", "false");
                message.put("deleted", "false");
                message.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                messages.add(message);
                return "";
            case "get_messages.php":
                List<String> inbox = new ArrayList<>();
                for (Map<String, String> each : messages) {
                    if (each.get("recipient").equals(username) && each.get("deleted").equals("false")) {
                        inbox.add(object(each, "messageId", "originator", "messageText", "opened", "deleted", "date_time"));
                    }
                }
                return "{\"messages\":[" + String.join(",", inbox) + "]}";
            case "set_opened.php":
                for (Map<String, String> each : messages) {
                    if (each.get("recipient").equals(form.get("userName"))) {
                        each.put("opened", "true");
                    }
                }
                return "";
            case "delete_inbox_message.php":
                for (Map<String, String> each : messages) {
                    if (each.get("messageId").equals(form.get("messageId"))) {
                        each.put("deleted", "true");
                    }
                }
                return "";
            default:
                return "";
        }
    }

    /** Reads a form-encoded body; the app doubles apostrophes for the real server's SQL, stored here undoubled. */
    static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                String value = URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), value.replace("''", "'"));
            }
        }
        return form;
    }

    static String object(Map<String, String> row, String... fields) {
        StringBuilder json = new StringBuilder("{");
        for (String field : fields) {
            json.append(json.length() > 1 ? "," : "").append(quote(field)).append(':').append(quote(row.get(field)));
        }
        return json.append('}').toString();
    }

    static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder json = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }
}
