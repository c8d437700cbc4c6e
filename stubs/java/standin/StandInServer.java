/*
 * Stand-in for the Minecraft server that hosts the plug-in (none can be had here), doing the host's
 * part and no more: it loads the plug-in that plugin.yml on the classpath names, enables it, and passes
 * the commands that players type to it. It also stands in for Mojang's profile-names service on
 * loopback, answering with the names that each UUID has logged in under here, oldest first.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {

    private final PluginManager pluginManager = new PluginManager();
    private final File root;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, List<String>> names = new HashMap<>();
    private final List<String> out = new ArrayList<>();
    private HttpServer namesService;
    private JavaPlugin plugin;
    private Player player;

    /** A server whose plug-ins keep their folders under root/plugins. */
    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Loads the plug-in that plugin.yml names, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin enable() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(command, new PluginCommand(command));
        }
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, entry) -> permissionDefaults.put(permission, String.valueOf(entry.get("default"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name), commands);
        plugin.onEnable();
        return plugin;
    }

    /** Starts the names service on the given loopback port (0: any free one), and gives its base address. */
    public String serveNames(int port) throws IOException {
        namesService = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        namesService.createContext("/", exchange -> {
            // <base>/<uuid without dashes>/names
            String[] path = exchange.getRequestURI().getPath().split("/");
            List<String> known = path.length > 1 && path[path.length - 1].equals("names") ? names.get(path[path.length - 2]) : null;
            if (known == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                JsonArray array = new JsonArray();
                for (String name : known) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", name);
                    array.add(entry);
                }
                byte[] body = array.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            exchange.close();
        });
        namesService.start();
        return "http://127.0.0.1:" + namesService.getAddress().getPort() + "/user/profiles/";
    }

    /** Handles one line typed at the console, and gives the lines it printed. */
    public List<String> type(String line) {
        out.clear();
        String[] words = line.trim().split("\\s+");
        try {
            typed(words);
        } catch (RuntimeException e) {
            // As a real server does, a failing command is reported and the server goes on.
            out.add("An internal error occurred: " + e);
        }
        return new ArrayList<>(out);
    }

    private void typed(String[] words) {
        PluginCommand command = commands.get(words[0].replaceFirst("^/", ""));
        if (words[0].equals("login") && words.length >= 3) {
            UUID uuid = UUID.fromString(words[2]);
            List<String> past = names.computeIfAbsent(uuid.toString().replace("-", ""), k -> new ArrayList<>());
            if (past.isEmpty() || !past.get(past.size() - 1).equals(words[1])) {
                past.add(words[1]);
            }
            player = player(words[1], uuid, words.length > 3 && words[3].equals("op"));
            out.add(words[1] + " logged in");
        } else if (command != null) {
            // As on a real server's console, a command typed without its slash runs as the console.
            CommandSender sender = words[0].startsWith("/") ? player : console;
            if (sender == null) {
                out.add("Nobody is logged in: login <name> <uuid> [op]");
            } else {
                // The result is ignored; Bukkit sends the plugin.yml usage when it is false.
                command.getExecutor().onCommand(sender, command, command.getName(), Arrays.copyOfRange(words, 1, words.length));
            }
        } else {
            out.add("Unknown: type login <name> <uuid> [op], a command of the plug-in (without its slash: as the console), or stop");
        }
    }

    /** The console, which holds every permission. */
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.add(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private Player player(String name, UUID uuid, boolean op) {
        return new Player() {
            public UUID getUniqueId() {
                return uuid;
            }

            public String getName() {
                return name;
            }

            public void sendMessage(String message) {
                out.add(message);
            }

            /** As plugin.yml's defaults say; a permission that it does not list is for ops. */
            public boolean hasPermission(String permission) {
                // A permission listed with no default is held as "null" and granted to nobody;
                // Bukkit grants it to ops.
                String allowed = permissionDefaults.getOrDefault(permission, "op");
                // Bukkit also reads other spellings, such as notop or admin.
                return allowed.equals("true") || allowed.equals(op ? "op" : "not op");
            }
        };
    }

    public void stop() {
        plugin.onDisable();
        if (namesService != null) {
            namesService.stop(0);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File("."));
        System.out.println("Names service at " + server.serveNames(Integer.getInteger("names.port", 8765)));
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) {
                server.type(line).forEach(System.out::println);
            }
        }
        server.stop();
    }
}
