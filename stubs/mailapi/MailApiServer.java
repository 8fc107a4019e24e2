/*
 * Stand-in for the mail API that PictureUploader posts to, which cannot be had here. It takes the
 * upload's JSON (role, name, offerId, mediatorCode, images with name, data-URI content and type),
 * decodes every image and writes each submission into a folder of its own, as the mail it stands
 * for: message.txt with the fields and each photo's description, and the JPEG files. It answers
 * 200, or 400 to a body without those fields.
 *
 * Run: java stubs/mailapi/MailApiServer.java PORT FOLDER
 */
package mailapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MailApiServer {

    private static final String[] FIELDS = {"role", "name", "offerId", "mediatorCode"};
    private static final String JPEG_PREFIX = "data:image/jpeg;base64,";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Mail API stand-in on http://localhost:" + server.getAddress().getPort() + "/, mails in " + args[1]);
    }

    /** Serves on the loopback port given (0 for a free one) and writes the mails into the folder. */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                boolean sent = "POST".equals(exchange.getRequestMethod()) && write(new Json(body).value(), folder);
                answer(exchange, sent ? 200 : 400, sent ? "{\"status\":\"sent\"}" : "{\"error\":\"fields missing\"}");
            } catch (RuntimeException e) {
                answer(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Checks the fields and writes the mail; false when one is missing. */
    private static synchronized boolean write(Object request, File folder) throws IOException {
        if (!(request instanceof Map)) return false;
        Map<?, ?> fields = (Map<?, ?>) request;
        StringBuilder message = new StringBuilder();
        for (String field : FIELDS) {
            if (!(fields.get(field) instanceof String)) return false;
            message.append(field).append(": ").append(fields.get(field)).append('\n');
        }
        if (!(fields.get("images") instanceof List)) return false;
        Map<String, byte[]> files = new LinkedHashMap<>();
        message.append("images:\n");
        for (Object item : (List<?>) fields.get("images")) {
            if (!(item instanceof Map)) return false;
            Map<?, ?> image = (Map<?, ?>) item;
            Object name = image.get("name"), content = image.get("content"), type = image.get("type");
            if (!(name instanceof String) || !(type instanceof String) || !(content instanceof String)
                    || !((String) content).startsWith(JPEG_PREFIX)) return false;
            files.put(new File((String) name).getName(),
                    Base64.getMimeDecoder().decode(((String) content).substring(JPEG_PREFIX.length())));
            message.append(new File((String) name).getName()).append(": ").append(type).append('\n');
        }

        String offerId = new File((String) fields.get("offerId")).getName();
        File mail;
        int n = 0;
        do mail = new File(folder, offerId + "-" + ++n); while (mail.exists());
        if (!mail.mkdirs()) throw new IOException("cannot create " + mail);
        Files.write(new File(mail, "message.txt").toPath(), message.toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(mail, file.getKey()).toPath(), file.getValue());
        }
        return true;
    }

    /** The JSON that the upload sends: objects, arrays, strings, numbers, true, false and null. */
    private static class Json {
        private final String text;
        private int pos = 0;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpaces();
            if (pos >= text.length()) throw new IllegalArgumentException("unexpected end");
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                while (!next('}')) {
                    if (!map.isEmpty()) expect(',');
                    skipSpaces();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (!next(']')) {
                    if (!list.isEmpty()) expect(',');
                    list.add(value());
                }
                return list;
            } else if (c == '"') {
                return string();
            }
            int start = pos;
            while (pos < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
            String word = text.substring(start, pos);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return Double.valueOf(word);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\') {
                    c = text.charAt(pos++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else {
                        c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            pos++;
            return out.toString();
        }

        private boolean next(char c) {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!next(c)) throw new IllegalArgumentException("expected " + c + " at " + pos);
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }
    }
}
