// Stand-in for a Bukkit server, which can't be had here; not part of the Bukkit API. It loads the
// plug-in that plugin.yml names, the way a server does, and takes typed lines (see README.md).
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    private static final Pattern SAID = Pattern.compile("(\\S+): (.*)");
    private static final Map<String, Player> players = new HashMap<>();
    private static Map<String, Object> commands;
    private static final CommandSender console = new CommandSender("CONSOLE");
    private static JavaPlugin plugin;

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        // Every log, the plug-in's included, shows on the console as "[LEVEL] message".
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<String, Object>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.dataFolder = new File("plugins", (String) description.get("name"));
        plugin.onEnable();

        console.setOp(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            try {
                handle(line);
            } catch (RuntimeException ex) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not handle " + line, ex);
            }
        }
        plugin.onDisable();
    }

    private static void handle(String line) {
        Matcher said = SAID.matcher(line);
        String[] words = line.split(" ");
        if (!said.matches() && (words.length != (words[0].equals("perm") ? 3 : 2)
                || !List.of("join", "op", "perm", "quit").contains(words[0]))) {
            command(console, line);
            return;
        }
        String name = said.matches() ? said.group(1) : words[1];
        if (words[0].equals("join")) {
            players.putIfAbsent(name, new Player(name));
        }
        Player player = players.get(name);
        if (player == null) {
            System.out.println(name + " is not online");
        } else if (said.matches() && said.group(2).startsWith("/")) {
            command(player, said.group(2).substring(1));
        } else if (said.matches()) {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, said.group(2));
            // Handlers run here on the input thread before the line is printed, unlike Bukkit,
            // which fires this event asynchronously for chat that players type.
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                System.out.println(String.format(event.getFormat(), name, said.group(2)));
            }
        } else if (words[0].equals("op")) {
            player.setOp(true);
        } else if (words[0].equals("perm")) {
            player.addPermission(words[2]);
        } else if (words[0].equals("quit")) {
            players.remove(name);
            Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player));
        }
    }

    /** A command that plugin.yml names goes to the plug-in's onCommand. */
    private static void command(CommandSender sender, String line) {
        String[] words = line.split(" ");
        if (commands.containsKey(words[0])) {
            // onCommand's result is ignored here, unlike Bukkit, which sends the sender the
            // command's usage from plugin.yml when onCommand returns false.
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command");
        }
    }
}
