// Stand-in for the Paper server (not the real server): loads one plug-in, runs it on one main
// thread and is driven by console lines (see README).
package standin.paper;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class PaperServer implements Server, BukkitScheduler, PluginManager, Messenger {
    /** After a line, the main thread must have had nothing to run for this long. */
    private static final long QUIET_MILLIS = 100;
    /** An async task running longer than this (a Redis subscription) no longer holds a line up. */
    private static final long LONG_TASK_MILLIS = 1000;

    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        }
    }

    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final ExecutorService main = Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> daemon(runnable, "Async worker"));
    private final AtomicInteger taskIds = new AtomicInteger();
    private final AtomicInteger mainQueued = new AtomicInteger();
    private final Map<Integer, Long> asyncRunning = new ConcurrentHashMap<>();
    private volatile long lastActivity = System.currentTimeMillis();
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commandsByLabel = new HashMap<>();
    private final List<String> consoleLog = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            sendMessage(StandinPlayer.plain(message));
        }

        @Override
        public void sendMessage(String message) {
            consoleLog.add(message);
            print(message.replaceAll("\u00a7.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;

    public PaperServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        world("world");
    }

    /** Usage: java -jar paper-standin-server.jar <plug-in jar> [server folder] */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar paper-standin-server.jar <plugin jar> [server folder]");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, PaperServer.class.getClassLoader());
        PaperServer server = new PaperServer(new File(args.length > 1 ? args[1] : "run/paper"), System.out);
        server.load(loader);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                server.run(line.trim());
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Starts a server whose plug-in comes from the class path, as the tests run it. */
    public static PaperServer start(File folder) throws Exception {
        PaperServer server = new PaperServer(folder, System.out);
        server.load(Thread.currentThread().getContextClassLoader());
        return server;
    }

    /** Reads plugin.yml, creates the main class, gives it its data folder and enables it. */
    public void load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IllegalArgumentException("The plug-in has no plugin.yml");
            }
            description = new PluginDescriptionFile(stream);
        }
        Map<String, PluginCommand> commands = new HashMap<>();
        description.getCommands().forEach((name, settings) -> {
            List<String> aliases = new ArrayList<>();
            Object declared = settings.get("aliases");
            if (declared instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias).toLowerCase()));
            } else if (declared != null) {
                aliases.add(String.valueOf(declared).toLowerCase());
            }
            PluginCommand command = new PluginCommand((String) settings.get("usage"));
            commands.put(name.toLowerCase(), command);
            commandsByLabel.put(name.toLowerCase(), command);
            aliases.forEach(alias -> commandsByLabel.putIfAbsent(alias, command));
        });
        description.getPermissions().forEach((name, settings) -> {
            if ("true".equals(String.valueOf(settings.get("default")))) {
                defaultPermissions.add(name);
            }
        });
        JavaPlugin created = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        created.init(this, description, new File(folder, "plugins/" + description.getName()), commands);
        plugin = created;
        onMain(() -> {
            logger.info("Enabling " + description.getName() + " v" + description.getVersion());
            try {
                created.setEnabled(true);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), e);
                created.setEnabled(false);
            }
        });
        settle();
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Disables the plug-in and ends the server's threads. */
    public void stop() {
        onMain(() -> plugin.setEnabled(false));
        main.shutdownNow();
        async.shutdownNow();
    }

    /** Runs one console line on the main thread, then waits until the server is quiet. */
    public void run(String line) {
        onMain(() -> {
            try {
                handle(line);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Bad line '" + line + "': " + e.getMessage(), e);
            }
        });
        settle();
    }

    public StandinPlayer player(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase());
        }
    }

    /** What was sent to the console sender, oldest first. */
    public List<String> consoleLog() {
        return consoleLog;
    }

    void print(String line) {
        out.println(line);
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "leave" -> {
                synchronized (players) {
                    players.remove(online(words[1]).getName().toLowerCase());
                }
                print(words[1] + " left the game");
            }
            case "op" -> ops.add(words[1].toLowerCase());
            case "perm" -> grants.computeIfAbsent(words[1].toLowerCase(), name -> ConcurrentHashMap.newKeySet()).add(words[2]);
            case "as" -> dispatch(online(words[1]), rest(line, 2), false);
            case "console" -> dispatch(console, rest(line, 1), false);
            case "tab" -> dispatch(words[1].equals("console") ? console : online(words[1]), rest(line, 2), true);
            case "click" -> click(online(words[1]), Integer.parseInt(words[2]), tokens(rest(line, 3)));
            case "move" -> {
                Location location = new Location(world(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        Double.parseDouble(words[5]), words.length > 7 ? Float.parseFloat(words[6]) : 0,
                        words.length > 7 ? Float.parseFloat(words[7]) : 0);
                online(words[1]).teleportAsync(location);
            }
            case "unload" -> worlds.remove(words[1]);
            case "where" -> {
                Location at = online(words[1]).getLocation();
                print(words[1] + " is at " + at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ()
                        + " " + at.getYaw() + " " + at.getPitch());
            }
            case "message" -> {
                StandinPlayer player = online(words[1]);
                byte[] data = Base64.getDecoder().decode(words[3]);
                incoming.getOrDefault(words[2], List.of()).forEach(listener -> listener.onPluginMessageReceived(words[2], player, data));
            }
            default -> print("Unknown console command: " + words[0]);
        }
    }

    /** The text after the first {@code count} words, spaces inside and at its end kept. */
    private static String rest(String line, int count) {
        String rest = line;
        for (int i = 0; i < count; i++) {
            rest = rest.replaceFirst("^\\s*\\S+\\s?", "");
        }
        return rest;
    }

    /** Splits on spaces outside double quotes, dropping the quotes. */
    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    tokens.add(token.toString());
                }
                token.setLength(0);
                any = false;
            } else {
                token.append(c);
                any = true;
            }
        }
        if (any) {
            tokens.add(token.toString());
        }
        return tokens;
    }

    private StandinPlayer online(String name) {
        StandinPlayer player = player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void join(String name) {
        StandinPlayer player = new StandinPlayer(this, name, new Location(world("world"), 0.5, 64, 0.5, 0, 0));
        synchronized (players) {
            if (players.putIfAbsent(name.toLowerCase(), player) != null) {
                throw new IllegalArgumentException(name + " is already online");
            }
        }
        print(name + " joined the game");
        PlayerJoinEvent event = new PlayerJoinEvent(player);
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        logger.log(Level.SEVERE, "Could not pass PlayerJoinEvent to " + listener.getClass().getName(), e);
                    }
                }
            }
        }
    }

    /** Runs a plug-in command, or with {@code tab} prints its tab completions. */
    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        String[] parts = commandLine.replaceFirst("^\\s*/?", "").split(" ", -1);
        PluginCommand command = commandsByLabel.get(parts[0].toLowerCase());
        // A command with no executor set counts as unknown; in Bukkit a plug-in command's executor
        // defaults to its owning plug-in.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (tab) {
            // Only a completer set through setTabCompleter is asked, and with none the result is
            // null; Bukkit then asks an executor that is also a TabCompleter, and failing both
            // offers online player names matching the last word.
            List<String> completions = command.getTabCompleter() == null ? null
                    : command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
            print("tab: " + completions);
            return;
        }
        args = Arrays.stream(args).filter(arg -> !arg.isEmpty()).toArray(String[]::new);
        if (!command.getExecutor().onCommand(sender, command, parts[0], args) && command.getUsage() != null) {
            sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
        }
    }

    /** Presses a button of the player's open dialog with the given input values. */
    private void click(StandinPlayer player, int number, List<String> values) {
        Dialog dialog = player.openDialog();
        if (dialog == null) {
            throw new IllegalArgumentException(player.getName() + " has no dialog open");
        }
        ActionButton button = dialog.type().buttons().get(number - 1);
        Map<String, String> given = new HashMap<>();
        for (String value : values) {
            int eq = value.indexOf('=');
            given.put(value.substring(0, eq), value.substring(eq + 1));
        }
        Map<String, String> response = new HashMap<>();
        for (DialogInput input : dialog.base().inputs()) {
            String value = given.remove(input.key());
            if (input.options() == null) {
                value = value == null ? "" : value;
                if (value.length() > input.maxLength()) {
                    throw new IllegalArgumentException(input.key() + " takes at most " + input.maxLength() + " characters");
                }
            } else if (value == null) {
                value = input.options().stream().filter(SingleOptionDialogInput.OptionEntry::initial).findFirst()
                        .orElse(input.options().get(0)).id();
            } else {
                String chosen = value;
                if (input.options().stream().noneMatch(entry -> entry.id().equals(chosen))) {
                    throw new IllegalArgumentException(input.key() + " has no option " + chosen);
                }
            }
            response.put(input.key(), value);
        }
        if (!given.isEmpty()) {
            throw new IllegalArgumentException("The dialog has no input " + given.keySet());
        }
        player.closeDialog();
        if (button.action() instanceof DialogAction.CustomClickAction action) {
            if (System.currentTimeMillis() - player.dialogShownAt() > action.options().lifetime().toMillis()) {
                print("The button has expired.");
                return;
            }
            DialogResponseView view = response::get;
            action.callback().accept(view, player);
        }
    }

    boolean hasPermission(String name, String permission) {
        // "perm <name> -<permission>" takes a permission away, even one that defaults to true.
        Set<String> granted = grants.getOrDefault(name.toLowerCase(), Set.of());
        // An op holds every permission not taken away with a minus, even one declared with default
        // false; on Bukkit such a permission is not given to ops.
        return !granted.contains("-" + permission) && (ops.contains(name.toLowerCase()) || granted.contains(permission)
                || defaultPermissions.contains(permission));
    }

    boolean isOutgoing(String channel) {
        return outgoing.contains(channel);
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, key -> () -> key);
    }

    /** Runs the task on the main thread and waits for it; on the main thread it just runs. */
    private void onMain(Runnable task) {
        if (Thread.currentThread().getName().equals("Server thread")) {
            task.run();
            return;
        }
        Future<?> done = main.submit(task);
        try {
            done.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the main thread has had nothing to run for a quiet spell and no short async task runs. */
    public void settle() {
        while (true) {
            long now = System.currentTimeMillis();
            boolean busy = mainQueued.get() > 0 || asyncRunning.values().stream().anyMatch(start -> now - start < LONG_TASK_MILLIS);
            if (!busy && now - lastActivity >= QUIET_MILLIS) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private BukkitTask schedule(ExecutorService pool, Runnable task, boolean onMain) {
        int id = taskIds.incrementAndGet();
        if (onMain) {
            mainQueued.incrementAndGet();
        } else {
            asyncRunning.put(id, System.currentTimeMillis());
        }
        try {
            pool.execute(() -> {
                try {
                    task.run();
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Task #" + id + " generated an exception", e);
                } finally {
                    if (onMain) {
                        mainQueued.decrementAndGet();
                    } else {
                        asyncRunning.remove(id);
                    }
                    lastActivity = System.currentTimeMillis();
                }
            });
        } catch (RuntimeException e) {
            if (onMain) {
                mainQueued.decrementAndGet();
            }
            asyncRunning.remove(id);
            throw e;
        }
        return new BukkitTask() {
        };
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The task goes onto the main thread's queue at once and runs as soon as that thread is
        // free; there are no ticks here, whereas Bukkit runs it on the next server tick.
        return schedule(main, task, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(async, task, false);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, so no check that it is enabled, and the listener only
        // ever receives PlayerJoinEvent from join; Bukkit throws when a disabled plug-in
        // registers.
        listeners.add(listener);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // The channel is stored as given; Bukkit validates the channel name and refuses reserved
        // channels.
        outgoing.add(channel);
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean getOnlineMode() {
        // A fixed value here, whereas the real server reports its online-mode setting.
        return false;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
        }
    }

    /** As on Paper: the player with exactly that name, else the shortest name starting with it (case ignored). */
    @Override
    public Player getPlayer(String name) {
        String prefix = name.toLowerCase();
        synchronized (players) {
            return players.values().stream().filter(player -> player.getName().toLowerCase().startsWith(prefix))
                    .min(Comparator.comparingInt(player -> player.getName().length())).orElse(null);
        }
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }
}
