// Stand-in for the Paper server (not the real server): a player joined from the console.
package standin.paper;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Stores in a log each message, sound key and plug-in message the player is sent, and prints it
 * with the player's name to the console instead of sending it to a client, unlike Paper; an open
 * dialog is kept only in a field that dialog() and openDialog() read back.
 */
public final class StandinPlayer implements Player {
    private final PaperServer server;
    private final String name;
    private final UUID uniqueId;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private volatile Location location;
    private volatile Dialog dialog;
    private volatile long dialogShownAt;

    StandinPlayer(PaperServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        // The same name always gets the same id, so a player's reports are theirs after a restart.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void tell(String line) {
        log.add(line);
        server.print("[" + name + "] " + line);
    }

    /** Everything this player was sent: messages, sounds and plug-in messages, oldest first. */
    public List<String> log() {
        return log;
    }

    /** The open dialog as printed, or null when none is open. */
    public String dialog() {
        Dialog open = dialog;
        return open == null ? null : String.join("\n", render(open));
    }

    Dialog openDialog() {
        return dialog;
    }

    long dialogShownAt() {
        return dialogShownAt;
    }

    @Override
    public void sendMessage(Component message) {
        tell(plain(message));
    }

    @Override
    public void sendMessage(String message) {
        tell(message.replaceAll("\u00a7.", ""));
    }

    @Override
    public void playSound(Sound sound) {
        tell("sound " + sound.name().asString());
    }

    @Override
    public void showDialog(DialogLike dialogLike) {
        dialog = (Dialog) dialogLike;
        dialogShownAt = System.currentTimeMillis();
        render(dialog).forEach(line -> server.print("[" + name + "] " + line));
    }

    @Override
    public void closeDialog() {
        dialog = null;
    }

    private static List<String> render(Dialog dialog) {
        List<String> lines = new ArrayList<>();
        lines.add("dialog: " + plain(dialog.base().title()));
        dialog.base().body().forEach(body -> plain(body.contents()).lines().forEach(line -> lines.add("  | " + line)));
        for (DialogInput input : dialog.base().inputs()) {
            StringBuilder text = new StringBuilder("  input " + input.key() + " \"" + plain(input.label()) + "\"");
            if (input.options() == null) {
                text.append(" text, max ").append(input.maxLength());
            } else {
                text.append(" options:");
                for (SingleOptionDialogInput.OptionEntry entry : input.options()) {
                    text.append(' ').append(entry.id()).append(entry.initial() ? "*" : "").append("=\"").append(plain(entry.display())).append('"');
                }
            }
            lines.add(text.toString());
        }
        for (int i = 0; i < dialog.type().buttons().size(); i++) {
            lines.add("  button " + (i + 1) + ": " + plain(dialog.type().buttons().get(i).label()));
        }
        return lines;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /** Moves the player when the location's world is loaded; completes with whether it did. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        boolean loaded = target.getWorld() != null && server.getWorld(target.getWorld().getName()) != null;
        if (loaded) {
            location = target;
        }
        // Completes at once, unlike Paper, whose future completes only after the target chunk has
        // loaded and the player has moved.
        return CompletableFuture.completedFuture(loaded);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Checks the channel for the whole server and ignores source, unlike Bukkit, which
        // requires that plug-in itself to be registered for outgoing messages on the channel.
        if (!server.isOutgoing(channel)) {
            throw new IllegalArgumentException("Plugin is not registered to send on channel " + channel);
        }
        tell("plugin message " + channel + " " + Base64.getEncoder().encodeToString(message));
    }
}
