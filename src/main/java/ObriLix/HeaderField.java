package ObriLix;

/**
 * One header line: a name and its value. The name is matched without regard to case.
 */
public class HeaderField extends NameValuePair {

    public HeaderField(String name, String value){
        this.name = name != null ? name : "";
        this.value = value != null ? value : "";
    }

    public String getName(){
        return name;
    }

    public String getValue(){
        return value;
    }

    public void setValue(String value){
        this.value = value != null ? value : "";
    }

    public boolean matchesName(String name){
        return this.name.equalsIgnoreCase(name);
    }

    // A continuation line adds its text to the value.
    public void appendValue(String value){
        this.value += value;
    }
}
