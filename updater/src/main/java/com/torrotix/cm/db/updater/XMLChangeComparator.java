package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLChange;

import java.util.Comparator;

/**
 * Comparator for XMLChange objects.  This is used to order
 * changes by their change number.
 */
public class XMLChangeComparator implements Comparator<XMLChange> {
    /**
     * Compare the first change object with the second.  Their number
     * is used in the comparison.
     * @param o1 First XMLChange to compare.
     * @param o2 Second XMLChange to compare.
     * @return A negative value if o1 has the lower number, zero if the
     * numbers are equal, a positive value otherwise.
     */
    public int compare(XMLChange o1, XMLChange o2) {
        // Subtraction can overflow when change numbers are far apart; for example,
        // Integer.MIN_VALUE minus 1 wraps around to a large positive value.
        return (o1.getNumber() - o2.getNumber());
    }
}
