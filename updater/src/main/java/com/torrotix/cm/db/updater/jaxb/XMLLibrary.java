package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes one library: where its change files live, and where and how its applied version is
 * recorded in the database.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLLibrary")
public class XMLLibrary {

    @XmlAttribute(required = true)
    protected String name;
    @XmlAttribute
    protected String release;
    /**
     * Each name in the XML is hyphenated ("base-dir"), while the field uses camel case. The name,
     * base-dir and file attributes are required.
     */
    @XmlAttribute(name = "base-dir", required = true)
    protected String baseDir;
    @XmlAttribute(required = true)
    protected String file;
    /**
     * The version-table, release-column and version-column attributes are optional. Their getters
     * substitute defaults when they are absent, and the fields stay null.
     */
    @XmlAttribute(name = "version-table")
    protected String versionTable;
    @XmlAttribute(name = "release-column")
    protected String releaseColumn;
    @XmlAttribute(name = "version-column")
    protected String versionColumn;
    /**
     * The connection attributes url, username and password are optional. Unlike the table
     * settings, they have no defaults and can be returned as null.
     */
    @XmlAttribute
    protected String url;
    @XmlAttribute
    protected String username;
    @XmlAttribute
    protected String password;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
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

    /**
     * Gets the value of the baseDir property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBaseDir() {
        return baseDir;
    }

    /**
     * Sets the value of the baseDir property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBaseDir(String value) {
        this.baseDir = value;
    }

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

    /**
     * Gets the value of the versionTable property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersionTable() {
        // When the attribute is missing the getter returns "DB_VERSION", so callers never see null
        // here. Setting null restores the default.
        if (versionTable == null) {
            return "DB_VERSION";
        } else {
            return versionTable;
        }
    }

    /**
     * Sets the value of the versionTable property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersionTable(String value) {
        this.versionTable = value;
    }

    /**
     * Gets the value of the releaseColumn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReleaseColumn() {
        // When the attribute is missing the getter returns "RELEASE_NAME".
        if (releaseColumn == null) {
            return "RELEASE_NAME";
        } else {
            return releaseColumn;
        }
    }

    /**
     * Sets the value of the releaseColumn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReleaseColumn(String value) {
        this.releaseColumn = value;
    }

    /**
     * Gets the value of the versionColumn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersionColumn() {
        // When the attribute is missing the getter returns "VER".
        if (versionColumn == null) {
            return "VER";
        } else {
            return versionColumn;
        }
    }

    /**
     * Sets the value of the versionColumn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersionColumn(String value) {
        this.versionColumn = value;
    }

    /**
     * Gets the value of the url property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * Gets the value of the username property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the value of the username property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassword(String value) {
        this.password = value;
    }

}
