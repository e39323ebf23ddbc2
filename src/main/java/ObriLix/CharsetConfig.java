package ObriLix;

import java.util.Locale;
import java.util.Vector;

/**
 * Chooses the charsets for decoding (primary) and encoding (secondary); mode 1 uses ISO-2022-JP
 * for encoding.
 */
class CharsetConfig extends CodecUtil {
    private static Vector charsetNames = new Vector();
    private Vector charsetList = new Vector();
    private int mode;
    private String primaryCharset;
    private String secondaryCharset;

    public CharsetConfig() {
        this(true);
    }

    void setMode(int i) {
        // Values outside 0 to 1 fall back to mode 0.
        mode = i < 0 || i >= 2 ? 0 : i;
        charsetList = new Vector();
        switch (mode) {

            default:
                break;

            case 0:
                primaryCharset = null;
                secondaryCharset = null;
                charsetList.addElement("");
                charsetList.addElement("US-ASCII");
                break;

            case 1:
                secondaryCharset = "ISO-2022-JP";
                primaryCharset = "";
                charsetList.addElement("");
                charsetList.addElement("US-ASCII");
                charsetList.addElement("ISO-2022-JP");

                break;
        }
    }

    int getMode() {
        return mode;
    }

    // Returns "primary/secondary", or a single name when both are the same.
    String getCharsetName() {
        String s = primaryCharset == null ? "" : primaryCharset;
        if (secondaryCharset != null && secondaryCharset.length() > 0 && !s.equals(secondaryCharset)) {
            if (s.length() > 0)
                s = String.valueOf((new StringBuffer(String.valueOf(String.valueOf(s)))).append("/"));
            s = String.valueOf((new StringBuffer(String.valueOf(String.valueOf(s)))).append(String.valueOf(String.valueOf(secondaryCharset))));
        }
        return s;
    }

    /**
     * "a/b" sets primary a and secondary b; without a slash both get the same name.
     */
    void setCharsetName(String s) {
        s = s != null ? s : "";
        int i = s.indexOf("/");
        primaryCharset = i == -1 ? s : s.substring(0, i);
        secondaryCharset = i == -1 ? s : s.substring(i + 1);
    }

    String getPrimaryCharset() {
        return primaryCharset == null ? "" : primaryCharset;
    }

    String decodeBytes(byte bytes[]) {
        return primaryCharset != null && primaryCharset.length() > 0 ? newString(bytes, primaryCharset) : newString(bytes);
    }

    byte[] encodeString(String s) {
        return secondaryCharset != null && secondaryCharset.length() > 0 ? toBytes(s, secondaryCharset) : toBytes(s);
    }

    /**
     * With useLocale false, no mode is set and both charsets stay null, so the default conversions
     * are used.
     */
    public CharsetConfig(boolean useLocale) {
        primaryCharset = null;
        secondaryCharset = null;
        if (useLocale) {
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE))
                setMode(1);
            else
                setMode(0);
        }
    }

    static {
        charsetNames.addElement("");
        charsetNames.addElement("US-ASCII");
    }
}
