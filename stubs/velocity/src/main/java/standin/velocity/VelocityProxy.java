// Stand-in for the Velocity proxy (not the real proxy): loads one plug-in with Guice and passes
// plug-in messages from backend servers named on the console (see README).
package standin.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one plug-in as a proxy would. load reads velocity-plugin.json, builds the main class with
 * Guice and fires ProxyInitializeEvent. Console lines then add backend servers with player counts,
 * or pass Base64 plug-in messages from one of them. A message reaches the plug-in only on a
 * channel it registered. Replies the plug-in sends to a server are printed and kept in that
 * server's received list.
 */
public final class VelocityProxy implements ProxyServer, ChannelRegistrar, PluginManager, Scheduler, ProxyConfig {
    static {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
    }

    private final File folder;
    private final PrintStream out;
    private final Map<String, Backend> servers = new LinkedHashMap<>();
    private final Set<String> registered = new HashSet<>();
    private final ExecutorService tasks = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Velocity task");
        thread.setDaemon(true);
        return thread;
    });
    private Object plugin;
    private PluginContainer container;

    public VelocityProxy(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Usage: java -jar velocity-standin-server.jar <plug-in jar> [proxy folder] */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar velocity-standin-server.jar <plugin jar> [proxy folder]");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, VelocityProxy.class.getClassLoader());
        VelocityProxy proxy = new VelocityProxy(new File(args.length > 1 ? args[1] : "run/velocity"), System.out);
        proxy.load(loader);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                try {
                    proxy.run(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("Bad line '" + line.trim() + "': " + e.getMessage());
                }
            }
        }
        System.exit(0);
    }

    /** Starts a proxy whose plug-in comes from the class path, as the tests run it. */
    public static VelocityProxy start(File folder, PrintStream out) throws Exception {
        VelocityProxy proxy = new VelocityProxy(folder, out);
        proxy.load(Thread.currentThread().getContextClassLoader());
        return proxy;
    }

    /** Reads velocity-plugin.json, creates the main class with Guice and initializes it. */
    public void load(ClassLoader loader) throws Exception {
        JsonObject json;
        try (InputStream stream = loader.getResourceAsStream("velocity-plugin.json")) {
            if (stream == null) {
                throw new IllegalArgumentException("The plug-in has no velocity-plugin.json");
            }
            json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        Optional<String> version = Optional.ofNullable(json.get("version")).map(value -> value.getAsString());
        System.setProperty("org.slf4j.simpleLogger.log." + id, "debug");
        Class<?> mainClass = loader.loadClass(json.get("main").getAsString());
        Path dataDirectory = folder.toPath().resolve("plugins").resolve(id);
        PluginDescription description = () -> version;
        container = () -> description;
        plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                // Only these three bindings exist, so a main class that injects anything else
                // Velocity provides, such as PluginContainer or PluginManager, cannot be created
                // here.
                bind(ProxyServer.class).toInstance(VelocityProxy.this);
                bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }
        }).getInstance(mainClass);
        fire(new ProxyInitializeEvent());
    }

    /** Handles one console line. */
    public void run(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "server" -> {
                servers.computeIfAbsent(words[1], Backend::new).players = Integer.parseInt(words[2]);
                out.println("Server " + words[1] + " has " + words[2] + " players online");
            }
            case "message" -> {
                PluginMessageEvent event = message(words[1], words[2], Base64.getDecoder().decode(words[3]));
                out.println(event.getResult().isAllowed() ? "forwarded" : "handled");
            }
            default -> out.println("Unknown console command: " + words[0]);
        }
    }

    /**
     * A backend server sends a plug-in message through the proxy; returns the event after the plug-in saw it.
     * As on Velocity, only a channel registered through the ChannelRegistrar reaches the plug-in.
     */
    public PluginMessageEvent message(String from, String channel, byte[] data) {
        Backend source = servers.get(from);
        if (source == null) {
            throw new IllegalArgumentException("No server " + from);
        }
        ServerConnection connection = () -> source.info;
        ChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
        PluginMessageEvent event = new PluginMessageEvent(connection, identifier, data);
        if (registered.contains(identifier.getId())) {
            fire(event);
        }
        return event;
    }

    public Backend server(String name) {
        return servers.get(name);
    }

    private void fire(Object event) {
        // Only public methods of the main class are searched, so no other listener object ever
        // gets an event here. Each matching method is invoked at once on the calling thread.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
                }
            }
        }
    }

    /** A backend server with a number of players online; it keeps the plug-in messages it was sent. */
    public final class Backend implements RegisteredServer {
        private final ServerInfo info;
        private final List<byte[]> received = new ArrayList<>();
        private int players;

        private Backend(String name) {
            this.info = new ServerInfo(name);
        }

        public List<byte[]> received() {
            return received;
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            // Every entry is the same empty Player, so only the size of this collection means
            // anything.
            return Collections.nCopies(players, new Player() {
            });
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            if (players == 0) {
                return false;
            }
            received.add(data.clone());
            out.println("-> " + info.getName() + " " + identifier.getId() + " " + Base64.getEncoder().encodeToString(data));
            return true;
        }
    }

    @Override
    public void register(ChannelIdentifier... identifiers) {
        for (ChannelIdentifier identifier : identifiers) {
            registered.add(identifier.getId());
            out.println("Channel registered: " + identifier.getId());
        }
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return instance == plugin ? Optional.of(container) : Optional.empty();
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable runnable) {
        // schedule() ignores owner and runs the task once, straight away, on a daemon pool thread;
        // the returned ScheduledTask offers no way to cancel it.
        return () -> {
            tasks.submit(runnable);
            return new ScheduledTask() {
            };
        };
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public int getPlayerCount() {
        return servers.values().stream().mapToInt(server -> server.players).sum();
    }

    @Override
    public ProxyConfig getConfiguration() {
        return this;
    }

    @Override
    public boolean isOnlineMode() {
        // Always offline mode, whatever a real proxy would be configured with.
        return false;
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion("Velocity stand-in", "stand-in", "1.1.0");
    }
}
