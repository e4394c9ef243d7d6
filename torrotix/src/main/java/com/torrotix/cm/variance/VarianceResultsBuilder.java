package com.torrotix.cm.variance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class responsible for comparing results objects
 * and producing a diff.
 *
 */
public class VarianceResultsBuilder {

    private Entry origRootEntry;
    private Entry latestRootEntry;

    /**
     * Constructor.
     * 
     * @param orig The original set of scanner results that came from the agent.
     * @param latest The latest set of results calculated at scan time.
     */
    public VarianceResultsBuilder(VarianceResults orig, VarianceResults latest) {
        origRootEntry = orig.getRootEntry();
        latestRootEntry = latest.getRootEntry();
    }

    /**
     * Constructor.
     * 
     * @param orig The original root entry.
     * @param latest The latest root entry.
     */
    public VarianceResultsBuilder(Entry orig, Entry latest) {
        this.origRootEntry = orig;
        this.latestRootEntry = latest;
    }

    /**
     * Build the variance results.
     * 
     * @return The results that provide a difference between the two sets
     * of supplied variance results.
     */
    public VarianceResults build() {
        VarianceResults results = new VarianceResults();

        // If root entries don't match, set to '/'
        if (!origRootEntry.getName().equals(latestRootEntry.getName())) {
            // The root names of both input entries are overwritten, so the caller's trees are
            // changed. Without this, differing roots would be reported as a whole-tree removal
            // plus addition instead of being diffed.
            origRootEntry.setName("/");
            latestRootEntry.setName("/");
        }

        // This may be null when nothing differs, because diffNamesEqual returns null for identical
        // trees, so the results can end up with a null root entry.
        Entry entry = diff(origRootEntry, latestRootEntry);

        results.setRootEntry(entry);

        return results;
    }

    /**
     * Diff the two entries.
     * 
     * @param origEntry The original entry.
     * @param latestEntry The latest entry.
     * @return An entry that represents the difference between the supplied entries.
     */
    private Entry diff(Entry origEntry, Entry latestEntry) {
        Entry resultEntry = null;

        // If names are the same, diff the entries
        if (origEntry.getName().equals(latestEntry.getName())) {
            // Diff names equal
            resultEntry = diffNamesEqual(origEntry, latestEntry);
        }
        else {
            // Names are different -- add name entries to indicate
            // added and removed
            resultEntry = new Entry(Entry.VarianceType.CHILD_CHANGED, null);

            Entry origRemoved = createRemovedEntry(origEntry);
            Entry latestAdded = createAddedEntry(latestEntry);

            resultEntry.addChildEntry(origRemoved);
            resultEntry.addChildEntry(latestAdded);
        }

        return resultEntry;
    }

    /**
     * Creates an added entry which is used to represent a branch of the file system
     * added.  This will recurse the branch copying attributes and children and
     * setting them as added.
     *
     * @param origEntry The variance entry to recurse.
     * @return The new added entry constructed from the branch.
     */
    private Entry createAddedEntry(Entry origEntry) {
        // Attributes are copied with single values, while removed entries pass an explicit null as
        // the latest value.
        Entry origRemoved = new Entry(Entry.VarianceType.ADDED, origEntry.getName());

        // Copy attributes
        for (String attrName : origEntry.getAttributeNames()) {
            origRemoved.addAttribute(attrName, origEntry.getAttributeValue(attrName));
        }

        // Recurse for children
        for (Entry childEntry : origEntry.getChildren()) {
            Entry childVariance = createAddedEntry(childEntry);
            origRemoved.addChildEntry(childVariance);
        }

        return origRemoved;
    }

    /**
     * Creates a removed entry which is used to represent a branch of the file system
     * removed.  This will recurse the branch of removing attributes and children and
     * setting them as removed.
     *
     * @param origEntry The original variance entry to recurse.
     * @return The new removed entry constructed from the branch.
     */
    private Entry createRemovedEntry(Entry origEntry) {
        // Every descendant is marked REMOVED too, so consumers never have to look at ancestors to
        // know that a node is gone.
        Entry origRemoved = new Entry(Entry.VarianceType.REMOVED, origEntry.getName());

        // Copy attributes as removed
        for (String attrName : origEntry.getAttributeNames()) {
            // The third argument is the latest value, and it is null because the attribute no
            // longer exists.
            origRemoved.addAttribute(attrName, origEntry.getAttributeValue(attrName), null);
        }

        // Recurse for children
        for (Entry childEntry : origEntry.getChildren()) {
            Entry childVariance = createRemovedEntry(childEntry);
            origRemoved.addChildEntry(childVariance);
        }

        return origRemoved;
    }

    /**
     * Diffs two entries assuming that the names are equal.
     *
     * @param origEntry The original entry.
     * @param latestEntry The latest entry.
     * @return The resulting entry or null if there are no differences.
     */
    private Entry diffNamesEqual(Entry origEntry, Entry latestEntry) {
        // Diff children
        List<Entry> childrenEntries = diffChildren(origEntry, latestEntry);

        // Diff attributes
        List<String> attributeNameDifferences = diffAttributes(origEntry, latestEntry);

        Entry result = null;

        // If there were changes...
        if (childrenEntries.size() != 0 || attributeNameDifferences.size() != 0) {
            // CHILD_CHANGED means only descendants differ. CHANGED means this node's own
            // attributes differ, whether or not its children do.
            if (attributeNameDifferences.size() == 0) {
                result = new Entry(Entry.VarianceType.CHILD_CHANGED, origEntry.getName());
            }
            else {
                result = new Entry(Entry.VarianceType.CHANGED, origEntry.getName());
            }

            result.addChildEntriesFromList(childrenEntries);

            for (String attrName : attributeNameDifferences) {
                // For an attribute that exists only in the latest entry, the original value is
                // looked up and stored, which is presumably null.
                result.addAttribute(attrName, origEntry.getAttributeValue(attrName),
                        latestEntry.getAttributeValue(attrName));
            }

        }

        return result;
    }

    /**
     * Method to diff the children of each entry.
     *
     * @param origEntry The original entry.
     * @param latestEntry The latest entry.
     * @return  A list of variance entries representing changed children
     * when comparing the original and latest.
     */
    private List<Entry> diffChildren(Entry origEntry, Entry latestEntry) {
        List<Entry> results = new ArrayList<Entry>();

        // Both child lists are changed in place. Matched children are removed, so after this
        // method the input trees hold only their unmatched children.
        List<Entry> origChildren = origEntry.getChildren();
        List<Entry> latestChildren = latestEntry.getChildren();

        Iterator<Entry> iter = origChildren.iterator();

        while (iter.hasNext()) {
            Entry origChild = iter.next();

            String name = origChild.getName();

            // Matching is by name only, so duplicate names pair up in list order. For example,
            // orig [a, a] and latest [a] pair the first a's and leave the second orig a as
            // REMOVED.
            Entry latestChild = getFirstEntryByNameFromList(name, latestChildren);

            if (latestChild != null) {
                // Removing the match from the latest list means it cannot be paired again, and
                // whatever is left afterwards is treated as ADDED.
                latestChildren.remove(latestChild);
                // The iterator's remove is required here, because calling remove on the list while
                // iterating would throw ConcurrentModificationException.
                iter.remove();

                Entry curResult = diffNamesEqual(origChild, latestChild);

                if (curResult != null) {
                    results.add(curResult);
                }
            }
        }

        // Removals are added before additions. Matched diffs come first in the results.
        addRemainingEntriesToResults(results, origChildren, Entry.VarianceType.REMOVED);
        addRemainingEntriesToResults(results, latestChildren, Entry.VarianceType.ADDED);

        return results;
    }

    /**
     * Convenience method to add remaining entries to the results
     * marked with the specified type.
     *
     * @param results The collection where results live.
     * @param origChildren The original children to add.
     * @param type The type to set.
     */
    private void addRemainingEntriesToResults(List<Entry> results, List<Entry> origChildren, Entry.VarianceType type) {
        for (int i = 0; i < origChildren.size(); i++) {
            Entry origRemoved = origChildren.get(i);

            Entry curResult = null;

            if (type == Entry.VarianceType.REMOVED) {
                curResult = createRemovedEntry(origRemoved);
            }
            else if (type == Entry.VarianceType.ADDED) {
                curResult = createAddedEntry(origRemoved);
            }

            // Any type other than REMOVED or ADDED leaves curResult null, and that null is added
            // to the results.
            results.add(curResult);
        }
    }

    /**
     * Gets the first entry in the list with the specified name.
     *
     * @param name The name to search for.
     * @param list The list of results.
     * @return The first found entry or null if not found.
     */
    private Entry getFirstEntryByNameFromList(String name, List<Entry> list) {
        Entry result = null;

        // The loop stops at the first match because the condition checks result == null.
        for (int i = 0; i < list.size() && result == null; i++) {
            Entry curr = list.get(i);

            if (curr.getName().equals(name)) {
                result = curr;
            }
        }

        return result;
    }

    /**
     * Diffs the attributes of two entries.
     *
     * @param origEntry The original entry.
     * @param latestEntry The latest entry.
     * @return The list of attribute names whose values are different
     */
    private List<String> diffAttributes(Entry origEntry, Entry latestEntry) {
        List<String> results = new ArrayList<String>();

        List<String> origAttrNames = origEntry.getAttributeNames();
        List<String> latestAttrNames = latestEntry.getAttributeNames();

        for (String attrName : origAttrNames) {
            String oldValue = origEntry.getAttributeValue(attrName);
            String newValue = latestEntry.getAttributeValue(attrName);

            // This changes the list returned by getAttributeNames. Names removed here are the ones
            // shared with orig, so only latest-only names remain for the loop below.
            latestAttrNames.remove(attrName);

            // Check to see if rawValues match
            if (oldValue == null && newValue == null) {
                continue;
            }
            else if (oldValue != null && newValue != null) {
                if (oldValue.equals(newValue)) {
                    continue;
                }
            }

            // This is reached when exactly one value is null or when the two values differ.
            results.add(attrName);

        }

        // Latest entry names must be added
        for (String attrName : latestAttrNames) {
            results.add(attrName);
        }

        return results;
    }

}
