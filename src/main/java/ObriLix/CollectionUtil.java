/*
 * Thin wrappers around Hashtable put and get; put stores string arrays under string keys.
 */
package ObriLix;

import java.util.Hashtable;

/**
 * Static helpers for table lookups.
 */
class CollectionUtil {
    static void put(Hashtable table, String key, String[] value){
        table.put(key, value);
    }

    static Object get(Hashtable table, String key){
        return table.get(key);
    }
}
