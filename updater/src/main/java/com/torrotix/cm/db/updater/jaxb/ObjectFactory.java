/*
 * Supplies JAXB with a constructor for each mapped class and declares the root change-set element,
 * which has no namespace. Unmarshalling through a context built on this package returns that root
 * as a JAXBElement wrapping an XMLChangeSet.
 */
package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    
    private final static QName _ChangeSet_QNAME = new QName("", "change-set");

    public XMLAction createXMLAction() {
        return new XMLAction();
    }
    
    public XMLSqlAction createXMLSqlAction() {
        return new XMLSqlAction();
    }
    
    public XMLChangeSet createXMLChangeSet() {
        return new XMLChangeSet();
    }
    
    public XMLRollback createXMLRollback() {
        return new XMLRollback();
    }
    
    public XMLChangeRefAction createXMLChangeRefAction() {
        return new XMLChangeRefAction();
    }
    
    public XMLChange createXMLChange() {
        return new XMLChange();
    }
    
    public XMLLibrary createXMLLibrary() {
        return new XMLLibrary();
    }
    
    public XMLJavaAction createXMLJavaAction() {
        return new XMLJavaAction();
    }
    
    public XMLGroovyAction createXMLGroovyAction() {
        return new XMLGroovyAction();
    }
    
    /**
     * Ties the unqualified change-set tag to XMLChangeSet; the null scope makes it a global,
     * root-level element.
     */
    @XmlElementDecl(namespace = "", name = "change-set")
    public JAXBElement<XMLChangeSet> createChangeSet(XMLChangeSet value) {
        return new JAXBElement<XMLChangeSet>(_ChangeSet_QNAME, XMLChangeSet.class, null, value);
    }

}
