/*
 * Holds a set of root entry trees in numbered slots and combines two such sets slot by slot.
 * getJSONObject and createRootEntryFromJSONObject store a set as a count plus one object per slot,
 * named entry_0, entry_1 and so on. doMergedDiff diffs each slot pair with VarianceResultsBuilder
 * and merges the diff back onto the first side through MergedVarianceEntryBuilder. mergeFPandDrift
 * pairs a fingerprint set with a drift set and merges, marks or flattens each slot. The combining
 * methods never read this instance's own slots.
 */
package com.torrotix.cm.variance;

import com.torrotix.cm.variance.Entry.VarianceType;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class RootEntry {
    
    //root entry count property used in the fingerprint json
    public static String ROOT_ENTRY_COUNT = "rootEntryCount";
    
    //storage for managing the root entries, keyed by slot number starting at 0
    protected Map<Integer, Entry> rootEntries;
    
    
    public RootEntry() {
        rootEntries = new HashMap<Integer, Entry>(1);
    }
    
    public int getRootEntryCount() {
        return rootEntries.size();
    }
    
    public boolean hasRootEntry(int i) {
        return rootEntries.containsKey(i);
    }
    
    public Entry getRootEntry(int i) {
        return rootEntries.get(i);
    }
    
    /**
     * Uses the current size as the key, so adds made only through this method fill slots 0, 1, 2
     * in order.
     */
    public void addRootEntry(Entry entry) {
        rootEntries.put(rootEntries.size(), entry);
    }
    
    public void replaceRootEntry(Entry entry, int slot) {
        rootEntries.put(slot, entry);
    }
    
    /**
     * Produces {"rootEntryCount": n, "entry_0": ..., ...}, each value being that slot's
     * Entry.getJSONObject, reading slots by number from 0 to n-1.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject rootFPObj = new JSONObject();
        rootFPObj.put(ROOT_ENTRY_COUNT, rootEntries.size());
        for (int i = 0; i < rootEntries.size(); i++) {
            JSONObject entryObj = rootEntries.get(i).getJSONObject();
            rootFPObj.put("entry_" + i, entryObj);
        }
        return rootFPObj;
    }
    
    public static RootEntry createRootEntryFromJSONObject(JSONObject rootObj) throws JSONException {
        RootEntry entryRoot = new RootEntry();
        // A missing count or entry key fails the read with JSONException. Slots are re-added in
        // number order, so each entry gets back its number.
        int count = rootObj.getInt(ROOT_ENTRY_COUNT);
        for (int i = 0; i < count; i++) {
            JSONObject entryObj = rootObj.getJSONObject("entry_" + i);
            Entry entry = Entry.createEntryFromJSONObject(entryObj);
            entryRoot.addRootEntry(entry);
        }
        return entryRoot;
        
    }
    
    /**
     * Runs over the larger of the two slot counts. A slot present on one side only is diffed
     * against an empty entry of the same name. The merged root is then forced to ADDED if the slot
     * is only in the second set, or REMOVED if it is only in the first. Example: counts 2 and 3
     * merge slots 0 and 1 normally, and slot 2 becomes ADDED.
     */
    public RootEntry doMergedDiff(RootEntry res1RootFingerprint, RootEntry res2RootFingerprint) {
        int countFP = res1RootFingerprint.getRootEntryCount();
        int countVAR = res2RootFingerprint.getRootEntryCount();
        
        int count = Math.max(countFP, countVAR);
        
        Entry firstFP = null;
        Entry secondFP = null;
        
        RootEntry resultEntry = new RootEntry();
        for (int i = 0; i < count; i++) {
            VarianceType override = null;
            
            if (!res1RootFingerprint.hasRootEntry(i)) {
                firstFP = new Entry(res2RootFingerprint.getRootEntry(i).getName());
                override = Entry.VarianceType.ADDED;
            }
            else {
                firstFP = res1RootFingerprint.getRootEntry(i);
            }
            
            if (!res2RootFingerprint.hasRootEntry(i)) {
                secondFP = new Entry(res1RootFingerprint.getRootEntry(i).getName());
                override = Entry.VarianceType.REMOVED;
            }
            else {
                secondFP = res2RootFingerprint.getRootEntry(i);
            }
            
            VarianceResultsBuilder resBuilder = new VarianceResultsBuilder(firstFP, secondFP);
            VarianceResults diff = resBuilder.build();
            
            Entry diffEntry = diff.getRootEntry();
            
            // The diff is merged onto the first set's entry, so the result shows that side's
            // values together with the recorded changes.
            MergedVarianceEntryBuilder myBuilder = new MergedVarianceEntryBuilder(firstFP, diffEntry);
            Entry ent = myBuilder.build();
            // The override changes only the root's type; its attributes and children keep what the
            // merge produced.
            if (override != null) {
                ent.setType(override);
            }
            
            resultEntry.addRootEntry(ent);
        }
        
        return resultEntry;
    }
    
    public RootEntry doMergedVarianceMakeFP(RootEntry fingerprintRootEntry, RootEntry driftRootEntry) {
        return mergeFPandDrift(fingerprintRootEntry, driftRootEntry, true);
    }
    
    public RootEntry doMergedVariance(RootEntry fingerprintRootEntry, RootEntry driftRootEntry) {
        return mergeFPandDrift(fingerprintRootEntry, driftRootEntry, false);
    }
    
    /**
     * Slots missing on both sides are skipped, and results go in through addRootEntry, so result
     * slots after a skipped gap shift down by one. Entries of one-sided slots are changed in place
     * and placed in the result as the same objects.
     */
    private RootEntry mergeFPandDrift(RootEntry fingerprintRootEntry, RootEntry driftRootEntry, boolean makeFP) {
        Entry entryFP;
        Entry entryVAR;
        int countFP = fingerprintRootEntry.getRootEntryCount();
        int countVAR = driftRootEntry.getRootEntryCount();
        
        int count = Math.max(countVAR, countFP);
        
        RootEntry resultEntry = new RootEntry();
        for (int i = 0; i < count; i++) {
            
            entryFP = null;
            entryVAR = null;
            
            boolean hasFP = fingerprintRootEntry.hasRootEntry(i); 
            boolean hasDF = driftRootEntry.hasRootEntry(i); 
            if ((!hasFP) && (!hasDF)) {
                continue; // nothing to do 
            }
            
            if (!hasFP) {
                //we have drift, but no fp
                entryVAR = driftRootEntry.getRootEntry(i);
                // For a fingerprint, a drift-only tree simply counts as present; otherwise every
                // node in it is marked ADDED.
                if (makeFP) {
                    recursivelySetType(entryVAR, VarianceType.NONE);
                }
                else {
                    recursivelySetType(entryVAR, VarianceType.ADDED);
                }
                resultEntry.addRootEntry(entryVAR);
            }
            else if (!hasDF) {
                //we have fp, but no drift
                entryFP = fingerprintRootEntry.getRootEntry(i);
                // Likewise, a fingerprint-only tree is kept as present, or every node is marked
                // REMOVED.
                if (makeFP) {
                    recursivelySetType(entryFP, VarianceType.NONE);
                }
                else {
                    recursivelySetType(entryFP, VarianceType.REMOVED);
                }
                resultEntry.addRootEntry(entryFP);
            }
            else {
                //we have both
                entryFP = fingerprintRootEntry.getRootEntry(i);
                entryVAR = driftRootEntry.getRootEntry(i);
                // With both present, the fingerprint tree is the scanned side and the drift tree
                // the variance side.
                MergedVarianceEntryBuilder myBuilder = new MergedVarianceEntryBuilder(entryFP, entryVAR);
                if (makeFP) {
                    myBuilder.makeFingerprint();
                }
                resultEntry.addRootEntry(myBuilder.build());
            }
        }
        
        return resultEntry;
    }
    
    /**
     * Rewrites each attribute's old/new pair to fit the new type from its current new value: ADDED
     * stores (null, value), REMOVED (value, null) and NONE (null, value). Example: mode (644, 600)
     * set to REMOVED becomes (600, null). CHANGED and CHILD_CHANGED are refused with
     * UnsupportedOperationException before anything changes. The type is set after the attributes
     * and then applied to every descendant.
     */
    private void recursivelySetType(Entry ent, VarianceType vartype) {
        switch (vartype) {
        case ADDED:
            for (String attname : ent.getAttributeNames()) {
                ent.addAttribute(attname, null, ent.getAttributeValue(attname));
            }
            break;
        case REMOVED:
            for (String attname : ent.getAttributeNames()) {
                ent.addAttribute(attname, ent.getAttributeValue(attname), null);
            }
            break;
        case NONE:
            for (String attname : ent.getAttributeNames()) {
                ent.addAttribute(attname, ent.getAttributeValue(attname));
            }
            break;
        default:
            throw new UnsupportedOperationException("Cannot set to " + vartype.toString());
        }
        ent.setType(vartype);
        for (Entry child : ent.getChildren()) {
            recursivelySetType(child, vartype);
        }
    }
}
