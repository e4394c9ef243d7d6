/*
 * Tests two scanners against real files written into a temporary folder. The first is the
 * file-system scanner, which chooses per path whether to hash a file or read its properties, its
 * text or its XML. The second is the Apache scanner, which follows the server configuration to the
 * files that configuration names. Each test sets properties, scans into a fresh root entry named
 * "/" and walks the resulting tree with the child lookup shared from VarianceScannerTest.
 */
package com.torrotix.cm.scanner;

import static com.torrotix.cm.variance.VarianceScannerTest.child;
import static com.torrotix.cm.variance.VarianceScannerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.cm.variance.Entry;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileSystemScannerReadsEachKindOfFile() throws Exception {
        File base = tmp.newFolder("tree");
        write(new File(base, "data.bin"), "binary");
        write(new File(base, "app.properties"), "port=8080\nhost=example\n");
        write(new File(base, "notes.txt"), "some notes");
        write(new File(base, "conf/server.xml"),
                "<server name=\"s1\"><connector port=\"80\"/><connector port=\"443\"/><title> Main </title><empty>  </empty></server>");
        write(new File(base, "conf/broken.xml"), "<server><unclosed></server>");
        write(new File(base, "skip.log"), "excluded");

        Properties props = new Properties();
        props.setProperty("baseDir", base.getPath());
        props.setProperty("includes", "**/*");
        props.setProperty("excludes", "**/*.log");
        props.setProperty("xmlInterpretedFilePaths", ".*\\.xml");
        props.setProperty("propertyInterpretedFilePaths", ".*\\.properties");
        // The text patterns are given one per line, and app.properties matches both a property and
        // a text pattern, yet it later holds only two attributes, port and host, and no text
        // attribute.
        props.setProperty("textInterpretedFilePaths", ".*\\.txt\n.*\\.properties");
        FileSystemScanner scanner = new FileSystemScanner();
        scanner.setProperties(props);
        Entry root = new Entry("/");
        scanner.scan(root);

        // The scan renames the root after the absolute base directory.
        assertEquals(base.getAbsolutePath(), root.getName());
        assertEquals(4, root.getChildLength());
        // The expected hash is SHA-256 of the file's bytes, written as 64 zero-padded lower-case
        // hex digits.
        String expected = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(base, "data.bin").toPath()))));
        assertEquals(expected, child(root, "data.bin").getAttributeValue("hash"));

        Entry properties = child(root, "app.properties");
        assertEquals("8080", properties.getAttributeValue("port"));
        assertEquals(2, properties.getAttributeNames().size());
        assertEquals("some notes", child(root, "notes.txt").getAttributeValue("text"));

        Entry xml = child(child(root, "conf"), "server.xml");
        assertEquals("s1", xml.getAttributeValue("/server/@name"));
        assertEquals("80", xml.getAttributeValue("/server/connector[1]/@port"));
        assertEquals("443", xml.getAttributeValue("/server/connector[2]/@port"));
        assertEquals("Main", xml.getAttributeValue("/server/title"));
        // Four names: /server/@name, the two connector ports and /server/title; the <empty>
        // element holds only blanks and so adds none.
        assertEquals(4, xml.getAttributeNames().size());
        // A file that fails to parse still appears as an entry, with no attributes, and the scan
        // goes on.
        assertTrue(child(child(root, "conf"), "broken.xml").getAttributeNames().isEmpty());
    }

    @Test
    public void apacheScannerFollowsTheServerConfig() throws Exception {
        // baseDir names the parent srv folder, yet the root ends up named after the ServerRoot
        // written in httpd.conf.
        File serverRoot = new File(tmp.newFolder("srv"), "apache");
        write(new File(serverRoot, "conf/httpd.conf"),
                "ServerRoot \"" + serverRoot.getAbsolutePath() + "\"\n"
                + "Include conf/extra/*.conf\n"
                + "Include conf/other/httpd-*.conf\n"
                + "LoadModule foo_module \"modules/mod_foo.so\"\n"
                + "LoadFile lib/libx.so \"lib/lib y.so\"\n"
                + "TypesConfig \"conf/mime.types\"\n");
        write(new File(serverRoot, "conf/extra/vhost.conf"), "Listen 80\n");
        write(new File(serverRoot, "conf/other/httpd-ssl.conf"), "Listen 443\n");
        write(new File(serverRoot, "conf/mime.types"), "text/html html\n");
        write(new File(serverRoot, "modules/mod_foo.so"), "module");
        write(new File(serverRoot, "lib/libx.so"), "x");
        write(new File(serverRoot, "lib/lib y.so"), "y");
        write(new File(serverRoot, "modules/mod_unused.so"), "not loaded");

        Properties props = new Properties();
        props.setProperty("baseDir", tmp.getRoot().getPath() + "/srv");
        props.setProperty("includes", "");
        props.setProperty("excludes", "");
        ApacheScanner scanner = new ApacheScanner();
        scanner.setProperties(props);
        Entry root = new Entry("/");
        scanner.scan(root);

        assertEquals(serverRoot.getAbsolutePath(), root.getName());
        Entry conf = child(root, "conf");
        assertTrue(child(conf, "httpd.conf").getAttributeValue("text").contains("LoadModule"));
        assertEquals("Listen 80\n", child(child(conf, "extra"), "vhost.conf").getAttributeValue("text"));
        assertEquals("Listen 443\n", child(child(conf, "other"), "httpd-ssl.conf").getAttributeValue("text"));
        assertEquals("text/html html\n", child(conf, "mime.types").getAttributeValue("text"));
        assertEquals(64, child(child(root, "modules"), "mod_foo.so").getAttributeValue("hash").length());
        // Only files named by the config are collected, so mod_unused.so is left out and modules
        // has one child.
        assertEquals(1, child(root, "modules").getChildLength());
        assertEquals(2, child(root, "lib").getChildLength());
        child(child(root, "lib"), "lib y.so");

        // A copy of the config found elsewhere, under a relative baseDir, still names the first
        // ServerRoot: all paths stay whole.
        File copy = new File(tmp.getRoot(), "copy");
        write(new File(copy, "conf/httpd.conf"),
                "ServerRoot \"" + serverRoot.getAbsolutePath() + "\"\nInclude conf/extra/*.conf\n");
        // baseDir is set relative to the working directory, so this scan starts from a relative
        // path.
        String relativeCopy = new File("").getAbsoluteFile().toPath().relativize(copy.toPath()).toString();
        props.setProperty("baseDir", relativeCopy);
        ApacheScanner copyScanner = new ApacheScanner();
        copyScanner.setProperties(props);
        Entry copyRoot = new Entry("/");
        copyScanner.scan(copyRoot);
        // With the config found away from its ServerRoot, the root keeps the name "/" and entries
        // hang under their full absolute paths, reached with the at helper.
        assertEquals("/", copyRoot.getName());
        child(at(copyRoot, copy.getAbsolutePath() + "/conf"), "httpd.conf");
        assertEquals(1, at(copyRoot, serverRoot.getAbsolutePath() + "/conf/extra").getChildLength());
    }

    /**
     * Drops the leading slash so that split yields no empty first segment, then steps one child
     * per segment; a missing segment fails through child's AssertionError.
     */
    private static Entry at(Entry root, String absolutePath) {
        Entry entry = root;
        for (String part : absolutePath.substring(1).split("/")) {
            entry = child(entry, part);
        }
        return entry;
    }
}
