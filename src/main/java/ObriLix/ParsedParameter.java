package ObriLix;

/**
 * <p>Used to represent parsed parameters of the form name=value.
 * ParsedParameter substitutes unescaped parameter text, if the constructor
 * version with boolean parameter unescape=true is used.</p>
 */
public class ParsedParameter {
    /**
     * The name of the parameter, e.g. foo in foo=bar.
     */
    private String name = "";

    /**
     * The value of the parameter.  If none exists, then an empty string.
     */
    private String value = "";

    /**
     * If the parameter is valueless.  Defaults to false.
     */
    private boolean valueless = false;

    /**
     * If the parameter is part of a sub-array. For instance, arr[1]=
     */
    private int index = -1;

    /**
     * Parses out their parameters.  Parameters in the form parameter=value will
     * be parsed accordingly where the variables {@link #name} and {@link #value}
     * will be set appropriately.  If a parameter does not have a value, it will
     * be marked as valueless.  Supports quoted values.<br><br>
     * Does not un-escape the value stored if escaped. (e.g. \t\r\n will not be
     * parsed into tab-return-newline characters)
     *
     * @param parameter the parameter to parse out.
     * @see #ParsedParameter(String,boolean)
     */
    public ParsedParameter(String parameter) {
        this(parameter, false);
    }

    /**
     * Parses out their parameters.  Parameters in the form parameter=value will
     * be parsed accordingly where the variables {@link #name} and {@link #value}
     * will be set appropriately.  If a parameter does not have a value, it will
     * be marked as valueless.  Supports quoted values.  If unescape is true,
     * then tab-return-newline escaped values in quoted values are turned into
     * their literal counterparts as stored in the variable {@link #value}.
     * Escaping/unescaping uses the backslash character.  A double backslash (\\)
     * results in a literal single backslash (\) and a backslash followed by a normal
     * character results in that character (e.g, \a yields a).
     *
     * @param parameter the parameter to parse out (e.g. foo="bar").
     * @param unescape true if the runtime should un-escape escaped characters.
     */
    public ParsedParameter(String parameter, boolean unescape) {
        //Test validity of parameter.
        if (parameter == null || parameter.length() == 0) {
            // Null or empty input leaves name and value as "" and valueless false.
            return;
        }

        // Only the first "=" splits, so "a=b=c" gives name "a" and value "b=c".
        int i = parameter.indexOf("=");
        //See if the parameter is valueless.
        if (i == -1) {
            valueless = true;
            this.name = parameter.trim();
        } else {
            this.name = parameter.substring(0, i).trim();
            //If there is more than just a name/value
            if (i < parameter.length() - 1) {
                // A trailing "=" as in "a=" leaves value "" but still not valueless.
                this.value = parameter.substring(i + 1).trim();
            }

            //Extract areas in quotes.
            if (value.startsWith("\"")) {
                //A full end quote check is not made.  Must at least start with a quote.
                int leno = value.length();
                // Only a closing quote at the very end is removed; "\"abc" gives value abc.
                if (leno > 1 && value.charAt(leno - 1) == '"') {
                    leno--;
                }
                // A lone quote "\"" gives an empty value because it is not its own closing quote.
                this.value = value.substring(1, leno);
                if (unescape) {
                    StringBuffer buff = new StringBuffer();
                    for (int pos = 0; pos < value.length(); pos++) {
                        // A trailing backslash with nothing after it is kept as is.
                        if (value.charAt(pos) == '\\' && pos + 1 < value.length()) {
                            if (value.charAt(++pos) == 'r') {
                                buff.append('\r');
                            } else if (value.charAt(pos) == 'n') {
                                buff.append('\n');
                            } else if (value.charAt(pos) == 't') {
                                buff.append('\t');
                            } else {
                                // Any other escaped character stands for itself, so \\ gives \ and
                                // \a gives a.
                                buff.append(value.charAt(pos));
                            }
                        } else {
                            buff.append(value.charAt(pos));
                        }
                    }
                    value = buff.toString();
                }
            }
        }

        //Handle array-style names such as arr[1]: store the index and remove the brackets.
        int iopen = name.indexOf("[");
        if (iopen != -1) {
            int iclose = name.indexOf("]", iopen);
            if (iclose < 0) iclose = name.length();
            // A non-numeric index such as arr[x] throws NumberFormatException; empty brackets
            // "arr[]" leave index -1.
            if (iclose != iopen + 1) index = Integer.parseInt(name.substring(iopen + 1, iclose));
            // Text after the closing bracket is kept: "a[2]b" becomes name "ab" with index 2.
            name = name.substring(0, iopen) + (iclose == name.length() ? "" : name.substring(iclose + 1));
        }
    }

    /** Gets whether or not the parameter has a value or is valueless. */
    public boolean isValueless() {
        return valueless;
    }

    /**
     * A convenience method to do case-insensitive string comparison of the
     * parameter name with a string passed in.
     *
     * @return true if the params are equal (ignoring case), false otherwise.
     */
    public boolean nameEquals(String paramName) {
        // The comparison is case-insensitive.
        return CodecUtil.equalsIgnoreCaseString(name, paramName);
    }

    /** The name of the parameter, e.g. foo in foo=bar. */
    public String getName() {
        return name;
    }

    /** Read the value of the parameter. */
    public String getValue() {
        return value;
    }

    public String getRawValue() {
        return value;
    }

    /**
     * Read this parameter as a boolean value. Intended to parse values of
     * parameters such as boolParam = yes.
     *
     * @return boolean value.
     * @throws ObriLixException if the parameter is not formatted
     * as boolean 1, yes or true or boolean 0, no or false, case insensitive.
     */
    public boolean getBoolean() {
        String val = value.toLowerCase().trim();
        // Accepts only 1/yes/true or 0/no/false in any case; anything else, including "", gives
        // error 202.
        boolean ok = val.equals("1") || val.equals("yes") || val.equals("true") || val.equals("0") || val.equals("no") || val.equals("false");
        if (!ok) throw new ObriLixException(202, "Error parsing boolean value \"" + name + "\": [" + value + "]");
        return val.equals("1") || val.equals("yes") || val.equals("true");
    }

    /**
     * Read this parameter as an integer value.
     *
     * @return int value.
     * @throws ObriLixException if the parameter is not a valid integer.
     */
    public int getInt() {
        String val = value.toLowerCase().trim();
        try {
            // A "0x" prefix means hex; any parse failure, including overflow, is reported as error
            // 202.
            return (val.startsWith("0x") ? (int) CodecUtil.parseHexInt(val.substring(2)) : Integer.parseInt(val));
        } catch (Exception e) {
            throw new ObriLixException(202, "Error parsing integer value \"" + name + "\": [" + value + "]");
        }
    }

    /**
     * Read this parameter as a long value.
     *
     * @return long value.
     * @throws ObriLixException if the parameter is not a valid long.
     */
    public long getLong() {
        String val = value.toLowerCase().trim();
        try {
            // Same rules as getInt but with the long range.
            return (val.startsWith("0x") ? CodecUtil.parseHexLong(val.substring(2)) : Long.parseLong(val));
        } catch (Exception e) {
            throw new ObriLixException(202, "Error parsing long value \"" + name + "\": [" + value + "]");
        }
    }
}
