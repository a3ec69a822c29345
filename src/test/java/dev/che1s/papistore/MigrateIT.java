/*
 * Tests /papistore migrate between SQLite and MySQL. The first two tests drive a server through
 * StandIn and check copied rows, confirm rules and the frozen state after a migration. The last
 * test uses DatabaseManager directly: it shows that a snapshot save made during an uncommitted
 * replace-all writer waits for it, and that closing the writer without a commit leaves the earlier
 * rows.
 */
package dev.che1s.papistore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 9: /papistore migrate between SQLite and MySQL. */
class MigrateIT {

    @Test
    void migrateCopiesEveryRowAndFreezesWrites() throws Exception {
        String table = "migrate_" + System.nanoTime();
        try (StandIn server = StandIn.start(StandIn.folder(StandIn.mysqlSection(table)))) {
            server.send("join Alex", "join Sam de_de");
            Map<String, Map<String, String>> source = StandIn.awaitRows(server::sqlite, "papi_store", "Alex", "Sam");
            // The mixed-case "SQLite" must parse like sqlite.
            server.send("papistore migrate SQLite mysql");
            server.await("Copied every row from sqlite to mysql. Writes stay frozen until you switch storage.type and restart the server.");
            Map<String, Map<String, String>> target = StandIn.rows(StandIn.mysql(), table);
            for (String name : List.of("Alex", "Sam")) {
                // Every listed column must match between source and target for both players.
                for (String column : List.of("uuid", "name", "player_uuid", "world", "x", "y", "z", "ping")) {
                    assertEquals(source.get(name).get(column), target.get(name).get(column), name + " " + column);
                }
            }
            // After the copy, both a player's refresh and a reload must be refused until a
            // restart.
            server.send("as Alex mydata", "papistore reload");
            server.await("[to Alex] Could not refresh your data: Storage writes are disabled until the server restarts after migration");
            server.await("Reload failed: Restart the server before reloading after a migration");
        } finally {
            StandIn.dropMysqlTable(table);
        }
    }

    @Test
    void nonEmptyTargetNeedsConfirmFromTheSameSender() throws Exception {
        String table = "confirm_" + System.nanoTime();
        Path folder = StandIn.folder(StandIn.mysql(table));
        // Seeds the SQLite file with three rows before the server starts, so the SQLite target is
        // non-empty while MySQL is active.
        try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/PAPIStore/papi_store.db"));
             Statement statement = sqlite.createStatement()) {
            statement.executeUpdate("CREATE TABLE papi_store (uuid TEXT NOT NULL UNIQUE, name TEXT NOT NULL DEFAULT '')");
            statement.executeUpdate("INSERT INTO papi_store (uuid, name) VALUES ('a', 'Old1'), ('b', 'Old2'), ('c', 'Old3')");
        }
        try (StandIn server = StandIn.start(folder)) {
            // Alex is made op so the "as Alex" confirm below is handled by the migration service,
            // yet it comes from a different sender key.
            server.send("join Alex", "op Alex");
            StandIn.awaitRows(StandIn::mysql, table, "Alex");
            // sqlite is not the active storage, so it can't be the source; the reverse direction
            // hits the three seeded rows and asks for confirmation.
            server.send("papistore migrate sqlite mysql", "papistore migrate mysql sqlite");
            server.await("Migration failed: Source storage is not active");
            server.await("The sqlite storage already holds 3 row(s), which will be replaced. Type /papistore migrate mysql sqlite confirm within 60 seconds to confirm.");
            server.send("as Alex papistore migrate mysql sqlite confirm");
            server.await("[to Alex] There is no pending migration to confirm.");
            server.send("papistore migrate mysql sqlite confirm");
            server.await("Copied every row from mysql to sqlite.");
            // The seeded rows are gone; only the row copied from MySQL remains.
            assertEquals(List.of("Alex"), List.copyOf(StandIn.rows(server.sqlite(), "papi_store").keySet()));
            // A second confirm after completion, an identical source and target, and an unknown
            // type each fail differently; the last prints usage.
            server.send("papistore migrate mysql sqlite confirm", "papistore migrate sqlite sqlite", "papistore migrate sqlite oracle");
            server.await("Migration failed: A migration has already completed; restart the server first");
            server.await("Migration failed: Source and target are identical");
            server.await("/papistore migrate <mysql|sqlite> <mysql|sqlite> [confirm]");
        } finally {
            StandIn.dropMysqlTable(table);
        }
    }

    @Test
    void snapshotSavedWhileAMigrationWritesWaitsForItsTransaction() throws Exception {
        // An empty YAML config with the SQLITE type, placed in a fresh temp directory.
        DatabaseSettings settings = DatabaseSettings.fromConfig(new YamlConfiguration(),
                Files.createTempDirectory("papistore").toFile(), DatabaseSettings.Type.SQLITE);
        List<String> columns = List.of("name");
        try (DatabaseManager database = new DatabaseManager(settings, Logger.getLogger("PAPIStore"))) {
            // Old is committed before the writer opens, so it must survive the rolled-back
            // replacement.
            database.saveSnapshot(new PlayerSnapshot(UUID.randomUUID(), "Old", Map.of()), columns);
            Thread saver = new Thread(() -> {
                try {
                    database.saveSnapshot(new PlayerSnapshot(UUID.randomUUID(), "Alex", Map.of()), columns);
                } catch (SQLException exception) {
                    throw new IllegalStateException(exception);
                }
            });
            // The writer is closed without a commit, as after a failed copy, so the table keeps Old.
            try (DatabaseManager.MigrationWriter writer = database.beginReplaceAll(columns)) {
                // New is written inside the writer's open transaction.
                writer.writeBatch(List.of(new StoredPlayerData(UUID.randomUUID(), "New", "", Map.of("name", "New"))));
                saver.start();
                while (saver.isAlive() && saver.getState() != Thread.State.WAITING) Thread.sleep(10);
            }
            // Closing the writer releases the saver, which then commits Alex.
            saver.join();
            // Sorted names expect Alex and Old, with New absent, regardless of row order.
            assertEquals(List.of("Alex", "Old"), database.readAllPlayers(columns).stream()
                    .map(StoredPlayerData::getPlayerName).sorted().collect(Collectors.toList()));
        }
    }
}
