package com.torrotix.cm.db.updater;

import java.sql.Connection;

/**
 * Gives the actions of a change their database connection.
 */
public interface ConnectionProvider {

    /**
     * @return the connection that changes are applied on
     */
    Connection getConnection();

    /**
     * Opens a further connection with the given credentials; the caller closes it.
     */
    Connection createConnection(Credentials credentials);
}
