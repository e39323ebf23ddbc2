// Stand-in for the host program's API: one run of an operation, with its inputs, outputs and services.
package belvomex;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class RSBContext {
    RSBItem input = new RSBItem();
    Vector outputs = new Vector();       // String[]{name, value}
    Vector items = new Vector();         // String[]{name, value}
    Hashtable services = new Hashtable();

    public RSBContext() {
        services.put("file.service", new RSBFileService());
    }

    public void addInput(String name, String value) { input.addAttr(name, value); }
    public void setService(String name, Object svc) { services.put(name, svc); }
    public Vector getOutputs() { return outputs; }
    public Vector getItems() { return items; }

    public String getInput(String name) { return input.getAttr(name); }
    public String getInput(String name, int i) { return input.getAttr(name, i); }
    public int getInputCount(String name) { return input.getAttrCount(name); }
    public RSBItem getInputItem() { return input; }

    public void setOutput(String name, String value) { outputs.addElement(new String[]{name, value}); }
    public void setOutput(String name, String value, int index) { setOutput(name + "#" + (index + 1), value); }
    public void pushItem(String name, String value) { items.addElement(new String[]{name, value}); }

    public String mapPath(String path) { return new File(path).getAbsolutePath(); }
    public Object getService(String name) { return services.get(name); }
}
