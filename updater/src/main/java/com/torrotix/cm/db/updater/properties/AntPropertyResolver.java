/*
 * Looks up property names in an Ant Project, providing the lookup step that PropertyResolver's
 * expression evaluation calls.
 */
package com.torrotix.cm.db.updater.properties;

import org.apache.tools.ant.Project;

public class AntPropertyResolver extends PropertyResolver {
    private Project project;

    public AntPropertyResolver(Project project) {
        this.project = project;
    }

    //------------------------------------------------------------------------
    // From Class PropertyResolver
    //------------------------------------------------------------------------

    @Override
    protected String resolveProperty(String propName) {
        // Ant returns null for an undefined property, so evaluateExpression then keeps the
        // original expression text.
        return this.project.getProperty(propName);
    }

}
