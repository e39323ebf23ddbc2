/*
 * Keeps the charset settings for text conversion: a primary charset for decoding bytes and a
 * secondary one for encoding strings, where a null or empty name means the one-argument
 * conversion. The mode picks a preset, which the locale-aware constructor chooses from the default
 * locale, and also resets the list of known charset names. It also decodes RFC 2047 encoded words
 * in header values and folds header lines, encoding non-ASCII values in the secondary charset.
 */
package ObriLix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CharsetConfig extends CodecUtil {
    private static Vector charsetNames = new Vector();
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");
    private Vector charsetList = new Vector();
    private int mode;
    private String primaryCharset;
    private String secondaryCharset;

    public CharsetConfig() {
        this(true);
    }

    void setMode(int i) {
        // Modes other than 0 and 1 fall back to 0. Mode 0 clears both charsets; mode 1 decodes
        // with the default conversion and encodes as ISO-2022-JP.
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
                s = s + "/";
            s = s + secondaryCharset;
        }
        return s;
    }

    /**
     * "EUC-JP/ISO-2022-JP" sets the primary to EUC-JP and the secondary to ISO-2022-JP. Without a
     * slash both get the whole name, and null sets both to empty.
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

    /**
     * Uses the primary charset when one is set, and the default conversion otherwise.
     */
    String decodeBytes(byte bytes[]) {
        return primaryCharset != null && primaryCharset.length() > 0 ? newString(bytes, primaryCharset) : newString(bytes);
    }

    /**
     * Uses the secondary charset when one is set, and the default conversion otherwise.
     */
    byte[] encodeString(String s) {
        return secondaryCharset != null && secondaryCharset.length() > 0 ? toBytes(s, secondaryCharset) : toBytes(s);
    }

    /**
     * Decodes the RFC 2047 encoded words ("=?charset?B?...?=" or "=?charset?Q?...?=") in a header
     * value; white space between two encoded words is dropped. Words that do not decode are kept.
     */
    String decodeEncodedWords(String s) {
        if (s.indexOf("=?") == -1)
            return s;
        Matcher m = ENCODED_WORD.matcher(s);
        StringBuffer sb = new StringBuffer();
        int last = 0;
        boolean afterWord = false;
        while (m.find()) {
            String gap = s.substring(last, m.start());
            String word;
            try {
                byte[] bytes;
                if (m.group(2).equalsIgnoreCase("B")) {
                    bytes = Base64.getMimeDecoder().decode(m.group(3));
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    String q = m.group(3);
                    // Q encoding: "=XX" is a hexadecimal byte and '_' is a space; an '=' with
                    // fewer than two characters after it is copied unchanged.
                    for (int i = 0; i < q.length(); i++) {
                        char c = q.charAt(i);
                        if (c == '=' && i + 2 < q.length()) {
                            out.write(Integer.parseInt(q.substring(i + 1, i + 3), 16));
                            i += 2;
                        } else {
                            out.write(c == '_' ? ' ' : c);
                        }
                    }
                    bytes = out.toByteArray();
                }
                word = newString(bytes, m.group(1));
            } catch (IllegalArgumentException e) {
                // Bad base64 text and a bad hex pair both throw IllegalArgumentException
                // (NumberFormatException is a subclass), so the raw word is kept.
                word = m.group();
            }
            // The gap before a word is dropped only when it follows another word and contains
            // nothing but white space.
            if (!afterWord || gap.trim().length() > 0)
                sb.append(gap);
            sb.append(word);
            afterWord = true;
            last = m.end();
        }
        sb.append(s.substring(last));
        return sb.toString();
    }

    /**
     * Returns prefix + value as a header line folded at spaces so that lines stay within width
     * where possible. A value with characters outside US-ASCII becomes a base64 encoded word in
     * the secondary charset (the default charset when none is set).
     */
    String foldHeader(String prefix, String value, int width) {
        // Any character above 126 turns the whole value into a single base64 encoded word.
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 126) {
                String cs = secondaryCharset != null && secondaryCharset.length() > 0 ? secondaryCharset : Charset.defaultCharset().name();
                value = "=?" + cs + "?B?" + Base64.getEncoder().encodeToString(toBytes(value, cs)) + "?=";
                break;
            }
        }
        // With prefix "Subject: " (9 characters) and width 20, "hello big world" reaches 18 after
        // " big", and " world" would make 24, so the result is "Subject: hello big", then CRLF,
        // then " world". The first piece and any piece longer than width are never split.
        StringBuffer sb = new StringBuffer(prefix);
        int lineLength = prefix.length();
        int pos = 0;
        while (pos < value.length()) {
            // Each piece after the first starts with its space: "hello big world" splits into
            // "hello", " big" and " world".
            int next = value.indexOf(' ', pos + 1);
            if (next == -1)
                next = value.length();
            String word = value.substring(pos, next);
            // A break goes before the space, so the next line starts with it as a continuation.
            if (pos > 0 && lineLength + word.length() > width) {
                sb.append("\r\n");
                lineLength = 0;
            }
            sb.append(word);
            lineLength += word.length();
            pos = next;
        }
        return sb.toString();
    }

    /**
     * When useLocale is false no mode is set, so both charsets stay null and the charset list
     * stays empty. Otherwise Locale.JAPAN or Locale.JAPANESE selects mode 1.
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
