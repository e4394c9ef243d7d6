package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _ChangeSet_QNAME = new QName("", "change-set");

    public XMLJavaAction createXMLJavaAction() {
        return new XMLJavaAction();
    }

    public XMLChange createXMLChange() {
        return new XMLChange();
    }

    public XMLRollback createXMLRollback() {
        return new XMLRollback();
    }

    public XMLChangeSet createXMLChangeSet() {
        return new XMLChangeSet();
    }

    public XMLGroovyAction createXMLGroovyAction() {
        return new XMLGroovyAction();
    }

    public XMLLibrary createXMLLibrary() {
        return new XMLLibrary();
    }

    public XMLChangeRefAction createXMLChangeRefAction() {
        return new XMLChangeRefAction();
    }

    public XMLAction createXMLAction() {
        return new XMLAction();
    }

    public XMLSqlAction createXMLSqlAction() {
        return new XMLSqlAction();
    }

    @XmlElementDecl(namespace = "", name = "change-set")
    public JAXBElement<XMLChangeSet> createChangeSet(XMLChangeSet value) {
        return new JAXBElement<XMLChangeSet>(_ChangeSet_QNAME, XMLChangeSet.class, null, value);
    }

}
