/*
 * Tests three helpers: the Crypt1Alg string cipher with named AES keys, a log4j layout that prints
 * no stack trace, and an appender that keeps only the log of the thread that created it.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.commons.util.logging.StackRemovingPatternLayout;
import com.torrotix.commons.util.logging.StringAppender;

import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class CommonsTest {

    @Test
    public void crypt1EncodesAndDecodesWithNamedKeys() throws Exception {
        Map<String, SecretKey> keys = new HashMap<String, SecretKey>();
        // One random AES key under the name main; the same map serves both cipher modes.
        keys.put("main", KeyGenerator.getInstance("AES").generateKey());

        for (String alg : new String[] {"AES/CBC/PKCS5Padding", "AES/ECB/PKCS5Padding"}) {
            Crypt1Alg crypt = new Crypt1Alg("main", alg, keys);
            String encoded = crypt.encode("secret välue");
            // Encoded text starts with the algorithm and the key name, separated by |, and the
            // third field is non-empty only in CBC mode.
            assertTrue(encoded, encoded.startsWith(alg + "|main|"));
            assertEquals(alg.contains("CBC"), !encoded.split("\\|")[2].isEmpty());
            assertEquals("secret välue", crypt.decode(encoded));
            // Key names match regardless of case, while an unknown key name fails with
            // InvalidKeyException.
            assertEquals("secret välue", crypt.decode(encoded.replace("|main|", "|MAIN|")));
            try {
                crypt.decode(encoded.replace("|main|", "|other|"));
                fail("unknown key accepted");
            }
            catch (InvalidKeyException expected) {
            }
        }
        try {
            // A default key name missing from the map is only rejected at encode time, with
            // IllegalStateException.
            new Crypt1Alg("absent", "AES/ECB/PKCS5Padding", keys).encode("x");
            fail("missing default key accepted");
        }
        catch (IllegalStateException expected) {
        }
    }

    @Test
    public void stackRemovingLayoutWritesNoStackTrace() {
        StringWriter out = new StringWriter();
        Logger logger = Logger.getLogger("stack.removing");
        // Turning additivity off keeps this logger's events away from parent appenders, so the
        // writer sees only this one line.
        logger.setAdditivity(false);
        logger.addAppender(new WriterAppender(new StackRemovingPatternLayout(), out));
        logger.error("it failed", new IllegalStateException("the cause"));
        // The output is the message and one line separator; the exception's text is dropped.
        assertEquals("it failed" + System.lineSeparator(), out.toString());
    }

    @Test
    public void stringAppenderKeepsOnlyItsThreadsLog() throws Exception {
        StringAppender appender = new StringAppender();
        final Logger logger = Logger.getLogger("string.appender");
        logger.setAdditivity(false);
        logger.addAppender(appender);
        logger.info("from creator");
        Thread other = new Thread(new Runnable() {
            public void run() {
                logger.info("from another thread");
            }
        });
        other.start();
        // join ensures the other thread's event has been logged before the checks run.
        other.join();
        assertTrue(appender.getLog().contains("from creator"));
        assertFalse(appender.getLog().contains("another"));
    }
}
