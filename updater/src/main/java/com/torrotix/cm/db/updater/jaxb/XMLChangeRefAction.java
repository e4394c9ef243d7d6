package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Action that points to another change, by library name and change number, instead of carrying its
 * own body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLChangeRefAction")
public class XMLChangeRefAction
    extends XMLAction
{

    /**
     * Both attributes are required, so a changeref must name a library and a change number.
     */
    @XmlAttribute(required = true)
    protected String library;
    @XmlAttribute(required = true)
    protected int change;

    /**
     * Gets the value of the library property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLibrary() {
        return library;
    }

    /**
     * Sets the value of the library property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLibrary(String value) {
        this.library = value;
    }

    /**
     * Gets the value of the change property.
     * 
     */
    public int getChange() {
        return change;
    }

    /**
     * Sets the value of the change property.
     * 
     */
    public void setChange(int value) {
        this.change = value;
    }

}
