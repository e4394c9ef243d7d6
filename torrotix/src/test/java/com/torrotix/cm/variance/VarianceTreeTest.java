/*
 * Tests the variance tree model without touching disk: entries with old and new attribute values,
 * their JSON round trip through results and multi-root sets, and three ways of combining two
 * trees. doMergedDiff compares two scans. doMergedVariance lays a recorded variance over a scan.
 * doMergedVarianceMakeFP folds that variance into a new baseline. MergedVarianceEntryBuilder is
 * also tested directly, including how it pairs same-named children.
 */
package com.torrotix.cm.variance;

import static com.torrotix.cm.variance.VarianceScannerTest.child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.cm.variance.Entry.VarianceType;

import java.util.List;

import org.junit.Test;

public class VarianceTreeTest {

    /**
     * Builds an entry from alternating name and value arguments, so the count must be even or the
     * last name finds no value.
     */
    private static Entry entry(String name, String... attrs) {
        Entry e = new Entry(name);
        for (int i = 0; i < attrs.length; i += 2) {
            e.addAttribute(attrs[i], attrs[i + 1]);
        }
        return e;
    }

    private static Entry withChildren(Entry parent, Entry... children) {
        for (Entry c : children) {
            parent.addChildEntry(c);
        }
        return parent;
    }

    @Test
    public void resultsAndRootEntriesRoundTripThroughJson() throws Exception {
        Entry root = new Entry(VarianceType.CHILD_CHANGED, "/srv");
        Entry file = new Entry(VarianceType.CHANGED, "a.txt");
        // The three-argument addAttribute sets an old and a new value; a null old value with a new
        // one reads back as an ADDED attribute.
        file.addAttribute("hash", "old", "new");
        file.addAttribute("mode", null, "644");
        root.addChildEntry(file);
        VarianceResults results = new VarianceResults("some.Scanner", "bundle.properties");
        results.setRootEntry(root);

        VarianceResults read = VarianceResults.readResultsFromString(results.getResultsString());
        assertEquals("some.Scanner", read.getScannerClassName());
        assertEquals("bundle.properties", read.getScannerConfigBundle());
        Entry readFile = child(read.getRootEntry(), "a.txt");
        assertEquals(VarianceType.CHILD_CHANGED, read.getRootEntry().getType());
        assertEquals(VarianceType.CHANGED, readFile.getType());
        assertEquals("old", readFile.getOldAttributeValue("hash"));
        assertEquals("new", readFile.getAttributeValue("hash"));
        assertNull(readFile.getOldAttributeValue("mode"));
        assertEquals(VarianceType.ADDED, readFile.getAttributeVarianceType("mode"));

        RootEntry roots = new RootEntry();
        roots.addRootEntry(root);
        roots.addRootEntry(entry("/etc", "k", "v"));
        // A RootEntry holds several roots in order, and its JSON form restores them by index.
        RootEntry readRoots = RootEntry.createRootEntryFromJSONObject(roots.getJSONObject());
        assertEquals(2, readRoots.getRootEntryCount());
        assertEquals("/etc", readRoots.getRootEntry(1).getName());
        assertEquals("v", readRoots.getRootEntry(1).getAttributeValue("k"));
    }

    @Test
    public void mergedDiffMarksChangesAndOneSidedRoots() {
        RootEntry before = new RootEntry();
        before.addRootEntry(withChildren(new Entry("/srv"), entry("a", "v", "1"), entry("gone", "v", "x")));
        before.addRootEntry(entry("/old", "k", "1"));
        RootEntry after = new RootEntry();
        after.addRootEntry(withChildren(new Entry("/srv"), entry("a", "v", "2"), entry("new", "v", "y")));

        // before has /srv and /old, after has only /srv: a changes v from 1 to 2, gone becomes
        // REMOVED, new becomes ADDED, and /old, present only before, becomes a REMOVED root.
        RootEntry diff = new RootEntry().doMergedDiff(before, after);

        Entry srv = diff.getRootEntry(0);
        assertEquals(VarianceType.CHILD_CHANGED, srv.getType());
        Entry a = child(srv, "a");
        assertEquals(VarianceType.CHANGED, a.getType());
        assertEquals("1", a.getOldAttributeValue("v"));
        assertEquals("2", a.getAttributeValue("v"));
        assertEquals(VarianceType.REMOVED, child(srv, "gone").getType());
        assertEquals(VarianceType.ADDED, child(srv, "new").getType());
        assertEquals(3, srv.getChildLength());
        assertEquals(VarianceType.REMOVED, diff.getRootEntry(1).getType());
    }

    @Test
    public void mergedVarianceAndFingerprint() {
        RootEntry fingerprint = new RootEntry();
        fingerprint.addRootEntry(withChildren(new Entry("/srv"), entry("a", "v", "1"), entry("b", "v", "2")));
        fingerprint.addRootEntry(entry("/gone", "k", "1"));
        RootEntry drift = new RootEntry();
        Entry driftA = new Entry(VarianceType.CHANGED, "a");
        driftA.addAttribute("v", "1", "5");
        drift.addRootEntry(withChildren(new Entry(VarianceType.CHILD_CHANGED, "/srv"), driftA,
                new Entry(VarianceType.REMOVED, "b")));

        // The fingerprint is the earlier scan and the drift a recorded variance: a's change from 1
        // to 5 is laid over it, b becomes REMOVED, and /gone, absent from the drift, comes out
        // REMOVED with its scanned value as the old one.
        RootEntry merged = new RootEntry().doMergedVariance(fingerprint, drift);
        Entry a = child(merged.getRootEntry(0), "a");
        assertEquals("1", a.getOldAttributeValue("v"));
        assertEquals("5", a.getAttributeValue("v"));
        assertEquals(VarianceType.REMOVED, child(merged.getRootEntry(0), "b").getType());
        Entry gone = merged.getRootEntry(1);
        assertEquals(VarianceType.REMOVED, gone.getType());
        assertEquals("1", gone.getOldAttributeValue("k"));
        assertNull(gone.getAttributeValue("k"));

        // Making a fingerprint applies the drift instead: a takes the new value 5 with no old
        // value, the removed b is dropped so /srv has one child, and every type resets to NONE,
        // /gone included.
        RootEntry fp = new RootEntry().doMergedVarianceMakeFP(fingerprint, drift);
        Entry srv = fp.getRootEntry(0);
        assertEquals(VarianceType.NONE, srv.getType());
        assertEquals(1, srv.getChildLength());
        Entry fpA = child(srv, "a");
        assertEquals(VarianceType.NONE, fpA.getType());
        assertEquals("5", fpA.getAttributeValue("v"));
        assertNull(fpA.getOldAttributeValue("v"));
        assertEquals(VarianceType.NONE, fp.getRootEntry(1).getType());
    }

    @Test
    public void mergePairsSameNamedChildrenByOldValue() {
        // Two scanned children share the name a, and the variance changes the one whose v is 2, so
        // the merge has to pair children by old value as well as by name.
        Entry scanned = withChildren(new Entry("/srv"), entry("a", "v", "1"), entry("a", "v", "2"));
        Entry variance = new Entry(VarianceType.CHILD_CHANGED, "/srv");
        Entry changed = new Entry(VarianceType.CHANGED, "a");
        changed.addAttribute("v", "2", "3");
        variance.addChildEntry(changed);

        List<Entry> children = new MergedVarianceEntryBuilder(scanned, variance).build().getChildren();
        assertEquals(2, children.size());
        for (Entry c : children) {
            if (c.getType() == VarianceType.CHANGED) {
                assertEquals("2", c.getOldAttributeValue("v"));
                assertEquals("3", c.getAttributeValue("v"));
            }
            else {
                assertEquals("1", c.getAttributeValue("v"));
            }
        }

        MergedVarianceEntryBuilder fpBuilder = new MergedVarianceEntryBuilder(scanned, variance);
        fpBuilder.makeFingerprint();
        List<Entry> fpChildren = fpBuilder.build().getChildren();
        String values = fpChildren.get(0).getAttributeValue("v") + fpChildren.get(1).getAttributeValue("v");
        assertEquals(2, fpChildren.size());
        // The fingerprint keeps both a children, now holding 1 and 3, in either order.
        assertEquals(true, values.equals("13") || values.equals("31"));

        // Changed children with no fitting or no same-named scanned child are kept as they are.
        Entry unfit = new Entry(VarianceType.CHANGED, "a");
        unfit.addAttribute("v", "9", "10");
        Entry unnamed = new Entry(VarianceType.CHANGED, "b");
        unnamed.addAttribute("v", "7", "8");
        Entry kept = new MergedVarianceEntryBuilder(scanned,
                withChildren(new Entry(VarianceType.CHILD_CHANGED, "/srv"), unfit, unnamed)).build();
        // Four children: the two scanned a entries, plus unfit, whose old value 9 fits neither of
        // them, plus b, which has no scanned namesake.
        assertEquals(4, kept.getChildLength());
        assertEquals("8", child(kept, "b").getAttributeValue("v"));
    }

    @Test
    public void removedRootKeepsScannedValueAsOld() {
        // A REMOVED variance root over a scanned root turns the scanned attributes into old values
        // and leaves no current ones.
        Entry removed = new MergedVarianceEntryBuilder(entry("/srv", "k", "1"),
                new Entry(VarianceType.REMOVED, "/srv")).build();
        assertEquals(VarianceType.REMOVED, removed.getType());
        assertEquals("1", removed.getOldAttributeValue("k"));
        assertNull(removed.getAttributeValue("k"));
    }
}
