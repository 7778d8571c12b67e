/*
 * Stand-in for the website that mails a forgotten password (it can't be had here). Plain JDK:
 *   java stubs/mailserver/PasswordMailServer.java <port> <outbox folder>
 * For each form POST to /locker_fpw with EMAIL, PW and APP it writes the mail as one file in the
 * outbox and answers "sent"; without a well-formed EMAIL it writes nothing and answers "invalid".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PasswordMailServer {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public static void main(String[] args) throws IOException {
        Path outbox = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/locker_fpw", exchange -> answer(exchange, mail(exchange, outbox)));
        server.start();
        System.out.println("mail stand-in on port " + args[0] + ", outbox " + outbox.toAbsolutePath());
    }

    private static String mail(HttpExchange exchange, Path outbox) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String to = form.get("EMAIL");
        if (to == null || !EMAIL.matcher(to).matches()) {
            return "invalid";
        }
        String app = form.getOrDefault("APP", "");
        String text = "To: " + to + "\nSubject: Your " + app + " password\n\nYour password for " + app
                + " is: " + form.getOrDefault("PW", "") + "\n";
        Files.write(Files.createTempFile(outbox, "mail-", ".txt"), text.getBytes(StandardCharsets.UTF_8));
        return "sent";
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
