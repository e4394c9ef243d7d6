/*
 * Orders change sets by release name, ignoring case. A set without a release sorts before any set
 * that has one, and two such sets compare equal.
 */
package com.torrotix.cm.db.updater.jaxb;

import java.util.Comparator;

public class XMLChangeSetComparator implements Comparator<XMLChangeSet> {

    public int compare(XMLChangeSet lhs, XMLChangeSet rhs) {
        if (lhs.getRelease() != null) {
            if (rhs.getRelease() == null) {
                return 1;
            }
            return lhs.getRelease().compareToIgnoreCase(rhs.getRelease());
        }
        else if (rhs.getRelease() != null) {
            return -1;
        }
        else {
            return 0;
        }
    }

}
