/*
 * Checks that AntPropertyResolver follows a property into another, and keeps unknown references as
 * written.
 */
package com.torrotix.cm.db.updater.properties;

import static org.junit.Assert.assertEquals;

import org.apache.tools.ant.Project;
import org.junit.Test;

public class AntPropertyResolverTest {

    @Test
    public void resolvesThroughFurtherPropertiesAndKeepsUnknownOnes() {
        Project project = new Project();
        project.setProperty("a", "${b}");
        project.setProperty("b", "value of b");
        project.setProperty("c", "${unknown}");
        AntPropertyResolver resolver = new AntPropertyResolver(project);

        assertEquals("value of b", resolver.evaluateExpression("${a}"));
        assertEquals("${unknown}", resolver.evaluateExpression("${c}"));
        assertEquals("${unknown}", resolver.evaluateExpression("${unknown}"));
        // Text around a reference leaves the whole string unresolved.
        assertEquals("plain ${a}", resolver.evaluateExpression("plain ${a}"));
    }
}
