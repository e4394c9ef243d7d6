package com.torrotix.cm.db.updater;

import java.sql.SQLException;

public abstract class Macro {
    /**
     * Expands a macro.
     *
     * @param s the string to expand macros in
     * @return String the string with expanded macros
     * @exception SQLException if query to expand macro fails
     */
    public abstract String expand(String s) throws SQLException;
}
