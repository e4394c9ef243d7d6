package com.torrotix.cm.db.updater;

import java.sql.Connection;

/**
 * Gives actions the connection of the running Ant task, and opens further connections through
 * that task's JDBC driver and classpath.
 */
public class AntConnectionProvider implements ConnectionProvider {

    private final Connection connection;
    private final DbChangeTask task;

    public AntConnectionProvider(Connection connection, DbChangeTask task) {
        this.connection = connection;
        this.task = task;
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Opens a connection with the credentials' url, username and password, taking the task's own
     * for any not given.
     */
    public Connection createConnection(Credentials credentials) {
        String url = task.getUrl();
        String userId = task.getUserId();
        String password = task.getPassword();
        try {
            if (credentials.getUrl() != null) {
                task.setUrl(credentials.getUrl());
            }
            if (credentials.getUsername() != null) {
                task.setUserid(credentials.getUsername());
            }
            if (credentials.getPassword() != null) {
                task.setPassword(credentials.getPassword());
            }
            return task.getConnection();
        }
        finally {
            task.setUrl(url);
            task.setUserid(userId);
            task.setPassword(password);
        }
    }
}
