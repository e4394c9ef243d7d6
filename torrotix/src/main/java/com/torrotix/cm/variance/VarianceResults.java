/*
 * Holds the root Entry of one variance tree together with two optional scanner strings, and
 * converts the whole to and from JSON text. readResultsFromString rebuilds the tree through
 * Entry.createEntryFromJSONObject. getResultsString writes it through Entry.getJSONObject with
 * four-space indentation, under the keys scannerClassName, scannerBundleLocation and rootEntry.
 */
package com.torrotix.cm.variance;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A representation of the variance between two paths.  This can be serialized to JSON text and read back from it.
 * A VarianceResultsBuilder can be used to construct this object.
 *
 */
public class VarianceResults {
    
    private static String SCANNER_CLASS = "scannerClassName";
    private static String SCANNER_BUNDLE = "scannerBundleLocation";
    public static String ROOT_ENTRY_NAME = "rootEntry";
    
    /**
     * Parses through readResultsFromString, so the file must hold the same JSON layout that
     * getResultsString writes.
     */
    public static VarianceResults readResultsFile(File file) throws IOException, JSONException {
        String fileString = IO.readTextFile(file);
        VarianceResults result = VarianceResults.readResultsFromString(fileString);
        return result;
    }
    
    public static VarianceResults readResultsFromString(String fileString) throws JSONException {
        JSONObject obj = new JSONObject(fileString);
        VarianceResults result = new VarianceResults();
        String scannerClass = null;
        // Both scanner strings are optional; a missing key leaves the field null instead of
        // failing the read.
        try {
            scannerClass = obj.getString(SCANNER_CLASS);
        }
        catch (JSONException ignored) {
            scannerClass = null;
        }
        
        String scannerBundle = null;
        try {
            scannerBundle = obj.getString(SCANNER_BUNDLE);
        }
        catch (JSONException ignored) {
            scannerBundle = null;
        }
        
        // The rootEntry object is required, and without it the read fails with JSONException.
        JSONObject rootEntryJSON = obj.getJSONObject(ROOT_ENTRY_NAME);
        Entry entry = Entry.createEntryFromJSONObject(rootEntryJSON);
        result.setRootEntry(entry);
        result.setScannerClassName(scannerClass);
        result.setScannerConfigBundle(scannerBundle);
        return result;
    }
    
    
    private String scannerClassName = null;
    private String scannerConfigBundle = null;
    private Entry rootEntry;
    
    public VarianceResults(String scannerClassName, String scannerConfigBundle) {
        this();
        this.scannerClassName = scannerClassName;
        this.scannerConfigBundle = scannerConfigBundle;
    }
    
    /**
     * A new instance starts with an empty root named "/", so getRootEntry returns an entry until
     * setRootEntry replaces it.
     */
    public VarianceResults() {
        rootEntry = new Entry("/");
    }


    public void setScannerClassName(String scannerClassName) {
        this.scannerClassName = scannerClassName;
    }
    
    public void setScannerConfigBundle(String scannerConfigBundle) {
        this.scannerConfigBundle = scannerConfigBundle;
    }

    public String getScannerClassName() {
        return scannerClassName;
    }
    
    public String getScannerConfigBundle() {
        return scannerConfigBundle;
    }
    
    public void setRootEntry(Entry entry) {
        rootEntry = entry;
    }
    
    public Entry getRootEntry() {
        return rootEntry;
    }
    
    public String getResultsString() throws JSONException {
        JSONObject resultObject = new JSONObject();
        
        resultObject.put(SCANNER_CLASS, scannerClassName);
        resultObject.put(SCANNER_BUNDLE, scannerConfigBundle);
        // A null root is left out of the output, and readResultsFromString would then reject that
        // text for lacking rootEntry.
        if (rootEntry != null) {
            resultObject.put(ROOT_ENTRY_NAME, rootEntry.getJSONObject());
        }
        return resultObject.toString(4);
    }
    

}
