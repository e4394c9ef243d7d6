package com.torrotix.commons.util.logging;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import org.apache.log4j.PatternLayout;

@BridgeMethodsAdded
public class StackRemovingPatternLayout extends PatternLayout {

    /**
     * Reports that this layout handles throwables itself, so appenders
     * do not print the stack trace.
     */
    @Override
    public boolean ignoresThrowable() {
        return false;
    }
}
