/*
 * Checks against the shared test database that MySQLCharOfMacro replaces each \MYSQL_CHAROF(table,
 * column) with that column's character set and collation clause. It also checks that malformed
 * calls are left as written and that a non-text column is rejected.
 */
package com.torrotix.cm.db.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

public class MySQLCharOfMacroTest {

    @Test
    public void expandsToTheColumnsCharsetAndCollation() throws Exception {
        Connection conn = DriverManager.getConnection(UpdaterTaskTest.URL, UpdaterTaskTest.USER, UpdaterTaskTest.PASSWORD);
        try {
            Statement stmt = conn.createStatement();
            stmt.execute("DROP TABLE IF EXISTS T");
            // Each text column gets a different charset and collation, so a wrong lookup shows in
            // the result. The long column name makes the macro text longer than its expansion.
            stmt.execute("CREATE TABLE T (ID INT, L VARCHAR(10) CHARACTER SET latin1 COLLATE latin1_swedish_ci,"
                    + " U TEXT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci,"
                    + " A_COLUMN_NAME_LONGER_THAN_ITS_EXPANSION VARCHAR(5) CHARACTER SET ascii COLLATE ascii_bin)");
            stmt.close();
            MySQLCharOfMacro macro = new MySQLCharOfMacro(conn);

            // The second call has spaces around its names and still expands, so they are trimmed.
            assertEquals("SELECT 1 FROM T WHERE L = 'a' character set latin1 collate latin1_swedish_ci"
                    + " AND U = 'b' character set utf8mb4 collate utf8mb4_unicode_ci",
                    macro.expand("SELECT 1 FROM T WHERE L = 'a' \\MYSQL_CHAROF(T, L) AND U = 'b' \\MYSQL_CHAROF( T , U )"));
            // the expansion is shorter than the macro: the search goes on from the end of the expansion
            assertEquals("'x' character set ascii collate ascii_bin, 'y' character set latin1 collate latin1_swedish_ci",
                    macro.expand("'x' \\MYSQL_CHAROF(T, A_COLUMN_NAME_LONGER_THAN_ITS_EXPANSION), 'y' \\MYSQL_CHAROF(T, L)"));
            // A call with one argument and a call without its closing parenthesis both come back
            // unchanged.
            assertEquals("x \\MYSQL_CHAROF(T) \\MYSQL_CHAROF(T, L", macro.expand("x \\MYSQL_CHAROF(T) \\MYSQL_CHAROF(T, L"));
            try {
                // ID is an INT, so it has no character set to expand to.
                macro.expand("\\MYSQL_CHAROF(T, ID)");
                fail("no NotTextColumnException");
            }
            catch (MySQLCharOfMacro.NotTextColumnException expected) {
            }
        }
        finally {
            // Runs in finally so that T is dropped even when an assertion fails.
            UpdaterTaskTest.dropTables(conn);
            conn.close();
        }
    }
}
