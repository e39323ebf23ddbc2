package ObriLix;

import java.util.Vector;

/**
 * Utility class for parsing and manipulating HTTP header blocks.
 */

class HeaderUtil
{
    private String text = "";
    private Vector headers = new Vector();

    private static boolean isWhitespace(char c)
    {
        return c == ' ' || c == '\t';
    }

    /**
     * Header lines split on CRLF. A line that begins with space or tab continues the previous one,
     * and the CRLF is kept inside the value. Lines without a colon are skipped.
     */
    public static void parseHeaders(Vector headers, String text)
    {
        headers.clear();
        if(text == null || text.length() == 0)
        {
            return;
        }

        int pos = 0;
        while(pos < text.length())
        {
            int lineEnd = 0;
            String line = "";
            while(pos < text.length())
            {
                lineEnd = text.indexOf("\r\n", pos);
                if(lineEnd == -1)
                {
                    line = line + text.substring(pos);
                    pos = text.length();
                    break;
                }

                line = line + text.substring(pos, lineEnd);
                pos = lineEnd + 2;
                if(pos < text.length() && isWhitespace(text.charAt(pos)))
                {
                    line = line + "\r\n";
                    continue;
                }
                break;
            }

            if(line.length() == 0)
            {
                continue;
            }

            int sepIdx = line.indexOf(':');
            if(sepIdx < 0)
            {
                continue;
            }

            String name = line.substring(0, sepIdx++).trim();

            while(sepIdx < line.length() && isWhitespace(line.charAt(sepIdx)))
            {
                sepIdx++;
            }

            String value = line.substring(sepIdx).trim();

            // A line with an empty name appends its value to the previous header; with no previous
            // header it is skipped, as a line without a colon is.
            if(name.length() == 0)
            {
                if(headers.size() > 0)
                {
                    ((HeaderField)headers.lastElement()).appendValue(value);
                }
            }
            else
            {
                headers.addElement(new HeaderField(name, value));
            }
        }
    }

    /**
     * Headers with an empty name are written as a bare " value" line, which the parser reads as a
     * continuation.
     */
    public static String formatHeaders(Vector headers)
    {
        HeaderField header;
        String result = "";
        int idx = 0;
        while(idx < headers.size())
        {
            header = (HeaderField)headers.elementAt(idx);
            if(header.getName().length() > 0)
            {
                result = result + header.getName() + ":";
            }
            result = result + " " + header.getValue() + "\r\n";
            idx++;
        }
        return result;
    }

    public static boolean hasHeader(Vector headers, String name)
    {
        int idx = 0;
        HeaderField header;
        while(idx < headers.size())
        {
            header = (HeaderField)headers.elementAt(idx);
            if(header.matchesName(name))
            {
                return true;
            }
            idx++;
        }
        return false;
    }

    /**
     * The name of one header line: the text before the first ':', trimmed. A line that begins with
     * space or tab continues the previous header and has the empty name.
     */
    public static String getHeaderName(String line)
    {
        if(line.length() == 0 || isWhitespace(line.charAt(0)))
        {
            return "";
        }
        int sepIdx = line.indexOf(':');
        return sepIdx < 0 ? line.trim() : line.substring(0, sepIdx).trim();
    }

    /**
     * The value of one header line: the text after the first ':', trimmed. A continuation line
     * gives its text after one space, so appending it to the previous value unfolds the header.
     */
    public static String getHeaderValue(String line)
    {
        if(line.length() == 0)
        {
            return "";
        }
        if(isWhitespace(line.charAt(0)))
        {
            return " " + line.trim();
        }
        int sepIdx = line.indexOf(':');
        return sepIdx < 0 ? "" : line.substring(sepIdx + 1).trim();
    }

    /**
     * The first header whose name matches, ignoring case, or null.
     */
    public static NameValuePair findHeader(Vector headers, String name)
    {
        for(int idx = 0; idx < headers.size(); idx++)
        {
            NameValuePair header = (NameValuePair)headers.elementAt(idx);
            if(header.matchesName(name))
            {
                return header;
            }
        }
        return null;
    }

    /**
     * Removes a CRLF when the next character is space or tab, joining folded lines, and keeps all
     * other CRLFs.
     */
    public static String unfoldLines(String input)
    {
        String result = "";
        int pos = 0;
        while(pos < input.length())
        {
            int eol = input.indexOf("\r\n", pos);
            if(eol < 0)
            {
                result = result + input.substring(pos);
                pos = input.length();
                continue;
            }
            else
            {
                result = result + input.substring(pos, eol);
                pos = eol + 2;
            }
            if(pos < input.length() && !isWhitespace(input.charAt(pos)))
            {
                result = result + "\r\n";
            }
        }
        return result;
    }
}
