/*
 * Picks a message language for each command sender and returns translated, placeholder-filled,
 * color-coded text. The constructor reads and normalizes the "language" config setting. It then
 * loads every supported YAML file from the plugin's data folder, with the bundled copy as
 * defaults. For each message, language() uses the fixed setting, or, when the setting is "auto",
 * maps the player's client locale to a supported code. Keys missing from that file fall back to
 * English and finally to the key itself.
 */
package dev.che1s.papistore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LanguageManager {
    public static final String ENGLISH = "en_us";
    /**
     * These three lookups run once, in declaration order. SPIGOT_LOCALE must stay after
     * PLAYER_SPIGOT, because its finder reads that field and would see null if it were declared
     * earlier.
     */
    private static final Method PLAYER_LOCALE = findPlayerLocaleMethod();
    private static final Method PLAYER_SPIGOT = findPlayerSpigotMethod();
    private static final Method SPIGOT_LOCALE = findSpigotLocaleMethod();
    /**
     * This list sets the load order. Every value resolveLanguage or normalizeLocale can return is
     * in this list, so translations always holds a file for it.
     */
    private static final List<String> SUPPORTED = Collections.unmodifiableList(Arrays.asList(
            "en_us", "zh_cn", "zh_tw", "ja_jp", "ko_kr", "de_de",
            "fr_fr", "es_es", "ru_ru"));

    private final JavaPlugin plugin;
    private final String configuredLanguage;
    /**
     * Keyed by supported code; filled once in the constructor and only read afterwards.
     */
    private final Map<String, YamlConfiguration> translations = new LinkedHashMap<String, YamlConfiguration>();

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        String configured = plugin.getConfig().getString("language", "auto");
        // Normalized here for the unsupported-language warning; e.g. " ZH-TW " becomes "zh_tw".
        this.configuredLanguage = configured == null ? "auto" : configured.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        loadTranslations();
    }

    public String message(CommandSender sender, String key, String... replacements) {
        String language = language(sender);
        // Each file has its bundled copy as defaults, so getString already falls back to the
        // bundled text of the same language before the English check below.
        String value = translations.get(language).getString(key);
        if (value == null) {
            value = translations.get(ENGLISH).getString(key);
        }
        if (value == null) {
            plugin.getLogger().warning("Missing translation key: " + key);
            value = key;
        }
        // Replacements are read as placeholder/value pairs; e.g. ("{amount}", "5") turns "Paid
        // {amount}" into "Paid 5". An odd trailing element is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            value = value.replace(replacements[i], replacements[i + 1]);
        }
        // Turns '&' codes such as "&a" into Minecraft color codes. This runs after placeholders
        // are filled, so '&' codes inside replacement values are converted too.
        return ChatColor.translateAlternateColorCodes('&', value);
    }

    public String language(CommandSender sender) {
        return resolveLanguage(configuredLanguage, senderLocale(sender));
    }

    /**
     * Static and given raw inputs, so the choice can be computed without a plugin. A fixed setting
     * that is not supported, e.g. "pt_br", yields English instead of falling back to the player's
     * locale.
     */
    static String resolveLanguage(String configured, String senderLocale) {
        String setting = configured == null ? "auto" : configured.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (!"auto".equals(setting)) {
            return SUPPORTED.contains(setting) ? setting : ENGLISH;
        }
        return normalizeLocale(senderLocale);
    }

    /**
     * Example: "zh-HK" becomes "zh_hk", which is not listed, starts with "zh_" and contains "hk",
     * so it gives "zh_tw". "en_GB" reduces to "en" and gives "en_us"; "pt_br" reaches the default
     * and gives English.
     */
    static String normalizeLocale(String locale) {
        if (locale == null || locale.trim().isEmpty()) {
            return ENGLISH;
        }
        String value = locale.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (SUPPORTED.contains(value)) {
            return value;
        }
        if (value.startsWith("zh_")) {
            // These are substring checks, so any "zh_" value containing tw, hk, mo or hant maps to
            // "zh_tw", and every other "zh_" value maps to "zh_cn".
            return value.contains("tw") || value.contains("hk")
                    || value.contains("mo") || value.contains("hant")
                    ? "zh_tw" : "zh_cn";
        }
        // A bare code such as "de" has no separator and is used whole.
        int separator = value.indexOf('_');
        String language = separator < 0 ? value : value.substring(0, separator);
        switch (language) {
            case "en":
                return "en_us";
            case "zh":
                return "zh_cn";
            case "ja":
                return "ja_jp";
            case "ko":
                return "ko_kr";
            case "de":
                return "de_de";
            case "fr":
                return "fr_fr";
            case "es":
                return "es_es";
            case "ru":
                return "ru_ru";
            default:
                return ENGLISH;
        }
    }

    /**
     * Console and other non-player senders get null, which normalizeLocale turns into English.
     */
    private String senderLocale(CommandSender sender) {
        if (!(sender instanceof Player)) {
            return null;
        }
        try {
            // Tries Player.getLocale first, then spigot().getLocale when that method is absent or
            // returned null. Any reflective failure yields null and therefore English.
            Object locale = PLAYER_LOCALE == null ? null : PLAYER_LOCALE.invoke(sender);
            if (locale == null && PLAYER_SPIGOT != null && SPIGOT_LOCALE != null) {
                Object spigot = PLAYER_SPIGOT.invoke(sender);
                locale = spigot == null ? null : SPIGOT_LOCALE.invoke(spigot);
            }
            return locale == null ? null : locale.toString();
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Runs once from the constructor. A missing bundled file makes loadBundled throw, so
     * construction fails instead of continuing with a language absent.
     */
    private void loadTranslations() {
        for (String language : SUPPORTED) {
            String resourcePath = "lang/" + language + ".yml";
            File file = new File(new File(plugin.getDataFolder(), "lang"), language + ".yml");
            if (!file.isFile()) {
                // With replace set to false, an existing user copy is kept; only absent files are
                // written out from the jar.
                plugin.saveResource(resourcePath, false);
            }
            YamlConfiguration defaults = loadBundled(resourcePath);
            // The user's file is read even if edited, and setDefaults lets keys it lacks be served
            // from the bundled text.
            YamlConfiguration actual = YamlConfiguration.loadConfiguration(file);
            actual.setDefaults(defaults);
            translations.put(language, actual);
        }
        // Only warns; resolveLanguage already maps the unsupported value to English.
        if (!"auto".equals(configuredLanguage) && !SUPPORTED.contains(configuredLanguage)) {
            plugin.getLogger().warning("Unsupported language: " + configuredLanguage + ", using English.");
        }
    }

    private YamlConfiguration loadBundled(String resourcePath) {
        InputStream input = plugin.getResource(resourcePath);
        if (input == null) {
            throw new IllegalStateException("Missing bundled language file: " + resourcePath);
        }
        // Read as UTF-8 so non-Latin translations decode the same regardless of the platform's
        // default charset.
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read " + resourcePath, exception);
        }
    }

    private static Method findPlayerLocaleMethod() {
        try {
            return Player.class.getMethod("getLocale");
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static Method findPlayerSpigotMethod() {
        try {
            return Player.class.getMethod("spigot");
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Looks up getLocale on whatever type spigot() returns; null when that accessor is absent.
     */
    private static Method findSpigotLocaleMethod() {
        if (PLAYER_SPIGOT == null) {
            return null;
        }
        try {
            return PLAYER_SPIGOT.getReturnType().getMethod("getLocale");
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
