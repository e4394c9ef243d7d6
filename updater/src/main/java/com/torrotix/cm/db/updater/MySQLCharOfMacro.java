package com.torrotix.cm.db.updater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces a macro naming a table and column with the character set and
 * collation of that column.
 *
 * <pre>
 * SELECT * FROM tablename
 * WHERE columnname = 'a' \MYSQL_CHAROF(tablename, columnname)
 * </pre>
 *
 * would become, for a column with character set latin1 and collation
 * latin1_swedish_ci:
 *
 * <pre>
 * SELECT * FROM tablename
 * WHERE columnname = 'a' character set latin1 collate latin1_swedish_ci
 * </pre>
 *
 * Note that the expansion to char set and collation is for all sorts of
 * character columns, CHAR, NCHAR, VARCHAR, TEXT, etc.
 */
public class MySQLCharOfMacro extends Macro {
    static class NotTextColumnException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NotTextColumnException(String msg) {
            super(msg);
        }
    }

    static class NoColumnInfoException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NoColumnInfoException(String msg) {
            super(msg);
        }
    }

    /*
     * \MYSQL_CHAROF(<table>, <column>)
     *
     * <table>, and <column> must match this regex:
     *
     * ^([_a-zA-Z0-9]+)$
     */
    static final Pattern idPattern = Pattern.compile("^([_a-zA-Z0-9]+)$");

    static final class CacheKey {
        final String table;

        final String column;

        CacheKey(String table, String column) {
            this.table = table;
            this.column = column;
        }

        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + hash(table);
            result = prime * result + hash(column);
            return result;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof CacheKey) {
                CacheKey rhs = (CacheKey) obj;
                return eq(table, rhs.table) && eq(column, rhs.column);
            }
            return false;
        }

        private boolean eq(Object x, Object y) {
            return (x == y) || ((x != null) && x.equals(y));
        }

        private int hash(Object o) {
            if (o == null) {
                return 0;
            }
            return o.hashCode();
        }
    }

    private Connection connection;

    private PreparedStatement columnCollationQuery;

    private Map<CacheKey, String> cache;

    public MySQLCharOfMacro(Connection connection) {
        if (connection == null) {
            throw new NullPointerException();
        }
        this.connection = connection;
    }

    /**
     * Expands \MYSQL_CHAROF macros in a SQL string.
     *
     * @param sql the SQL to expand macros in
     * @return String the SQL command with all macros expanded
     * @exception SQLException thrown if a db error occurs
     */
    public String expand(String sql) throws SQLException {
        String macroPrefix = "\\MYSQL_CHAROF(";

        // loop until no further macro prefix is found
        int macroBegin = 0;
        int macroEnd = 0;
        while (true) {
            macroBegin = sql.indexOf(macroPrefix, macroEnd);
            // could not find another macro so get out
            if (macroBegin < 0)
                break;

            // look for the corresponding paren
            int argBegin = macroBegin + macroPrefix.length();
            int argEnd = sql.indexOf(')', argBegin);

            // There is a macro prefix but no closing paren, so search further on.
            if (argEnd < 0) {
                macroEnd = argBegin + 1;
                continue;
            }

            //The macro was found, lets see if the argument is a table, column pair
            macroEnd = argEnd + 1;
            String args = sql.substring(argBegin, argEnd);
            String[] parsedArgs = parseArguments(args);
            if ((parsedArgs == null) || (parsedArgs.length != 2))
                continue;

            // We have arguments
            String table = parsedArgs[0];
            String column = parsedArgs[1];

            // Replace the macro with the charset and collation expansion
            String expansion = getExpansion(table, column);
            String prefix = sql.substring(0, macroBegin);
            String suffix = sql.substring(macroEnd);
            sql = prefix + expansion + suffix;
            macroEnd = macroBegin + expansion.length();
        }

        return sql;
    }

    /**
     * Returns a query that can be used to obtain collation and charset
     * information for a column of a table in a database.
     *
     * @return PreparedStatement a query that can be used to obtain collation
     *         and charset
     * @exception SQLException thrown is a db error occurs
     */
    private PreparedStatement getColumnCollationQuery() throws SQLException {
        if (columnCollationQuery == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ");
            sb.append("  character_set_name, ");
            sb.append("  collation_name ");
            sb.append("from ");
            sb.append("  information_schema.columns ");
            sb.append("where ");
            sb.append("  table_schema = ? ");
            sb.append("  and table_name = ? ");
            sb.append("  and column_name = ?");
            columnCollationQuery = connection.prepareStatement(sb.toString());
        }
        return columnCollationQuery;
    }

    /**
     * Parses table and column arguments of the \MYSQL_CHAROF( <table>, <column> )
     * macro.
     *
     * @param args the string of arguments
     * @return String[] the table and column
     */
    private String[] parseArguments(String args) {
        Matcher m = idPattern.matcher("");
        String[] parts = args.split(",", -1);
        if (parts.length != 2)
            return null;
        for (int i = 0; i < parts.length; ++i) {
            if (!m.reset(parts[i].trim()).matches())
                return null;
            parts[i] = m.group(1);
        }
        return parts;
    }

    /**
     * Returns expansion string corresponding to table and column. If an
     * expansion is not found it is built using table and column and saved to
     * cache.
     *
     * @param table the source table
     * @param column the source column
     * @return String the expansion string
     * @exception SQLException thrown if db error occurs
     */
    private String getExpansion(String table, String column)
            throws SQLException {
        CacheKey key = new CacheKey(table, column);
        String expansion = getCachedExpansion(key);
        if (expansion != null) {
            return expansion;
        } else {
            expansion = getColumnCharsetAndCollation(table, column);
            cacheExpansion(key, expansion);
        }
        return expansion;
    }

    /**
     * Returns cached expansion or null if not found.
     *
     * @param key the cached item's key
     * @return String the cached expansion string
     */
    private String getCachedExpansion(CacheKey key) {
        if (key == null) {
            throw new NullPointerException();
        }
        if (cache != null) {
            return cache.get(key);
        }
        return null;
    }

    /**
     * Caches an expansion string with key.
     *
     * @param key key for cached expansion string
     * @param expansion the expansion to cache
     */
    private void cacheExpansion(CacheKey key, String expansion) {
        if (key == null) {
            throw new NullPointerException();
        }
        if (expansion == null) {
            throw new NullPointerException();
        }
        if (cache == null) {
            cache = new HashMap<CacheKey, String>();
        }
        cache.put(key, expansion);
    }

    /**
     * Get the charset and collation of a column.
     *
     * @param table the source table
     * @param column the source column
     * @return String the charset and collation expansion
     * @exception SQLException thrown if a db error occurs
     */
    private String getColumnCharsetAndCollation(String table, String column)
            throws SQLException {
        String schema = getSchema(table, column);
        PreparedStatement q = getColumnCollationQuery();
        q.setString(1, schema);
        q.setString(2, table);
        q.setString(3, column);
        ResultSet rs = q.executeQuery();
        try {
            if (rs.next()) {
                String charset = rs.getString(1);
                String collation = rs.getString(2);
                if (charset == null) {
                    throw new NotTextColumnException(String.format(
                            "charset is undefined: schema=%s table=%s column=%s",
                            schema, table, column));
                }
                if (collation == null) {
                    throw new NotTextColumnException(String.format(
                            "collation is undefined: schema=%s table=%s column=%s",
                            schema, table, column));
                }
                return String.format("character set %s collate %s", charset,
                        collation);
            }
            if (rs.next()) {
                throw new NoColumnInfoException(String.format(
                        "column is ambiguous: schema=%s table=%s column=%s",
                        schema, table, column));
            }
            throw new NoColumnInfoException(String.format(
                    "cannot find column info: schema=%s table=%s column=%s",
                    schema, table, column));
        } finally {
            rs.close();
        }
    }

    /**
     * Retrieves the schema associated with a table and column from the
     * database.
     *
     * @param table the name of the table.
     * @param column the name of the column.
     *
     * @return the database schema the table and column belong to.
     *
     * @throws SQLException if a problem occurrs while retrieving the schema
     *         name.
     */
    private String getSchema(String table, String column) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement("select "+column+" from "+table+" where 1 = 0");
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                ResultSetMetaData meta = rs.getMetaData();
                return meta.getCatalogName(1); /* MySQL uses a catalog name for the database name */
            }
            finally {
                rs.close();
            }
        }
        finally {
            stmt.close();
        }
    }
}
