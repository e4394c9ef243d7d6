/*
 * Rolls a database back by running the rollback actions of XML change sets newest first and
 * recording a lower version after each one. The execute method checks the task's file or fileset
 * and picks one of two paths: a single file whose changes share one version counter, or a fileset
 * of release-tagged change sets, each with its own counter per release. Both paths sort changes
 * newest first and keep only those at or below the current version and above the optional target.
 * They apply each kept change's rollback actions through a ChangeActionFactory and store the
 * change number minus one as the new version. One connection serves the whole run and is rolled
 * back and closed at the end.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLAction;
import com.torrotix.cm.db.updater.jaxb.XMLChange;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSet;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSetComparator;
import com.torrotix.cm.db.updater.jaxb.XMLRollback;
import com.torrotix.cm.db.updater.properties.AntPropertyResolver;
import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;

/**
 * Rollback database updates using Ant.
 */
public class DbRollbackTask extends DbChangeTask {
    /**
     * Version to stop at, parsed as an int when used; changes numbered above it are undone and it
     * is kept, so a target of 4 leaves the database at version 4. Null or empty means no lower
     * bound.
     */
    private String targetVersion;
    
    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    /**
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException {
        // Built once and passed to every rollback action so property references resolve against
        // this Ant project.
        PropertyResolver resolver = new AntPropertyResolver(super.getProject());
    
        File file = getFile();
        FileSet fileset = getFileSet();
        
        // These three checks run before any connection is opened, so a bad setup fails without
        // touching the database.
        if (file == null && fileset == null) {
            throw new BuildException("Either the 'file' attribute or a 'fileset' element must be defined.");
        }

        if (file != null && !file.isFile()) {
            throw new BuildException(file.getAbsolutePath() + " not found");
        }

        if (fileset != null && fileset.size() == 0) {
            throw new BuildException("Fileset contains no files");
        }
        
        // When both a file and a fileset are given, the file wins and the fileset is ignored.
        if (file != null) {
            this.executeSingleVersionRollback(resolver);
        }
        else { // Use the FileSet to schedule version based rollbacks
            this.executeMultiVersionRollback(resolver);
        }
    } // execute()
    
    /**
     * Executes a single version rollback operation using all of the changes
     * found in the designated single XML file.
     * @param resolver PropertyResolver to use for changesets.
     */
    protected void executeSingleVersionRollback(PropertyResolver resolver) {
        File file = getFile();
        
        Connection conn = null;
        try {
            conn = super.getConnection();
            ConnectionProvider connProvider = new AntConnectionProvider(conn, this);
            
            // Read once before the loop; later filtering compares against this snapshot, not the
            // version each step stores.
            int currentVersion = this.getCurrentVersion(conn);
            log("Found current version: " + currentVersion);
            
            Hashtable properties = this.getProject().getProperties();
            File baseDir = this.getProject().getBaseDir();
            
            ChangeActionFactory actionFactory = new ChangeActionFactory();
        
            XMLChangeSetFileParser parser = new XMLChangeSetFileParser();
            XMLChangeSet changeSet = parser.parseChangeSet(file);
            List<XMLChange> changeList = changeSet.getChange();
            
            //our changes must be applied in reverse order!
            Collections.sort(changeList, new XMLChangeComparator());
            // Ascending sort then reverse gives descending numbers, so the newest change is undone
            // first.
            Collections.reverse(changeList);
            
            Integer targetVersionInt = null;
            if (this.targetVersion != null && this.targetVersion.length() > 0) {
                // A non-numeric value throws NumberFormatException here, which the outer catch
                // turns into a BuildException before any change is touched.
                targetVersionInt = Integer.valueOf(this.targetVersion);
            }
            
            // Find and apply all rollbacks starting with the current version    
            for (XMLChange change : changeList) {
                // Worked example: with current version 7, target 4 and changes 1 to 9, this
                // selects 7, 6 and 5; changes 8 and 9 were never applied and 1 to 4 stay. With no
                // target, every change from 7 down to 1 is undone.
                if (change.getNumber() <= currentVersion &&
                    (targetVersionInt == null || change.getNumber() > targetVersionInt.intValue())) {
                    try {
                        // Auto-commit is turned off so a failed rollback action can be undone by
                        // the catch below, together with any statements it already ran.
                        conn.setAutoCommit(false);
    
                        StringBuilder sb = new StringBuilder("Rolling back change: ");
                        sb.append(change.getNumber());
                        String description = change.getDescription();
                        if (description != null) {
                            description = description.trim();
                            if (description.length() > 0) {
                                sb.append(" - ").append(description);
                            }
                        }
                        this.log(sb.toString());
                        
                        XMLRollback rollback = change.getRollback();
                        // A change without a rollback element still has its version lowered, so it
                        // is simply stepped over.
                        if (rollback != null) {
                            for (XMLAction xmlAction : rollback.getSqlOrJavaOrGroovy()) {
                                ChangeAction dbAction = actionFactory.getActionFromXML(changeSet, xmlAction);
                                dbAction.apply(connProvider, properties, baseDir, resolver);
                            }
                        }
    
                        // Number minus one is stored rather than the next lower change number, so
                        // with only changes 7 and 5, undoing 7 records 6 and undoing 5 records 4.
                        this.setCurrentVersion(connProvider, change.getNumber() - 1);
                        
                    }
                    catch (Exception e) {
                        conn.rollback(); // clear any pending changes if an exception occurs
                        
                        // Rethrowing ends the whole run; later changes are not attempted and the
                        // outer catches wrap the error in a BuildException.
                        throw e;
                    }
                }
            }
        } catch (SQLException e) {
            throw new BuildException(e);
        }
        catch (ApplyException e) {
            throw new BuildException(e);
        } catch (Exception e) {
            throw new BuildException(e);
        } finally {
            if (conn != null) {
                // Discards anything left uncommitted before closing; failures here are ignored so
                // the close still runs.
                try { conn.rollback(); } catch (Exception e) {}
                try { conn.close(); } catch (Exception e) {
                    System.out.println("Error occurred closing connection to database");
                    e.printStackTrace();
                }
            }
        }
    } // executeSingleVersionRollback(PropertyResolver)

    /**
     * Executes a multi-version rollback operation using all of the changes
     * found in the designated set of XML files.  After all changes are 
     * gathered, then they are collected by their release identifier and
     * rolled back.
     * @param resolver PropertyResolver to use for changesets.
     */
    protected void executeMultiVersionRollback(PropertyResolver resolver) {
        FileSet fileset = getFileSet();

        Connection conn = null;
        try {
            // Build a list of files from the FileSet
            ArrayList<File> fileList = new ArrayList<File>();
            // Entries that are not regular files are logged and skipped rather than failing the
            // task.
            for (Iterator filesetItr = fileset.iterator(); filesetItr.hasNext();) {
                Resource resource = (Resource) filesetItr.next();
                File resourceFile = new File(resource.toString());
                if (resourceFile.isFile()) {
                    this.log("Adding upgrade file for processing: " + resourceFile);
                    fileList.add(resourceFile);
                }
                else {
                    this.log("Ignoring file from fileset for processing: " + resourceFile);
                }
            }

            Hashtable properties = this.getProject().getProperties();
            File baseDir = this.getProject().getBaseDir();
            
            ChangeActionFactory actionFactory = new ChangeActionFactory();
            
            // Parse out all of the change sets/releases from the file list
            // and build a new list out of them.
            XMLChangeSetFileParser parser = new XMLChangeSetFileParser();
            
            ArrayList<XMLChangeSet> changeSetList = new ArrayList<XMLChangeSet>();
            for (File releaseFile : fileList) {
                XMLChangeSet changeSet = parser.parseChangeSet(releaseFile);
                
                // Must have a release value
                if (changeSet.getRelease() == null) {
                    // Every file is parsed and checked before a connection is opened, so a file
                    // missing its release fails the task without any database work.
                    throw new Exception("DB Upgrade file changeset is missing release identifier: " + releaseFile);
                }
                
                changeSetList.add(changeSet);
            }

            // Sort rollbacks by their release numbering scheme - newest first
            Collections.sort(changeSetList, new XMLChangeSetComparator());
            // Releases are handled in reverse comparator order, so the release sorted last by
            // XMLChangeSetComparator is unwound first.
            Collections.reverse(changeSetList);
            
            conn = super.getConnection();
            ConnectionProvider connProvider = new AntConnectionProvider(conn, this);
            
            // Process change sets in proper version order and roll back their changes
            for (XMLChangeSet changeSet : changeSetList) {

                this.log("Processing change set release " + changeSet.getRelease());
                
                // Find current version for this release of changes
                int currentVersion = this.getCurrentVersion(conn, changeSet.getRelease());
                this.log("Found " + changeSet.getRelease() + " current version: " + currentVersion);
                
                // Sort changes into version order - newest first
                List<XMLChange> changeList = changeSet.getChange();
                Collections.sort(changeList, new XMLChangeComparator());
                Collections.reverse(changeList);
                
                // The same target number applies to every release; for example a target of 2
                // leaves each release at version 2 unless it was already lower.
                Integer targetVersionInt = null;
                if (this.targetVersion != null && this.targetVersion.length() > 0) {
                    targetVersionInt = Integer.valueOf(this.targetVersion);
                }
                
                // Find and apply all rollbacks starting with the current version    
                for (XMLChange change : changeList) {
                    if (change.getNumber() <= currentVersion &&
                        (targetVersionInt == null || change.getNumber() > targetVersionInt.intValue())) {
                        try {
                            conn.setAutoCommit(false);

                            StringBuilder sb = new StringBuilder("Rolling back ");
                            sb.append(changeSet.getRelease());
                            sb.append(" change: ");
                            sb.append(change.getNumber());
                            if (change.getDescription() != null) {
                                // Unlike the single-file path, an empty trimmed description still
                                // appends the separator.
                                sb.append(" - ").append(change.getDescription().trim());
                            }
                            this.log(sb.toString());
                            
                            XMLRollback rollback = change.getRollback();
                            if (rollback != null) {
                                for (XMLAction xmlAction : rollback.getSqlOrJavaOrGroovy()) {
                                    ChangeAction dbAction = actionFactory.getActionFromXML(changeSet, xmlAction);
                                    dbAction.apply(connProvider, properties, baseDir, resolver);
                                }
                            }
                            
                            // Writes the lowered version under this release only, leaving other
                            // releases' counters alone.
                            this.setCurrentVersion(connProvider, changeSet.getRelease(), change.getNumber() - 1);
                        }
                        catch (Exception e) {
                            conn.rollback(); // clear any pending changes if an exception occurs
                            
                            // A failure in one release stops the run, so releases after it in the
                            // sorted list keep their current versions.
                            throw e;
                        }
                    }
                }
            }
            
        } catch (SQLException e) {
            throw new BuildException(e);
        }
        catch (ApplyException e) {
            throw new BuildException(e);
        } catch (Exception e) {
            throw new BuildException(e);
        } finally {
            if (conn != null) {
                // Same cleanup as the single-file path: uncommitted work is discarded, then the
                // connection is closed.
                try { conn.rollback(); } catch (Exception e) {}
                try { conn.close(); } catch (Exception e) {
                    System.out.println("Error occurred closing connection to database");
                    e.printStackTrace();
                }
            }
        }
    } // executeMultiVersionRollback(PropertyResolver)
}
