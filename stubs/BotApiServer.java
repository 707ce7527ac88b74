// Stand-in for the Telegram Bot API server, for running and testing the bot on this machine.
// Run with `java stubs/BotApiServer.java [port]`. It serves /bot<token>/<method> on 127.0.0.1
// and queues each Message JSON that is POSTed to /update as the next update.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BotApiServer {
    private static final List<String> updates = new ArrayList<>();
    private static int messageId = 1000;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", exchange -> {
            updates.add("{\"update_id\":" + (updates.size() + 1) + ",\"message\":" + body(exchange) + "}");
            reply(exchange, "true");
        });
        server.createContext("/bot", exchange -> {
            var path = exchange.getRequestURI().getPath();
            var method = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
            var body = body(exchange);
            if (method.equals("deletewebhook")) {
                reply(exchange, "true");
            } else if (method.equals("getupdates")) {
                Matcher offset = Pattern.compile("\"offset\":(\\d+)").matcher(body);
                // getUpdates answers at once and ignores any timeout, unlike Telegram, which
                // long-polls. A negative offset, which Telegram counts from the end, reads here as
                // no offset.
                int first = offset.find() ? Math.max(Integer.parseInt(offset.group(1)), 1) : 1;
                reply(exchange, "[" + String.join(",", updates.subList(Math.min(first - 1, updates.size()), updates.size())) + "]");
            } else if (method.equals("sendmessage")) {
                System.out.println(body);
                // The result holds only message_id and date, whereas Telegram returns the whole
                // sent Message.
                reply(exchange, "{\"message_id\":" + ++messageId + ",\"date\":0}");
            } else {
                send(exchange, 404, "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}");
            }
        });
        server.start();
        System.out.println("Bot API stand-in listening on 127.0.0.1:" + port);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, String result) throws IOException {
        send(exchange, 200, "{\"ok\":true,\"result\":" + result + "}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        var bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
