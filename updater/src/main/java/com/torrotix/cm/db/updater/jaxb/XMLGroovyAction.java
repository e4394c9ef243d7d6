package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Groovy action. The script comes either from the body text or from the file named here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLGroovyAction")
public class XMLGroovyAction extends XMLAction {

    /**
     * Optional attribute. When it is absent, the value is null.
     */
    @XmlAttribute
    protected String file;

    /**
     * Gets the value of the file property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFile() {
        return file;
    }

    /**
     * Sets the value of the file property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFile(String value) {
        this.file = value;
    }

}
