package com.torrotix.cm.variance;

import com.torrotix.cm.scanner.ScannerInterface;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.codehaus.jettison.json.JSONException;

/**
 * Scanner class for generating variance
 *
 */
public class VarianceScanner {
    private File varianceFile;
    private File resultFile;

    /**
     * Standalone method to actually run the scanner
     */
    public static void main(String[] argv) throws Exception {
        int i = 0;

        // Argument order is the result file first and then the variance output file. Fewer than
        // two arguments throws ArrayIndexOutOfBoundsException.
        String resultFilePath = argv[i++];
        String varianceFilePath = argv[i++];

        VarianceScanner scanner = new VarianceScanner(
                new File(resultFilePath), new File(varianceFilePath));

        scanner.createVarianceResults();
    }

    /**
     * Constructor
     *
     * @param resultFile The file to read for results.
     * @param varianceFile The file to write for variance.
     */
    public VarianceScanner(File resultFile, File varianceFile) {
        this.resultFile = resultFile;
        this.varianceFile = varianceFile;
    }

    /**
     * Create the variance results from the result file provided and write
     * the results to a file.
     *
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     * @throws IOException
     * @throws JSONException
     */
    public void createVarianceResults() throws IOException,
            IllegalAccessException, InstantiationException,
            ClassNotFoundException, JSONException {

        // Scan
        VarianceResults origResults = VarianceResults.readResultsFile(this.resultFile);
        // The scanner is rerun with the class and configuration recorded in the original results,
        // so that both trees come from the same scanner setup.
        VarianceResults results = scan(origResults.getScannerClassName(), origResults.getScannerConfigBundle());

        // The order matters: the original is the baseline, and entries present only in the rescan
        // are reported as ADDED.
        VarianceResults variance = compareResults(origResults, results);

        IO.writeTextFile(this.varianceFile, variance.getResultsString());
    }

    private VarianceResults compareResults(VarianceResults orig, VarianceResults latest) {
        VarianceResultsBuilder builder = new VarianceResultsBuilder(orig, latest);
        VarianceResults results = builder.build();

        return results;
    }

    /**
     * Method to scan the file system.
     *
     * @param scannerClassName
     * @param scannerConfigPath
     * @return
     * @throws IOException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     */
    private VarianceResults scan(String scannerClassName, String scannerConfigPath)
            throws IOException, IllegalAccessException, InstantiationException, ClassNotFoundException {

        // Create properties object from bundle file
        Properties props = getPropertiesFromBundleFile(scannerConfigPath);

        VarianceResults results = new VarianceResults(scannerClassName, scannerConfigPath);

        // The cast is unchecked. A class that does not implement ScannerInterface fails only when
        // it is assigned or used, not at forName.
        @SuppressWarnings("unchecked")
            Class<? extends ScannerInterface> scannerClass = (Class<? extends ScannerInterface>)
            Class.forName(scannerClassName);

        // The scanner class needs an accessible no-argument constructor.
        ScannerInterface scanner = scannerClass.newInstance();
        scanner.setProperties(props);

        // The scanner fills the new results' root entry in place.
        scanner.scan(results.getRootEntry());

        return results;
    }

    /**
     * Reads in the bundle file from {@code filePath} and converts it to
     * a properties object.
     *
     * @param filePath
     * @return A properties object created from the file.
     * @throws IOException If there is a problem during I/O.
     */
    private Properties getPropertiesFromBundleFile(String filePath) throws IOException {
        File scannerConfigFile = new File(filePath);
        Properties props = new Properties();

        // This gives a clear message for a missing path or a directory before any attempt to open
        // it.
        if (!scannerConfigFile.isFile()) {
            throw new IOException(scannerConfigFile.getAbsolutePath() + " does not exist or is not a file");
        }

        InputStream stream = null;
        try {
            stream = new FileInputStream(scannerConfigFile);
            props.load(stream);
        }
        catch (Exception e) {
            IOException err = new IOException("Error loading properties from " + scannerConfigFile.getAbsolutePath());
            err.initCause(e);
            throw err;
        }
        finally {
            IO.close(stream);
        }

        return props;
    }

}
