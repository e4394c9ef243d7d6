package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.util.Hashtable;

/**
 * One action of a change, such as a SQL statement list or a script, applied to the database.
 */
public interface ChangeAction {

    /**
     * @param connProvider gives the connection to apply the action on
     * @param properties the Ant project's properties
     * @param baseDir the folder that relative file names are resolved against
     * @param resolver resolves ${...} expressions
     */
    void apply(ConnectionProvider connProvider, Hashtable properties, File baseDir,
            PropertyResolver resolver) throws ApplyException;
}
