package com.torrotix.commons.util.logging;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.StringWriter;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This appender redirects output written through it to a string object. Only events logged
 * from the thread that created the appender are recorded.
 */
@BridgeMethodsAdded
public class StringAppender extends AppenderSkeleton  {
    /**
     * This layout is shared by all instances. The wrapped appender uses it, not any layout set on
     * this appender.
     */
    private static Layout myLayout = new SimpleLayout();
    /**
     * The creating thread is recorded at construction time, and only events from that thread are
     * kept.
     */
    private Thread thread = Thread.currentThread();
    private WriterAppender appender;
    private StringWriter writer = new StringWriter();

    public StringAppender() {
        appender = new WriterAppender(myLayout, writer);
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    protected void append(LoggingEvent event) {
        // Events from other threads are dropped silently.
        if (thread.equals(Thread.currentThread())) {
            appender.append(event);
        }
    }

    @Override
    public void close() {
        appender.close();
    }

    public String getLog() {
        // This returns everything captured so far, and the writer is never cleared.
        return writer.toString();
    }
}
