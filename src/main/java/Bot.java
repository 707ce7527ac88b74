import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.telegram.telegrambots.ApiContextInitializer;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

/**
 * Telegram long-polling bot that greets people who join a group or supergroup, replying to the
 * join message with a greeting built from a text template.
 */
public class Bot extends TelegramLongPollingBot {
    private String botUsername;
    private String template;
    private String botToken;

    @Override
    public String getBotUsername() {
        return botUsername;
    }

    @Override
    public String getBotToken() {
        return botToken;
    }

    /**
     * Private, so instances come only from main, which supplies the options, credentials and
     * template text loaded from files in the working directory.
     */
    private Bot(DefaultBotOptions options, String botUsername, String botToken, String template) {
        super(options);
        this.botUsername = botUsername;
        this.botToken = botToken;
        this.template = template;
    }

    /**
     * Reads key=value pairs from the given file; any failure, including a missing file, prints the
     * error and ends the process with status 1, so callers never get null back.
     */
    private static Properties loadProperties(String filename) {
        var properties = new Properties();
        try (var reader = new FileReader(filename)) {
            properties.load(reader);
            return properties;
        } catch (Exception e) {
            System.err.println("Unable to load " + filename + '\n' + e);
            System.exit(1);
            return null;
        }
    }

    public static void main(String[] args) {
        var properties = loadProperties("bot.properties");
        // A key absent from the file yields null here; no default is applied for the username or
        // token.
        var botUsername = properties.getProperty("bot-username");
        var botToken = properties.getProperty("bot-token");
        var botApiUrl = properties.getProperty("bot-api-url");
        var options = new DefaultBotOptions();
        // Points the bot at another Bot API server, such as the stand-in in stubs/.
        if (botApiUrl != null) {
            options.setBaseUrl(botApiUrl);
        }

        String template = null;
        try {
            // The bytes are decoded with the platform default charset, and the whole file becomes
            // the greeting template.
            template = new String(Files.readAllBytes(Paths.get("hello-message.txt")));
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
        // The library's API context must be initialised before TelegramBotsApi is constructed and
        // the bot registered.
        ApiContextInitializer.init();
        TelegramBotsApi api = new TelegramBotsApi();
        try {
            // Registration starts long polling; if it fails, the stack trace is printed and main
            // returns without a nonzero exit status.
            api.registerBot(new Bot(options, botUsername, botToken, template));
            System.out.println("bot started");
        } catch (TelegramApiException e) {
            e.printStackTrace();
        }
    }

    // The greeting is sent with HTML parse mode, so user-supplied text must be escaped.
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // Ampersands are replaced first so the "&" in the entities added for "<" and ">" is not
        // escaped again; "A<B" becomes "A&lt;B", not "A&amp;lt;B".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void onUpdateReceived(Update update) {
        if (update.hasMessage()) {
            var message = update.getMessage();
            // One join message can list several users, so each new member gets a separate
            // greeting.
            if ((message.isSuperGroupMessage() || message.isGroupMessage()) && message.getNewChatMembers() != null) {
                for (User user : message.getNewChatMembers()) {
                    var name = escapeHtml(user.getFirstName());
                    // Every "%name%" in the template is replaced; with template "Hi %name%!" and
                    // first name "A<B", the text becomes "Hi A&lt;B!".
                    var response = template.replace("%name%", name);
                    SendMessage sendMessage = new SendMessage().setChatId(message.getChatId()).setText(response)
                            .setReplyToMessageId(message.getMessageId()).setParseMode("html");

                    try {
                        // A failed send is only logged, so the loop goes on to greet the remaining
                        // members.
                        execute(sendMessage);
                    } catch (TelegramApiException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
