/*
 * Holds the settings a scanner reads by name. The no-argument constructor starts with an empty
 * set, and a lookup of an absent name returns null.
 */
package com.torrotix.cm.scanner;

import java.util.Properties;

public abstract class AbstractScanner
implements ScannerInterface {

    /**
     * The properties that this scanner depends upon.
     */
    protected Properties props;


    public AbstractScanner() {
        props = new Properties();
    }


    public AbstractScanner(Properties props) {
        this.props = props;
    }


    public void setProperties(Properties props) {
        this.props = props;
    }


    public String getProperty(String name) {
        return props.getProperty(name);
    }
}
