// Stand-in for the host program's API: the input item, a set of named attributes, each with one or more values.
package belvomex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RSBItem {
    Hashtable attrs = new Hashtable();   // name -> Vector of String
    Vector order = new Vector();

    public void addAttr(String name, String value) {
        Vector v = (Vector)attrs.get(name);
        if (v == null) { v = new Vector(); attrs.put(name, v); order.addElement(name); }
        v.addElement(value);
    }

    // "prefix:*" lists each name under the prefix, prefix kept; an exact name gives one entry per value
    public String[] listAttrs(String pattern) {
        Vector out = new Vector();
        if (pattern.endsWith("*")) {
            String prefix = pattern.substring(0, pattern.length() - 1);
            for (Enumeration e = order.elements(); e.hasMoreElements();) {
                String n = (String)e.nextElement();
                if (n.startsWith(prefix)) out.addElement(n);
            }
        } else {
            for (int i = 0; i < getAttrCount(pattern); i++) out.addElement(pattern);
        }
        String[] r = new String[out.size()];
        out.copyInto(r);
        return r;
    }

    public String getAttr(String name) {
        return getAttr(name, 0);
    }

    public String getAttr(String name, int i) {
        Vector v = (Vector)attrs.get(name);
        return v == null || i >= v.size() ? null : (String)v.elementAt(i);
    }

    public int getAttrCount(String name) {
        Vector v = (Vector)attrs.get(name);
        return v == null ? 0 : v.size();
    }
}
