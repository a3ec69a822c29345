package dev.che1s.papistore;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in server from stubs/ run as a user runs it: its own process in a folder whose
 * plugins/ holds the packaged plug-in jar, driven by console lines.
 */
final class StandIn implements AutoCloseable {
    /**
     * The local database that the mysql replacements point at; mysql() connects with the papistore
     * user and password set by those replacements.
     */
    static final String MYSQL_URL = "jdbc:mysql://localhost:3306/papistore";
    final Path folder;
    /**
     * The plug-in's data folder, where folder() writes config.yml and where sqlite() finds
     * papi_store.db.
     */
    final Path data;
    private final Process process;
    private final Writer console;
    /**
     * Every output line since launch, in order, with stderr merged in; the list is also the
     * monitor that await waits on and the reader thread notifies.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Indexes into lines already returned by await, so two awaits for the same text need two
     * matching lines.
     */
    private final Set<Integer> claimed = new HashSet<>();
    /**
     * First index await scans; written by send and read by await, both while holding the lines
     * monitor.
     */
    private int mark;

    private StandIn(Path folder) throws IOException {
        this.folder = folder;
        this.data = folder.resolve("plugins/PAPIStore");
        // The child runs on the same JVM as the tests, and merging stderr into stdout puts log
        // lines and stack traces into lines too.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-jar", System.getProperty("standin.jar")).directory(folder.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine gives null once the process closes its output, which ends this thread.
                for (String line; (line = output.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        // Wakes any await blocked in lines.wait so it rescans.
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        // A daemon thread cannot keep the test JVM running if the child never closes its output.
        reader.setDaemon(true);
        reader.start();
        // mark is still 0, so this waits up to 30 s for the startup line; clearing claimed
        // afterwards lets a test await any startup line, this one included, before its first send.
        await("Server started");
        claimed.clear();
    }

    /** A new server folder with the plug-in jar and config.yml: the bundled one with each (old, new) pair replaced. */
    static Path folder(String... replacements) throws IOException {
        Path folder = Files.createTempDirectory("papistore");
        Files.createDirectories(folder.resolve("plugins/PAPIStore"));
        Files.copy(Path.of(System.getProperty("papistore.jar")), folder.resolve("plugins/PAPIStore.jar"));
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        // Pairs are applied in order, each to the previous result, and String.replace changes
        // every occurrence; an odd trailing argument is ignored because i + 1 must stay in range.
        // For example, folder("type: sqlite", "type: oracle") turns every "type: sqlite" into
        // "type: oracle".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(folder.resolve("plugins/PAPIStore/config.yml"), config);
        return folder;
    }

    /** The replacements that point the mysql section at the local MariaDB, in the given table. */
    static String[] mysqlSection(String table) {
        // The leading newline and two-space indent make the table pair match only a line that
        // begins with that indented key, not any other text containing "table: papi_store".
        return new String[] {"database: minecraft", "database: papistore", "\n  table: papi_store", "\n  table: " + table,
            "user: root", "user: papistore", "password: ''", "password: papistore"};
    }

    /** The same, with MySQL as the active storage. */
    static String[] mysql(String table) {
        // The storage type switch comes first; folder then applies it and the section pairs in
        // this order.
        List<String> replacements = new ArrayList<>(List.of("type: sqlite", "type: mysql"));
        replacements.addAll(List.of(mysqlSection(table)));
        return replacements.toArray(new String[0]);
    }

    static StandIn start(Path folder) throws IOException {
        return new StandIn(folder);
    }

    void send(String... commands) throws IOException {
        synchronized (lines) {
            // mark is taken before anything is written, so no answer to these commands can land
            // ahead of it, while output from earlier commands is skipped.
            mark = lines.size();
        }
        for (String command : commands) {
            console.write(command + "\n");
        }
        console.flush();
    }

    /**
     * Waits for an output line since the last send that contains the text and was not awaited
     * before; commands answer in the order their work completes, not the order they were sent.
     */
    String await(String text) {
        // The 30 second budget covers the whole wait, however many times the loop wakes.
        long deadline = System.currentTimeMillis() + 30_000;
        synchronized (lines) {
            while (true) {
                for (int i = mark; i < lines.size(); i++) {
                    // claimed.add is false for an index already returned, so the scan moves on to
                    // a later match.
                    if (lines.get(i).contains(text) && claimed.add(i)) {
                        return lines.get(i);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws, which ends the loop; the message holds the whole output so the
                    // failure shows what the server did print.
                    fail("No line with \"" + text + "\" in:\n" + String.join("\n", lines));
                }
                try {
                    // wait releases the monitor so the reader can append, and returns on notifyAll
                    // or when the remaining time runs out; the scan then restarts from mark.
                    lines.wait(left);
                } catch (InterruptedException ex) {
                    throw new AssertionError(ex);
                }
            }
        }
    }

    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    int stop() throws Exception {
        send("stop");
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            fail("The server did not stop:\n" + output());
        }
        return process.exitValue();
    }

    long pid() {
        return process.pid();
    }

    @Override
    public void close() {
        // Runs after stop as well, because tests use try-with-resources, and ends a server that a
        // failed assertion left running.
        process.destroyForcibly();
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    Connection sqlite() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + data.resolve("papi_store.db"));
    }

    static Connection mysql() throws SQLException {
        return DriverManager.getConnection(MYSQL_URL, "papistore", "papistore");
    }

    /** Every row of the table, keyed by name, each a column to value map. */
    static Map<String, Map<String, String>> rows(Connection connection, String table) throws SQLException {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        // The try also closes the connection passed in, so callers hand it over and need a fresh
        // one per call.
        try (connection; Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData meta = result.getMetaData();
            while (result.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnName(i), result.getString(i));
                }
                // Rows are keyed by their name column; a repeated name keeps its first position
                // but holds the later row's values.
                rows.put(row.get("name"), row);
            }
        }
        return rows;
    }

    /** Polls until the table holds a row for each name, for writes that finish on the database thread. */
    static Map<String, Map<String, String>> awaitRows(SqlSource source, String table, String... names) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            try {
                Map<String, Map<String, String>> rows = rows(source.open(), table);
                // Once the deadline passes, whatever was read is returned even if names are
                // missing, and the caller's assertions then fail on the absent rows.
                if (rows.keySet().containsAll(List.of(names)) || System.currentTimeMillis() > deadline) {
                    return rows;
                }
            } catch (SQLException ex) {
                if (System.currentTimeMillis() > deadline) {
                    throw ex;
                }
            }
            // Each poll opens a new connection through source, because rows closes the one it is
            // given.
            Thread.sleep(100);
        }
    }

    static void dropMysqlTable(String table) throws SQLException {
        try (Connection connection = mysql(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS " + table);
        }
    }

    /**
     * A connection factory, so awaitRows can open a fresh connection on every poll; server::sqlite
     * and StandIn::mysql both fit it.
     */
    interface SqlSource {
        Connection open() throws SQLException;
    }
}
