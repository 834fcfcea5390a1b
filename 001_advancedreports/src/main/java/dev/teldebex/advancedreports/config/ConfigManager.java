/*
 * Loads and holds the plugin's settings: the main config.yml, one language file chosen by the
 * language setting, and the discord, multi-server and bug-report module files. It serves typed
 * getters and MiniMessage-formatted messages from them. reload writes any bundled files that are
 * missing, migrates legacy keys in the main config and fills in default values the server's files
 * lack, without overwriting values already set. Main-config getters read the live plugin config on
 * every call, while the language file and modules are snapshots replaced only by reload.
 */
package dev.teldebex.advancedreports.config;

import dev.teldebex.advancedreports.AdvancedReports;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    /**
     * Placeholder values are parsed with only the color, decoration, gradient, rainbow and reset
     * tags, so any other tag written inside an inserted value, such as a click or hover tag, takes
     * no effect.
     */
    private static final MiniMessage PLACEHOLDER_MINI_MESSAGE = MiniMessage.builder()
            .tags(TagResolver.resolver(
                    StandardTags.color(),
                    StandardTags.decorations(),
                    StandardTags.gradient(),
                    StandardTags.rainbow(),
                    StandardTags.reset()
            ))
            .build();

    private final AdvancedReports plugin;
    private final MiniMessage miniMessage;
    private YamlConfiguration langConfig;
    /**
     * Filled by loadModule during reload; a name is absent when its file could not be created, so
     * getModule can return null.
     */
    private final Map<String, YamlConfiguration> modules = new HashMap<>();

    public ConfigManager(AdvancedReports plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        reload();
    }

    public void reload() {
        // saveDefaultConfig writes config.yml only when it does not exist yet; reloadConfig then
        // loads the file from disk so that migration works on its current contents.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        migrateAndMergeMainConfig();

        // Ensure all language files exist
        String[] langs = {"de", "en", "es", "fr"};
        for (String lang : langs) {
            ensureYamlResource("lang/" + lang + ".yml", new File(plugin.getDataFolder(), "lang/" + lang + ".yml"));
        }

        // Load Language
        String lang = plugin.getConfig().getString("language", "en");
        File langFile = new File(plugin.getDataFolder(), "lang/" + lang + ".yml");
        // An unknown language code, such as 'it' with no lang/it.yml, falls back to English.
        if (!langFile.exists()) {
            langFile = new File(plugin.getDataFolder(), "lang/en.yml");
        }
        langConfig = YamlConfiguration.loadConfiguration(langFile);

        // Load Modules
        modules.clear();
        loadModule("discord");
        loadModule("multi-server");
        loadModule("bug-report");
    }

    private void migrateAndMergeMainConfig() {
        InputStream defaultStream = plugin.getResource("config.yml");
        if (defaultStream == null) {
            plugin.getLogger().severe("Bundled config.yml is missing; configuration migration was skipped.");
            return;
        }

        YamlConfiguration defaults;
        try (InputStreamReader reader = new InputStreamReader(defaultStream, StandardCharsets.UTF_8)) {
            defaults = YamlConfiguration.loadConfiguration(reader);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load bundled config.yml", e);
            return;
        }

        MainConfigMigration migration = migrateMainConfig(plugin.getConfig(), defaults);

        if (migration.migratedReasons() > 0) {
            plugin.getLogger().info("Migrated " + migration.migratedReasons() + " legacy report reasons to reports.reasons.");
        }
        if (migration.changed()) {
            plugin.saveConfig();
        }
    }

    static MainConfigMigration migrateMainConfig(FileConfiguration config, YamlConfiguration defaults) {
        // Legacy reasons are migrated before hasConfiguredReasons is checked, so migrated reasons
        // count as configured and keep the bundled default reasons from being added beside them.
        int migratedReasons = migrateLegacyReasons(config, defaults);
        boolean changed = migratedReasons > 0;
        changed |= copyLegacyValue(config, "reports.notify-staff", "notifications.notify-staff");
        changed |= copyLegacyValue(config, "reports.notify-sound", "notifications.notify-sound");
        boolean preserveConfiguredReasons = hasConfiguredReasons(config);
        // If the server already has any reason under reports.reasons, every default reason is
        // skipped, so a deleted default reason is not brought back. The bundled reasons are merged
        // in only when no reasons exist at all.
        changed |= mergeMissingValues(config, defaults, preserveConfiguredReasons ? "reports.reasons." : null);
        return new MainConfigMigration(changed, migratedReasons);
    }

    static boolean mergeMissingValues(ConfigurationSection config, ConfigurationSection defaults) {
        return mergeMissingValues(config, defaults, null);
    }

    private static boolean mergeMissingValues(
            ConfigurationSection config,
            ConfigurationSection defaults,
            String preservedPrefix
    ) {
        boolean changed = false;
        // getKeys(true) lists every nested path. Sections are skipped so that only leaf values are
        // copied, which fills in missing keys inside an existing section without replacing it. For
        // example, a config with reports.cooldown set but no reports.max-detail-length gains only
        // the latter.
        for (String path : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(path)) {
                continue;
            }
            if (preservedPrefix != null && path.startsWith(preservedPrefix)) {
                continue;
            }
            if (!config.isSet(path)) {
                config.set(path, defaults.get(path));
                changed = true;
            }
        }
        return changed;
    }

    private static int migrateLegacyReasons(FileConfiguration config, YamlConfiguration defaults) {
        // Runs only while the old top-level reasons key is still a list; that list is left in
        // place.
        if (!config.isList("reasons")) {
            return 0;
        }

        ConfigurationSection currentReasons = config.getConfigurationSection("reports.reasons");
        Set<String> configuredDisplayNames = new HashSet<>();
        if (currentReasons != null) {
            for (String key : currentReasons.getKeys(false)) {
                // Display names are compared lower-cased with Locale.ROOT, so a legacy 'Spam'
                // matches an existing reason shown as 'spam' and is not added twice. Each migrated
                // name also joins the set, so duplicates within the legacy list are skipped as
                // well.
                configuredDisplayNames.add(currentReasons.getString(key + ".display-name", key).toLowerCase(Locale.ROOT));
            }
        }

        ConfigurationSection defaultReasons = defaults.getConfigurationSection("reports.reasons");
        int migrated = 0;
        for (String displayName : config.getStringList("reasons")) {
            if (displayName == null || displayName.isBlank()
                    || configuredDisplayNames.contains(displayName.toLowerCase(Locale.ROOT))) {
                continue;
            }

            // A legacy name matching a bundled default reason reuses that default's key and its
            // request-location flag. Any other name gets a key derived from its text, with
            // request-location set to false.
            String defaultKey = findDefaultReasonKey(defaultReasons, displayName);
            String baseKey = defaultKey != null
                    ? defaultKey
                    : createReasonKey(displayName);
            String reasonKey = uniqueReasonKey(config, baseKey);
            String path = "reports.reasons." + reasonKey;
            config.set(path + ".display-name", displayName);
            config.set(
                    path + ".request-location",
                    defaultKey != null && defaultReasons.getBoolean(defaultKey + ".request-location", false)
            );
            configuredDisplayNames.add(displayName.toLowerCase(Locale.ROOT));
            migrated++;
        }
        return migrated;
    }

    private static String findDefaultReasonKey(ConfigurationSection defaultReasons, String displayName) {
        if (defaultReasons == null) {
            return null;
        }

        for (String key : defaultReasons.getKeys(false)) {
            if (displayName.equalsIgnoreCase(defaultReasons.getString(key + ".display-name", key))) {
                return key;
            }
        }
        return null;
    }

    private static String createReasonKey(String displayName) {
        // Keeps only letters, digits, underscores and hyphens, so 'Kill Aura!' becomes 'KillAura';
        // a name with none of these, such as '!!!', becomes 'Reason'.
        String key = displayName.replaceAll("[^A-Za-z0-9_-]", "");
        return key.isEmpty() ? "Reason" : key;
    }

    private static String uniqueReasonKey(FileConfiguration config, String baseKey) {
        String key = baseKey;
        int suffix = 2;
        // Appends 2, 3 and so on until the key is free: if KillAura and KillAura2 exist, the
        // result is KillAura3.
        while (config.isSet("reports.reasons." + key)) {
            key = baseKey + suffix++;
        }
        return key;
    }

    private static boolean copyLegacyValue(FileConfiguration config, String oldPath, String newPath) {
        // The old value is copied only while the new path is unset, so a value already at the new
        // path wins; the old key is not removed.
        if (!config.isSet(newPath) && config.isSet(oldPath)) {
            config.set(newPath, config.get(oldPath));
            return true;
        }
        return false;
    }

    private static boolean hasConfiguredReasons(FileConfiguration config) {
        ConfigurationSection reasons = config.getConfigurationSection("reports.reasons");
        return reasons != null && !reasons.getKeys(false).isEmpty();
    }

    record MainConfigMigration(boolean changed, int migratedReasons) {
    }

    private void loadModule(String name) {
        File file = new File(plugin.getDataFolder(), "modules/" + name + ".yml");
        ensureYamlResource("modules/" + name + ".yml", file);
        if (file.exists()) {
            modules.put(name, YamlConfiguration.loadConfiguration(file));
        }
    }

    private void ensureYamlResource(String resourcePath, File targetFile) {
        // A missing file is copied whole from the bundled resource and not merged, since it
        // already holds every default. Failures are logged rather than thrown, so reload carries
        // on with the remaining files.
        if (!targetFile.exists()) {
            File parent = targetFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try {
                plugin.saveResource(resourcePath, false);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to create " + resourcePath, e);
            }
            return;
        }

        // For an existing file, keys that the bundled copy has and the file lacks are added, and
        // the file is written only when something was added; without a bundled copy nothing
        // happens.
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream == null) {
                return;
            }
            YamlConfiguration current = YamlConfiguration.loadConfiguration(targetFile);
            YamlConfiguration defaults;
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                defaults = YamlConfiguration.loadConfiguration(reader);
            }
            if (mergeMissingValues(current, defaults)) {
                current.save(targetFile);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update " + resourcePath, e);
        }
    }

    public YamlConfiguration getModule(String name) {
        return modules.get(name);
    }

    public int getCooldownSeconds() {
        return plugin.getConfig().getInt("reports.cooldown", 300);
    }

    public int getMaxDetailLength() {
        return plugin.getConfig().getInt("reports.max-detail-length", 500);
    }

    public boolean isNotifyStaff() {
        return plugin.getConfig().getBoolean("notifications.notify-staff", true);
    }

    public String getNotifySound() {
        return plugin.getConfig().getString("notifications.notify-sound", "entity.experience_orb.pickup");
    }

    public boolean isRequestLocation(String reasonKey) {
        return plugin.getConfig().getBoolean("reports.reasons." + reasonKey + ".request-location", false);
    }

    public String getReasonDisplayName(String reasonKey) {
        return plugin.getConfig().getString("reports.reasons." + reasonKey + ".display-name", reasonKey);
    }

    public Set<String> getReasonKeys() {
        ConfigurationSection reasons = plugin.getConfig().getConfigurationSection("reports.reasons");
        // Returns the first-level reason ids, or an immutable empty set when there is no reasons
        // section.
        return reasons == null ? Set.of() : reasons.getKeys(false);
    }

    public Component getMessage(String key, TagResolver... resolvers) {
        // The prefix is always prepended, and any <prefix> tag inside the message is removed so
        // the prefix appears only once.
        String prefix = langConfig.getString("prefix", "<gradient:#6366f1:#a855f7><bold>AdvancedReports</bold></gradient> <dark_gray>»</dark_gray> ");
        String message = langConfig.getString(key, "<red>Missing message: " + key);
        message = message.replace("<prefix>", "");
        return miniMessage.deserialize(prefix + message, TagResolver.resolver(resolvers));
    }

    /**
     * Gets a message WITHOUT prepending the prefix - useful when you need the raw component.
     */
    public Component getRawMessage(String key, TagResolver... resolvers) {
        String prefix = langConfig.getString("prefix", "<gradient:#6366f1:#a855f7><bold>AdvancedReports</bold></gradient> <dark_gray>»</dark_gray> ");
        String message = langConfig.getString(key, "<red>Missing message: " + key);
        // Unlike getMessage, the prefix appears only where the message itself contains a <prefix>
        // tag.
        message = message.replace("<prefix>", prefix);
        return miniMessage.deserialize(message, TagResolver.resolver(resolvers));
    }

    /**
     * Parses a raw MiniMessage string into a component. Supports <prefix> macro.
     */
    public Component parse(String miniMessageString) {
        String prefix = langConfig.getString("prefix", "<gradient:#6366f1:#a855f7><bold>AdvancedReports</bold></gradient> <dark_gray>»</dark_gray> ");
        // Only the <prefix> macro is expanded; unlike getMessage, no placeholder resolvers are
        // applied.
        return miniMessage.deserialize(miniMessageString.replace("<prefix>", prefix));
    }

    public static TagResolver placeholder(String key, String value) {
        // A null value is inserted as the literal text 'null'. The value becomes a finished
        // component, so it cannot close or change tags in the surrounding message.
        return Placeholder.component(key,
                PLACEHOLDER_MINI_MESSAGE.deserialize(value != null ? value : "null"));
    }

    public MiniMessage getMiniMessage() {
        return miniMessage;
    }

    /**
     * Returns the raw string value from the language config without MiniMessage parsing.
     */
    public String getRawString(String key) {
        // A missing key returns the key itself, so missing entries show up as their key text.
        return langConfig.getString(key, key);
    }

    public String getRawString(String key, String def) {
        return langConfig.getString(key, def);
    }

    public String getServerName() {
        return plugin.getConfig().getString("server-name", "UnknownServer");
    }
}
