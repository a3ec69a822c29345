/*
 * Builds a PlayerSnapshot by rendering each schema column's expression for an online player
 * through PlaceholderAPI, which is reached by reflection. The setPlaceholders method is resolved
 * once per renderer, and the optional Player.getPing once per class. When PlaceholderAPI hands an
 * expression back unchanged, a small set of built-in player placeholders supplies the value
 * instead.
 */
package dev.che1s.papistore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderRenderer {

    /**
     * This is null when the server's Player type has no public no-argument getPing, in which case
     * %player_ping% stays unresolved.
     */
    private static final Method PLAYER_PING = findMethod("getPing");
    private final Logger logger;
    private final Method setPlaceholders;

    public PlaceholderRenderer(final Logger logger) {
        this.logger = logger;
        // Resolving here makes a missing or incompatible PlaceholderAPI fail when the renderer is
        // constructed rather than at the first capture.
        this.setPlaceholders = resolvePlaceholderMethod();
    }

    /**
     * Columns keep the schema's iteration order in a LinkedHashMap. A column named "name" in any
     * case always takes the player's name instead of its expression, and null values become empty
     * strings. The first failing column aborts the whole snapshot with IllegalStateException.
     */
    public PlayerSnapshot capture(final Player player, final FieldSchema fields) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fields.asMap().entrySet()) {
            final String column = field.getKey();
            final String expression = field.getValue();
            try {
                final String value = "name".equalsIgnoreCase(column)
                    ? player.getName()
                    : applyPlaceholders(player, expression);
                values.put(column, value == null ? "" : value);
            } catch (RuntimeException ex) {
                logger.log(Level.SEVERE,
                    "Failed to render PAPI expression for column `" + column + "`", ex);
                throw new IllegalStateException("PAPI expression failed for column " + column, ex);
            }
        }
        return new PlayerSnapshot(player.getUniqueId(), player.getName(), values);
    }

    private String applyPlaceholders(final Player player, final String expression) {
        try {
            // The method is static, hence the null target. A Player argument fits whichever
            // overload was resolved, Player or OfflinePlayer.
            final Object result = setPlaceholders.invoke(null, player, expression);
            final String value = result == null ? "" : result.toString();
            // Output that differs from the input means an expansion handled it. If "%player_x%"
            // comes back unchanged, it falls through to builtInValue, which yields "12.50" for x =
            // 12.5.
            if (!expression.equals(value)) {
                return value;
            }

            final String builtIn = builtInValue(player, expression);
            if (builtIn == null) {
                return value;
            }
            return builtIn;
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot access PlaceholderAPI", ex);
        } catch (InvocationTargetException ex) {
            // Runtime exceptions from an expansion are rethrown unwrapped so capture logs the real
            // cause; checked ones are wrapped.
            final Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("PlaceholderAPI expansion failed", cause);
        }
    }

    /**
     * The Player overload is preferred, with OfflinePlayer as the fallback. If neither exists, the
     * outer catch reports an incompatible version.
     */
    private static Method resolvePlaceholderMethod() {
        try {
            final Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            try {
                return api.getMethod("setPlaceholders", Player.class, String.class);
            } catch (NoSuchMethodException ignored) {
                return api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            }
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("PlaceholderAPI is not installed", ex);
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException("Installed PlaceholderAPI version is not compatible", ex);
        }
    }

    /**
     * The whole expression must equal one of these placeholders, ignoring case. "%PLAYER_NAME%"
     * matches, but "Hi %player_name%" returns null, meaning no built-in value.
     */
    private static String builtInValue(final Player player, final String expression) {
        switch (expression.toLowerCase(Locale.ROOT)) {
            case "%player_name%":
                return player.getName();
            case "%player_uuid%":
                return player.getUniqueId().toString();
            case "%player_world%":
                return player.getWorld().getName();
            case "%player_x%":
                return formatCoordinate(player.getLocation().getX());
            case "%player_y%":
                return formatCoordinate(player.getLocation().getY());
            case "%player_z%":
                return formatCoordinate(player.getLocation().getZ());
            case "%player_ping%":
                return playerPing(player);
            default:
                return null;
        }
    }

    private static String playerPing(final Player player) {
        if (PLAYER_PING == null) {
            return null;
        }
        try {
            final Object ping = PLAYER_PING.invoke(player);
            return ping == null ? null : ping.toString();
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale; -3.456 becomes
     * "-3.46".
     */
    private static String formatCoordinate(final double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static Method findMethod(final String name) {
        try {
            return Player.class.getMethod(name);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
