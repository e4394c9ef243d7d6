package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Hashtable;

/**
 * Execute groovy scripts
 */
public class GroovyDbUpdaterAction implements ChangeAction {
    private String scriptName;
    /**
     * When set, it takes priority over the script name, and apply closes it, so a stream-based
     * action can run only once.
     */
    private InputStream groovyStream = null;

	public GroovyDbUpdaterAction(String scriptName) {
		this.scriptName = scriptName;
	}

	public GroovyDbUpdaterAction(InputStream groovyStream) {
		this.groovyStream = groovyStream;
	}

	/**
	 * @see com.torrotix.cm.db.updater.ChangeAction#apply(ConnectionProvider, Hashtable, File, PropertyResolver)
	 */
	public void apply(ConnectionProvider connProvider, Hashtable properties,
	        File baseDir, PropertyResolver resolver) throws ApplyException {
		try {
		    // Make available the active connection and ant properties to the groovy runtime
		    Connection conn = connProvider.getConnection();
			Binding binding = new Binding();
			// Scripts get the live connection as CONN and the project properties as
			// ANT_PROPERTIES.
			binding.setVariable("CONN", conn);
			binding.setVariable("ANT_PROPERTIES", properties);

			// Create the groovy runtime
			GroovyShell shell = new GroovyShell(binding);
			Script script = null;

			if (groovyStream != null) {
				// Loading the groovy code from the given stream
				script = shell.parse(new InputStreamReader(groovyStream, StandardCharsets.UTF_8));
			}
			else {
				// Loading the groovy code from a file relative to the base directory
				File in = new File(baseDir, scriptName);
				// A relative script name is resolved against the base directory.
				script = shell.parse(in);
			}

			// Run the groovy script
			script.run();
		}
		catch (Exception e) {
			throw new ApplyException(e);
		}
		finally {
			// The stream is closed even when parsing or running fails.
			if (this.groovyStream != null) {
				try { this.groovyStream.close(); } catch (IOException e) { }
			}
		}
	}
}
