package com.torrotix.cm.db.updater.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a change-set file: library definitions first, then changes, each in the order they
 * appear in the file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLChangeSet", propOrder = {
    "library",
    "change"
})
public class XMLChangeSet {

    // Repeated elements named "library" and "change" fill these lists, since field access maps
    // each field name to an element name.
    protected List<XMLLibrary> library;
    protected List<XMLChange> change;
    // Optional, and null when absent. XMLChangeSetComparator orders change sets by this value.
    @XmlAttribute
    protected String release;

    /**
     * Gets the value of the library property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the library property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLibrary().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link XMLLibrary }
     * 
     * 
     */
    public List<XMLLibrary> getLibrary() {
        // Lazily created, so an empty file section gives an empty list, never null.
        if (library == null) {
            library = new ArrayList<XMLLibrary>();
        }
        return this.library;
    }

    /**
     * Gets the value of the change property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the change property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChange().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link XMLChange }
     * 
     * 
     */
    public List<XMLChange> getChange() {
        if (change == null) {
            change = new ArrayList<XMLChange>();
        }
        return this.change;
    }

    /**
     * Gets the value of the release property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelease() {
        return release;
    }

    /**
     * Sets the value of the release property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelease(String value) {
        this.release = value;
    }

}
