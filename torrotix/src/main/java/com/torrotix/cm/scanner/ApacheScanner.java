package com.torrotix.cm.scanner;

import com.torrotix.cm.variance.Entry;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

public class ApacheScanner extends FileSystemScanner {
    
    private static final String ROOT_WITH_WILDCARD = "baseDir";
    String baseDir = null;
    String serverRoot = null;
    String httpdConfPath = null;
    File httpdConfFile = null;
    boolean hadToUseSlash = false; // should we put the root as the / or the baseDir?
    boolean hadToUseWindowsDriveLetter = false; // windows path found?

    @Override
    public void scan(Entry rootEntry) throws IOException {
        String includes = aString(getProperty("includes"));
        String excludes = aString(getProperty("excludes"));
        String textTypes = aString(getProperty("textInterpretedFilePaths"));
        baseDir = getProperty(ROOT_WITH_WILDCARD);
        
        List<File> roots = getFileList(baseDir, new String[]{"**/conf/**/*", "**/httpd.conf"}, new String[]{""});
        
        // Start above any index a real path can produce, so the first conf or httpd.conf match
        // always sets serverRoot.
        int minIdx = Short.MAX_VALUE;
        int idx1 = -1;
        int idx2 = -1;
        
        for (ListIterator<File> fIter = roots.listIterator(); fIter.hasNext(); ) {
            File file = fIter.next();
            // Absolute and normalized, so that it compares with an absolute ServerRoot from the config.
            String fp = file.toPath().toAbsolutePath().normalize().toString();
           
            // see if it has /conf
            idx1 = fp.indexOf(File.separator + "conf" + File.separator);
            // see if it has /httpd.conf
            idx2 = fp.indexOf(File.separator + "httpd.conf");
            
            // see if this is the shortest match so far
            if ((idx1 > 0) && (idx1 < minIdx)) {
                serverRoot = fp.substring(0, idx1);
                minIdx = idx1;
            }
            
            if (idx2 > 0) {
                
                // Keep the shortest httpd.conf path, e.g. /srv/apache/conf/httpd.conf wins over
                // /srv/apache/old/conf/httpd.conf.
                if (httpdConfPath == null) {
                    httpdConfPath = fp;
                    httpdConfFile = file;
                } else if (fp.length() < httpdConfPath.length()) {
                    httpdConfPath = fp;
                    httpdConfFile = file;
                }
                
                // see if this is the shortest match so far
                if (idx2 < minIdx) {
                    serverRoot = fp.substring(0, idx2);
                    minIdx = idx2;
                }
                
            }
        }
        
        // Without both a root and a main config file there is nothing to anchor relative paths to,
        // so the scan adds nothing.
        if ((serverRoot == null) || (httpdConfPath == null)) {
            // if we didn't find a conf folder or an httpd.conf file, 
            // we have no base path.
            return;
        }
        
        // find the ServerRoot
        findServerRoot(httpdConfFile);
                
        // now that we know the base, test against the rules, and get the set of files
        List<File> list = new ArrayList<File>();
        // Like an included path: a main config outside the ServerRoot keeps its whole path.
        processFilePath(list, httpdConfPath);
        
        // The list grows while it is walked: each added file is inserted before the cursor and
        // then stepped back over, so the next call to next() returns it and its own includes are
        // followed as well.
        for(ListIterator<File> searchIter = list.listIterator(); searchIter.hasNext();) {
            File file = searchIter.next();
            
            // are there wildcards?
            List<File> addIns = null;
            // A wildcard entry is removed and replaced by the matching files, which are then
            // visited like any other entry.
            if (file.getPath().contains("*")) {
                searchIter.remove();
                addIns = expandedSetOfFiles(file);
            } else {
                // look for include(s) & load module(s)
                addIns = addIncludedFiles(file);
            }
            
            for (File added : addIns) {
                searchIter.add(added);
                searchIter.previous();
            }
        }
        // now sort the set
        SortedSet<File> sSet = new TreeSet<File>(list);
        
        // convert back to paths and then create includes check
        String newInclude = "";
        Iterator<File> sIter = sSet.iterator();
        while (sIter.hasNext()) {
            // Once any absolute or drive-letter path was seen, every path is kept whole; otherwise
            // each is made relative by cutting serverRoot plus its separator, e.g.
            // /srv/apache/conf/a.conf becomes conf/a.conf.
            if (hadToUseSlash || hadToUseWindowsDriveLetter) {
                newInclude += ("\n" + sIter.next().getPath());
            }
            else {
                newInclude += ("\n" +  sIter.next().getPath().substring(serverRoot.length() + 1));
            }
        }
        newInclude = newInclude.trim();
        
        Properties props = new Properties();
        
        // With absolute paths the user's includes are dropped, because they were written relative
        // to the original base directory.
        if (hadToUseSlash) {
            baseDir = "/";
            includes = "";
        } else if (hadToUseWindowsDriveLetter){
            baseDir = "";
            includes = "";
        } else {
            baseDir = serverRoot;
            includes = "\n" + includes;
        }

        props.put("baseDir", baseDir);
        props.put("includes", newInclude + includes);
        props.put("excludes", excludes);
        // Config files and mime.types are always read as text, so their contents become comparable
        // attributes instead of only a hash.
        props.put("textInterpretedFilePaths", textTypes + "\n" + ".*\\.conf" + "\n" + ".*[/\\\\]mime.types");
        super.setProperties(props);
        
        rootEntry.setName(baseDir);
        entryMap.put(baseDir, rootEntry);
        
        super.scan(rootEntry);
    }

    /**
     * Ensure the provided value is a string.
     * @param property the property that is expected to be a string
     * @return an empty String instead of a null value
     */
    private String aString(String property) {
        if (property == null) {
            return "";
        } else {
            return property;
        }
    }

    private List<File> addIncludedFiles(File file) throws IOException {
        List<File> moreFiles = new ArrayList<File>();
        
        // if it is an .conf file, look for include(s)
        String[] httpdConfPathPatterns = {".*\\.conf"};
        if (pathMatchesAnyPattern(file, httpdConfPathPatterns)) {
            // load the file and search for Includes, add them to the list if found...
            moreFiles = includesInHttpdConfFile(file);
        }
        
        return moreFiles;
    }

    private List<File> expandedSetOfFiles(File file) throws IOException {
        String fullPath = file.getPath();
        int starIndex = fullPath.indexOf('*');
        // The folder ends at the last separator before the wildcard, e.g. conf/extra for
        // conf/extra/httpd-*.conf.
        int folderEnd = fullPath.lastIndexOf(File.separatorChar, starIndex);
        String firstPart = fullPath.substring(0, folderEnd);
        String included = fullPath.substring(folderEnd + 1);
        
        List<File> starFiles = getFileList(firstPart, new String[]{included}, new String[]{""} );
        return starFiles;
    }

    /**
     * Geta List of include files name (full path)
     * @param file
     * @return List containing full path name of include files (maybe empty)
     * @throws IOException if there are file issues
     */
    private List<File> includesInHttpdConfFile(File file) throws IOException {
        BufferedReader in = null;
        List<File> fileList = new ArrayList<File>();

        try {
            in = new BufferedReader(new FileReader(file.getPath()));
            String line = in.readLine();
            while (line != null) {
                if (line.length() >= 0) {
                    if (line.trim().startsWith("Include ") ||
                        line.trim().startsWith("TypesConfig ") ||
                        line.trim().startsWith("LoadModule ") ||
                        line.trim().startsWith("LoadFile ")){
                        String path = line.trim();
                        
                        if (path.startsWith("LoadModule")) {
                            // LoadModule takes a module name followed by a file, so two leading
                            // words are removed to reach the path.
                            path = path.substring(path.indexOf(" ") + 1).trim();
                            path = path.substring(path.indexOf(" ") + 1).trim();
                            processFilePath(fileList, trimQuotes(path));
                        } else if (path.startsWith("LoadFile")) {
                            // The trailing space ensures findNextPath always finds a terminator
                            // after the last path.
                            path = path.substring(path.indexOf(" ") + 1).trim() + " ";
                            String newPath = null;
                            // Each pass removes one path, quoted or bare, from the front; the loop
                            // stops when only the single space is left.
                            while ((newPath = findNextPath(path)).length() > 1) {
                                path = path.replace(newPath, "");
                                processFilePath(fileList, trimQuotes(newPath));
                            }
                        } else {
                            path = path.substring(path.indexOf(" ") + 1).trim();
                            processFilePath(fileList, trimQuotes(path));
                        }
                    }
                }
                line = in.readLine();
            }
        } finally {
            IO.close(in);
        }
        return fileList;
    }

    private String trimQuotes(String newPath) {
        // Only a value that starts with a quote is unwrapped, and then the last character is
        // assumed to be the closing quote.
        if (!newPath.trim().startsWith("\"")) {
            return newPath.trim();
        }

        String rtn = newPath.trim().substring(1);
        rtn = rtn.substring(0, rtn.length() - 1);
        
        return rtn;
    }

    private String findNextPath(String path) {
        String work = path.trim() + " ";
        
        if (work.startsWith("\"")) {
            // For a quoted path the quote-and-space pair marks the end, so spaces inside the
            // quotes are kept.
            int loc = work.indexOf("\" ", 1);
            return work.substring(0, loc+2);
        } else {
            int loc = work.indexOf(' ');
            return work.substring(0, loc+1);
        }
    }

    private void processFilePath(List<File> fileList, String path) {
        // Paths already under serverRoot are kept as they are; other relative paths are resolved
        // against serverRoot.
        if (path.startsWith(serverRoot)) {
            fileList.add(new File(path));
        } else if (path.startsWith("/")) {
            hadToUseSlash = true;
            // this is a fully qualified path
            fileList.add(new File(path));
        } else if (path.indexOf(':') == 1) {
            hadToUseWindowsDriveLetter = true;
            // this is a Windows drive letter path
            fileList.add(new File(path));
        } else {
            fileList.add(new File(serverRoot + "/" + path));
        }
    }

    private void findServerRoot(File file) throws IOException {
        BufferedReader in = null;
        
        try {
            in = new BufferedReader(new FileReader(file.getPath()));
            String line = in.readLine();
            while (line != null) {
                if (line.length() >= 0) {
                    // Only the first ServerRoot line counts; surrounding quotes are removed before
                    // it is stored.
                    if (line.trim().startsWith("ServerRoot ")) {
                        String path = line.trim();
                        path = path.substring(path.indexOf(" ") + 1).trim(); 
                        if (path.startsWith("\"")) {
                            path = path.substring(1);
                        }
                        if (path.endsWith("\"")) {
                            path = path.substring(0, path.length() - 1); 
                        }
                        serverRoot = path;
                        return;
                    }
                }
                line = in.readLine();
            }   
        } finally {
            IO.close(in);
        }
    }
}
