/*
 * Checks end to end that the bot greets new group members. The test reads the Bot API port from
 * bot.properties and starts the stub server in a child JVM on that port. It then runs Bot.main and
 * posts two join messages to the stub's /update. Finally it compares the sendMessage bodies that
 * the stub prints, one per line. The private-chat join must yield no greeting, and the supergroup
 * join of two members must yield one HTML-escaped greeting each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.Test;

public class BotTest {
    private static final String ANN = "{\"id\":5,\"is_bot\":false,\"first_name\":\"Ann\"}";
    private static final String JOIN = "{\"message_id\":%d,\"date\":0,\"chat\":{\"id\":%d,\"type\":\"%s\"},\"new_chat_members\":[%s]}";

    @Test(timeout = 60000)
    public void greetsEachMemberWhoJoinsAGroup() throws Exception {
        var properties = new Properties();
        try (var reader = new FileReader("bot.properties")) {
            properties.load(reader);
        }
        // The URL in bot.properties must name its port explicitly, since getPort returns -1 when
        // it has none.
        var port = URI.create(properties.getProperty("bot-api-url")).getPort();
        var stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BotApiServer.java", "" + port)
                .redirectErrorStream(true).start();
        try {
            var lines = new BufferedReader(new InputStreamReader(stub.getInputStream()));
            // This blocks until the stub prints its startup line, so the bot is not started before
            // the server is listening.
            assertTrue(lines.readLine().contains("listening"));
            Bot.main(new String[0]);
            postJoin(port, String.format(JOIN, 3, 42, "private", ANN));
            // The second member's name carries < and &, which the bot must escape because the
            // greeting is sent with parse_mode html.
            postJoin(port, String.format(JOIN, 7, -1001, "supergroup", ANN + "," + ANN.replace("Ann", "A<B&C")));
            // The first printed body must already be the -1001 greeting, so any reply to the
            // private chat would fail here; the 60 s timeout bounds a readLine that never returns.
            assertEquals(greeting("Ann"), lines.readLine());
            assertEquals(greeting("A&lt;B&amp;C"), lines.readLine());
        } finally {
            stub.destroy();
        }
    }

    private static String greeting(String name) {
        // The expected body must match the bot's JSON exactly: field order, chat_id as a string,
        // and the trailing escaped newline.
        return "{\"chat_id\":\"-1001\",\"text\":\"Hello, " + name + "! Welcome to the group.\\n\",\"parse_mode\":\"html\","
                + "\"reply_to_message_id\":7,\"method\":\"sendmessage\"}";
    }

    private static void postJoin(int port, String message) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/update"))
                .POST(HttpRequest.BodyPublishers.ofString(message)).build();
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
    }
}
