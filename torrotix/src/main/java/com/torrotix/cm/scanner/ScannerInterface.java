package com.torrotix.cm.scanner;

import com.torrotix.cm.variance.Entry;

import java.io.IOException;
import java.util.Properties;

/**
 * A scanner fills an entry tree from what it finds, guided by its properties.
 */
public interface ScannerInterface {

    void setProperties(Properties props);

    /**
     * Adds what is found to the given entry, as attributes and child entries.
     */
    void scan(Entry rootEntry) throws IOException;
}
