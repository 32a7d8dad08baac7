package com.android.providers.contacts.demo;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents an element stored in various tables in the contacts database.
 * Classes that extend this class have known content values and can store
 * themselves in the contacts database.
 */
public abstract class DataElement {

    protected static final String TAG = DataElement.class.getName();

    /** The method for storing data elements in the contacts database */
    public abstract void store(Context ctx);

    /**
     * Helper method that removes all rows from a given URI
     * Used to clear out existing content in the database
     * @param uri the URI to completely remove content from
     */
    protected static void removeRows(ContentResolver contentResolver, Uri uri) {
        // All exceptions are logged, not rethrown, so a failed delete does not stop the caller.
        try {
            int rows = contentResolver.delete(uri, null, null);
            Log.d(TAG, "Deleted " + rows + " rows from " + uri.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception deleting rows from " + uri.toString(), e);
        }
    }

    /**
     * Appends val to the key's list, creating the list on first use; order and null values are
     * kept.
     */
    private static <K, V> void addToMultiMap(Map<K, List<V>> multiMap, K key, V val) {
        if (multiMap.containsKey(key)) {
            multiMap.get(key).add(val);
        } else {
            List<V> vals = new LinkedList<V>();
            vals.add(val);
            multiMap.put(key, vals);
        }
    }

    public static <K, V> V getFromMultiMap(Map<K, List<V>> multiMap, K key) {
        return getFromMultiMap(multiMap, key, null, 0);
    }

    /**
     * Absent key gives defaultValue. A present key whose list is shorter than index throws
     * IndexOutOfBoundsException.
     */
    public static <K, V> V getFromMultiMap(Map<K, List<V>> multiMap, K key, V defaultValue,
            int index) {
        if (multiMap.containsKey(key)) {
            return multiMap.get(key).get(index);
        } else {
            return defaultValue;
        }
    }

    /**
     * A helper method that maps child tag names to their node values and the
     * attributes of those children to the attribute values.
     * For example, from this
     * <Contact>
     *   <FirstName type="legal">George</FirstName>
     *   <FirstName type="middle">Wilbur</FirstName>
     * </Contact>
     * parseFields(["FirstName", "FirstName&type"]) would return:
     * {
     *   "FirstName": ["George", "Wilbur"],
     *   "FirstName&type": ["legal", "middle"]
     * }
     * @param fields a list of field names/attribute names that should be parsed from the node
     * @param node the node to parse
     * @return a map from a String to a list of strings
     */
    protected static Map<String, List<String>> parseFields(List<String> fields, Node node) {
        // This func is used to map tag names to values. For attributes
        // tag names will be specified as tagname&attributename.

        // Child nodes of the element to parse
        NodeList children = node.getChildNodes();
        // The results of the parse.
        // In the case where multiple nodes are found for the same ID, they are
        // collected into a list
        Map<String, List<String>> multimap = new HashMap<String, List<String>>();
        // looks up attribute names for tags
        Map<String, List<String>> attrLookup = new HashMap<String, List<String>>();

        // Get child Ids
        for (String f : fields) {
            // A "tag&attr" field registers attr under tag. Names without exactly one "&" are
            // matched only as plain tag names.
            String[] parts = f.split("&");
            if (parts.length == 2) {
                addToMultiMap(attrLookup, parts[0], parts[1]);
            }
        }

        // First search the attributes for fields
        // Get the named nodes for attributes and add those
        NamedNodeMap nnMap = node.getAttributes();
        // Attributes of the node itself match by full field name and come before child values in
        // each list.
        for (String f : fields) {
            Node n = nnMap.getNamedItem(f);
            if (n != null) {
                addToMultiMap(multimap, f, n.getNodeValue());
            }
        }

        // Now search the child nodes for fields and attributes of interest
        for (int i = 0; i < children.getLength(); ++i) {
            Node n = children.item(i);
            String nodeName = n.getNodeName();
            // getTextContent includes all descendant text, so nested markup is flattened into one
            // value.
            String val = n.getTextContent();
            nnMap = n.getAttributes();

            // check whether this tag has attributes of interest
            if (attrLookup.containsKey(nodeName)) {
                // For all the attributes of interest, find the attribute
                // and insert with tag&attribute as the key
                for (String attr : attrLookup.get(nodeName)) {
                    Node attrNode = nnMap.getNamedItem(attr);
                    // Null is stored for a missing attribute, so the attribute list stays
                    // index-aligned with the tag's values.
                    addToMultiMap(multimap, nodeName + "&" + attr,
                            attrNode != null ? attrNode.getNodeValue() : null);
                }
            }

            // Now add the child tags to the multimap
            if (fields.contains(nodeName)) {
                addToMultiMap(multimap, nodeName, val);
            }
        }

        return multimap;
    }
}
