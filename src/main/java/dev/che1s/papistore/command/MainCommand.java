/*
 * Runs the /mydata and /papistore commands and their tab completion. /mydata needs its own
 * permission and a player sender; it refreshes that player's row and then shows it. /papistore
 * needs the admin permission and picks a branch from the lowercased first argument. A subcommand
 * with too few arguments, or an unknown one, prints the usage lines instead. Service calls return
 * CompletableFutures whose callbacks reach the sender only through later, report or an explicit
 * runForSender, while send itself writes at once. Tab completion follows the same argument shape,
 * filtered by the case-insensitive prefix of the last word.
 */
package dev.che1s.papistore.command;

import dev.che1s.papistore.DatabaseSettings;
import dev.che1s.papistore.MigrationResult;
import dev.che1s.papistore.OperationResult;
import dev.che1s.papistore.PapiStorePlugin;
import dev.che1s.papistore.PlayerDataService;
import dev.che1s.papistore.PlayerQueryResult;
import dev.che1s.papistore.PlayerRefreshService;
import dev.che1s.papistore.StoredPlayerData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Executor and tab completer of /papistore and /mydata. Results arrive on the database thread, so
 * every message about them is sent through the refresh service's runForSender.
 */
public final class MainCommand implements CommandExecutor, TabCompleter {
    private static final String ADMIN_PERMISSION = "papistore.admin";
    private static final String MYDATA_PERMISSION = "papistore.mydata";
    /**
     * Offered in this order when completing the first argument, so the prefix "re" yields
     * "refresh, reload".
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("add", "query", "refresh", "reload", "migrate");
    /**
     * Lowercase names that storageType turns into DatabaseSettings.Type constants after
     * uppercasing them.
     */
    private static final List<String> STORAGE_TYPES = Arrays.asList("mysql", "sqlite");
    private final PapiStorePlugin plugin;

    public MainCommand(PapiStorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /mydata is handled before the admin check, so a sender with only the mydata permission
        // can use it.
        if ("mydata".equalsIgnoreCase(command.getName())) {
            if (!sender.hasPermission(MYDATA_PERMISSION)) {
                send(sender, "no-permission");
            } else if (!(sender instanceof Player)) {
                send(sender, "players-only");
            } else {
                myData((Player) sender);
            }
            // Returning true on every path means Bukkit never prints the plugin.yml usage; usage
            // text comes from the language messages instead.
            return true;
        }
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            send(sender, "no-permission");
            return true;
        }
        // With no arguments the subcommand is "", which matches no branch and falls through to the
        // usage lines.
        final String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if ("query".equals(subcommand) && args.length >= 2) {
            final String identifier = args[1];
            plugin.getPlayerDataService().query(identifier).thenAccept(result ->
                plugin.getRefreshService().runForSender(sender, () -> showQuery(sender, identifier, result)));
        } else if ("add".equals(subcommand) && args.length >= 3) {
            // Every word from the fourth argument on becomes the display name, joined by single
            // spaces. For example, "add online %server_online% Players online" gives column
            // online, placeholder %server_online% and display name "Players online". With exactly
            // three arguments the display name is null.
            final String displayName = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : null;
            // The sender's language is passed along so the display name is stored under that
            // language code; {column} in the success message is the column as typed.
            report(sender, plugin.getPlayerDataService().addField(args[1], args[2],
                plugin.getLanguageManager().language(sender), displayName), "add", "{column}", args[1]);
        } else if ("refresh".equals(subcommand)) {
            // The online collection is read once, so the {count} in the success message is its
            // size when the command ran.
            final Collection<? extends Player> online = plugin.getServer().getOnlinePlayers();
            final PlayerRefreshService refresh = plugin.getRefreshService();
            // A second argument limits the refresh to that one column; any further arguments are
            // ignored.
            report(sender, args.length > 1 ? refresh.refreshColumnInBatches(online, args[1]) : refresh.refreshAllInBatches(online),
                "refresh", "{count}", String.valueOf(online.size()));
        } else if ("reload".equals(subcommand)) {
            report(sender, plugin.reloadPluginState(), "reload");
        } else if ("migrate".equals(subcommand) && args.length >= 3) {
            migrate(sender, args);
        } else {
            // Covers no arguments, unknown subcommands and known subcommands that lack required
            // arguments, such as "query" with no identifier.
            for (String key : Arrays.asList("usage-header", "usage-query", "usage-add", "usage-refresh", "usage-reload", "usage-migrate")) {
                send(sender, key);
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Non-admins and /mydata get no suggestions at all.
        if ("mydata".equalsIgnoreCase(command.getName()) || !sender.hasPermission(ADMIN_PERMISSION)) {
            return Collections.emptyList();
        }
        // Bukkit passes the word being typed as the last element, which is empty right after a
        // space, so args[0] exists here.
        final String subcommand = args[0].toLowerCase(Locale.ROOT);
        final List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && "refresh".equals(subcommand)) {
            options.addAll(plugin.getPlayerDataService().currentFields().columnNames());
        } else if (args.length == 2 && "query".equals(subcommand)) {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                options.add(player.getName());
            }
        } else if (args.length <= 3 && "migrate".equals(subcommand)) {
            options.addAll(STORAGE_TYPES);
        } else if (args.length == 4 && "migrate".equals(subcommand)) {
            options.add("confirm");
        }
        // An empty prefix keeps every option; otherwise both sides are lowercased, so "MYSQL s"
        // still completes to sqlite.
        final String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(prefix));
        return options;
    }

    /**
     * Refreshes the player's own row first, within the cooldown; a successful refresh is followed
     * by the same view that query gives.
     */
    private void myData(Player player) {
        // The request either reports a cooldown, with the time remaining, or carries a future for
        // the refresh it started.
        final PlayerRefreshService.RefreshRequest request = plugin.getRefreshService().request(player, true);
        if (request.isCoolingDown()) {
            // Rounded up, so 1 ms left still reads as 1 second.
            send(player, "mydata-cooldown", "{seconds}", String.valueOf((request.getRemainingCooldownMillis() + 999L) / 1000L));
            return;
        }
        // The refresh future completes off the server thread, so the failure message goes through
        // later rather than send.
        request.getFuture().thenAccept(result -> {
            if (!result.isSuccess()) {
                later(player, "mydata-failed", "{reason}", result.getFailureReason());
                return;
            }
            // The lookup uses the uuid string; the player's current name is used only as the
            // identifier in the not-found message.
            plugin.getPlayerDataService().query(player.getUniqueId().toString()).thenAccept(query ->
                plugin.getRefreshService().runForSender(player, () -> showQuery(player, player.getName(), query)));
        });
    }

    /**
     * Runs on the sender's thread through runForSender. A failed query takes precedence over
     * not-found, and only a found result is printed field by field.
     */
    private void showQuery(CommandSender sender, String identifier, PlayerQueryResult result) {
        if (result.isFailure()) {
            send(sender, "query-failed", "{reason}", result.getFailureReason());
            return;
        }
        if (!result.isFound()) {
            send(sender, "query-not-found", "{player}", identifier);
            return;
        }
        final StoredPlayerData data = result.getPlayerData();
        final PlayerDataService playerData = plugin.getPlayerDataService();
        final String language = plugin.getLanguageManager().language(sender);
        send(sender, "query-header", "{name}", data.getPlayerName());
        send(sender, "query-uuid", "{uuid}", data.getUniqueId().toString());
        send(sender, "query-updated", "{updated}", data.getUpdatedAt());
        // Fields are printed in the iteration order of the stored values map, each labelled with
        // its display name in the sender's language.
        for (Map.Entry<String, String> value : data.getValues().entrySet()) {
            // The name is already in the header line.
            if (!"name".equalsIgnoreCase(value.getKey())) {
                send(sender, "query-field", "{field}", playerData.getDisplayName(value.getKey(), language), "{value}", value.getValue());
            }
        }
    }

    /**
     * Called only with at least three arguments. A fourth argument other than "confirm" (in any
     * case) gives usage, and arguments beyond the fourth are ignored.
     */
    private void migrate(CommandSender sender, String[] args) {
        final DatabaseSettings.Type source = storageType(args[1]);
        final DatabaseSettings.Type target = storageType(args[2]);
        final boolean confirm = args.length > 3 && "confirm".equalsIgnoreCase(args[3]);
        if (source == null || target == null || (args.length > 3 && !confirm)) {
            send(sender, "usage-migrate");
            return;
        }
        // A player is known by uuid, any other sender (the console) by name.
        final String senderKey = sender instanceof Player ? ((Player) sender).getUniqueId().toString() : sender.getName();
        // The sender key ties a prepared migration to whoever prepared it; a confirm from a
        // different sender finds nothing pending.
        final CompletableFuture<MigrationResult> future = confirm
            ? plugin.getMigrationService().confirm(senderKey, source, target)
            : plugin.getMigrationService().prepare(senderKey, source, target);
        // Any status other than the three named ones is reported as "no pending migration".
        future.thenAccept(result -> plugin.getRefreshService().runForSender(sender, () -> {
            switch (result.getStatus()) {
                case NEEDS_CONFIRM:
                    // The suggested confirm command is rebuilt from the parsed types in lowercase,
                    // so "migrate SQLite mysql" suggests "/papistore migrate sqlite mysql
                    // confirm".
                    send(sender, "migrate-confirm", "{rows}", String.valueOf(result.getTargetRows()), "{target}", typeName(target),
                        "{command}", "/papistore migrate " + typeName(source) + " " + typeName(target) + " confirm");
                    break;
                case COMPLETED:
                    send(sender, "migrate-completed", "{source}", typeName(result.getSource()), "{target}", typeName(result.getTarget()));
                    break;
                case FAILED:
                    send(sender, "migrate-failed", "{reason}", result.getFailureReason());
                    break;
                default:
                    send(sender, "migrate-no-pending");
            }
        }));
    }

    /**
     * Sends "<prefix>-success" or "<prefix>-failed" with the reason once the operation completes.
     */
    private void report(CommandSender sender, CompletableFuture<OperationResult> future, String prefix, String... replacements) {
        // The caller's replacements are used only for the success message; a failure message
        // carries just {reason}.
        future.thenAccept(result -> {
            if (result.isSuccess()) {
                later(sender, prefix + "-success", replacements);
            } else {
                later(sender, prefix + "-failed", "{reason}", result.getFailureReason());
            }
        });
    }

    /**
     * Hands the message to runForSender, because the callbacks that call this run off the sender's
     * thread.
     */
    private void later(CommandSender sender, String key, String... replacements) {
        plugin.getRefreshService().runForSender(sender, () -> send(sender, key, replacements));
    }

    /**
     * Sends immediately on the calling thread, so callers inside future callbacks go through later
     * or runForSender.
     */
    private void send(CommandSender sender, String key, String... replacements) {
        sender.sendMessage(plugin.getLanguageManager().message(sender, key, replacements));
    }

    /**
     * Matching ignores case; an unknown name such as "oracle" throws inside valueOf, which becomes
     * null here, and migrate then prints the usage line.
     */
    private static DatabaseSettings.Type storageType(String name) {
        try {
            return DatabaseSettings.Type.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * The lowercase enum name, matching the words users type in commands.
     */
    private static String typeName(DatabaseSettings.Type type) {
        return type.name().toLowerCase(Locale.ROOT);
    }
}
