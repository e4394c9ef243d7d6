package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * Execute SQL statements.
 */
public class SqlDbUpdaterAction implements ChangeAction {
    private String sqlContent;
    private File sqlFile;
    private String separator = null;

    /**
     * @param sql The sql to run
     */
    public SqlDbUpdaterAction(String sql) {
    	this.sqlContent = sql;
    }
    
    public SqlDbUpdaterAction(File sqlFile) {
        this.sqlFile = sqlFile;
    }
    
    /**
     * Sets an alternate statement separator to use.
     * @param separator String
     */
    public void setSeparator(String separator) {
    	this.separator = separator;
    }

    /**
     * @see com.torrotix.cm.db.updater.ChangeAction#apply(ConnectionProvider, Hashtable, File, PropertyResolver)
     */
    public void apply(ConnectionProvider connProvider, Hashtable properties,
        File baseDir, PropertyResolver resolver) throws ApplyException {
        String sqlStatement = null;
        FileInputStream sqlStream = null;
        try {
            Connection conn = connProvider.getConnection();
            
            String[] sqlArray;
            if (this.sqlFile != null) {
                File f = new File(baseDir, this.sqlFile.getPath());
                sqlStream = new FileInputStream(f);
                // available() is only an estimate; the loop reads until end of stream, and the
                // buffer holds at least 1024 bytes.
                int bufferLength = Math.max(sqlStream.available(), 1024);
                byte[] sqlBytes = new byte[bufferLength];
                StringBuffer buffer = new StringBuffer(bufferLength);
                int len = 0;
                while ((len = sqlStream.read(sqlBytes)) >= 0) {
                    // Bytes are decoded with the platform default charset.
                    buffer.append(new String(sqlBytes, 0, len));
                }
            	sqlArray = this.parseStatements(buffer.toString());
            }
            else {
            	sqlArray = this.parseStatements(this.sqlContent);
            }
            
            Statement stmt = null;

            // Statements run in order and share the caller's transaction, so commit or rollback is
            // left to the caller.
            if (sqlArray != null) {
	            for (String sql : sqlArray) {
                    // Blank pieces, such as the one after a trailing separator, are skipped.
                    sqlStatement = sql.trim();
                    if (sqlStatement.length() > 0) {
                        stmt = conn.createStatement();
                        try {
                            stmt.execute(sqlStatement);
                        }
                        finally {
                            stmt.close();
                        }
                    }
	            }
            }
        }
        catch (IOException e) {
            throw new ApplyException(e.getMessage(), e);
        } catch (SQLException e) {
            // The failing statement text is added to the message.
            throw new ApplyException(e.getMessage() + ": " + sqlStatement, e);
        }
        finally {
            if (sqlStream != null) {
                try { sqlStream.close(); } catch (IOException e) { }
            }
        }
    } // apply(ConnectionProvider, Hashtable, File, PropertyResolver)
    
    /**
     * Parses the sql content for statements.
     * The string is treated as pure SQL when doing the parse. An entirely
     * new method should be used to parse any procedural blocks.
     * @return Array of the statements to be executed.
     */
    protected String[] parseStatements(String s) {
    	String[] result = null;
    	
    	if (this.separator == null) {
    		// Without a custom separator, statements are split on ";;" so that single semicolons
    		// can stay inside statements.
    		result = s.split(";;");
    	}
    	else {
            // The custom separator is a regular expression, so special characters in it need
            // escaping.
            result = s.split(this.separator);
    	}
    	
    	return result;
    }
}
