package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Hashtable;

/**
 * Execute java classes.
 */
public class JavaDbUpdaterAction implements ChangeAction {
    private String className;

    /**
     * Constructor
     * @param className fully qualified name of a class with a public
     * no-argument run() method.
     */
    protected JavaDbUpdaterAction(String className) {
        this.className = className;
    }

    /**
     * @see com.torrotix.cm.db.updater.ChangeAction#apply(ConnectionProvider, Hashtable, File, PropertyResolver)
     */
    public void apply(ConnectionProvider connProvider, Hashtable properties,
        File baseDir, PropertyResolver resolver) throws ApplyException {
        try {
            Connection conn = connProvider.getConnection();
            
            // The class must be loadable by the class loader of this class and must have an
            // accessible no-argument constructor.
            Class c = Class.forName(this.className);

            Object obj = c.newInstance();
            // The connection is only passed when the class declares setConnection(Connection)
            try {
                Method setConnMethod = c.getMethod("setConnection", Connection.class);
                // Classes without setConnection are still run, just without a connection.
                setConnMethod.invoke(obj, conn);
            }
            catch (NoSuchMethodException ignored) {
            }
            // A public run() with no parameters is required; if it is missing, the call fails with
            // ApplyException.
            Method runMethod = c.getMethod("run", (Class[]) null);
            runMethod.invoke(obj, (Object[]) null);
        }
        catch (Exception e) {
            throw new ApplyException(e);
        }
    }
}
