// Stand-in for a Bukkit server (see README.md). Run from a folder holding plugins/, it loads each
// plugin jar there, runs a main thread at 20 ticks a second and takes console lines: a command that
// a plugin declares, run as the console; login <name> <ip>; as <name> <command line>; stop.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record Registered(Listener listener, Method method) {
    }

    private final File folder;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            // Every node is granted here; on Bukkit the console is op, so a node whose default is
            // false is still refused.
            return true;
        }
    };

    /** A server whose data lies in folder and whose console prints to out. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the end of input stops the server like a closed console
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.currentTimeMillis() + 50;
            for (String line; (line = lines.poll()) != null; ) {
                try {
                    if (!server.runLine(line)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace(server.out);
                }
            }
            server.tick(1);
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /**
     * Loads the plugin whose plugin.yml the class loader holds: registers its commands and
     * permission defaults, makes plugins/name its data folder and enables it.
     */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        // Only usage is read from each command's entry; Bukkit also honours aliases, description
        // and permission there, so an alias here is an unknown command.
        Map<String, PluginCommand> declared = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, spec) ->
                declared.put(command.toLowerCase(),
                        new PluginCommand(command, spec == null ? null : (String) spec.get("usage"), plugin)));
        commands.putAll(declared);
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((node, spec) ->
                permissionDefaults.put(node, spec == null ? "op" : String.valueOf(spec.get("default"))));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, new File(folder, "plugins/" + name), loader, declared, logger);
        plugins.add(plugin);
        plugin.onEnable();
    }

    /** Runs one console line; false once it has stopped the server. */
    public boolean runLine(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].equals("stop")) {
            plugins.forEach(Plugin::onDisable);
            return false;
        }
        if (words[0].equals("login") || words[0].equals("as")) {
            if (words.length < 3) {
                out.println("Usage: login <name> <ip> | as <name> <command line>");
            } else if (words[0].equals("login")) {
                login(words[1], words[2]);
            } else if (getPlayer(words[1]) == null) {
                out.println(words[1] + " is not online");
            } else {
                dispatch(getPlayer(words[1]), words[2]);
            }
        } else if (!words[0].isEmpty()) {
            dispatch(console, line);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))
                && command.getUsage() != null) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /** Connects a player with the offline-mode UUID of its name and fires PlayerLoginEvent. */
    private void login(String name, String ip) throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new OnlinePlayer(name, uuid);
        PlayerLoginEvent event = new PlayerLoginEvent(player, InetAddress.getByName(ip));
        // Handlers run in the order they were registered here; Bukkit orders them by the priority
        // each @EventHandler gives.
        for (Registered handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                handler.method().invoke(handler.listener(), event);
            }
        }
        if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            online.put(name.toLowerCase(), player);
            out.println(name + " [" + uuid + "] joined");
        } else {
            out.println(name + " [" + uuid + "] was refused: " + event.getResult() + " " + event.getKickMessage());
        }
    }

    /** Advances the main thread by that many ticks, running the tasks that fall due. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due <= currentTick && tasks.remove(task)) {
                    task.runnable.run();
                }
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact name, case ignored, matches here; Bukkit's getPlayer also returns the
        // online player whose name best starts with the given text.
        return online.get(name.toLowerCase());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count here; Bukkit also registers the listener class's own
        // non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new Registered(listener, method));
            }
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        Task scheduled = new Task(task, currentTick + Math.max(1, delay));
        tasks.add(scheduled);
        return scheduled;
    }

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long due;

        private Task(Runnable runnable, long due) {
            this.runnable = runnable;
            this.due = due;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    /** An online player, not op: it has the permissions that plugin.yml gives every player. */
    private final class OnlinePlayer implements Player {
        private final String name;
        private final UUID uuid;

        private OnlinePlayer(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            String given = permissionDefaults.get(node);
            // Only the exact words true and not op grant here; Bukkit also reads other spellings
            // such as notop, !op or TRUE.
            return "true".equals(given) || "not op".equals(given);
        }

        @Override
        public void kickPlayer(String message) {
            online.remove(name.toLowerCase());
            out.println(name + " was kicked: " + message);
        }
    }
}
