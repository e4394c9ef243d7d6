/*
 * Applies one numbered change from a library's change-set XML file, but only when the version
 * recorded for its release is below that number. apply parses the file under the base directory,
 * picks the release and reads the current version through a VersionController built from the
 * library's version table and columns. If the library defines its own credentials, the change runs
 * on a newly created connection that is committed, then rolled back and closed; otherwise it runs
 * on the caller's provider. applyChange runs every action of the matching change in order and then
 * records the new version.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLAction;
import com.torrotix.cm.db.updater.jaxb.XMLChange;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSet;
import com.torrotix.cm.db.updater.jaxb.XMLLibrary;
import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.tools.ant.BuildException;

public class ChangeRefAction implements ChangeAction {

    private final XMLLibrary library;
    /**
     * Identifies the change to run inside the library's change set and becomes the release's
     * recorded version once that change succeeds.
     */
    private final int changeNumber;

    public ChangeRefAction(XMLLibrary library, int changeNumber) {
        // Every method reads the library, so it is checked here rather than at each use.
        if (library == null) {
            throw new IllegalArgumentException("library is required");
        }
        this.library = library;
        this.changeNumber = changeNumber;
    }

    public void apply(ConnectionProvider connProvider,
            Hashtable properties, File baseDir, PropertyResolver resolver) throws ApplyException {

        // get a connection
        connProvider.getConnection();

        XMLChangeSetFileParser parser = new XMLChangeSetFileParser();
        File file = new File(baseDir, library.getFile());
        XMLChangeSet xmlChangeSet;
        try {
            xmlChangeSet = parser.parseChangeSet(file);
        }
        catch (JAXBException e) {
            throw new ApplyException(library.getFile() + " could not be parsed as a change set XML file: "
                    + e.getMessage());
        }

        String release = getRelease(xmlChangeSet);
        int currentVersion = getCurrentVersion(connProvider, release);
        // For example, a recorded version of 4 with changeNumber 5 applies the change; a recorded
        // 5 or higher does nothing, so repeated runs skip work already done.
        if (currentVersion < changeNumber) {
            Credentials credentials = getCredentials(resolver);
            // This controller uses the caller's provider, even when the change itself later runs
            // on the library's own connection.
            VersionController versionController = getVersionController(connProvider);

            if (credentials.hasUserDefinedCredentials()) {
                applyChangeWithLibraryConnection(connProvider, versionController, credentials, properties,
                    baseDir, xmlChangeSet, resolver);
            }
            else {
                applyChange(
                    connProvider, versionController, properties, baseDir, xmlChangeSet, resolver);
            }
        }
    }

    private Credentials getCredentials(PropertyResolver resolver) {
        String username = library.getUsername();
        String password = library.getPassword();
        String url = library.getUrl();
        return new Credentials(username, password, url, resolver);
    }

    private String getRelease(XMLChangeSet xmlChangeSet) {
        // A release named on the library reference takes precedence over the one declared in the
        // change set file.
        return (library.getRelease() != null) ? library.getRelease() : xmlChangeSet.getRelease();
    }

    private int getCurrentVersion(ConnectionProvider connProvider, String release)
            throws ApplyException {
        try {
            VersionController versionController = getVersionController(connProvider);
            return versionController.getCurrentVersion(release);
        }
        catch (SQLException e) {
            throw new ApplyException("Unable to get the current version for release '" + release
                    + "': " + e.getMessage());
        }
    }

    private VersionController getVersionController(ConnectionProvider connProvider) {
        return new VersionController(connProvider,
            library.getVersionTable(),
            library.getReleaseColumn(),
            library.getVersionColumn());
    }

    void applyChange(ConnectionProvider connProvider,
            VersionController versionController, Hashtable properties, File baseDir,
            XMLChangeSet xmlChangeSet, PropertyResolver resolver) throws ApplyException {

        // Stays false when no change in the set carries changeNumber, which turns into an error
        // after the loop.
        boolean found = false;

        // get a connection
        connProvider.getConnection();

        List<XMLChange> changeList = xmlChangeSet.getChange();
        for (XMLChange change : changeList) {
            // If several changes share the number, only the first is applied because of the break
            // after it.
            if (changeNumber != change.getNumber()) {
                continue;
            }

            found = true;
            String release = getRelease(xmlChangeSet);

            try {
                ChangeActionFactory actionFactory = new ChangeActionFactory();
                // Actions resolve their own files against the library's base directory, not the
                // caller's.
                File libraryBaseDir = new File(baseDir, library.getBaseDir());
                for (XMLAction xmlAction : change.getSqlOrJavaOrGroovy()) {
                    ChangeAction dbAction =
                            actionFactory.getActionFromXML(xmlChangeSet, xmlAction);
                    dbAction.apply(connProvider, properties, libraryBaseDir, resolver);
                }

                // Reached only after every action succeeded, so a failing action leaves the
                // version unchanged and the change is tried again on the next run.
                versionController.setCurrentVersion(release, changeNumber);

            }
            catch (Exception e) {
                // Any failure, including the version update, is wrapped with the change number and
                // release for context.
                throw new ApplyException("Error applying change " + changeNumber + " for release '"
                        + release + "'", e);
            }

            break;
        }

        if (!found) {
            throw new ApplyException("Error applying change " + changeNumber
                    + ". The change could not be found.");
        }
    }

    private void applyChangeWithLibraryConnection(ConnectionProvider connProvider,
            VersionController versionController, Credentials credentials, Hashtable properties,
            File baseDir, XMLChangeSet xmlChangeSet, PropertyResolver resolver) {

        Connection connection = null;
        try {
            try {
                connection = connProvider.createConnection(credentials);

                // Lets the nested actions run on the connection opened with the library's
                // credentials.
                ConnectionProvider libraryProvider = new LibraryConnectionProvider(connection);
                applyChange(libraryProvider, versionController, properties,
                    baseDir, xmlChangeSet, resolver);

                // Committed only after applyChange returns without an exception.
                connection.commit();
            }
            catch (SQLException e) {
                if (connection != null) {
                    // The SQL failure undoes uncommitted work before being rethrown to the outer
                    // handler.
                    connection.rollback();
                }
                throw e;
            }
        }
        catch (SQLException e) {
            // On this path failures reach the caller as BuildException rather than ApplyException,
            // including ApplyException from applyChange.
            throw new BuildException(e);
        }
        catch (Exception e) {
            throw new BuildException(e);
        }
        finally {
            if (connection != null) {
                try {
                    // Runs even after a commit, where there is nothing left to undo; it also
                    // discards partial work when a non-SQL exception skipped the commit, and its
                    // errors are ignored.
                    connection.rollback();
                }
                catch (SQLException e) {
                    // do nothing
                }

                try {
                    connection.close();
                }
                catch (SQLException e) {
                    // A failed close is only reported, so it cannot hide an earlier exception.
                    System.err.println("There was an error closing the user-defined connection to "
                            + "the database: " + e.toString());
                }
            }
        }
    }
}
