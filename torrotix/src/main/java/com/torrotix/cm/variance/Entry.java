package com.torrotix.cm.variance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A node in a variance tree: a name, a variance type relative to its parent, child entries and
 * per-attribute old/new value pairs. Equality is identity, so duplicate checks compare references
 * only.
 */
public class Entry {
    
    /**
     * Represents the entry variance type, used to classify what kind of variance this entry represents
     *
     */
    public enum VarianceType {
        NONE,
        ADDED,
        REMOVED,
        CHANGED,
        CHILD_CHANGED;
    }
    
    public final static String TYPE_PROP_NAME = "varianceType";
    public final static String CHILDREN_PROP_NAME = "children";
    public final static String NAME_PROP_NAME = "name";
    public final static String OLD_VALUE_PROP_NAME = "oldValue";
    public final static String NEW_VALUE_PROP_NAME = "value";
    public final static String ATTR_PROP_NAME = "attributes";
    
    /**
     * Reads the layout written by getJSONObject. "name", "varianceType", "children" and
     * "attributes" are required and a missing one throws JSONException; an unknown type string
     * makes valueOf throw IllegalArgumentException.
     */
    public static Entry createEntryFromJSONObject(JSONObject entryObj) throws JSONException {
        String name = entryObj.getString(Entry.NAME_PROP_NAME);
        // The stored type is the enum constant's name, as written by toString in getJSONObject.
        VarianceType type = VarianceType.valueOf(entryObj.getString(Entry.TYPE_PROP_NAME));
        Entry entry = new Entry(type, name);
        JSONArray childrenArray = entryObj.getJSONArray(Entry.CHILDREN_PROP_NAME);
        for (int i = 0; i < childrenArray.length(); i++) {
            entry.addChildEntry(createEntryFromJSONObject(childrenArray.getJSONObject(i)));
        }
        
        // The per-attribute "varianceType" written by getJSONObject is not read back, because it
        // is recomputed from the old and new values on lookup.
        JSONArray attrChangesJson = entryObj.getJSONArray(ATTR_PROP_NAME);
        for (int i = 0; i < attrChangesJson.length(); i++) {
            JSONObject currentAttrJson = attrChangesJson.getJSONObject(i);
            String attrName = currentAttrJson.getString(Entry.NAME_PROP_NAME);
            String newValue = null;
            // A missing or non-string value is read as null, so an attribute written without
            // "value" comes back with a null new value rather than failing the whole entry.
            try {
                newValue = currentAttrJson.getString(Entry.NEW_VALUE_PROP_NAME);
            }
            catch (JSONException ignored) {
                newValue = null;
            }
            
            String oldValue = null;
            try {
                oldValue = currentAttrJson.getString(OLD_VALUE_PROP_NAME);
            }
            catch (JSONException ignored) {
                oldValue = null;
            }
            // A repeated attribute name in the array replaces the earlier one, as addAttribute
            // overwrites by key.
            entry.addAttribute(attrName, oldValue, newValue);
        }
        return entry;
    }
    
    //this is the current variance type for this entry
    //type is only relative to the parent object
    private VarianceType type = VarianceType.NONE;
  
    private List<Entry> children;
    private String name;
    /**
     * Attribute name to a two-key map holding OLD_VALUE_PROP_NAME and NEW_VALUE_PROP_NAME; either
     * value may be null.
     */
    private Map<String, Map<String, String>> attrChanges;
    
    public Entry(String name) {
        this.name = name;
        children = new ArrayList<Entry>();
        attrChanges = new HashMap<String, Map<String, String>>();
    }
    
    public Entry(VarianceType type, String name) {
        this(name);
        this.type = type;
    }
    
    public VarianceType getType() {
        return type;
    }
    
    
    /**
     * Resets the Variance Type of a given node.  The VarianceType will default to NONE if not set, and you should
     * use this type to say what kind of variance this entry is.
     * 
     * States are:
     * public definition of each state is: 
        NONE,    //there was no difference
        ADDED,   //this entry was added to the tree (old value == null, etc)
        REMOVED, //this entry was removed from the tree (new value == null)
        CHANGED, //this entry has changed (old value exists, new value exists)
        CHILD_CHANGED; //means one or more of this entries children has variance that is not NONE
        
        Since we have to hold the old and new value of an attribute in the same VarianceType, there may be a need to check
        Entry.getAttributeVarianceType(String attributeName) to see each attributeVarianceType
        
     * @param type
     */
    public void setType(VarianceType type) {
        this.type = type;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Sugar for addAttribute(attrName, null, newValue); the value of old value of this attribute will be null
     * 
     * @param attrName
     * @param newValue
     */
    public void addAttribute(String attrName, String newValue) {
        this.addAttribute(attrName, null, newValue);
    }
    
    /**
     * Add an attribute to the Entry.  Two values per attribute key, old value, and new value.
     * 
     * @param attrName
     *            The attribute name to set values on
     * @param oldValue
     *            The previous value, or null 
     * @param newValue
     *            The new value, or null
     */
    public void addAttribute(String attrName, String oldValue, String newValue) {
        // A fresh map per call, so an existing attribute of the same name is replaced rather than
        // merged.
        Map<String, String> values = new HashMap<String, String>();
        values.put(Entry.OLD_VALUE_PROP_NAME, oldValue);
        values.put(Entry.NEW_VALUE_PROP_NAME, newValue);
        attrChanges.put(attrName, values);
        
    }
    
    /**
     * 
     * @return A map of Map of String->String map, you should do the following:
     *  Map<String, Map<String, String>> variants = entryObj.getAttributes();
        for (Map.Entry<String, Map<String, String>> attrChange : variants.entrySet()) {
            
            //get the attribute name
            String attrName = attrChange.getKey();
            
            //get the old and new values for that attribute
            String oldValue = attrChange.getValue().get(Entry.OLD_VALUE_PROP_NAME);
            String newValue = attrChange.getValue().get(Entry.NEW_VALUE_PROP_NAME);
            
            //setting this attribute for this Entry..
            entry.addAttribute(attrName, oldValue, newValue);
            
        }
     */
    public Map<String, Map<String, String>> getAttributes() {
        //return a copy so callers cannot modify the internal map
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        // Shallow copy: the inner old/new maps are the same objects as those held by this entry.
        result.putAll(attrChanges);
        return result;
    }
    
    /**
     * Returns the new attribute value for this Entry
     * 
     * @param name
     *            the attribute name
     *            
     * @return the new attribute value for this Entry
     */
    public String getAttributeValue(String name) {
        return lookupAttributeProperty(name, NEW_VALUE_PROP_NAME);
    }
    
    /**
     * Returns the old attribute value for this Entry
     * 
     * @param name
     *            the attribute
     *            
     * 
     * @return the old attribute value for this Entry (value before this scan)
     */
    public String getOldAttributeValue(String name) {
        return lookupAttributeProperty(name, OLD_VALUE_PROP_NAME);
    }
    
    /**
     * Returns null both when the attribute is absent and when the stored value is null; callers
     * cannot tell these apart.
     */
    private String lookupAttributeProperty(String name, String lookup) {
        String result = null;
        Map<String, String> props = attrChanges.get(name);
        if (props != null) {
            result = props.get(lookup);
        }
        return result;
    }
    
         
    
    /**
     * Add an Entry object as a child of this Entry
     * @param entry
     */
    public void addChildEntry(Entry entry) {
        //we do not want duplicate child entries, this will cause problems later when
        //calculating merges/diffs.  For instance
        //if diffing path1 against path2 when both children share the same directory name,
        //they are in fact two different entries
        if (!children.contains(entry)) {
            children.add(entry);
        }
    }
    
    /**
     * Returns the List of String attribute names for this entry (the Map.Entry.getKey() values)
     * 
     * @return the attribute names for this Entry
     */
    public List<String> getAttributeNames() {
        List<String> results = new ArrayList<String>();
        for (Map.Entry<String, Map<String, String>> mapEntry : attrChanges.entrySet()) {
            results.add(mapEntry.getKey());
        }
        
        return results;
    }
    
    /**
     * Unlike addChildEntry this skips the duplicate check and appends every element, including
     * ones already present.
     */
    public void addChildEntriesFromList(List<Entry> entries) {
        this.children.addAll(entries);
    }
    
    /**
     * Returns the Children of this Entry
     * 
     * @return the Children of this Entry
     * 
     */
    public List<Entry> getChildren() {
        //return a copy so callers cannot modify the internal list
        List<Entry> childList = new ArrayList<Entry>();
        childList.addAll(children);
        return childList;
    }
    
    /**
     * 
     * @return return the number of Children this Entry has
     */
    public int getChildLength() {
        return children.size();
    }
    
    
    /**
     * Attributes come out in HashMap order, so their order in the JSON array is not stable between
     * runs.
     */
    @SuppressWarnings("static-access")
    public JSONObject getJSONObject() throws JSONException {
        JSONObject object = new JSONObject();
        
        JSONArray attrChangesArray = new JSONArray();
        for (Map.Entry<String, Map<String, String>> change : attrChanges.entrySet()) {
            JSONObject currentAttrChange = new JSONObject();
            String attrName = change.getKey();
            String oldValue = change.getValue().get(Entry.OLD_VALUE_PROP_NAME);
            String newValue = change.getValue().get(Entry.NEW_VALUE_PROP_NAME);
            currentAttrChange.put(Entry.OLD_VALUE_PROP_NAME, oldValue);
            currentAttrChange.put(Entry.NEW_VALUE_PROP_NAME, newValue);
            currentAttrChange.put(Entry.NAME_PROP_NAME, attrName);
            // The attribute's variance type is written for readers of the JSON, but it depends on
            // this entry's current type, so changing the type later changes what is written.
            VarianceType attributeVarianceType = getAttributeVarianceType(oldValue, newValue);
            currentAttrChange.put(Entry.TYPE_PROP_NAME, attributeVarianceType.toString());
            attrChangesArray.put(currentAttrChange);
        }
        //put attributes
        object.put(Entry.ATTR_PROP_NAME, attrChangesArray);
        
        //put name
        if (name != null) {
            object.put(Entry.NAME_PROP_NAME, name);
        }
        else {
            // A null name is written as an empty string so createEntryFromJSONObject can still
            // read a required name.
            object.put(Entry.NAME_PROP_NAME, "");
        }
        
        object.put(Entry.TYPE_PROP_NAME, type.toString());
        
        JSONArray childrenArray = new JSONArray();
        // Recursion has no cycle check; a child that contains an ancestor overflows the stack.
        for(Entry entry : children) {
            JSONObject childEntryObj = entry.getJSONObject();
            childrenArray.put(childEntryObj);
        }
        //put all the children onto the object
        object.put(Entry.CHILDREN_PROP_NAME, childrenArray);
        
        return object;
        
    }

    
    /**
     * 
     * @param name
     *            the string name of this variance
     */
    public void setName(String name) {
        this.name = name;
    }
    
    
    /**
     * There is no setAttributeVarianceType(); the type is calculated on lookup.  If this Entry is ADDED or REMOVED,
     * the attribute has the same type; if this Entry is NONE, the attribute is NONE; otherwise it is derived from
     * the attribute's old and new values.
     *  
     * @param attributeName
     * @return the variance type of a given attribute for this Entry
     */
    public VarianceType getAttributeVarianceType(String attributeName) {
        // The result depends on this entry's type as well as the values. Example: old "a" and new
        // "b" gives CHANGED under a CHANGED or CHILD_CHANGED entry, but NONE under a NONE entry.
        VarianceType result = getAttributeVarianceType(getOldAttributeValue(attributeName), getAttributeValue(attributeName));
        return result;
    }
    

    private VarianceType getAttributeVarianceType(String oldValue, String newValue) {
        VarianceType attributeVarianceType = null;
        // An added or removed entry marks every attribute the same way, whatever its values.
        if (type.equals(VarianceType.ADDED) || type.equals(VarianceType.REMOVED)) {
            attributeVarianceType = type;
        }
        else if (type.equals(VarianceType.NONE)) {
            attributeVarianceType = VarianceType.NONE;
        }
        else if (oldValue != null && newValue != null && !oldValue.equals(newValue)) {
            attributeVarianceType = VarianceType.CHANGED;
        }
        else if (oldValue == null) {
            attributeVarianceType = VarianceType.ADDED;
        }
        else if (newValue == null) {
            attributeVarianceType = VarianceType.REMOVED;
        }
        else {
            attributeVarianceType = VarianceType.NONE;
        }
        return attributeVarianceType;
    }
}
