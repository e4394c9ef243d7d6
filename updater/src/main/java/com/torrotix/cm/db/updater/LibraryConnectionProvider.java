package com.torrotix.cm.db.updater;

import java.sql.Connection;

/**
 * <code>LibraryConnectionProvider</code> provides a connection that has been
 * opened outside of the library, within the host process.
 */
public class LibraryConnectionProvider implements ConnectionProvider {

	/**
	 * Owned by the host; this provider never opens or closes it.
	 */
	final private Connection connection;

	/**
	 * Constructor
	 * @param connection An externally created connection to wrap.
	 */
	public LibraryConnectionProvider(Connection connection) {
		this.connection = connection;
	}

	/* (non-Javadoc)
	 * @see com.torrotix.cm.db.updater.ConnectionProvider#getConnection()
	 */
	public Connection getConnection() {
		return this.connection;
	}

	/* (non-Javadoc)
	 * @see com.torrotix.cm.db.updater.ConnectionProvider#createConnection(com.torrotix.cm.db.updater.Credentials)
	 */
	public Connection createConnection(Credentials credentials) {
		// Credentials cannot be used here because only the externally supplied connection is
		// available.
		throw new RuntimeException("Cannot create a new connection from " +
			"within a library connection.");
	}
}
