/*
 * Orders changes by their number attribute in ascending order.
 */
package com.torrotix.cm.db.updater.jaxb;

import java.util.Comparator;

public class XMLChangeComparator implements Comparator<XMLChange> {

    public int compare(XMLChange lhs, XMLChange rhs) {
        return lhs.getNumber() - rhs.getNumber();
    }

}
