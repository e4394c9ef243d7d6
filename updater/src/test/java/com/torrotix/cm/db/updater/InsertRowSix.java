/*
 * Inserts row 6 into table T through the connection given by setConnection, which must be called
 * before run(); run() closes only its own statement.
 */
package com.torrotix.cm.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The class a test change set's java action names.
 */
public class InsertRowSix {

    private Connection connection;

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void run() throws SQLException {
        Statement stmt = connection.createStatement();
        stmt.executeUpdate("INSERT INTO T VALUES (6, 'java')");
        stmt.close();
    }
}
