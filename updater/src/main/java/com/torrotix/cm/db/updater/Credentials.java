package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

/**
 * The connection values a library names for itself, each passed through the resolver, so that
 * "${db.user}" takes that property's value.
 */
public class Credentials {

    private final String username;
    private final String password;
    private final String url;

    public Credentials(String username, String password, String url, PropertyResolver resolver) {
        this.username = resolver.evaluateExpression(username);
        this.password = resolver.evaluateExpression(password);
        this.url = resolver.evaluateExpression(url);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return true when the library names its own url or username
     */
    public boolean hasUserDefinedCredentials() {
        return url != null || username != null;
    }
}
