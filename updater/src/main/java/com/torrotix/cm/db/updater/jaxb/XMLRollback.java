package com.torrotix.cm.db.updater.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The actions to run to undo a change. They may be any mix of sql, changeref, java and groovy
 * actions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLRollback", propOrder = {
    "sqlOrJavaOrGroovy"
})
public class XMLRollback {

    // Uses the same element-to-class mapping as XMLChange, only listed in a different order.
    // Document order of the actions is still kept.
    @XmlElements({
        @XmlElement(name = "sql", type = XMLSqlAction.class),
        @XmlElement(name = "changeref", type = XMLChangeRefAction.class),
        @XmlElement(name = "java", type = XMLJavaAction.class),
        @XmlElement(name = "groovy", type = XMLGroovyAction.class)
    })
    protected List<XMLAction> sqlOrJavaOrGroovy;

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
     * {@link XMLSqlAction }
     * {@link XMLChangeRefAction }
     * {@link XMLJavaAction }
     * {@link XMLGroovyAction }
     * 
     * 
     */
    public List<XMLAction> getSqlOrJavaOrGroovy() {
        // Lazily created, so a rollback element with no actions gives an empty list.
        if (sqlOrJavaOrGroovy == null) {
            sqlOrJavaOrGroovy = new ArrayList<XMLAction>();
        }
        return this.sqlOrJavaOrGroovy;
    }

}
