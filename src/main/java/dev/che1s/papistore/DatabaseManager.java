/*
 * Stores per-player text values in one SQL table on either SQLite or MySQL, over a single lazily
 * opened JDBC connection that every public method reaches through ensureConnected. Opening that
 * connection also creates or checks the table, adds updated_at when it is absent, and makes sure a
 * single-column unique index on uuid exists, refusing to go on when NULL or duplicate UUIDs are
 * present. Configured fields become extra TEXT columns, and each name is checked through
 * SqlIdentifiers and each expression is length-checked first. Writes run in transactions: per-call
 * upserts for snapshots, and a delete-then-reload whose MigrationWriter holds the connection until
 * it is closed while other callers wait on the manager's monitor. Reads return StoredPlayerData by
 * UUID or name, or in pages ordered by UUID.
 */
package dev.che1s.papistore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every public method is synchronized on the instance, and the same monitor is the one
 * ensureConnected waits on and MigrationWriter.close notifies.
 */
public final class DatabaseManager implements AutoCloseable {

    /**
     * The limit is in UTF-8 bytes, not characters: 400 characters that take 3 bytes each come to
     * 1,200 bytes and are rejected.
     */
    private static final int MAX_EXPRESSION_BYTES = 1_000;

    private final DatabaseSettings settings;
    private final Logger logger;
    /**
     * Null until the first call opens it. It is set back to null when it is found invalid, when
     * restoring auto-commit fails, or when close runs, and the next call then reopens it.
     */
    private Connection connection;
    /**
     * Non-null from a successful beginReplaceAll until that writer is closed; while it is set,
     * ensureConnected blocks every other caller.
     */
    private MigrationWriter openWriter;

    /**
     * No connection is opened here; the first method call opens it.
     */
    public DatabaseManager(DatabaseSettings settings, Logger logger) {
        this.settings = settings;
        this.logger = logger;
    }

    /** Opens the connection and creates the managed table when needed. */
    public synchronized void connect() throws SQLException {
        // A failed open leaves connection null, so a later call tries again from scratch.
        ensureConnected();
    }

    /**
     * Adds missing physical columns for the configured fields. On MySQL the column comment
     * stores the generating PAPI expression.
     */
    public synchronized void ensureConfiguredFields(Map<String, String> configured) throws SQLException {
        Connection current = ensureConnected();
        // Maps each existing column name to its MySQL comment, or to an empty string on SQLite.
        Map<String, String> columns = readColumns(current);

        for (Map.Entry<String, String> field : configured.entrySet()) {
            String column = field.getKey();
            // id, uuid, updated_at and name belong to the schema itself, so configuring them never
            // alters the table; the comparison ignores case.
            if (isInternalColumn(column) || "name".equalsIgnoreCase(column)) continue;
            // Validation runs before the existence check, so an invalid expression throws even for
            // a column that already exists, which stops the loop after the earlier fields were
            // processed.
            validateExpression(column, field.getValue());
            if (findColumn(columns, column) == null) {
                addPhysicalColumn(current, column, field.getValue());
                // Recording the new column means a later key that differs only in case, such as
                // Kills after kills, is found by findColumn and not added a second time.
                columns.put(column, "");
            }
        }
    }

    /** Adds one field only after its expression has been validated. */
    public synchronized void addField(String column, String expression) throws SQLException {
        // Validation runs before connecting, so bad input throws SQLException without touching the
        // database.
        validateExpression(column, expression);
        Connection current = ensureConnected();
        Map<String, String> columns = readColumns(current);
        // An existing column, matched ignoring case, is left alone even if it was created from a
        // different expression.
        if (findColumn(columns, column) == null) {
            addPhysicalColumn(current, column, expression);
        }
    }

    /** Finds a single row by exact UUID or case-insensitive name. */
    public synchronized StoredPlayerData findPlayer(String identifier, List<String> columns) throws SQLException {
        // validateColumns guarantees that name is among the selected columns, which is why
        // result.getString("name") below succeeds.
        List<String> safeColumns = validateColumns(columns);
        Connection current = ensureConnected();
        StringBuilder sql = new StringBuilder("SELECT `uuid`, `updated_at`");
        for (String column : safeColumns) sql.append(", ").append(SqlIdentifiers.quoteColumn(column));
        // LIMIT 1 picks a single row when the identifier matches several, for example two rows
        // whose names differ only in case.
        sql.append(" FROM ").append(quotedTable()).append(" WHERE `uuid`=? OR LOWER(`name`)=LOWER(?) LIMIT 1");

        String parsedUuid = "";
        // UUID.fromString throws for text that is not a UUID, and parsedUuid then stays empty so
        // the LOWER(name) comparison is the one meant to match. A valid UUID is passed on in its
        // lowercase canonical form.
        try { parsedUuid = UUID.fromString(identifier).toString(); } catch (IllegalArgumentException ignored) {}
        try (PreparedStatement statement = current.prepareStatement(sql.toString())) {
            statement.setString(1, parsedUuid);
            statement.setString(2, identifier);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return null;
                Map<String, String> values = new LinkedHashMap<>();
                for (String column : safeColumns) {
                    String value = result.getString(column);
                    // SQL NULL values come back as empty strings, so the returned map never holds
                    // null.
                    values.put(column, value == null ? "" : value);
                }
                return new StoredPlayerData(UUID.fromString(result.getString("uuid")), result.getString("name"), result.getString("updated_at"), values);
            }
        }
    }

    /** Reads every row, page by page in UUID order. */
    public synchronized List<StoredPlayerData> readAllPlayers(List<String> columns) throws SQLException {
        List<StoredPlayerData> players = new ArrayList<>();
        // Holds the last UUID of the previous page; null asks for the first page.
        String offset = null;
        List<StoredPlayerData> batch;
        do {
            batch = readPlayersBatchInternal(columns, offset, 1000);
            if (batch.isEmpty()) break;
            players.addAll(batch);
            // Keyset paging: the next query asks for uuid values greater than this one, which
            // depends on the ORDER BY uuid in the batch query.
            offset = batch.get(batch.size() - 1).getUniqueId().toString();
        } while (batch.size() >= 1000);
        return players;
    }

    /**
     * A null afterUuid starts from the lowest UUID; a caller continues by passing the last UUID it
     * received.
     */
    public synchronized List<StoredPlayerData> readPlayersBatch(List<String> columns, String afterUuid, int limit)
            throws SQLException {
        return readPlayersBatchInternal(columns, afterUuid, limit);
    }

    private List<StoredPlayerData> readPlayersBatchInternal(List<String> columns, String afterUuid, int limit)
            throws SQLException {
        List<String> safeColumns = validateColumns(columns);
        Connection current = ensureConnected();
        StringBuilder sql = new StringBuilder("SELECT `uuid`, `updated_at`");
        for (String column : safeColumns) sql.append(", ").append(SqlIdentifiers.quoteColumn(column));
        sql.append(" FROM ").append(quotedTable());
        // Whether this clause is present decides the limit's parameter index, which the counter
        // below mirrors.
        if (afterUuid != null) sql.append(" WHERE `uuid` > ?");
        sql.append(" ORDER BY `uuid` LIMIT ?");
        List<StoredPlayerData> players = new ArrayList<>();
        // Clamps the page size to 1 through 10,000: 0 becomes 1 and 50,000 becomes 10,000.
        int effectiveLimit = Math.max(1, Math.min(10000, limit));

        try (PreparedStatement statement = current.prepareStatement(sql.toString())) {
            int parameter = 1;
            if (afterUuid != null) statement.setString(parameter++, afterUuid);
            statement.setInt(parameter, effectiveLimit);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    Map<String, String> values = new LinkedHashMap<>();
                    for (String column : safeColumns) {
                        String value = result.getString(column);
                        values.put(column, value == null ? "" : value);
                    }
                    players.add(new StoredPlayerData(UUID.fromString(result.getString("uuid")),
                            result.getString("name"), result.getString("updated_at"), values));
                }
            }
        }
        return players;
    }

    /**
     * Like every other call, this waits while a migration writer is open.
     */
    public synchronized int countRows() throws SQLException {
        Connection current = ensureConnected();
        try (Statement statement = current.createStatement();
             ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM " + quotedTable())) {
            return result.next() ? result.getInt(1) : 0;
        }
    }

    /**
     * Deletes and reloads the whole table inside one transaction. Any failure causes a rollback.
     */
    public synchronized void replaceAllPlayers(List<StoredPlayerData> players, List<String> columns) throws SQLException {
        // try-with-resources closes the writer even when writeBatch or commit throws; close then
        // rolls back, so the DELETE is undone and waiting callers are released.
        try (MigrationWriter writer = beginReplaceAll(columns)) {
            writer.writeBatch(players);
            writer.commit();
        }
    }

    /**
     * Starts a transactional reload. The returned writer must be committed after the entire source
     * has been processed and closed in all cases; close rolls back an uncommitted transaction.
     */
    public synchronized MigrationWriter beginReplaceAll(List<String> columns) throws SQLException {
        List<String> safeColumns = validateColumns(columns);
        Connection current = ensureConnected();
        // Keeps the previous auto-commit mode so that either the writer or the catch block can put
        // it back.
        boolean originalAutoCommit = beginTransaction(current);
        try {
            try (Statement statement = current.createStatement()) {
                // The DELETE runs inside the transaction, so a rollback before commit brings back
                // every deleted row.
                statement.executeUpdate("DELETE FROM " + quotedTable());
            }
            // After this succeeds, the writer owns the statement and the open transaction, and the
            // caller must close it. Until it is closed, other calls wait in ensureConnected.
            PreparedStatement insert = current.prepareStatement(buildMigrationInsert(safeColumns));
            openWriter = new MigrationWriter(current, insert, safeColumns, originalAutoCommit);
            return openWriter;
        } catch (SQLException exception) {
            // If the DELETE or the prepare fails, no writer exists yet, so the rollback and the
            // auto-commit restore happen here.
            rollbackQuietly(current);
            restoreAutoCommit(current, originalAutoCommit);
            throw exception;
        }
    }

    /**
     * For columns [name, kills] this builds INSERT INTO table (uuid, name, kills) VALUES (?, ?,
     * ?), with identifiers quoted through SqlIdentifiers.
     */
    private String buildMigrationInsert(List<String> columns) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quotedTable()).append(" (`uuid`");
        for (String column : columns) sql.append(", ").append(SqlIdentifiers.quoteColumn(column));
        sql.append(") VALUES (?");
        for (int index = 0; index < columns.size(); index++) sql.append(", ?");
        sql.append(')');
        return sql.toString();
    }

    private void addPhysicalColumn(Connection current, String column, String expression) throws SQLException {
        String sql;
        // SQLite columns are NOT NULL with an empty default, so existing rows read as empty. MySQL
        // columns allow NULL and keep the expression in the column comment, escaped through
        // SqlIdentifiers.
        if (settings.isSqlite()) {
            sql = "ALTER TABLE " + quotedTable() + " ADD COLUMN " + SqlIdentifiers.quoteColumn(column)
                    + " TEXT NOT NULL DEFAULT ''";
        } else {
            sql = "ALTER TABLE " + quotedTable() + " ADD COLUMN " + SqlIdentifiers.quoteColumn(column)
                    + " TEXT NULL COMMENT '" + SqlIdentifiers.escapeStringLiteral(expression) + "'";
        }
        try (Statement statement = current.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException exception) {
            // A failure that also left the connection unusable drops it so the next call
            // reconnects; the error is still rethrown.
            if (!isConnectionValid(current)) invalidateConnection();
            throw exception;
        }
    }

    /** Stores one evaluated snapshot. The uuid column is never overwritten. */
    public synchronized void saveSnapshot(PlayerSnapshot snapshot, List<String> columns) throws SQLException {
        saveSnapshots(Collections.singletonList(snapshot), columns);
    }

    /**
     * Writes a batch atomically. Empty batches return before the column names are validated.
     */
    public synchronized void saveSnapshots(List<PlayerSnapshot> snapshots, List<String> columns) throws SQLException {
        if (snapshots.isEmpty()) return;
        List<String> safeColumns = validateColumns(columns);
        Connection current = ensureConnected();
        // SQLite uses an insert pass followed by an update pass, and MySQL uses one upsert
        // statement; both run in one transaction per call.
        if (settings.isSqlite()) {
            saveSqliteSnapshots(current, snapshots, safeColumns);
        } else {
            saveMysqlSnapshots(current, snapshots, safeColumns);
        }
    }

    private Connection ensureConnected() throws SQLException {
        // Another thread's commit, rollback or auto-commit change would reach an open migration
        // transaction on the shared connection, so calls wait until its writer is closed.
        while (openWriter != null) {
            try {
                // wait releases this instance's monitor, which every public caller holds, so
                // MigrationWriter.close can take it and call notifyAll. The while loop checks
                // openWriter again after each wakeup.
                wait();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before failing so the calling thread still sees
                // it.
                throw new SQLException("Interrupted while waiting for a migration writer", exception);
            }
        }
        if (connection != null) {
            // Waits at most 2 seconds for the check. A connection that fails or throws here is
            // closed and replaced.
            if (isConnectionValid(connection)) return connection;
            invalidateConnection();
        }

        try {
            // Loading the configured driver class first turns a missing driver into an
            // SQLException that names the backend.
            Class.forName(settings.getDriverClass());
        } catch (ClassNotFoundException exception) {
            String backend = settings.isSqlite() ? "SQLite" : "MySQL";
            throw new SQLException(backend + " JDBC driver is not available", exception);
        }

        // The database file's parent directory has to exist before the driver can create the file.
        if (settings.isSqlite()) ensureSqliteDirectory();

        Properties properties = new Properties();
        // Credentials and connection options apply only to MySQL; SQLite connects with empty
        // properties and relies on the URL alone.
        if (!settings.isSqlite()) {
            properties.setProperty("user", settings.getUser());
            properties.setProperty("password", settings.getPassword());
            properties.setProperty("useSSL", Boolean.toString(settings.isUseSsl()));
            properties.setProperty("allowPublicKeyRetrieval", Boolean.toString(settings.isAllowPublicKeyRetrieval()));
            // Properties holds only strings, so the millisecond timeouts are passed as text.
            properties.setProperty("connectTimeout", Integer.toString(settings.getConnectTimeoutMillis()));
            properties.setProperty("socketTimeout", Integer.toString(settings.getSocketTimeoutMillis()));
            properties.setProperty("characterEncoding", "UTF-8");
            properties.setProperty("useUnicode", "true");
        }

        Connection opened = null;
        try {
            opened = DriverManager.getConnection(settings.getJdbcUrl(), properties);
            if (settings.isSqlite()) configureSqlite(opened);
            initializeSchema(opened);
            // The connection is stored only after the SQLite settings and the schema checks
            // succeed, so a half-initialized connection is never reused.
            connection = opened;
            return connection;
        } catch (SQLException exception) {
            // closeQuietly accepts null, which covers the case where getConnection itself failed.
            closeQuietly(opened);
            throw exception;
        }
    }

    /**
     * Runs on every new connection, so it has to cope with a table that already exists, possibly
     * created outside this class with a different layout.
     */
    private void initializeSchema(Connection current) throws SQLException {
        String createTable;
        if (settings.isSqlite()) {
            createTable = "CREATE TABLE IF NOT EXISTS " + quotedTable() + " ("
                    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "`uuid` TEXT NOT NULL UNIQUE,"
                    + "`name` TEXT NOT NULL DEFAULT '',"
                    + "`updated_at` TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)";
        } else {
            createTable = "CREATE TABLE IF NOT EXISTS " + quotedTable() + " ("
                    + "`id` BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,"
                    + "`uuid` CHAR(36) NOT NULL,"
                    + "`name` VARCHAR(64) NOT NULL DEFAULT '',"
                    + "`updated_at` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"
                    + "PRIMARY KEY (`id`),"
                    + "UNIQUE KEY `uk_papistore_uuid` (`uuid`)) ENGINE=InnoDB "
                    + "DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
        }
        try (Statement statement = current.createStatement()) {
            statement.executeUpdate(createTable);
        }

        Map<String, String> columns = readColumns(current);
        // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so its required columns
        // are checked here.
        if (findColumn(columns, "uuid") == null || findColumn(columns, "name") == null) {
            throw new SQLException("Table `" + settings.getTable() + "` must contain `uuid` and `name`");
        }

        if (findColumn(columns, "updated_at") == null) {
            String addUpdatedAt;
            // SQLite does not accept ALTER TABLE ADD COLUMN with a non-constant default such as
            // CURRENT_TIMESTAMP, so existing rows get an empty value.
            if (settings.isSqlite()) {
                addUpdatedAt = "ALTER TABLE " + quotedTable()
                        + " ADD COLUMN `updated_at` TEXT NOT NULL DEFAULT ''";
            } else {
                addUpdatedAt = "ALTER TABLE " + quotedTable()
                        + " ADD COLUMN `updated_at` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP";
            }
            try (Statement statement = current.createStatement()) {
                statement.executeUpdate(addUpdatedAt);
            }
        }

        // Checked before the index step because NULL rows pass a unique index and would also make
        // UUID.fromString fail when rows are read back.
        if (hasNullUuid(current)) {
            throw new SQLException("Table `" + settings.getTable()
                    + "` contains a NULL UUID. Back up the table and repair the row before starting PAPIStore.");
        }

        // A table created above already has a single-column unique uuid index on both backends:
        // the UNIQUE constraint on SQLite and uk_papistore_uuid on MySQL. This block therefore
        // runs only for tables made elsewhere.
        if (!hasUniqueUuidIndex(current)) {
            // Duplicates are looked for first so the error names the conflicting UUID instead of
            // exposing a raw index-creation failure.
            String duplicate = findDuplicateUuid(current);
            if (duplicate != null) {
                throw new SQLException("Cannot add a unique UUID index because duplicate rows exist for "
                        + duplicate + ". Back up the table and remove duplicates first.");
            }
            String addIndex;
            if (settings.isSqlite()) {
                addIndex = "CREATE UNIQUE INDEX IF NOT EXISTS `uk_papistore_uuid` ON "
                        + quotedTable() + " (`uuid`)";
            } else {
                addIndex = "ALTER TABLE " + quotedTable() + " ADD UNIQUE KEY `uk_papistore_uuid` (`uuid`)";
            }
            try (Statement statement = current.createStatement()) {
                statement.executeUpdate(addIndex);
            }
        }
    }

    private Map<String, String> readColumns(Connection current) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        if (settings.isSqlite()) {
            try (Statement statement = current.createStatement();
                 ResultSet result = statement.executeQuery("PRAGMA table_info(" + quotedTable() + ")")) {
                while (result.next()) columns.put(result.getString("name"), "");
            }
            return columns;
        }

        String sql = "SELECT COLUMN_NAME, COLUMN_COMMENT FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY ORDINAL_POSITION";
        try (PreparedStatement statement = current.prepareStatement(sql)) {
            // Filters by the configured database name, not by the connection's current schema.
            statement.setString(1, settings.getDatabase());
            statement.setString(2, settings.getTable());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    columns.put(result.getString("COLUMN_NAME"), result.getString("COLUMN_COMMENT"));
                }
            }
        }
        return columns;
    }

    private void saveMysqlSnapshots(Connection current, List<PlayerSnapshot> snapshots, List<String> columns)
            throws SQLException {
        String sql = buildMysqlUpsert(columns);
        boolean originalAutoCommit = beginTransaction(current);
        // try-with-resources closes the statement before the catch rolls back, and finally
        // restores auto-commit on both the success and the failure path.
        try (PreparedStatement statement = current.prepareStatement(sql)) {
            for (PlayerSnapshot snapshot : snapshots) {
                bindMysqlSnapshot(statement, snapshot, columns);
                statement.addBatch();
            }
            // All rows go in one executeBatch, and commit happens only if the whole batch
            // succeeded.
            statement.executeBatch();
            current.commit();
        } catch (SQLException exception) {
            rollbackQuietly(current);
            throw exception;
        } finally {
            restoreAutoCommit(current, originalAutoCommit);
        }
    }

    private void saveSqliteSnapshots(Connection current, List<PlayerSnapshot> snapshots, List<String> columns)
            throws SQLException {
        // The first pass creates missing rows with only uuid and name; INSERT OR IGNORE skips
        // UUIDs that the unique index already holds.
        String insert = "INSERT OR IGNORE INTO " + quotedTable() + " (`uuid`, `name`) VALUES (?, ?)";
        String update = buildUpdate(columns);
        boolean originalAutoCommit = beginTransaction(current);
        try (PreparedStatement insertStatement = current.prepareStatement(insert);
             PreparedStatement updateStatement = current.prepareStatement(update)) {
            for (PlayerSnapshot snapshot : snapshots) {
                insertStatement.setString(1, snapshot.getUniqueId().toString());
                insertStatement.setString(2, snapshot.getPlayerName());
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();

            // The second pass updates every row, new or existing, matching on uuid, so the two
            // passes together act as an upsert.
            for (PlayerSnapshot snapshot : snapshots) {
                bindUpdate(updateStatement, snapshot, columns);
                updateStatement.addBatch();
            }
            updateStatement.executeBatch();
            current.commit();
        } catch (SQLException exception) {
            rollbackQuietly(current);
            throw exception;
        } finally {
            restoreAutoCommit(current, originalAutoCommit);
        }
    }

    /**
     * For columns [name, kills] this builds INSERT INTO table (uuid, name, kills) VALUES (?, ?, ?)
     * ON DUPLICATE KEY UPDATE name=VALUES(name), kills=VALUES(kills),
     * updated_at=CURRENT_TIMESTAMP. The duplicate key is the unique uuid index, and uuid itself is
     * not in the update list.
     */
    private String buildMysqlUpsert(List<String> columns) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quotedTable()).append(" (`uuid`");
        for (String column : columns) sql.append(", ").append(SqlIdentifiers.quoteColumn(column));
        sql.append(") VALUES (?");
        for (int index = 0; index < columns.size(); index++) sql.append(", ?");
        sql.append(") ON DUPLICATE KEY UPDATE ");
        for (int index = 0; index < columns.size(); index++) {
            if (index > 0) sql.append(", ");
            String column = SqlIdentifiers.quoteColumn(columns.get(index));
            sql.append(column).append("=VALUES(").append(column).append(')');
        }
        // validateColumns never returns an empty list, so at least one assignment always comes
        // before this one.
        sql.append(", `updated_at`=CURRENT_TIMESTAMP");
        return sql.toString();
    }

    /**
     * For columns [name, kills] this builds UPDATE table SET name=?, kills=?,
     * updated_at=CURRENT_TIMESTAMP WHERE uuid=?, which leaves the UUID as the last parameter.
     */
    private String buildUpdate(List<String> columns) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(quotedTable()).append(" SET ");
        for (int index = 0; index < columns.size(); index++) {
            if (index > 0) sql.append(", ");
            sql.append(SqlIdentifiers.quoteColumn(columns.get(index))).append("=?");
        }
        sql.append(", `updated_at`=CURRENT_TIMESTAMP WHERE `uuid`=?");
        return sql.toString();
    }

    private void bindMysqlSnapshot(PreparedStatement statement, PlayerSnapshot snapshot, List<String> columns)
            throws SQLException {
        statement.setString(1, snapshot.getUniqueId().toString());
        // Parameter 1 is uuid, so column values start at 2, matching the INSERT column order.
        bindColumnValues(statement, snapshot, columns, 2);
    }

    private void bindUpdate(PreparedStatement statement, PlayerSnapshot snapshot, List<String> columns)
            throws SQLException {
        bindColumnValues(statement, snapshot, columns, 1);
        // With two columns, the values take parameters 1 and 2 and the UUID takes 3.
        statement.setString(columns.size() + 1, snapshot.getUniqueId().toString());
    }

    private void bindColumnValues(PreparedStatement statement, PlayerSnapshot snapshot, List<String> columns, int firstIndex)
            throws SQLException {
        for (int index = 0; index < columns.size(); index++) {
            String column = columns.get(index);
            // A column named name, in any case, receives the player name instead of an evaluated
            // value.
            String value = "name".equalsIgnoreCase(column) ? snapshot.getPlayerName() : snapshot.getValue(column);
            statement.setString(firstIndex + index, value);
        }
    }

    /**
     * Only a unique index made of exactly one column, uuid, counts; a composite unique key such as
     * (uuid, name) does not.
     */
    private boolean hasUniqueUuidIndex(Connection current) throws SQLException {
        if (settings.isSqlite()) return hasUniqueUuidIndexSqlite(current);

        Map<String, List<String>> uniqueIndexes = new HashMap<>();
        try (Statement statement = current.createStatement();
             ResultSet result = statement.executeQuery("SHOW INDEX FROM " + quotedTable())) {
            while (result.next()) {
                // SHOW INDEX lists one row per indexed column, so rows are grouped by key name to
                // rebuild each unique index's column list.
                if (result.getInt("Non_unique") != 0) continue;
                String keyName = result.getString("Key_name");
                uniqueIndexes.computeIfAbsent(keyName, ignored -> new ArrayList<>())
                        .add(result.getString("Column_name"));
            }
        }
        return hasSingleUuidIndex(uniqueIndexes);
    }

    private boolean hasUniqueUuidIndexSqlite(Connection current) throws SQLException {
        List<String> indexNames = new ArrayList<>();
        try (Statement statement = current.createStatement();
             ResultSet result = statement.executeQuery("PRAGMA index_list(" + quotedTable() + ")")) {
            while (result.next()) {
                if (result.getInt("unique") == 1) indexNames.add(result.getString("name"));
            }
        }

        for (String indexName : indexNames) {
            List<String> columns = new ArrayList<>();
            String safeIndex = indexName.replace("`", "``");
            try (Statement statement = current.createStatement();
                 ResultSet result = statement.executeQuery("PRAGMA index_info(`" + safeIndex + "`)")) {
                while (result.next()) columns.add(result.getString("name"));
            }
            // Returns at the first matching index without inspecting the rest.
            if (columns.size() == 1 && "uuid".equalsIgnoreCase(columns.get(0))) return true;
        }
        return false;
    }

    private static boolean hasSingleUuidIndex(Map<String, List<String>> indexes) {
        for (List<String> columns : indexes.values()) {
            if (columns.size() == 1 && "uuid".equalsIgnoreCase(columns.get(0))) return true;
        }
        return false;
    }

    /** Returns one UUID that appears in more than one row, or null when there is none. */
    private String findDuplicateUuid(Connection current) throws SQLException {
        String sql = "SELECT `uuid` FROM " + quotedTable()
                + " GROUP BY `uuid` HAVING COUNT(*) > 1 LIMIT 1";
        try (Statement statement = current.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            if (!result.next()) return null;
            String value = result.getString(1);
            // A NULL group is reported as <NULL> so the error message stays readable.
            return value == null ? "<NULL>" : value;
        }
    }

    /** Checks for rows whose UUID is NULL, which a unique index does not reject. */
    private boolean hasNullUuid(Connection current) throws SQLException {
        String sql = "SELECT 1 FROM " + quotedTable() + " WHERE `uuid` IS NULL LIMIT 1";
        try (Statement statement = current.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            return result.next();
        }
    }

    /**
     * Returns a copy of the list after checking each name through SqlIdentifiers. It throws
     * IllegalArgumentException, not SQLException, when the list is null or empty, when any name is
     * invalid, or when no entry equals name ignoring case.
     */
    private List<String> validateColumns(List<String> columns) {
        if (columns == null || columns.isEmpty()) {
            throw new IllegalArgumentException("No database columns were configured");
        }
        List<String> validated = new ArrayList<>();
        boolean hasName = false;
        for (String column : columns) {
            if (!SqlIdentifiers.isValidColumn(column)) {
                throw new IllegalArgumentException("Invalid column name: " + column);
            }
            if ("name".equalsIgnoreCase(column)) hasName = true;
            validated.add(column);
        }
        if (!hasName) throw new IllegalArgumentException("The name column is required");
        return validated;
    }

    private void validateExpression(String column, String expression) throws SQLException {
        if (!SqlIdentifiers.isValidColumn(column)) {
            throw new SQLException("Invalid column name: " + column);
        }
        // An expression made only of whitespace counts as empty.
        if (expression == null || expression.trim().isEmpty()) {
            throw new SQLException("The PAPI expression cannot be empty");
        }
        if (expression.getBytes(StandardCharsets.UTF_8).length > MAX_EXPRESSION_BYTES) {
            throw new SQLException("The PAPI expression is longer than " + MAX_EXPRESSION_BYTES + " bytes");
        }
    }

    private void configureSqlite(Connection current) throws SQLException {
        try (Statement statement = current.createStatement()) {
            // busy_timeout makes SQLite retry for up to 5,000 ms on a locked database instead of
            // failing at once, and WAL journal mode lets readers run while a writer is active.
            statement.execute("PRAGMA busy_timeout=5000");
            statement.execute("PRAGMA journal_mode=WAL");
        }
    }

    private void ensureSqliteDirectory() throws SQLException {
        File parent = settings.getSqliteFile().getParentFile();
        // A path with no parent directory, such as a bare file name, needs nothing created.
        if (parent == null || parent.exists()) return;
        if (!parent.mkdirs()) throw new SQLException("Could not create SQLite directory: " + parent);
    }

    /**
     * Package-visible so other code can skip the schema-managed columns; the comparison ignores
     * case.
     */
    static boolean isInternalColumn(String column) {
        return "id".equalsIgnoreCase(column) || "uuid".equalsIgnoreCase(column) || "updated_at".equalsIgnoreCase(column);
    }

    /**
     * Returns the column's spelling as stored, or null. Matching ignores case, so Kills finds
     * kills.
     */
    private static String findColumn(Map<String, String> columns, String wanted) {
        for (String column : columns.keySet()) {
            if (column.equalsIgnoreCase(wanted)) return column;
        }
        return null;
    }

    private String quotedTable() {
        return SqlIdentifiers.quoteTable(settings.getTable());
    }

    /**
     * Returns the previous auto-commit mode, which callers pass back to restoreAutoCommit on every
     * path.
     */
    private boolean beginTransaction(Connection current) throws SQLException {
        boolean original = current.getAutoCommit();
        current.setAutoCommit(false);
        return original;
    }

    private static void rollbackQuietly(Connection current) {
        // Rollback errors are ignored so that the original exception is the one rethrown.
        try { current.rollback(); } catch (SQLException ignored) {}
    }

    private void restoreAutoCommit(Connection current, boolean originalAutoCommit) {
        try {
            current.setAutoCommit(originalAutoCommit);
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Could not restore JDBC auto-commit state", exception);
            // A connection whose mode cannot be restored is dropped so that a later call does not
            // inherit manual-commit mode.
            invalidateConnection();
        }
    }

    private void invalidateConnection() {
        closeQuietly(connection);
        connection = null;
    }

    private static boolean isConnectionValid(Connection current) {
        try {
            // The argument is a timeout in seconds.
            return current.isValid(2);
        } catch (SQLException exception) {
            return false;
        }
    }

    @Override
    public synchronized void close() {
        // Nothing marks the manager as closed, so a later call opens a fresh connection through
        // ensureConnected.
        invalidateConnection();
    }

    /**
     * Writer for a replace-all migration. close rolls back any incomplete transaction,
     * closes the prepared statement and restores the previous auto-commit mode.
     */
    public final class MigrationWriter implements AutoCloseable {
        private final Connection current;
        private final PreparedStatement statement;
        private final List<String> columns;
        private final boolean originalAutoCommit;
        /**
         * Starts true because beginReplaceAll has already begun the transaction; it becomes false
         * after commit or close.
         */
        private boolean transactionActive = true;
        private boolean committed;

        private MigrationWriter(Connection current, PreparedStatement statement, List<String> columns,
                boolean originalAutoCommit) {
            this.current = current;
            this.statement = statement;
            this.columns = columns;
            this.originalAutoCommit = originalAutoCommit;
        }

        public void writeBatch(List<StoredPlayerData> players) throws SQLException {
            // Calls after commit or close are rejected so that rows are not written outside the
            // migration transaction.
            if (!transactionActive) throw new SQLException("The migration transaction is no longer active");
            if (players.isEmpty()) return;
            try {
                for (StoredPlayerData player : players) {
                    statement.setString(1, player.getUniqueId().toString());
                    for (int index = 0; index < columns.size(); index++) {
                        // Values are looked up by exact column name, and a missing or null value
                        // is written as an empty string.
                        String value = player.getValues().get(columns.get(index));
                        statement.setString(index + 2, value == null ? "" : value);
                    }
                    statement.addBatch();
                }
                // A failed batch does not end the transaction; closing the writer afterwards rolls
                // everything back.
                statement.executeBatch();
            } finally {
                // Clearing in finally keeps the rows of a failed batch out of the next
                // executeBatch.
                statement.clearBatch();
            }
        }

        public void commit() throws SQLException {
            if (!transactionActive) throw new SQLException("The migration transaction is no longer active");
            current.commit();
            committed = true;
            transactionActive = false;
            // Restored right after commit; close later checks the mode and restores it again only
            // if this attempt did not take effect.
            restoreAutoCommit(current, originalAutoCommit);
        }

        @Override
        public void close() {
            if (transactionActive) {
                rollbackQuietly(current);
                transactionActive = false;
            }
            closeQuietly(statement);
            // An uncommitted writer always restores the mode, while a committed one does so only
            // when the attempt in commit did not take effect.
            if (!committed || !isAutoCommitRestored()) {
                restoreAutoCommit(current, originalAutoCommit);
            }
            // close itself is not synchronized, so it takes the manager's monitor to clear
            // openWriter and wake the callers blocked in ensureConnected.
            synchronized (DatabaseManager.this) {
                openWriter = null;
                DatabaseManager.this.notifyAll();
            }
        }

        /**
         * A failure to read the mode counts as not restored, which triggers another restore
         * attempt.
         */
        private boolean isAutoCommitRestored() {
            try {
                return current.getAutoCommit() == originalAutoCommit;
            } catch (SQLException exception) {
                return false;
            }
        }
    }

    /**
     * Accepts null and ignores close errors, so a failing close does not hide the exception that
     * led here.
     */
    private static void closeQuietly(Connection value) {
        if (value == null) return;
        try { value.close(); } catch (SQLException ignored) {}
    }

    private static void closeQuietly(PreparedStatement value) {
        if (value == null) return;
        try { value.close(); } catch (SQLException ignored) {}
    }
}
