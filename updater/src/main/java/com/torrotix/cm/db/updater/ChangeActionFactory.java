/*
 * Turns one parsed action element of a change set into the action that applies it, choosing by the
 * element's concrete type: SQL, Groovy, a Java class name, or a reference to a change in a named
 * library. Any other type raises ApplyException.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLAction;
import com.torrotix.cm.db.updater.jaxb.XMLChangeRefAction;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSet;
import com.torrotix.cm.db.updater.jaxb.XMLGroovyAction;
import com.torrotix.cm.db.updater.jaxb.XMLJavaAction;
import com.torrotix.cm.db.updater.jaxb.XMLLibrary;
import com.torrotix.cm.db.updater.jaxb.XMLSqlAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Makes the action that carries out an action element of a change set.
 */
public class ChangeActionFactory {

    public ChangeAction getActionFromXML(XMLChangeSet changeSet, XMLAction xmlAction) throws ApplyException {
        if (xmlAction instanceof XMLSqlAction) {
            XMLSqlAction sql = (XMLSqlAction) xmlAction;
            // A file reference takes precedence over inline content, and the separator is set in
            // both cases.
            SqlDbUpdaterAction action = (sql.getFile() != null)
                    ? new SqlDbUpdaterAction(new File(sql.getFile()))
                    : new SqlDbUpdaterAction(sql.getContent());
            action.setSeparator(sql.getSeparator());
            return action;
        }
        if (xmlAction instanceof XMLGroovyAction) {
            XMLGroovyAction groovy = (XMLGroovyAction) xmlAction;
            if (groovy.getFile() != null) {
                return new GroovyDbUpdaterAction(groovy.getFile());
            }
            // Inline Groovy is handed over as a stream of its UTF-8 bytes.
            return new GroovyDbUpdaterAction(
                    new ByteArrayInputStream(groovy.getContent().getBytes(StandardCharsets.UTF_8)));
        }
        if (xmlAction instanceof XMLJavaAction) {
            return new JavaDbUpdaterAction(((XMLJavaAction) xmlAction).getClassName());
        }
        if (xmlAction instanceof XMLChangeRefAction) {
            XMLChangeRefAction ref = (XMLChangeRefAction) xmlAction;
            XMLLibrary library = null;
            // Every library is checked without stopping, so with duplicate names the last match is
            // taken, and with no match null is passed on.
            for (XMLLibrary candidate : changeSet.getLibrary()) {
                if (candidate.getName().equals(ref.getLibrary())) {
                    library = candidate;
                }
            }
            return new ChangeRefAction(library, ref.getChange());
        }
        throw new ApplyException("Unknown action " + xmlAction.getClass().getName());
    }
}
