// Stand-in for the host server (a Bukkit/Paper Minecraft server), not a game server: it loads every
// plugins/*.jar by its plugin.yml, enables it, ticks the scheduler 20 times a second and reads console
// lines from standard input (join, move, quit, op, as, tab, stop, or a console command).
package dev.che1s.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInServer implements Server, PluginManager {
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final PrintStream out;
    private final World world = () -> "world";
    private final StandInScheduler scheduler = new StandInScheduler();
    private final JavaPluginLoader loader = new JavaPluginLoader(this);
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<String, PluginCommand>();
    private final Set<String> defaultPermissions = new HashSet<String>();
    private final Set<String> operators = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();
    private final List<Registration> registrations = new ArrayList<Registration>();
    private final BlockingQueue<String> console = new LinkedBlockingQueue<String>();
    private volatile boolean running = true;
    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    private StandInServer(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        System.setOut(out);
        System.setErr(out);
        StandInServer server = new StandInServer(out);
        LogManager.getLogManager().reset();
        Logger.getLogger("").addHandler(server.new ConsoleHandler());
        Bukkit.setServer(server);
        server.loadPlugins(new File("plugins"));
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    boolean hasPermission(StandInPlayer player, String permission) {
        // Operators get every permission here, even one whose plugin.yml default is false, and
        // default: op is not read, unlike Bukkit, which gives operators only the permissions that
        // default to true or op.
        return operators.contains(player.getName().toLowerCase(Locale.ROOT)) || defaultPermissions.contains(permission);
    }

    private void loadPlugins(File folder) {
        LOGGER.info("Starting stand-in server");
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Plug-ins load and enable in file-name order, since depend and softdepend are not
            // read, unlike Bukkit, which orders loading by them.
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    loadPlugin(jar);
                } catch (Throwable ex) {
                    LOGGER.log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + folder + "'", ex);
                }
            }
        }
        for (JavaPlugin plugin : new ArrayList<JavaPlugin>(plugins)) {
            enablePlugin(plugin);
        }
        LOGGER.info("Server started; type stop to stop");
    }

    /** plugin.yml is read as plain maps, because permission names hold dots. */
    private void loadPlugin(File file) throws Exception {
        Map<?, ?> yml;
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IllegalStateException("Jar does not contain plugin.yml");
            }
            yml = (Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions()))
                    .load(new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8));
        }
        // Only name, version and main are taken from plugin.yml; its other keys go unread, except
        // the commands and permissions handled below.
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        LOGGER.info("Loading " + description.getFullName());
        JavaPlugin plugin = loader.loadPlugin(file, description);
        if (yml.get("commands") instanceof Map) {
            for (Object name : ((Map<?, ?>) yml.get("commands")).keySet()) {
                // Command aliases, usage and permission in plugin.yml are ignored here, unlike
                // Bukkit, which also registers each alias.
                commands.put(String.valueOf(name).toLowerCase(Locale.ROOT), new PluginCommand(String.valueOf(name), plugin));
            }
        }
        if (yml.get("permissions") instanceof Map) {
            for (Map.Entry<?, ?> permission : ((Map<?, ?>) yml.get("permissions")).entrySet()) {
                Object settings = permission.getValue();
                if (settings instanceof Map && "true".equals(String.valueOf(((Map<?, ?>) settings).get("default")))) {
                    defaultPermissions.add(String.valueOf(permission.getKey()));
                }
            }
        }
        plugins.add(plugin);
    }

    private void run(BufferedReader input) throws InterruptedException {
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = input.readLine()) != null) {
                    console.add(line);
                }
            } catch (Exception ignored) {
                // End of input stops the server, as below.
            }
            console.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (running) {
            String line;
            while (running && (line = console.poll()) != null) {
                try {
                    handleConsoleLine(line);
                } catch (Throwable ex) {
                    LOGGER.log(Level.SEVERE, "Console line failed: " + line, ex);
                }
            }
            scheduler.tick(LOGGER);
            next += TimeUnit.MILLISECONDS.toNanos(50L);
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                TimeUnit.NANOSECONDS.sleep(sleep);
            }
        }
        shutdown();
    }

    private void handleConsoleLine(String line) {
        String[] parts = line.trim().split(" +");
        switch (parts[0].toLowerCase(Locale.ROOT)) {
            case "":
                return;
            case "stop":
                running = false;
                return;
            case "join":
                if (parts.length < 2) {
                    print("Usage: join <name> [locale]");
                } else if (player(parts[1]) != null) {
                    print(parts[1] + " is already online");
                } else {
                    StandInPlayer player = new StandInPlayer(this, parts[1], parts.length > 2 ? parts[2] : "en_us", world);
                    synchronized (players) {
                        players.put(parts[1].toLowerCase(Locale.ROOT), player);
                    }
                    LOGGER.info(player.getName() + " joined the game");
                    callEvent(new PlayerJoinEvent(player, player.getName() + " joined the game"));
                }
                return;
            case "move":
                StandInPlayer moving = onlinePlayer(parts, 5, "move <name> <x> <y> <z>");
                if (moving != null) {
                    // Only the location is replaced; no PlayerMoveEvent is fired, unlike Bukkit
                    // when a player moves.
                    moving.location = new Location(world, Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), Double.parseDouble(parts[4]));
                    print("Moved " + moving.getName() + " to " + parts[2] + " " + parts[3] + " " + parts[4]);
                }
                return;
            case "quit":
                StandInPlayer leaving = onlinePlayer(parts, 2, "quit <name>");
                if (leaving != null) {
                    // No PlayerQuitEvent is fired here, unlike Bukkit, which fires one when a
                    // player leaves.
                    leaving.online = false;
                    synchronized (players) {
                        players.remove(leaving.getName().toLowerCase(Locale.ROOT));
                    }
                    LOGGER.info(leaving.getName() + " left the game");
                }
                return;
            case "op":
                if (parts.length < 2) {
                    print("Usage: op <name>");
                } else {
                    operators.add(parts[1].toLowerCase(Locale.ROOT));
                    print("Made " + parts[1] + " a server operator");
                }
                return;
            case "as":
                StandInPlayer sender = onlinePlayer(parts, 3, "as <name> <command line>");
                if (sender != null) {
                    String command = line.trim().replaceFirst("^as +\\S+ +", "");
                    LOGGER.info(sender.getName() + " issued server command: /" + command);
                    dispatch(sender, command);
                }
                return;
            case "tab":
                String partial = line.replaceFirst("^\\s*tab ?", "");
                CommandSender completing = consoleSender;
                if (parts.length > 2 && "as".equalsIgnoreCase(parts[1])) {
                    completing = onlinePlayer(Arrays.copyOfRange(parts, 1, parts.length), 2, "tab [as <name>] <partial command line>");
                    partial = partial.replaceFirst("^as +\\S+ ?", "");
                }
                if (completing != null) {
                    print("[tab] " + String.join(", ", complete(completing, partial)));
                }
                return;
            default:
                dispatch(consoleSender, line.trim());
        }
    }

    private StandInPlayer onlinePlayer(String[] parts, int minimumParts, String usage) {
        if (parts.length < minimumParts) {
            print("Usage: " + usage);
            return null;
        }
        StandInPlayer player = player(parts[1]);
        if (player == null) {
            print("No player named " + parts[1] + " is online");
        }
        return player;
    }

    private StandInPlayer player(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] split = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        PluginCommand command = commands.get(split[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, split[0], Arrays.copyOfRange(split, 1, split.length));
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** Without a space the command names are completed; after one, the command's own completer. */
    private List<String> complete(CommandSender sender, String partial) {
        String[] split = (partial.startsWith("/") ? partial.substring(1) : partial).split(" ", -1);
        if (split.length == 1) {
            List<String> names = new ArrayList<String>();
            for (String name : commands.keySet()) {
                if (name.startsWith(split[0].toLowerCase(Locale.ROOT))) {
                    names.add(name);
                }
            }
            return names;
        }
        PluginCommand command = commands.get(split[0].toLowerCase(Locale.ROOT));
        return command == null ? Collections.<String>emptyList()
                : command.tabComplete(sender, split[0], Arrays.copyOfRange(split, 1, split.length));
    }

    /**
     * Disables the plug-ins in reverse order. Like a real server, which saves its worlds after that,
     * it then gives the threads named after a plug-in up to 5 seconds to finish their work.
     */
    private void shutdown() throws InterruptedException {
        LOGGER.info("Stopping the server");
        List<JavaPlugin> reversed = new ArrayList<JavaPlugin>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) {
            disablePlugin(plugin);
        }
        long deadline = System.currentTimeMillis() + 5000L;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (JavaPlugin plugin : plugins) {
                long left = deadline - System.currentTimeMillis();
                if (thread.getName().startsWith(plugin.getName()) && left > 0) {
                    thread.join(left);
                }
            }
        }
        LOGGER.info("Server stopped");
        System.exit(0);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.0.0-standin (MC: 1.20.4)";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return Collections.unmodifiableList(new ArrayList<Player>(players.values()));
        }
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here, whereas Bukkit returns the online-mode setting of the server.
        return false;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public void callEvent(Event event) {
        List<Registration> current;
        synchronized (registrations) {
            current = new ArrayList<Registration>(registrations);
        }
        // Handlers run in registration order with no EventPriority ordering or ignoreCancelled
        // check, unlike Bukkit, which sorts handlers by priority.
        for (Registration registration : current) {
            if (registration.method.getParameterTypes()[0].isInstance(event) && registration.plugin.isEnabled()) {
                try {
                    registration.method.invoke(registration.listener, event);
                } catch (Throwable ex) {
                    LOGGER.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                            + " to " + registration.plugin.getDescription().getFullName(), ex);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared by the listener's own class are scanned, unlike Bukkit, which also
        // registers public inherited handler methods.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                synchronized (registrations) {
                    registrations.add(new Registration(plugin, listener, method));
                }
            }
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        loader.enablePlugin(plugin);
    }

    /** Also cancels the plug-in's tasks and drops its listeners, as a real server does. */
    @Override
    public void disablePlugin(Plugin plugin) {
        loader.disablePlugin(plugin);
        scheduler.cancelTasks(plugin);
        synchronized (registrations) {
            registrations.removeIf(registration -> registration.plugin == plugin);
        }
    }

    private static final class Registration {
        private final Plugin plugin;
        private final Listener listener;
        private final Method method;

        private Registration(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
        }
    }

    /** Prints log lines as "[time LEVEL]: [logger name] message", with any stack trace below. */
    private final class ConsoleHandler extends Handler {
        private final Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName();
                String prefix = name == null || name.isEmpty() || "Server".equals(name) ? "" : "[" + name + "] ";
                StringBuilder line = new StringBuilder("[" + new SimpleDateFormat("HH:mm:ss").format(new Date(record.getMillis()))
                        + " " + record.getLevel() + "]: " + prefix + formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append('\n').append(trace.toString().trim());
                }
                return line.toString();
            }
        };

        @Override
        public void publish(LogRecord record) {
            if (isLoggable(record)) {
                print(formatter.format(record));
            }
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void close() {
        }
    }
}
