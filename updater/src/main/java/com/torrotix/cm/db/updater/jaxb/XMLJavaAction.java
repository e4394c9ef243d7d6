package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java action: names a class with a public run() method, and optionally setConnection(Connection).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLJavaAction")
public class XMLJavaAction extends XMLAction {

    @XmlAttribute(name = "class", required = true)
    protected String className;

    public String getClassName() {
        return className;
    }

    public void setClassName(String value) {
        this.className = value;
    }
}
