package com.torrotix.cm.db.updater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Utility class encapsulating processing of version information.  This
 * class should be used by other classes to hide how the version will be obtained,
 * and saved in this database.
 */
class VersionController {
    
    /**
     * Table and column names are concatenated into the SQL, so they must be valid identifiers.
     */
    private final String tableName;
    private final String releaseColumn;
    private final String versionColumn; 
    private final ConnectionProvider connProvider;
    
    /**
     * Constructor
     */
    VersionController(ConnectionProvider connProvider, String tableName, String releaseColumn, String versionColumn) {
        this.tableName = tableName;
        this.releaseColumn = releaseColumn;
        this.versionColumn = versionColumn;
        this.connProvider = connProvider;
    }

    /**
     * Gets the current version from the specified release family of changes
     */
    int getCurrentVersion(String release) throws SQLException {
        Connection conn = this.connProvider.getConnection();
        // A release with no row, or a missing version table, reads as version 0.
        int currentVersion = 0;
        
        String sql = "SELECT " + this.versionColumn + " FROM " + this.tableName + " WHERE " +
        this.releaseColumn + " = ?";
        
        PreparedStatement stmt = conn.prepareStatement(sql);

        try {
            stmt.setString(1, release);
            ResultSet rs = stmt.executeQuery();
            
            try {
                if (rs.next()) {
                    currentVersion = rs.getInt(1);
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException e) {
            // Only SQL state class 42, under which drivers report a missing table, reads as version
            // 0, since the change set's first change creates the table; any other failure, such as
            // a lost connection, is passed on.
            if (e.getSQLState() == null || !e.getSQLState().startsWith("42")) {
                throw e;
            }
            System.out.println("Unable to determine version for " + release);
            // leaving version = 0
        }
        finally {
            stmt.close();
        }

        return currentVersion;
    }
    
    /**
     * Saves the current version of the specific release family of changes
     */
    void setCurrentVersion(String release, int version) throws SQLException {
        Connection conn = this.connProvider.getConnection();
        PreparedStatement stmt = null;
        
        try {
            // A delete followed by an insert keeps one row per release without needing an upsert.
            String deleteSql = "DELETE FROM " + this.tableName + " WHERE " + this.releaseColumn + " = ?";
            stmt = conn.prepareStatement(deleteSql);
            stmt.setString(1, release);
            stmt.executeUpdate();
            stmt.close();
            
            String insertSql =  new StringBuilder()
                .append("INSERT INTO ")
                .append(this.tableName)
                .append(" (")
                .append(this.releaseColumn)
                .append(", ")
                .append(this.versionColumn)
                .append(")")
                .append(" VALUES (?, ?)")
                .toString();
            
            stmt = conn.prepareStatement(insertSql);
            stmt.setString(1, release);
            stmt.setInt(2, version);
            stmt.executeUpdate();
            
            // This commit also commits the change's actions, since they share the connection's
            // transaction.
            conn.commit();
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }
}
