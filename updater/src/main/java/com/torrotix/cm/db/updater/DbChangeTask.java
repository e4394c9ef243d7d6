package com.torrotix.cm.db.updater;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.JDBCTask;
import org.apache.tools.ant.types.FileSet;

/**
 * Base of the Ant tasks that apply or roll back change sets: either the change-set file named by
 * the file attribute, or those of a nested fileset, each with its own release. Versions are kept in
 * table DB_VERSION, one row per release.
 */
public abstract class DbChangeTask extends JDBCTask {

    /**
     * The release that a single change-set file's version is kept under.
     */
    public static final String DEFAULT_RELEASE = "default";

    static final String VERSION_TABLE = "DB_VERSION";
    static final String RELEASE_COLUMN = "RELEASE_NAME";
    static final String VERSION_COLUMN = "VER";

    private File file;
    private FileSet fileSet;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public FileSet getFileSet() {
        return fileSet;
    }

    public void addFileset(FileSet fileSet) {
        this.fileSet = fileSet;
    }

    /**
     * Made reachable here for AntConnectionProvider.
     */
    @Override
    protected Connection getConnection() throws BuildException {
        return super.getConnection();
    }

    protected int getCurrentVersion(Connection conn) throws SQLException {
        return getCurrentVersion(conn, DEFAULT_RELEASE);
    }

    protected int getCurrentVersion(Connection conn, String release) throws SQLException {
        return getVersionController(new LibraryConnectionProvider(conn)).getCurrentVersion(release);
    }

    /**
     * Records the version and commits the change applied with it.
     */
    protected void setCurrentVersion(ConnectionProvider connProvider, int version) throws SQLException {
        setCurrentVersion(connProvider, DEFAULT_RELEASE, version);
    }

    protected void setCurrentVersion(ConnectionProvider connProvider, String release, int version)
            throws SQLException {
        getVersionController(connProvider).setCurrentVersion(release, version);
    }

    private VersionController getVersionController(ConnectionProvider connProvider) {
        return new VersionController(connProvider, VERSION_TABLE, RELEASE_COLUMN, VERSION_COLUMN);
    }
}
