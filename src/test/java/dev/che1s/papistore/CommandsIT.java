/*
 * Tests the command layer against a running server started with StandIn. Each test sends input
 * lines, then awaits expected output text: "[to Name]" lines are messages to that player and
 * "[tab]" lines are completion results. Some tests also read stored rows back from SQLite or
 * MySQL, or read and rewrite config.yml, fields.yml and language files in the data folder.
 */
package dev.che1s.papistore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 4 to 8 and 10: /mydata, query, add, refresh, reload and tab completion. */
class CommandsIT {

    @Test
    void myDataRefreshesAndShowsOwnRowOncePerCooldown() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder())) {
            // Alex is moved to x 1.5 and z -3, which must come back formatted with two decimals as
            // 1.50 and -3.00.
            server.send("join Alex", "move Alex 1.5 2 -3", "as Alex mydata");
            server.await("[to Alex] Player: Alex");
            server.await("[to Alex] X Coordinate: 1.50");
            server.await("[to Alex] Z Coordinate: -3.00");
            // The second /mydata falls inside the cooldown and reports 10 seconds, because just
            // under 10000 ms rounds up to 10. The bare "mydata" comes from the console and is
            // refused as not a player.
            server.send("as Alex mydata", "mydata");
            server.await("[to Alex] Please wait 10 second(s) before refreshing your data again.");
            server.await("Only players can use this command.");
        }
    }

    @Test
    void queryFindsByNameOrUuidAndReportsUnknownPlayers() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder())) {
            server.send("join Alex", "join Sam");
            // Waits until both rows exist, so the queries below don't race the saves triggered by
            // joining.
            StandIn.awaitRows(server::sqlite, "papi_store", "Alex", "Sam");
            // The name "sAM" in a different case must still find Sam's row.
            server.send("papistore query sAM");
            server.await("Player: Sam");
            server.await("UUID: " + StandIn.offlineUuid("Sam"));
            server.await("Current World: world");
            server.send("papistore query " + StandIn.offlineUuid("Alex"));
            server.await("Player: Alex");
            // "query" without an identifier prints the usage header rather than a lookup.
            server.send("papistore query Nobody", "papistore query");
            server.await("No stored data found for Nobody.");
            server.await("PAPIStore commands:");
        }
    }

    @Test
    void addCreatesTheFieldAndRefreshOfThatColumnFillsIt() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder())) {
            // The words after the placeholder, "Players online", become the display name shown in
            // later query output.
            server.send("join Alex", "join Sam", "papistore add online %server_online% Players online");
            server.await("Field online added.");
            server.send("papistore add tag %player_name%-%player_world%");
            server.await("Field tag added.");
            // Each single-column refresh reports both online players.
            server.send("papistore refresh online", "papistore refresh tag");
            server.await("Refreshed 2 online player(s).");
            server.await("Refreshed 2 online player(s).");
            server.send("papistore query Alex");
            server.await("Players online: 2");
            // PlaceholderAPI expanded the name; the built-in world value only fills a whole unexpanded expression.
            server.await("tag: Alex-%player_world%");
            String fields = Files.readString(server.data.resolve("fields.yml"));
            // Checks the exact fields.yml layout: the quoted placeholder and a display-name map
            // keyed by the en_us language code.
            assertTrue(fields.contains("online:\n    placeholder: '%server_online%'\n    display-name:\n      en_us: Players online"), fields);
            // uuid is an internal column, world already exists, bad-name has a hyphen outside the
            // allowed characters, and "add lonely" lacks a placeholder, so it prints usage.
            server.send("papistore add uuid %player_uuid%", "papistore add world %player_world%", "papistore add bad-name x", "papistore add lonely");
            server.await("Could not add the field: Invalid column name");
            server.await("Could not add the field: Column already exists: world");
            server.await("Could not add the field: Invalid column name");
            server.await("PAPIStore commands:");
        }
    }

    @Test
    void addOnMysqlKeepsTheExactExpressionInTheColumnComment() throws Exception {
        // The nanoTime suffix keeps the table unique per run; the finally block drops it.
        String table = "add_" + System.nanoTime();
        // The expression mixes a single quote, a backslash and "--", and COLUMN_COMMENT must
        // return it unchanged.
        String expression = "it's\\%player_name%'--";
        try (StandIn server = StandIn.start(StandIn.folder(StandIn.mysql(table)))) {
            server.send("join Alex", "papistore add quoted " + expression);
            server.await("Field quoted added.");
            server.send("papistore refresh quoted");
            server.await("Refreshed 1 online player(s).");
            try (Connection connection = StandIn.mysql(); PreparedStatement statement = connection.prepareStatement(
                    "SELECT COLUMN_COMMENT FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='papistore' AND TABLE_NAME=? AND COLUMN_NAME='quoted'")) {
                statement.setString(1, table);
                ResultSet result = statement.executeQuery();
                assertTrue(result.next());
                assertEquals(expression, result.getString(1));
            }
            // Only %player_name% is expanded in the stored value; the quote, backslash and dashes
            // stay literal.
            assertEquals("it's\\Alex'--", StandIn.rows(StandIn.mysql(), table).get("Alex").get("quoted"));
        } finally {
            StandIn.dropMysqlTable(table);
        }
    }

    @Test
    void refreshRendersEveryOnlinePlayerInBatches() throws Exception {
        // players-per-tick is changed from 20 to 1, so the three players are refreshed one per
        // batch.
        try (StandIn server = StandIn.start(StandIn.folder("players-per-tick: 20", "players-per-tick: 1"))) {
            server.send("join Alex", "join Sam", "join Li");
            StandIn.awaitRows(server::sqlite, "papi_store", "Alex", "Sam", "Li");
            // "refresh nope" must fail because the column doesn't exist, while the full refresh
            // still reports all three players.
            server.send("move Alex 1 1 1", "move Sam 2 2 2", "move Li 3 3 3", "papistore refresh", "papistore refresh nope");
            server.await("Refresh failed: Column does not exist: nope");
            server.await("Refreshed 3 online player(s).");
            Map<String, Map<String, String>> rows = StandIn.rows(server.sqlite(), "papi_store");
            // Each player's own moved coordinate is checked: Alex x, Sam y, Li z.
            assertEquals(List.of("1.00", "2.00", "3.00"), List.of(rows.get("Alex").get("x"), rows.get("Sam").get("y"), rows.get("Li").get("z")));
        }
    }

    @Test
    void reloadAppliesConfigLanguagesAndFieldsButRefusesAnInvalidConfig() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder())) {
            server.await("Plugin has been enabled.");
            Path config = server.data.resolve("config.yml");
            String original = Files.readString(config);
            // A table change needs a restart, so reload warns about it but still succeeds,
            // answering in German.
            Files.writeString(config, original.replace("language: auto", "language: de_de").replace("    table: papi_store", "    table: other"));
            // Appends a kills field to the existing fields map; the reload must create its column,
            // as checked at the end of the test.
            Files.writeString(server.data.resolve("fields.yml"), Files.readString(server.data.resolve("fields.yml"))
                + "  kills:\n    placeholder: '%statistic_player_kills%'\n");
            server.send("papistore reload");
            server.await("Database settings changed in config.yml; restart the server to apply them");
            server.await("PAPIStore neu geladen.");
            // An unknown storage type makes reload refuse the whole config, yet the kills field
            // from the earlier reload stays available for completion.
            Files.writeString(config, original.replace("language: auto", "language: de_de").replace("type: sqlite", "type: oracle"));
            server.send("papistore reload", "tab papistore refresh k");
            server.await("Neuladen fehlgeschlagen: Invalid config.yml: storage.type must be mysql or sqlite");
            assertEquals("[tab] kills", server.await("[tab]"));
            assertTrue(StandIn.rows(server.sqlite(), "pragma_table_info('papi_store')").containsKey("kills"));
        }
    }

    @Test
    void tabCompletesSubcommandsFieldsPlayersAndMigrateArguments() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder())) {
            server.send("join Alex", "join Sam", "tab papistore re", "tab papistore refresh p", "tab papistore query ",
                "tab papistore migrate mysql s", "tab papistore migrate MYSQL sqlite ", "tab as Sam papistore ", "tab as Sam mydata ");
            // Expected results in the order of the tab requests. Prefix p gives "player_uuid,
            // ping", and Sam, lacking admin permission, gets empty lists for both papistore and
            // mydata.
            for (String expected : List.of("refresh, reload", "player_uuid, ping", "Alex, Sam", "sqlite", "confirm", "", "")) {
                assertEquals("[tab] " + expected, server.await("[tab]"));
            }
        }
    }

    @Test
    void messagesFollowEachPlayersLocaleOrTheFixedLanguage() throws Exception {
        List<String> codes = List.of("en_us", "zh_cn", "zh_tw", "ja_jp", "ko_kr", "de_de", "fr_fr", "es_es", "ru_ru");
        try (StandIn server = StandIn.start(StandIn.folder())) {
            for (String code : codes) {
                // Each player joins with its own locale and lacks admin permission, so the refusal
                // must come from that locale's language file.
                server.send("join P_" + code + " " + code, "as P_" + code + " papistore reload");
                server.await("[to P_" + code + "] " + noPermission(server, code));
            }
            // zh_HK has no file of its own and must get the zh_tw message.
            server.send("join Hk zh_HK", "as Hk papistore");
            server.await("[to Hk] " + noPermission(server, "zh_tw"));
        }
        // With the language fixed to ja_jp, both the en_us player and the console get Japanese
        // text.
        try (StandIn server = StandIn.start(StandIn.folder("language: auto", "language: ja_jp"))) {
            server.send("join Alex en_us", "as Alex papistore", "papistore query Nobody");
            server.await("[to Alex] " + noPermission(server, "ja_jp"));
            server.await("Nobody の保存データが見つかりません。");
        }
    }

    /**
     * Finds the single-quoted no-permission line. substring(18) skips "no-permission: '" (16
     * characters) plus the &c code (2), the closing quote is dropped, and doubled quotes are
     * unescaped.
     */
    private static String noPermission(StandIn server, String language) throws Exception {
        for (String line : Files.readAllLines(server.data.resolve("lang/" + language + ".yml"))) {
            if (line.startsWith("no-permission: '&c")) {
                return line.substring(18, line.length() - 1).replace("''", "'");
            }
        }
        throw new AssertionError("no no-permission message in " + language);
    }
}
