/*
 * Tests start-up, help, permissions and argument handling without a database. Each test starts a
 * fresh server in its own temp folder and compares the typed replies with the config's messages.
 * The first test also listens on the plug-in's logger to see that the config is written on the
 * first start and read on the next.
 */
package io.ed.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class PluginTest extends ServerTest {

    @Test
    void firstStartWritesTheConfigAndTheNextReadsItAsEdited() throws Exception {
        List<String> log = new ArrayList<>();
        Logger logger = Logger.getLogger("ForumRegister");
        // Collects each logged message, so the test can check what start-up reported.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        // The first start copies the bundled config; stop runs onDisable, and the next start in
        // the same folder reads the edited file.
        start().stop();
        File config = new File(root, "plugins/ForumRegister/config.yml");
        assertTrue(config.isFile());
        // The replacement starts with a colour code, so the help line shows both the edit and its
        // translation.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("show this help", "&dedited"));
        start();
        logger.removeHandler(handler);

        assertEquals(List.of("Config.yml not found - creating.", "Config.yml found - loading."), log);
        // Line index 2 is the third help line; its & code became the section sign.
        assertTrue(as(ALEX, "/register help").get(2).endsWith(" \u00A77- \u00A7dedited"));
    }

    @Test
    void helpGivesFourColouredLinesBehindThePrefix() throws Exception {
        start();
        List<String> lines = as(ALEX, "/register help");
        assertEquals(List.of(say("help_line1"), say("help_line2"), say("help_line3"), say("help_line4")), lines);
        assertTrue(lines.get(0).startsWith("\u00A78[\u00A7bForum\u00A78] \u00A7e/register register"));
        // Typed without the slash, the command runs as the console, which is refused.
        assertEquals(List.of("Only players can use this command."), server.type("register help"));
    }

    @Test
    void adminHelpIsForOpsOnly() throws Exception {
        start();
        assertEquals(List.of(say("ahelp_line1"), say("ahelp_line2"), say("ahelp_line3")), as(ADMIN, "/register admin"));
        assertEquals(List.of(say("locale_nopermission")), as(ALEX, "/register admin"));
    }

    @Test
    void otherArgumentsGetTheInvalidLengthMessageAndTheHelpHint() throws Exception {
        start();
        // No arguments, one unknown argument and three arguments all get the same two lines.
        for (String command : List.of("/register", "/register foo", "/register a b c")) {
            assertEquals(List.of(say("locale_invalidlength"), say("locale_help")), as(ALEX, command));
        }
    }

    @Test
    void registerEventsRegistersEveryListenerAgainstThePlugin() throws Exception {
        start();
        Listener first = new Listener() { };
        Listener second = new Listener() { };
        // Listeners are registered in the order given, as the list comparison requires.
        Main.registerEvents(plugin, first, second);
        assertEquals(List.of(first, second), server.getPluginManager().getListeners(plugin));
    }
}
