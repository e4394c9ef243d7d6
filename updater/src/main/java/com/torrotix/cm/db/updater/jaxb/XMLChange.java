package com.torrotix.cm.db.updater.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * One numbered change: an optional description, then any mix of actions in document order, then an
 * optional rollback.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLChange", propOrder = {
    "description",
    "sqlOrJavaOrGroovy",
    "rollback"
})
public class XMLChange {

    protected String description;
    // The element name picks the concrete action class. Actions of different kinds stay in one
    // list, so their relative order in the file is kept.
    @XmlElements({
        @XmlElement(name = "changeref", type = XMLChangeRefAction.class),
        @XmlElement(name = "groovy", type = XMLGroovyAction.class),
        @XmlElement(name = "java", type = XMLJavaAction.class),
        @XmlElement(name = "sql", type = XMLSqlAction.class)
    })
    protected List<XMLAction> sqlOrJavaOrGroovy;
    protected XMLRollback rollback;
    // A required attribute. Its value is compared by XMLChangeComparator to order changes.
    @XmlAttribute(required = true)
    protected int number;

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the sqlOrJavaOrGroovy property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sqlOrJavaOrGroovy property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSqlOrJavaOrGroovy().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link XMLChangeRefAction }
     * {@link XMLGroovyAction }
     * {@link XMLJavaAction }
     * {@link XMLSqlAction }
     * 
     * 
     */
    public List<XMLAction> getSqlOrJavaOrGroovy() {
        // Created on first access, so callers never get null. An element with no actions gives an
        // empty list.
        if (sqlOrJavaOrGroovy == null) {
            sqlOrJavaOrGroovy = new ArrayList<XMLAction>();
        }
        return this.sqlOrJavaOrGroovy;
    }

    /**
     * Gets the value of the rollback property.
     * 
     * @return
     *     possible object is
     *     {@link XMLRollback }
     *     
     */
    public XMLRollback getRollback() {
        return rollback;
    }

    /**
     * Sets the value of the rollback property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLRollback }
     *     
     */
    public void setRollback(XMLRollback value) {
        this.rollback = value;
    }

    /**
     * Gets the value of the number property.
     * 
     */
    public int getNumber() {
        return number;
    }

    /**
     * Sets the value of the number property.
     * 
     */
    public void setNumber(int value) {
        this.number = value;
    }

}
