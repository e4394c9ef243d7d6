/*
 * Tests the updater tasks end to end: each test runs targets of the test build file through ant()
 * and then reads what they left in the database. It reads through its own connection, db, using
 * query() for table contents and version() for DB_VERSION rows. The tables are dropped before and
 * after every test, so no test depends on the order in which tests run.
 */
package com.torrotix.cm.db.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the tasks through Ant, as a build file does, against the database that the db.url,
 * db.user and db.password system properties name.
 */
public class UpdaterTaskTest {

    /**
     * Each value falls back to a local default when its system property is unset;
     * MySQLCharOfMacroTest reuses all three.
     */
    static final String URL = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/updater_test");
    static final String USER = System.getProperty("db.user", "updater");
    static final String PASSWORD = System.getProperty("db.password", "updater");

    /**
     * Opened in open() and closed in close(); it is separate from the connections the Ant tasks
     * open, so it only sees what they committed.
     */
    protected Connection db;

    @Before
    public void open() throws SQLException {
        db = DriverManager.getConnection(URL, USER, PASSWORD);
        // Dropping before the test clears leftovers from an earlier run that stopped before
        // close().
        dropTables(db);
    }

    @After
    public void close() throws SQLException {
        dropTables(db);
        db.close();
    }

    /**
     * Drops the tables the change sets create, before each test and after it, so that no test
     * leaves them behind.
     */
    static void dropTables(Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        stmt.execute("DROP TABLE IF EXISTS DB_VERSION, T, LIB_T");
        stmt.close();
    }

    /**
     * Runs a target of the test build file with the given properties, name and value by turns.
     */
    protected static void ant(String target, String... properties) {
        // build.xml is looked up on the test classpath; it must be a file on disk for its URL path
        // to open as a File.
        File buildFile = new File(UpdaterTaskTest.class.getResource("/build.xml").getPath());
        Project project = new Project();
        project.init();
        // Relative paths in the build, such as change-set files, resolve next to build.xml.
        project.setBaseDir(buildFile.getParentFile());
        // The build's tasks reach the same database as db through these properties.
        project.setProperty("db.url", URL);
        project.setProperty("db.user", USER);
        project.setProperty("db.password", PASSWORD);
        // Properties come in name-value pairs, so an odd count fails with an index error. For
        // example, ("changes", "changes.xml") sets changes to changes.xml.
        for (int i = 0; i < properties.length; i += 2) {
            project.setProperty(properties[i], properties[i + 1]);
        }
        // Parsing comes after the properties are set. A failing target throws BuildException out
        // of executeTarget.
        ProjectHelper.configureProject(project, buildFile);
        project.executeTarget(target);
    }

    /**
     * Runs a target that must end with a BuildException whose message, or cause, holds the text.
     */
    protected static void assertBuildFails(String text, String target, String... properties) {
        try {
            ant(target, properties);
            // fail throws an AssertionError, which the catch below does not take, so a build that
            // succeeds fails the test.
            fail("no BuildException from " + target);
        }
        catch (BuildException e) {
            // The cause is appended because the text may only be in the wrapped exception; a null
            // cause adds "null".
            String message = e.getMessage() + " " + e.getCause();
            assertTrue(message, message.contains(text));
        }
    }

    protected String query(String sql) throws SQLException {
        StringBuilder result = new StringBuilder();
        Statement stmt = db.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            // Values are joined with single spaces, so rows 2 and 3 give "2 3" and no rows give
            // "".
            result.append(result.length() > 0 ? " " : "").append(rs.getString(1));
        }
        stmt.close();
        return result.toString();
    }

    protected String version(String release) throws SQLException {
        PreparedStatement stmt = db.prepareStatement("SELECT VER FROM DB_VERSION WHERE RELEASE_NAME = ?");
        stmt.setString(1, release);
        ResultSet rs = stmt.executeQuery();
        // Returns null when the release has no row; otherwise the text form, such as "6".
        String version = rs.next() ? rs.getString(1) : null;
        stmt.close();
        return version;
    }

    @Test
    public void upgradeAppliesEveryActionKindOnce() throws Exception {
        ant("upgrade", "changes", "changes.xml", "groovy.value", "groovy inline");
        // CONCAT(ID, '') sorts as text, so 21, 22, 31 and 32 come before 4, 5 and 6.
        assertEquals("21:sql;a 22:sql 31:file 32:file;; 4:groovy inline 5:groovy file 6:java",
                query("SELECT CONCAT(ID, ':', SRC) FROM T ORDER BY CONCAT(ID, '')"));
        assertEquals("6", version(DbChangeTask.DEFAULT_RELEASE));

        // With version already 6, the second run applies nothing, so row 4 stays deleted despite
        // the new groovy.value.
        db.createStatement().execute("DELETE FROM T WHERE ID = 4");
        ant("upgrade", "changes", "changes.xml", "groovy.value", "again");
        assertEquals("", query("SELECT ID FROM T WHERE ID = 4"));
    }

    @Test
    public void failedChangeIsUndoneAndEndsTheBuild() throws Exception {
        assertBuildFails("NO_SUCH_TABLE", "upgrade", "changes", "failing.xml");
        // Only row 2 is left and the version stays 2, so the failing change leaves neither rows
        // nor a version.
        assertEquals("2", query("SELECT ID FROM T"));
        assertEquals("2", version(DbChangeTask.DEFAULT_RELEASE));
    }

    @Test
    public void versionQueryOnALostConnectionFails() throws Exception {
        Connection lost = DriverManager.getConnection(URL, USER, PASSWORD);
        ResultSet rs = lost.createStatement().executeQuery("SELECT CONNECTION_ID()");
        rs.next();
        // db kills the other session by its id, so reading a version must raise SQLException
        // rather than return one.
        db.createStatement().execute("KILL " + rs.getLong(1));
        try {
            new VersionController(new LibraryConnectionProvider(lost), "DB_VERSION", "RELEASE_NAME", "VER")
                    .getCurrentVersion(DbChangeTask.DEFAULT_RELEASE);
            fail("a lost connection was read as a version");
        }
        catch (SQLException expected) {
        }
        finally {
            lost.close();
        }
    }

    @Test
    public void rollbackRunsRollbacksNewestFirst() throws Exception {
        ant("upgrade", "changes", "changes.xml", "groovy.value", "g");
        // Rolling back to version 3 keeps only the rows of changes 1 to 3.
        ant("rollback-to", "changes", "changes.xml", "target.version", "3");
        assertEquals("21 22 31 32", query("SELECT ID FROM T ORDER BY ID"));
        assertEquals("3", version(DbChangeTask.DEFAULT_RELEASE));

        // Without a target version the rollback goes to 0 and empties T.
        ant("rollback", "changes", "changes.xml");
        assertEquals("", query("SELECT ID FROM T"));
        assertEquals("0", version(DbChangeTask.DEFAULT_RELEASE));
    }

    @Test
    public void userErrorsEndTheBuild() {
        assertBuildFails("Either the 'file' attribute or a 'fileset' element", "upgrade-without-changes");
        assertBuildFails("missing.xml not found", "upgrade", "changes", "missing.xml");
        assertBuildFails("missing.xml not found", "rollback", "changes", "missing.xml");
        assertBuildFails("XML document structures must start and end", "upgrade", "changes", "broken.xml");
    }

    @Test
    public void filesetAppliesAndRollsBackReleasesInOrder() throws Exception {
        // Each file the fileset includes is a release of its own, here r1 and r2.
        ant("upgrade-releases", "releases", "releases", "includes", "*.xml");
        assertEquals("12 21 22", query("SELECT ID FROM T ORDER BY ID"));
        assertEquals("2", version("r1"));
        assertEquals("2", version("r2"));
        db.createStatement().execute("DELETE FROM T WHERE ID = 22");
        ant("upgrade-releases", "releases", "releases", "includes", "*.xml");
        assertEquals("12 21", query("SELECT ID FROM T ORDER BY ID"));

        // Row 22 is put back so that r2's rollback has it to delete.
        db.createStatement().execute("INSERT INTO T VALUES (22, 'back')");
        ant("rollback-releases-to", "target.version", "1");
        assertEquals("1", version("r1"));
        assertEquals("1", version("r2"));
        assertEquals("21", query("SELECT ID FROM T"));
        // r2 is rolled back first: r1's rollback drops the table r2's rollback deletes from
        ant("rollback-releases");
        assertEquals("0", version("r1"));
        assertEquals("0", version("r2"));
        assertEquals("", query("SHOW TABLES LIKE 'T'"));
    }

    @Test
    public void filesetErrorsEndTheBuildBeforeTheDatabaseIsTouched() throws Exception {
        assertBuildFails("missing release identifier", "upgrade-releases", "releases", "norelease", "includes", "*.xml");
        assertBuildFails("Fileset contains no files", "upgrade-releases", "releases", "releases", "includes", "*.none");
        // DB_VERSION does not exist, which shows neither error reached the database.
        assertEquals("", query("SHOW TABLES LIKE 'DB_VERSION'"));
    }

    @Test
    public void changeRefAppliesLibraryChangesOnTheTasksConnection() throws Exception {
        ant("upgrade", "changes", "uses-lib.xml");
        // Equal values show the library change ran on the same connection as the task's own
        // change.
        assertEquals(query("SELECT SRC FROM T"), query("SELECT CONN_ID FROM LIB_T"));
        assertEquals("2", version("lib"));
        assertEquals("3", version(DbChangeTask.DEFAULT_RELEASE));
    }

    @Test
    public void changeRefWithLibraryCredentialsUsesAndCommitsASecondConnection() throws Exception {
        ant("upgrade", "changes", "uses-lib-connection.xml", "lib.url", URL, "lib.user", USER, "lib.password", PASSWORD);
        String libraryConnection = query("SELECT CONN_ID FROM LIB_T");
        // A single id, different from T's, shows the library change ran once on a connection of
        // its own.
        assertEquals(1, libraryConnection.split(" ").length);
        assertTrue(!libraryConnection.equals(query("SELECT SRC FROM T")));
        assertEquals("2", version("lib2"));
        assertEquals("3", version(DbChangeTask.DEFAULT_RELEASE));
    }

    @Test
    public void changeRefToAMissingLibraryChangeEndsTheBuild() throws Exception {
        assertBuildFails("The change could not be found", "upgrade", "changes", "missing-lib-change.xml");
        // The change before the missing reference stays applied at version 1.
        assertEquals("1", version(DbChangeTask.DEFAULT_RELEASE));
    }
}
