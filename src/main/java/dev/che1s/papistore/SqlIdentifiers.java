package dev.che1s.papistore;

import java.util.regex.Pattern;

/**
 * Checks and quotes SQL identifiers. Every identifier is backtick-quoted, which both SQLite and
 * MySQL accept.
 */
public final class SqlIdentifiers {
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");
    private static final Pattern DATABASE = Pattern.compile("[A-Za-z0-9_$-]{1,64}");

    private SqlIdentifiers() {
    }

    /**
     * A field column: a simple identifier of at most 64 characters. id, uuid and updated_at are
     * managed by the table itself, in any letter case, so they never pass; name does.
     */
    public static boolean isValidColumn(String column) {
        return column != null && IDENTIFIER.matcher(column).matches() && !DatabaseManager.isInternalColumn(column);
    }

    public static boolean isValidTable(String table) {
        return table != null && IDENTIFIER.matcher(table).matches();
    }

    public static boolean isValidDatabase(String database) {
        return database != null && DATABASE.matcher(database).matches();
    }

    public static String quoteColumn(String column) {
        return quote(column);
    }

    public static String quoteTable(String table) {
        return quote(table);
    }

    /**
     * Makes text safe inside a single-quoted MySQL string literal: backslashes, quotes and control
     * characters that MySQL reads specially are escaped.
     */
    public static String escapeStringLiteral(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\\\"); break;
                case '\'': escaped.append("''"); break;
                case '\0': escaped.append("\\0"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                case '\u001A': escaped.append("\\Z"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }
}
