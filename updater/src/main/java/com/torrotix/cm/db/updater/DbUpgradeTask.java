package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLAction;
import com.torrotix.cm.db.updater.jaxb.XMLChange;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSet;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSetComparator;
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
 * Apply database updates using Ant.
 */
public class DbUpgradeTask extends DbChangeTask {
    
    /**
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException {
        PropertyResolver resolver = new AntPropertyResolver(super.getProject());
    
        File file = getFile();
        FileSet fileset = getFileSet();
        
        if (file == null && fileset == null) {
            throw new BuildException("Either the 'file' attribute or a 'fileset' element must be defined.");
        }

        if (file != null && !file.isFile()) {
            throw new BuildException(file.getAbsolutePath() + " not found");
        }

        if (fileset != null && fileset.size() == 0) {
            throw new BuildException("Fileset contains no files");
        }
        
        if (file != null) {
            this.executeSingleVersionUpgrade(resolver);
        }
        else { // Use the FileSet to schedule version based upgrades
            this.executeMultiVersionUpgrade(resolver);
        }
    } // execute()
    
    /**
     * Executes a single version upgrade operation using all of the changes
     * found in the designated single XML file.
     * @param resolver PropertyResolver to use for changesets.
     */
    protected void executeSingleVersionUpgrade(PropertyResolver resolver) {
        File file = getFile();

        Connection conn = null;
        try {
            conn = super.getConnection();
            ConnectionProvider connProvider = new AntConnectionProvider(conn, this);
            
            // Changes numbered above this value are applied, in ascending order.
            int version = this.getCurrentVersion(conn);
            log("Found current version: " + version);
            
            Hashtable properties = this.getProject().getProperties();
            File baseDir = this.getProject().getBaseDir();
            
            ChangeActionFactory actionFactory = new ChangeActionFactory();
        
            XMLChangeSetFileParser parser = new XMLChangeSetFileParser();
            XMLChangeSet changeSet = parser.parseChangeSet(file);
            List<XMLChange> changeList = changeSet.getChange();
            
            //our changes must be applied in version order
            Collections.sort(changeList, new XMLChangeComparator());
            
            // Find and apply all upgrades starting with the current version    
            for (XMLChange change : changeList) {
                if (this.isRunnableVersion(change.getNumber(), version)) {
                    try {
                        // Each change is its own transaction; the version update commits it along
                        // with its actions.
                        conn.setAutoCommit(false);
    
                        StringBuilder sb = new StringBuilder("Applying change: ");
                        sb.append(change.getNumber());
                        String description = change.getDescription();
                        if (description != null) {
                            description = description.trim();
                            if (description.length() > 0) {
                                sb.append(" - ").append(description);
                            }
                        }
                        this.log(sb.toString());
                        
                        for (XMLAction xmlAction : change.getSqlOrJavaOrGroovy()) {
                            ChangeAction dbAction = actionFactory.getActionFromXML(changeSet, xmlAction);
                            dbAction.apply(connProvider, properties, baseDir, resolver);
                        }
    
                        // Records the change as applied, so a rerun starts after it.
                        this.setCurrentVersion(connProvider, change.getNumber());
                    }
                    catch (Exception e) {
                        // Only the failed change is undone; changes already committed stay
                        // applied.
                        conn.rollback(); // clear any pending changes if an exception occurs
                        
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
                // Anything left uncommitted is discarded before the connection is closed.
                try { conn.rollback(); } catch (Exception e) {}
                try { conn.close(); } catch (Exception e) {
                    System.out.println("Error occurred closing connection to database");
                    e.printStackTrace();
                }
            }
        }
    } // executeSingleVersionUpgrade(PropertyResolver)

    /**
     * Executes a multi-version upgrade operation using all of the changes
     * found in the designated set of XML files.  After all changes are 
     * gathered, then they are collected by their release identifier and
     * applied.
     * @param resolver PropertyResolver to use for changesets.
     */
    protected void executeMultiVersionUpgrade(PropertyResolver resolver) {
        FileSet fileset = getFileSet();

        Connection conn = null;
        try {
            // Build a list of files from the FileSet
            ArrayList<File> fileList = new ArrayList<File>();
            for (Iterator filesetItr = fileset.iterator(); filesetItr.hasNext();) {
                Resource resource = (Resource) filesetItr.next();
                // The path comes from the resource's string form; entries that are not regular
                // files are logged and skipped.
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
            ArrayList<XMLChangeSet> changeSetList = new ArrayList<XMLChangeSet>();
            XMLChangeSetFileParser parser = new XMLChangeSetFileParser();
            for (File releaseFile : fileList) {
                XMLChangeSet changeSet = parser.parseChangeSet(releaseFile);
                
                // Must have a release value
                if (changeSet.getRelease() == null) {
                    // Versions are tracked per release, so a change set without one cannot be
                    // placed.
                    throw new Exception("DB Upgrade file changeset is missing release identifier: " + releaseFile);
                }
                
                changeSetList.add(changeSet);
            }

            // Sort upgrades by their release numbering scheme
            Collections.sort(changeSetList, new XMLChangeSetComparator());
            
            // The connection is opened only after every file has parsed.
            conn = super.getConnection();
            ConnectionProvider connProvider = new AntConnectionProvider(conn, this);
            
            // Process change sets in proper version order and apply their changes
            for (XMLChangeSet changeSet : changeSetList) {

                this.log("Processing change set release " + changeSet.getRelease());
                
                // Find current version for this release of changes
                int version = this.getCurrentVersion(conn, changeSet.getRelease());
                this.log("Found " + changeSet.getRelease() + " current version: " + version);
                
                // Sort changes into version order
                List<XMLChange> changeList = changeSet.getChange();
                Collections.sort(changeList, new XMLChangeComparator());
                
                // Find and apply all upgrades starting with the current version    
                for (XMLChange change : changeList) {
                    // The release overload lets subclasses decide per release; here it ignores the
                    // release.
                    if (this.isRunnableVersion(change.getNumber(), changeSet.getRelease(), version)) {
                        try {
                            conn.setAutoCommit(false);

                            StringBuilder sb = new StringBuilder("Applying ");
                            sb.append(changeSet.getRelease());
                            sb.append(" change: ");
                            sb.append(change.getNumber());
                            if (change.getDescription() != null) {
                                // A blank description still appends " - ".
                                sb.append(" - ").append(change.getDescription().trim());
                            }
                            this.log(sb.toString());
                            
                            for (XMLAction xmlAction : change.getSqlOrJavaOrGroovy()) {
                                ChangeAction dbAction = actionFactory.getActionFromXML(changeSet, xmlAction);
                                dbAction.apply(connProvider, properties, baseDir, resolver);
                            }
                            
                            // The version is stored and committed under this change set's release.
                            this.setCurrentVersion(connProvider, changeSet.getRelease(), change.getNumber());
                        }
                        catch (Exception e) {
                            conn.rollback(); // clear any pending changes if an exception occurs
                            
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
                try { conn.rollback(); } catch (Exception e) {}
                try { conn.close(); } catch (Exception e) {
                    System.out.println("Error occurred closing connection to database");
                    e.printStackTrace();
                }
            }
        }
    } // executeMultiVersionUpgrade(PropertyResolver)
    
    /**
     * Determines whether the given changeNumber is a candidate for running 
     * with the given version.
     * @param changeNumber The change number to be checked.
     * @param release The release the change belongs to.
     * @param version The current database version.
     * @return true if changeNumber is a candidate for running, false otherwise.
     */
    protected boolean isRunnableVersion(int changeNumber, String release, int version) {
        // The release is ignored here; subclasses may override this to use it.
        return this.isRunnableVersion(changeNumber, version);
    }
    
    /**
     * Determines whether the given changeNumber is a candidate for running 
     * with the given version.
     * @param changeNumber The change number to be checked.
     * @param version The current database version.
     * @return true if changeNumber is a candidate for running, false otherwise.
     */
    protected boolean isRunnableVersion(int changeNumber, int version) {
        // Only changes strictly newer than the stored version run; equal numbers are treated as
        // already applied.
        return changeNumber > version;
    }
}
