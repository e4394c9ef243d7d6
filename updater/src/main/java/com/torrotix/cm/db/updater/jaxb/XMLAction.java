package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Base type for all action kinds. Its text body is mapped to content, and each subclass adds its
 * own attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLAction", propOrder = {
    "content"
})
@XmlSeeAlso({
    // Listing the subclasses here makes JAXB know them even when only XMLAction is referenced.
    XMLGroovyAction.class,
    XMLSqlAction.class,
    XMLJavaAction.class,
    XMLChangeRefAction.class
})
public class XMLAction {

    // Holds the element's whole text content, for example inline SQL or script text.
    @XmlValue
    protected String content;

    /**
     * Gets the value of the content property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContent(String value) {
        this.content = value;
    }

}
