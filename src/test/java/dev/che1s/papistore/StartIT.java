package dev.che1s.papistore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 3 and 13: start on SQLite and MySQL, the join refresh, and stop. */
class StartIT {
    private static final List<String> COLUMNS = List.of("id", "uuid", "name", "updated_at", "player_uuid", "world", "x", "y", "z", "ping");

    @Test
    void startsOnSqliteWritingFilesTableAndCommands() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder())) {
            server.await("[PAPIStore] Plugin has been enabled.");
            String fields = Files.readString(server.data.resolve("fields.yml"));
            for (String preset : List.of("name", "player_uuid", "world", "x", "y", "z", "ping")) {
                assertTrue(fields.contains("\n  " + preset + ":\n    placeholder: "), fields);
            }
            // The plug-in is expected to write nine language files into lang on first start.
            assertEquals(9, Files.list(server.data.resolve("lang")).count());
            // Each tab line completes a command-name prefix, so "papi" must list papistore and
            // "myd" must list mydata.
            server.send("tab papi", "tab myd");
            server.await("[tab] papistore");
            server.await("[tab] mydata");
            assertEquals(0, server.stop());
            assertEquals(COLUMNS, List.copyOf(StandIn.rows(server.sqlite(), "pragma_table_info('papi_store')").keySet()));
        }
    }

    @Test
    void brokenConfigIsLoggedAndDisablesOnlyThePlugin() throws Exception {
        // An unknown storage type makes the configuration invalid while leaving the rest of
        // config.yml as bundled.
        try (StandIn server = StandIn.start(StandIn.folder("type: sqlite", "type: oracle"))) {
            server.await("[PAPIStore] Invalid database configuration: storage.type must be mysql or sqlite");
            server.await("[PAPIStore] Done.");
            // The reload must answer that the plug-in is disabled, and the join line proves the
            // server itself still runs.
            server.send("papistore reload", "join Alex");
            server.await("PAPIStore is disabled");
            server.await("Alex joined the game");
            assertEquals(0, server.stop());
            // Checked after stop, so the whole output is in and the enable line never appeared in
            // it.
            assertFalse(server.output().contains("Plugin has been enabled."));
        }
    }

    @Test
    void joinWritesEveryFieldOnSqlite() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder())) {
            server.send("join Alex", "join Sam de_de");
            assertJoinRows(StandIn.awaitRows(server::sqlite, "papi_store", "Alex", "Sam"));
        }
    }

    @Test
    void startsOnMysqlAndJoinWritesEveryField() throws Exception {
        // The nanoTime suffix keeps tables from separate runs apart in the shared database.
        String table = "start_" + System.nanoTime();
        try (StandIn server = StandIn.start(StandIn.folder(StandIn.mysql(table)))) {
            server.await("[PAPIStore] Plugin has been enabled.");
            server.send("join Alex", "join Sam de_de");
            Map<String, Map<String, String>> rows = StandIn.awaitRows(StandIn::mysql, table, "Alex", "Sam");
            assertJoinRows(rows);
            assertEquals(COLUMNS, List.copyOf(rows.get("Alex").keySet()));
        } finally {
            StandIn.dropMysqlTable(table);
        }
    }

    @Test
    void stopDrainsPendingWritesAndClosesTheDatabase() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder())) {
            server.send("join Alex");
            StandIn.awaitRows(server::sqlite, "papi_store", "Alex");
            // The refresh write is still pending when stop arrives in the same batch, so finding x
            // as 5.00 afterwards shows the write was finished while the plug-in was being
            // disabled.
            server.send("move Alex 5 70 -5", "papistore refresh", "stop");
            server.await("[PAPIStore] Done.");
            assertEquals(0, server.stop());
            // SQLite removes the -wal file when the last connection to the database closes, so its
            // presence would mean the plug-in never closed its connection.
            assertFalse(Files.exists(server.data.resolve("papi_store.db-wal")), "the connection was left open");
            assertEquals("5.00", StandIn.rows(server.sqlite(), "papi_store").get("Alex").get("x"));
        }
    }

    private static void assertJoinRows(Map<String, Map<String, String>> rows) {
        for (String name : List.of("Alex", "Sam")) {
            Map<String, String> row = rows.get(name);
            UUID uuid = StandIn.offlineUuid(name);
            assertEquals(uuid.toString(), row.get("uuid"));
            assertEquals(uuid.toString(), row.get("player_uuid"));
            assertEquals(List.of("world", "0.00", "64.00", "0.00", "0"),
                List.of(row.get("world"), row.get("x"), row.get("y"), row.get("z"), row.get("ping")), name);
        }
    }
}
