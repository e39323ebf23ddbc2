package ObriLix;

/**
 * One header line: a name and its value. The name is matched without regard to case.
 */
public class HeaderField extends NameValuePair {

    public HeaderField(String name, String value){
        super(name, value);
    }

    public void setValue(String value){
        this.value = value != null ? value : "";
    }
}
