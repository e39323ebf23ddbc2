package ObriLix;

import java.util.Vector;

/**
 * One "name=value" parameter of a header such as Content-Type or Content-Disposition.
 */
class HeaderParam {
    private String name = "";
    private String value = "";

    HeaderParam(String name, String value){
        this.name = name;
        this.value = value;
    }

    /**
     * Splits "a=1; b=\"x;y\"" at the ';' outside quotes. Quoted values lose their quotes and
     * keep their backslashes, except that \" stands for a quote.
     */
    static Vector parse(String params){
        Vector result = new Vector();
        if(params == null) {
            return result;
        }
        int start = 0;
        boolean quoted = false;
        for(int i = 0; i <= params.length(); i++){
            char c = i < params.length() ? params.charAt(i) : ';';
            if(quoted && c == '\\' && i + 1 < params.length() && params.charAt(i + 1) == '"') {
                i++;
            } else if(c == '"') {
                quoted = !quoted;
            } else if(c == ';' && (!quoted || i == params.length())){
                String item = params.substring(start, Math.min(i, params.length())).trim();
                start = i + 1;
                if(item.length() == 0) {
                    continue;
                }
                int eq = item.indexOf('=');
                if(eq == -1) {
                    result.addElement(new HeaderParam(item, ""));
                    continue;
                }
                String v = item.substring(eq + 1).trim();
                if(v.startsWith("\"")){
                    v = v.substring(1, v.length() > 1 && v.endsWith("\"") ? v.length() - 1 : v.length());
                    v = v.replace("\\\"", "\"");
                }
                result.addElement(new HeaderParam(item.substring(0, eq).trim(), v));
            }
        }
        return result;
    }

    boolean hasName(String s){
        return CodecUtil.equalsIgnoreCaseString(name, s);
    }

    String getValue(){
        return value;
    }

    /**
     * Quotes the value when it is empty or holds a space or a character special in headers.
     */
    public String toString(){
        boolean quote = value.length() == 0;
        for(int i = 0; i < value.length() && !quote; i++){
            quote = " \t()<>@,;:\\\"/[]?=".indexOf(value.charAt(i)) != -1;
        }
        if(!quote) {
            return name + "=" + value;
        }
        return name + "=\"" + value.replace("\"", "\\\"") + "\"";
    }
}
