package com.torrotix.cm.db.updater;

import java.util.List;

public interface MacroProcessor {
    /**
     * Adds list of macros to apply to SQL before it is run
     *
     * @param macros list of macros to apply to SQL
     */
    void addMacros(List<Macro> macros);
}
