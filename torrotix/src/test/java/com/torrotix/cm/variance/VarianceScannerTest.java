/*
 * Tests the variance scanner end to end. A baseline scan is saved as a results file that names the
 * scanner class and the properties bundle. Files then change on disk, and VarianceScanner.main
 * writes a tree that marks each entry's change. The class also provides the child lookup and file
 * writer used by the other scanner tests.
 */
package com.torrotix.cm.variance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.cm.scanner.FileSystemScanner;
import com.torrotix.cm.variance.Entry.VarianceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VarianceScannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the first child whose name matches exactly; a miss throws AssertionError naming both
     * the child and the parent, so a calling test fails with a clear message.
     */
    public static Entry child(Entry parent, String name) {
        for (Entry c : parent.getChildren()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        throw new AssertionError("no child " + name + " under " + parent.getName());
    }

    public static void write(File file, String text) throws IOException {
        // Creates missing parent folders first, so a test can write a nested path such as
        // sub/c.txt in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void commandReportsChangedAddedAndRemovedFiles() throws Exception {
        File base = tmp.newFolder("tree");
        write(new File(base, "a.txt"), "one");
        write(new File(base, "b.txt"), "two");
        write(new File(base, "sub/c.txt"), "three");
        File bundle = tmp.newFile("scan.properties");
        write(bundle, "baseDir=" + base.getAbsolutePath() + "\nincludes=**/*\nexcludes=\n");

        // the baseline, as a scan with the same scanner and bundle recorded it
        FileSystemScanner scanner = new FileSystemScanner();
        Properties props = new Properties();
        props.load(new FileInputStream(bundle));
        scanner.setProperties(props);
        // The results file records the scanner class name and the bundle's absolute path, and the
        // variance run reads both back.
        VarianceResults baseline = new VarianceResults(FileSystemScanner.class.getName(), bundle.getAbsolutePath());
        scanner.scan(baseline.getRootEntry());
        File results = new File(tmp.getRoot(), "results.json");
        write(results, baseline.getResultsString());
        String oldHash = child(baseline.getRootEntry(), "a.txt").getAttributeValue("hash");

        write(new File(base, "a.txt"), "one, changed");
        new File(base, "b.txt").delete();
        write(new File(base, "sub/d.txt"), "four");

        File varianceFile = new File(tmp.getRoot(), "variance.json");
        VarianceScanner.main(new String[] {results.getPath(), varianceFile.getPath()});

        Entry root = VarianceResults.readResultsFile(varianceFile).getRootEntry();
        // The root itself did not change but is marked CHILD_CHANGED because entries below it
        // differ.
        assertEquals(VarianceType.CHILD_CHANGED, root.getType());
        Entry a = child(root, "a.txt");
        assertEquals(VarianceType.CHANGED, a.getType());
        assertEquals(oldHash, a.getOldAttributeValue("hash"));
        assertTrue(!oldHash.equals(a.getAttributeValue("hash")));
        Entry b = child(root, "b.txt");
        assertEquals(VarianceType.REMOVED, b.getType());
        // A removed entry keeps only its old hash, 64 hex characters, and has no current one.
        assertNull(b.getAttributeValue("hash"));
        assertEquals(64, b.getOldAttributeValue("hash").length());
        Entry d = child(child(root, "sub"), "d.txt");
        assertEquals(VarianceType.ADDED, d.getType());
        // sub reports one child, d.txt, although the unchanged c.txt is still on disk, so
        // unchanged entries are left out of the variance tree.
        assertEquals(1, child(root, "sub").getChildLength());
    }

    @Test
    public void missingBundleIsNamed() throws Exception {
        File results = tmp.newFile("results.json");
        File missing = new File(tmp.getRoot(), "nope.properties");
        write(results, "{\"scannerClassName\": \"" + FileSystemScanner.class.getName()
                + "\", \"scannerBundleLocation\": \"" + missing.getPath()
                + "\", \"rootEntry\": {\"name\": \"/\", \"varianceType\": \"NONE\", \"children\": [], \"attributes\": []}}");
        try {
            new VarianceScanner(results, new File(tmp.getRoot(), "v.json")).createVarianceResults();
            fail("no IOException");
        }
        catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(missing.getAbsolutePath()));
        }
    }
}
