/*
 * Scans a base directory with Ant include and exclude patterns and mirrors each matched file as an
 * Entry under the root entry. Each file gets attributes chosen by regular-expression path rules:
 * values from XMLScanner, the key/value pairs of a properties file, the whole text, or otherwise a
 * SHA-256 hash. entryMap, keyed by absolute path, links the tree. scan seeds it with the root, and
 * getOrCreateEntry climbs from each file to that root. The includes, excludes and baseDir
 * properties must be set before scan runs.
 */
package com.torrotix.cm.scanner;

import com.torrotix.cm.variance.Entry;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.DirectoryScanner;

/**
 * Scans a file system similar to Ant's file set capability, but
 * returns the contents of the files (and the file attributes) as
 * well.
 */
public class FileSystemScanner
extends AbstractScanner {

    // __________________________________________________________________________
    //  Static Members

    public final static String INCLUDES_PROPERTY_NAME = "includes";

    public final static String EXCLUDES_PROPERTY_NAME = "excludes";

    /**
     * Each pattern property holds newline-separated Java regular expressions. Each must match a
     * file's entire absolute path: for example, .*\.xml matches /srv/app/a.xml.
     */
    public final static String XML_FILE_PATH_PATTERN = "xmlInterpretedFilePaths";

    public final static String PROPERTIES_FILE_PATH_PATTERN = "propertyInterpretedFilePaths";
    
    public final static String TEXT_FILE_PATH_PATTERN = "textInterpretedFilePaths";

    /**
     * A JVM without this algorithm makes handleRegularFile throw an IOException whose cause is the
     * NoSuchAlgorithmException.
     */
    public final static String HASH_ALGORITHM = "SHA-256";

    public final static String BASE_DIR = "baseDir";

    
    // __________________________________________________________________________
    //  Locals
    protected Map<String, Entry> entryMap;

    public FileSystemScanner() {
        super();
        entryMap = new HashMap<String, Entry>();
    }


    public void scan(Entry rootEntry)
    throws IOException {
        // Both properties are split directly, so a missing one fails here. One pattern per line.
        String[] includes = getProperty(INCLUDES_PROPERTY_NAME).split("\n");
        String[] excludes = getProperty(EXCLUDES_PROPERTY_NAME).split("\n");

        // Ant patterns are relative to the base directory, so leading slashes are stripped from
        // them.
        includes = cleanLeadingSlash(includes);
        excludes = cleanLeadingSlash(excludes);

        String baseDir = getProperty(BASE_DIR);
        File baseFile = new File(baseDir);
        // The root is registered under the absolute path, the same form of key that
        // getOrCreateEntry looks up. With baseDir /srv, the file /srv/conf/a.txt misses, its
        // parent /srv/conf misses, and the lookup of /srv finds the root.
        baseDir = baseFile.getAbsolutePath();

        rootEntry.setName(baseDir);
        entryMap.put(baseDir, rootEntry);

        // Scan local file system for files matching the include criteria
        List<File> files = getFileList(baseDir, includes, excludes);

        for (File file : files) {
            handleMatchingFile(file);
        }
    }

    protected String[] cleanLeadingSlash(String[] includes) {
        List<String> result = new ArrayList<String>();

        for (String include : includes) {
            while (include.startsWith("/")) {
                include = include.substring(1);
            }
            result.add(include);
        }

        return result.toArray(new String[0]);
    }
    
    /**
     * Returns a set of paths that match the specified includes / excludes rules.
     * @param baseDir
     * @param includes
     * @param excludes
     * @return list of file paths
     * @throws IOException
     */
    protected List<File> getFileList(String baseDir, String[] includes, String[] excludes) throws IOException {
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setIncludes(includes);
        scanner.setExcludes(excludes);
        scanner.setBasedir(new File(baseDir));
        scanner.scan();
    
        String[] filePaths = scanner.getIncludedFiles();
        
        List<File> list = new ArrayList<File>();
        
        for (String path : filePaths) {
            list.add(new File(scanner.getBasedir(), path));
        }

        return list;    
    }

    /**
     * Precedence is XML first, then properties, then text, and only otherwise a hash. An unset
     * pattern property leaves an empty array that matches nothing.
     */
    private void handleMatchingFile(File file) throws IOException {
        String[] xmlPathPatterns = new String[0];
        String[] propertiesPathPatterns = new String[0];
        String[] textFilePathPatterns = new String[0];

        String xmlPath = getProperty(FileSystemScanner.XML_FILE_PATH_PATTERN);
        String propertiesPath = getProperty(FileSystemScanner.PROPERTIES_FILE_PATH_PATTERN);
        String textFilePath = getProperty(FileSystemScanner.TEXT_FILE_PATH_PATTERN);

        if (xmlPath != null) {
            xmlPathPatterns = xmlPath.split("\n");
        }

        if (textFilePath != null) {
            textFilePathPatterns = textFilePath.split("\n");
        }

        if (propertiesPath != null) {
            propertiesPathPatterns = propertiesPath.split("\n");
        }

        boolean isPropsFile = false;
        boolean isXMLFile = pathMatchesAnyPattern(file, xmlPathPatterns);
        
        if (!isXMLFile) {
        	isPropsFile = pathMatchesAnyPattern(file, propertiesPathPatterns);
        }

        if (isXMLFile) {
            handleXMLFile(file);
        } else if (isPropsFile) {
            handlePropsFile(file);
        } else if (pathMatchesAnyPattern(file, textFilePathPatterns)) {
            handleClearTextFile(file);
        } else {
            handleRegularFile(file);
        }
    }

    /**
     * The entry is created before scanning. An IOException from XMLScanner is swallowed, so the
     * file still appears in the tree without attributes.
     */
    private void handleXMLFile(File file)
    throws IOException {
        Entry entry = getOrCreateEntry(file);

        Properties xmlProps = new Properties();
        xmlProps.setProperty("filePath", file.getAbsolutePath());

        XMLScanner xmlScanner = new XMLScanner();
        xmlScanner.setProperties(xmlProps);

        try {
            xmlScanner.scan(entry);
        }
        catch (IOException e) {
            //ignore, just don't get attributes
        }
    }

    /**
     * A load failure closes the stream and propagates before any entry is created. Keys come out
     * in the Properties enumeration order, which is not the file order.
     */
    private void handlePropsFile(File file)
    throws IOException {
        Properties localProps = new Properties();

        InputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            localProps.load(inStream);
        }
        finally {
            IO.close(inStream);
        }

        Entry propsFileEntry = getOrCreateEntry(file);
        Enumeration<?> keys = localProps.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = localProps.getProperty(key);
            propsFileEntry.addAttribute(key, value);
        }
    }

    /**
     * The file is read into one buffer sized from its length and decoded with the platform default
     * charset.
     */
    private void handleClearTextFile(File file)
    throws IOException {
        Entry confEntryFileEntry = getOrCreateEntry(file);
        
        long fLen = file.length();
        
        byte b[] = new byte[(int)fLen];
        
        FileInputStream fis = new FileInputStream(file);
        
        try {
            fis.readNBytes(b, 0, b.length);
        }
        finally {
            IO.close(fis);
        }
        
        confEntryFileEntry.addAttribute("text", new String(b));
    }

    private void handleRegularFile(File file)
    throws IOException {
        Entry entry = getOrCreateEntry(file);

        String hash = null;
        try {
            hash = DigestUtil.getHexDigest(file, HASH_ALGORITHM);
        }
        catch (NoSuchAlgorithmException e) {
            // The exception is wrapped so callers handle a single IOException type.
            IOException exception = new IOException();
            exception.initCause(e);
            throw exception;
        }

        entry.addAttribute("hash", hash);
    }
    
    /**
     * Get existing entry or create new one in map
     * @param file
     * @return a non-null entry
     */
    protected Entry getOrCreateEntry(File file) {
        Entry result = entryMap.get(file.getAbsolutePath());
        if (result == null) {
            result = createEntryWithParentForFile(file);
        }
        return result;
    }

    /**
     * Recurses upward until an ancestor is already in entryMap, normally the root registered by
     * scan. Each missing level is then created and linked to its parent as the recursion unwinds.
     * An empty name, which File gives for a filesystem root, is shown as /.
     */
    private Entry createEntryWithParentForFile(File file) {
        Entry parent = getOrCreateEntry(file.getParentFile());
        String name = file.getName();
        if (name.equals("")) {
            name = "/";
        }
        Entry result = new Entry(name);

        entryMap.put(file.getAbsolutePath(), result);
        parent.addChildEntry(result);
        return result;
    }

    /**
     * String.matches needs the whole path to match. The loop stops at the first match, and an
     * empty pattern array returns false.
     */
    protected boolean pathMatchesAnyPattern(File file, String[] pathPatterns) {
        boolean matches = false;
        for (String pattern : pathPatterns) {
            if (file.getAbsolutePath().matches(pattern)) {
                matches = true;
                break;
            }
        }
        return matches;
    }
}
