/*
 * Combines a scanned entry tree with a variance tree into one tree that carries old and new
 * attribute values. If makeFingerprint was called before build, the result is instead a plain tree
 * of current values. build calls merge on the two roots. merge fills attributes according to the
 * variance node's type, then calls mergeChildren, which pairs same-named children through
 * getBestFitFromList and recurses into merge for each pair. Scanned children left unpaired are
 * appended unchanged. In fingerprint mode, setVarianceToNone then copies the merged tree, dropping
 * removed attributes and removed children.
 */
package com.torrotix.cm.variance;

import com.torrotix.cm.variance.Entry.VarianceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergedVarianceEntryBuilder {
    
    private Entry rootEntry;
    private Entry varianceEntry;
    /**
     * Set only by makeFingerprint and read only by build, so it has an effect only when set before
     * build is called.
     */
    private boolean produceFingerprint = false;
    
    /**
     * When both roots are present but named differently, both are renamed to "/" in place. The
     * caller's entries therefore change, and merge sees equal root names at the top.
     */
    public MergedVarianceEntryBuilder(Entry rootEntry, Entry varianceEntry) {
        if (varianceEntry != null) {
            if (!rootEntry.getName().equals(varianceEntry.getName())) {
                rootEntry.setName("/");
                varianceEntry.setName("/");
            }
        }
        this.rootEntry = rootEntry;
        this.varianceEntry = varianceEntry;
    }
    
    public void makeFingerprint() {
        produceFingerprint = true;
    }
    
    /**
     * With no variance tree, the scanned root itself is returned, without the fingerprint pass.
     * Otherwise merge builds new nodes for paired children, but places unpaired scanned and
     * variance children into the result as the same objects.
     */
    public Entry build() {
        Entry rootResult = null;
        if (varianceEntry != null) {
            rootResult = merge(rootEntry, varianceEntry);
            if (produceFingerprint) {
                rootResult = setVarianceToNone(rootResult);
            }
        }
        else {
            rootResult = rootEntry;
        }
        return rootResult;
    }
    
    private Entry merge(Entry scanEntry, Entry varEntry) {
        Entry result = null;
        
        if (!scanEntry.getName().equals(varEntry.getName())) {
            result = varEntry;
        }
        else {
            VarianceType type = varEntry.getType();
            result = new Entry(type, varEntry.getName());
            switch (type) {
                
                // Variance attributes keep their recorded old and new values. Scanned attributes
                // with no variance record are added with the scanned value as both old and new, so
                // they read as unchanged. Example: variance size 10 to 12 plus scanned owner root
                // gives size (10,12) and owner (root,root).
                case CHANGED: {
                    Map<String, Map<String, String>> varAttrs = varEntry.getAttributes();
                    for (Map.Entry<String, Map<String, String>> attrEntry : varAttrs.entrySet()) {
                        addMergeAttribute(result, attrEntry.getKey(), attrEntry.getValue().get(Entry.OLD_VALUE_PROP_NAME), attrEntry.getValue().get(Entry.NEW_VALUE_PROP_NAME));
                        
                    }
                    for (String attrName : scanEntry.getAttributeNames()) {
                        if (!varAttrs.containsKey(attrName)) {
                            addMergeAttribute(result, attrName, scanEntry.getAttributeValue(attrName), scanEntry.getAttributeValue(attrName));
                        }
                    }
                    break;
                }
                case CHILD_CHANGED:
                case ADDED:
                    break; 
                case REMOVED:
                    for (String attrName : scanEntry.getAttributeNames()) {
                        // On REMOVED, the scanned value is stored as the old value with a null new
                        // value.
                        addMergeAttribute(result, attrName, scanEntry.getAttributeValue(attrName), null);
                    }
                    break;
                // A variance node of type NONE lands here and raises IllegalArgumentException, so
                // any variance node that reaches merge must carry one of the other four types.
                default:
                    throw new IllegalArgumentException("Found unknown variance type");
            }
        
            // Children are appended without the duplicate check that addChildEntry makes.
            List<Entry> resultChildren = mergeChildren(scanEntry, varEntry);
            result.addChildEntriesFromList(resultChildren);
        }
        
        return result;
    }
    
    /**
     * Builds a fresh copy whose nodes all have the default NONE type and whose attributes hold
     * only a new value. An attribute's type comes from Entry.getAttributeVarianceType, which looks
     * at the node's own type first: on an ADDED node every attribute counts as ADDED and is kept.
     * Example: on a CHANGED node, size (10,12) is kept as 12, while mode (644,null) counts as
     * REMOVED and is dropped.
     */
    private Entry setVarianceToNone(Entry rootEntry) {
        Entry result = new Entry(rootEntry.getName());
        for (String attributeName : rootEntry.getAttributeNames()) {
            switch (rootEntry.getAttributeVarianceType(attributeName)) {
            case CHANGED:
                result.addAttribute(attributeName, rootEntry.getAttributeValue(attributeName));
                break;
            case CHILD_CHANGED:
                throw new RuntimeException("Attribute has invalid variance type");
            case ADDED:
                result.addAttribute(attributeName, rootEntry.getAttributeValue(attributeName));
                break;
            case REMOVED:
                //do nothing, we don't care about this attribute.
                break;
            case NONE:
                result.addAttribute(attributeName, rootEntry.getAttributeValue(attributeName));
                break;
            default:
                //this should never happen
                throw new RuntimeException("Attribute has invalid variance type");
            }
        }
        // The copy recurses depth-first, and a REMOVED child is skipped together with all its
        // descendants.
        for (Entry childEntry : rootEntry.getChildren()) {
            //we take no record of removed entries
            if (childEntry.getType() != VarianceType.REMOVED) {
                result.addChildEntry(setVarianceToNone(childEntry));
            }
        }
        
        return result;
    }
    
    
    
    /**
     * Single point through which merge writes attributes; a later call for the same name replaces
     * the earlier pair.
     */
    private void addMergeAttribute(Entry entry, String attName, String oldValue, String newValue) {
            entry.addAttribute(attName, oldValue, newValue);
           
    }
    
    /**
     * Returns the first entry in list that agrees with the prior state recorded in entry, or null
     * when none does. For each attribute of entry whose variance is CHANGED or REMOVED, the
     * candidate's current value must equal entry's old value; other attributes are not checked.
     * Example: size 10 to 12 accepts a candidate with size 10, but rejects one with 11 or with no
     * size. For an ADDED or NONE entry nothing is checked, so the first candidate wins.
     */
    private Entry getBestFitFromList(List<Entry> list, Entry entry) {
        Entry result = null;
        
        List<Entry> possibleResults = new ArrayList<Entry>();
        
        for (Entry test : list) {
            boolean isPossibleMatch = true;
            List<String> matcherAttrNames = entry.getAttributeNames();
            for (String attrName : matcherAttrNames) {
                    VarianceType type = entry.getAttributeVarianceType(attrName);
                    switch (type) {
                    case CHANGED:
                    case REMOVED:
                        // A candidate that lacks the attribute, or holds another value, is
                        // rejected.
                        String testAttributeValue = test.getAttributeValue(attrName);
                        String entryOldValue = entry.getOldAttributeValue(attrName);
                        if (testAttributeValue == null || !(testAttributeValue.equals(entryOldValue))) {
                            isPossibleMatch = false;
                        }
                        break;
                    case CHILD_CHANGED:
                    case ADDED:
                    case NONE:
                        //do nothing here
                        break;
                    default:
                        throw new RuntimeException("Found a VarianceType i know nothing about!");
                    }
                    
                    // Stops checking this candidate at the first mismatch; the outer loop still
                    // goes on to the next candidate.
                    if (!isPossibleMatch) {
                        break;
                    }                
            }
            if (isPossibleMatch) {
                possibleResults.add(test);
            }
        }
        
        
        if (possibleResults.size() > 0) {
            result = possibleResults.get(0);
        }
                
        return result;
        
    }
    
    /**
     * Takes the best fit out of entryList, so mergeChildren does not also append that scanned
     * child as a leftover.
     */
    private void removeBestFitFromList(List<Entry> entryList, Entry entry) {
        Entry entryToRemove = getBestFitFromList(entryList, entry);
        entryList.remove(entryToRemove);
        
    }
   
    
    /**
     * Groups both child lists by name, then walks each variance group. ADDED and REMOVED variance
     * children go in as they are and consume a fitting scanned child of that name. Other variance
     * children are merged with their best fit, or kept as they are when none fits. Scanned
     * children never consumed are appended last. Both maps are HashMaps, so result order follows
     * hash iteration. Example: scanned a, b and variance a (CHANGED) give merge(a, a') plus b.
     */
    private List<Entry> mergeChildren(Entry scanEntry, Entry varEntry) {
        List<Entry> result = new ArrayList<Entry>();
        //Now we need to start to move through the children figuring things out
        //we do run into entries with the same name and we need to handle that
        Map<String,List<Entry>> varianceChildrenEntries = new HashMap<String, List<Entry>>();
        Map<String, List<Entry>> scannerChildrenEntries = new HashMap<String, List<Entry>>();
        
        List<Entry> scanChildren = scanEntry.getChildren();
        List<Entry> varChildren = varEntry.getChildren();
        
        for (Entry childEntry : varChildren) {
            List<Entry> entryList = varianceChildrenEntries.get(childEntry.getName());
            if (entryList == null) {
                entryList = new ArrayList<Entry>();
                varianceChildrenEntries.put(childEntry.getName(), entryList);
            }
            entryList.add(childEntry);
        }
        
        for (Entry childEntry : scanChildren) {
            List<Entry> entryList = scannerChildrenEntries.get(childEntry.getName());
            if (entryList == null) {
                entryList = new ArrayList<Entry>();
                scannerChildrenEntries.put(childEntry.getName(), entryList);
            }
            entryList.add(childEntry);
        }
        
        for (String entryName : varianceChildrenEntries.keySet()) {
            List<Entry> varianceChildList = varianceChildrenEntries.get(entryName);
            List<Entry> scannerChildList = scannerChildrenEntries.get(entryName);
            for (Entry child : varianceChildList) {
                if (child.getType() == VarianceType.ADDED || child.getType() == VarianceType.REMOVED) {
                    result.add(child);
                    if (scannerChildList != null && scannerChildList.size() > 0)
                    {
                        removeBestFitFromList(scannerChildList, child);
                    }
                }
                else {
                    // Without a same-named scanned child that fits, the variance child is kept
                    // as it is.
                    Entry scannerEntry = (scannerChildList == null) ? null : getBestFitFromList(scannerChildList, child);
                    Entry mergeResult = (scannerEntry == null) ? child : merge(scannerEntry, child);
                    result.add(mergeResult);
                    if (scannerEntry != null) {
                        scannerChildList.remove(scannerEntry);
                    }
                }
            }
        }
        
        for (Map.Entry<String, List<Entry>> mapEntry : scannerChildrenEntries.entrySet()) {
            for (Entry entry : mapEntry.getValue()) {
                result.add(entry);
            }
        }
        
        return result;
    }

    
    
    
}
