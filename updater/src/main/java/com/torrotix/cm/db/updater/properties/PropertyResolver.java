/*
 * Replaces a whole-string ${name} expression with the value a subclass resolves, and re-evaluates
 * each value that is itself such an expression.
 */
package com.torrotix.cm.db.updater.properties;

public abstract class PropertyResolver {
    private static String PROP_START = "${";
    private static String PROP_END = "}";

    public String evaluateExpression(String propertyExpression) {
        String result = null;
        if (propertyExpression != null
                && propertyExpression.startsWith(PROP_START)
                && propertyExpression.endsWith(PROP_END)) {
            // Drops the two-character prefix and the final brace, so "${db.url}" yields "db.url";
            // partial forms like "a${b}" stay unresolved.
            String propName = propertyExpression.substring(PROP_START.length(),
                    propertyExpression.length() - 1);
            result = this.resolveProperty(propName);
        }

        // Null, plain text and unresolvable names come back unchanged.
        if (result == null) {
            result = propertyExpression;
        } else {
            // Process the result for further property references
            result = this.evaluateExpression(result);
        }

        return result;
    }

    protected abstract String resolveProperty(String propName);
}
