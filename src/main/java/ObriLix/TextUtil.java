/*
 * Provides static helpers for code that works through an RSBContext: file input and output through
 * the context's "file.service", string splitting, replacing and regex quoting, charset conversion,
 * path resolution and date formatting. The file and charset helpers wrap failures in
 * OAuthException, so callers deal with one unchecked exception type. formatDate is the main
 * dispatcher: it maps short format codes to DateFormat styles or to special outputs such as an
 * HTTP date or a file-time count. A block of short names at the end forwards to the longer
 * methods, sometimes with different defaults, such as writeFile overwriting where the
 * three-argument writeBytes appends.
 */
package ObriLix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBFileService;
import belvomex.RSBHttpService;
import belvomex.RSBItem;
import belvomex.RSBUtils;

public class TextUtil
{
    /**
     * Platform line separator, read once when the class loads.
     */
    public final static String lineSeparator = System.getProperty("line.separator");
    private static Hashtable sharedTable = null;
    private static final char[] HEX_DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final char[] HEX_DIGITS_UPPER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Opens uri for reading through the context's file service; any failure, including a missing
     * service, is rethrown as OAuthException.
     */
    public static InputStream openStream(RSBContext ctx, String uri)
    {
        try
        {
            return getFileService(ctx).open(uri, "r", false);
        }
        catch(Exception e)
        {
            throw new OAuthException(e);
        }
    }
    
    public static String getFileName(RSBContext ctx, String uri)
    {
        return getFileService(ctx).getFileName(uri);
    }

    /**
     * Reads the whole file through the file service in 10240-byte chunks into a ByteBuilder, and
     * stops when read returns 0 or -1. Errors on open or read become OAuthException, while errors
     * on close are ignored.
     */
    public static byte[] readAllBytes(RSBContext ctx, String filename)
    {
        ByteBuilder bb = new ByteBuilder();
        InputStream is = null;
        try
        {
            is = getFileService(ctx).open(filename, "r", false);
            byte[] bytes = new byte[10240];
            int r = 0;
            while((r=is.read(bytes, 0, bytes.length))>0)
            {
                bb.append(bytes, 0, r);
            }
        }
        catch(Exception e)
        {
            throw new OAuthException(e);
        }
        finally
        {
            try
            {
                if(is!=null)
                {
                    is.close();
                }
            }
            catch(Exception e2){}
        }

        return bb.toByteArray();
    }

    /**
     * This two-argument form appends (append is true); writeFile with the same arguments
     * overwrites instead.
     */
    public static void writeBytes(RSBContext ctx, byte[] bytes, String filename)
    {
        writeBytes(ctx, bytes, filename, true);
    }

    public static void writeBytes(RSBContext ctx, byte[] bytes, String uri, boolean append)
    {
        writeBytes(ctx, bytes, uri, append, false);
    }

    /**
     * Builds the mode "fw", or "fw+" when randomRW is set, and passes it with append to the file
     * service. The whole array is written in one call, and the stream is closed in finally with
     * close errors ignored. Only IOException is wrapped here; other runtime failures propagate
     * unchanged.
     */
    public static void writeBytes(RSBContext ctx, byte[] bytes, String filename, boolean append, boolean randomRW)
    {
        OutputStream os = null;
        try
        {
            RSBFileService svc = getFileService(ctx);
            String mode = "fw";
            if(randomRW)
            {
                mode+="+";
            }
            os = svc.openWrite(filename, mode, append);
            os.write(bytes, 0, bytes.length);
        }
        catch(IOException ex)
        {
            throw new OAuthException(ex);
        }
        finally
        {
            try
            {
                if(os!=null)
                {
                    os.close();
                }
            }
            catch(Exception e){}
        }
    }

    /**
     * Reads a local file with FileReader (platform default charset) line by line and appends the
     * platform separator after every line, including the last. Mixed line endings therefore come
     * back uniform, and a file with any line always ends with a separator. Any failure is rethrown
     * as OAuthException that carries only the original message.
     */
    public static String readTextFile(String filename)
    {
        try
        {
            FileReader fr = new FileReader(filename);
            BufferedReader rd = new BufferedReader(fr);

            try
            {
                StringBuffer fileBuf = new StringBuffer();
                String line = null;
                while ((line = rd.readLine())!=null)
                {
                    fileBuf.append(line);
                    fileBuf.append(System.getProperty("line.separator"));
                }
                return fileBuf.toString();
            }
            catch(Exception e)
            {
                throw new OAuthException(e.getMessage());
            }
            finally
            {
                // Runs on both the return and the throw path; an error from close is caught by the
                // outer handler.
                rd.close();
            }
        }
        catch(Exception e)
        {
            throw new OAuthException(e.getMessage());
        }
    }

    /**
     * A null path gives null, and an empty refPath or an absolute path returns path unchanged. A
     * relative path is joined to refPath, or to refPath's parent when refPath names an existing
     * file, and is then canonicalised.
     */
    public static String resolvePath(String refPath, String path)
    {
        if ( path == null )
            return null;

        if ( isEmpty(refPath) )
            return path;

        String relPath = path;
        File f = new File(path);

        if ( refPath != null && !f.isAbsolute() )
        {
            File file = new File(refPath);

            // Example: with refPath "/data/in.txt" as an existing file, path "out" resolves
            // against "/data" and gives "/data/out".
            if ( file.isFile() )
                file = file.getParentFile();

            File rf = new File(file, path);

            try
            {
                // The canonical form collapses "." and ".." segments; if it fails, the absolute
                // path of the joined file is used instead.
                relPath = rf.getCanonicalPath();
            }
            catch (IOException ignore)
            {
                relPath = rf.getAbsolutePath();
            }

            // File drops a trailing separator, so it is added back to keep the caller's trailing
            // slash: "out/" becomes "/data/out" plus File.separator.
            if(path.endsWith("\\") || path.endsWith("/"))
                relPath += File.separator;
        }
        return relPath;
    }

    
    /**
     * Reads key from the context inputs, trims it, parses it with RSBUtils.getAsLong and narrows
     * it to int. Any exception raised while reading, trimming or parsing becomes the same
     * OAuthException, which names key.
     */
    static public int getIntInput( RSBContext ctx, String key, String errorPrefix )
    {
        try
        {
            return (int)RSBUtils.getAsLong( ctx.getInput(key).trim());
        }
        catch( Exception e )
        {
            throw new OAuthException("You must provide an integer value for " + key);
        }    
    }
    
    /**
     * Uses the default locale's NumberFormat with grouping off, so 1234567 gives "1234567" instead
     * of "1,234,567".
     */
    public static String formatLong(long aLong)
    {
        if(aLong == 0L)
            aLong = 0L;

        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);

        return nf.format(aLong);
    }



    // -------------------------- STATIC METHODS --------------------------

    public static boolean isEmpty(String string)
    {
        return string == null || string.length() <= 0;
    }

    /**
     * Uses form URL encoding in UTF-8, so a space becomes "+" and "/" becomes "%2F"; if the
     * charset is rejected, the input is returned as it was.
     */
    public static String urlEncode(String input)
    {
        try
        {
            return URLEncoder.encode(input, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return input;
        }
    }

    public static String trimNullToEmpty(String text)
    {
        if(text==null) return "";
        return text.trim();
    }

    public static String[] split2(String str, String separator)
    {
        return split(str, false, separator);
    }

    /**
     * Splits on the literal separator (quoteRegex stops characters such as "|" from acting as
     * regex syntax), optionally drops empty pieces, then trims each piece. Example: "a| b ||" with
     * "|" gives ["a","b","",""]; with removeEmptyString set it gives ["a","b"].
     */
    public static String[] split(String str, boolean removeEmptyString, String separator)
    {
        if(str == null) return null;
        // Outer whitespace is trimmed first so that it does not end up in the first or last piece.
        str = trimNullToEmpty(str);
        //In case of the separator is '|'; the limit -1 keeps every trailing empty element
        String[] tmps = str.split(quoteRegex(separator), -1);
        Vector vt = new Vector();
        for(int i=0; i< tmps.length; i++)
        {
            if(!removeEmptyString || (removeEmptyString && !isEmpty(tmps[i])))
            {
                vt.add(tmps[i]);
            }
        }

        // Returns null rather than an empty array when no piece is kept, so callers must check for
        // null.
        if(vt.size()==0) return null;

        String[] ret = new String[vt.size()];
        vt.toArray(ret);
        //As the above splitting will also keep the space characters around the return element
        //such as " aname " and "aname" will be considered as 2 different items, we have to trim them to get right
        //the size and elementes.

        for(int i=0; i<ret.length; i++)
        {
            ret[i] = trimNullToEmpty(ret[i]);
        }

        return ret;
    }



    /**
     * Null or empty input gives "" without creating an encoder.
     */
    public static String encodeBytes(byte[] data)
    {
        if(data!=null && data.length>0)
        {
            Base64Encoder2 b64 = new Base64Encoder2();
            return b64.encode(data);
        }

        return "";
    }
    
    /**
     * Replaces every literal occurrence, with no regex, and resumes searching after the inserted
     * text so the replacement itself is not scanned again. Example: "aa" with "a" replaced by "ba"
     * gives "baa" and then "baba". A null or empty orgStr is returned as it is.
     */
    public static String replaceAll(String orgStr, String sToBeReplaced, String sReplacedBy)
    {
        if(isEmpty(orgStr)) return orgStr;
        
        int idx = orgStr.indexOf(sToBeReplaced, 0);
        int len = sReplacedBy.length();

        while(idx!=-1)
        {
            orgStr = orgStr.substring(0, idx) + sReplacedBy + orgStr.substring(idx+sToBeReplaced.length());
            idx = orgStr.indexOf(sToBeReplaced, idx+len);
        }
        
        return orgStr;        
    }    
   
    /**
     * Example: "a\Eb" becomes "\Qa\E\\E\Qb\E". Each "\E" in the text ends the quoted part, is
     * matched as a literal backslash followed by E, and quoting then starts again. Null or empty
     * input is returned unchanged.
     */
    public static String quoteRegex( String input )
    {
        if (isEmpty(input))
        return input;

        /*
        * We wrap the string in quotes (\Q and \E), to prevent any of the regex special characters from having an effect.
        * This occasions a problem though when \E itself already occurs in the text to be quoted.
        */
        if (input.indexOf("\\E") == -1)
        return "\\Q" + input + "\\E";

        /*
        * Each occurrence of \E needs to be quoted itself. Also, following each occurrence of \E, we need to restart quoting using \Q
        */
        StringBuffer sb = new StringBuffer(input.length() * 2);
        sb.append("\\Q");        
        int current = 0;
        while (true)
        {
            int now = input.indexOf("\\E", current);
            if (now == -1)
            break;
            sb.append(input.substring(current, now));
            current = now + 2;            
            // Appends the end of the quote, an escaped backslash plus E, and a new \Q.
            sb.append("\\E\\\\E\\Q");            
        }
        sb.append(input.substring(current, input.length()));
        sb.append("\\E");
        return sb.toString();
    }
    
    public static byte[] getUtf8Bytes(String text)
    {
        return getBytes(text, "utf-8");
    }

    /**
     * Null text gives null; an unknown charset name is rethrown as OAuthException.
     */
    public static byte[] getBytes(String text, String charsetName)
    {
        if (text==null) return null;
        try
        {
            return text.getBytes(charsetName);
        }
        catch(Exception e)
        {
            throw new OAuthException(e);
        }
    }


    public static String bytesToString(byte[] binary)
    {
        if(binary==null) return null;
        return bytesToString(binary, 0, binary.length);
    }

    public static String bytesToString(byte[] binary, int offset, int len)
    {
        return decodeString(binary, offset, len, "utf-8");
    }

    public static String bytesToString( byte[] binary, String charsetName )
    {
        if (binary==null) return null;
        return decodeString(binary, 0, binary.length, charsetName);
    }

    /**
     * Null bytes give null; an unknown charset or an offset and len outside the array are rethrown
     * as OAuthException.
     */
    public static String decodeString(byte[] bytes, int offset, int len, String charsetName)
    {
        if(bytes==null) return null;

        try
        {
            return new String(bytes, offset, len, charsetName);
        }
        catch(Exception e)
        {
            throw new OAuthException(e);
        }
    }


    /**
     * Unlike getFileService, returns the lookup result without a null check.
     */
    public static RSBHttpService getHttpService(RSBContext ctx)
    {
        return (RSBHttpService)ctx.getService("http.service");
    }

    /**
     * Fails with OAuthException when the context has no "file.service", so the stream and write
     * helpers report a missing service the same way.
     */
    public static RSBFileService getFileService(RSBContext ctx)
    {
        RSBFileService svc = (RSBFileService)ctx.getService("file.service");
        if(svc==null)
        {
            throw new OAuthException("The Service 'file.service' can not be found.");
        }
        return svc;
    }


    public static Date now()
    {
        return new Date();
    }

    /**
     * Adds a fixed offset of 11644473600000 milliseconds, then multiplies by 10000 to turn
     * milliseconds into 100-nanosecond ticks; javaTime 0 gives 116444736000000000.
     */
    public static long toFileTime(long javaTime)
    {
        return (javaTime+11644473600000l)*10000;
    }
    
    public static String formatDate(Date date, String format)
    {
        return formatDate2(date, format);
    }
    
    /**
     * Uses US date symbols and GMT, so day names, month names and the zone stay the same whatever
     * the default locale or time zone; a new formatter is made on each call.
     */
    public static String formatHttpDate(Date jtime)
    {
        //Example: Sun, 06 Nov 1994 08:49:37 GMT
        Locale locale = Locale.US;
        DateFormat fmtrfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new DateFormatSymbols(locale));
        fmtrfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));

        return fmtrfc1123.format(jtime);
    }

    public static String formatDate2(Date date, String format)
    {
        return formatDate(date, format, TimeZone.getDefault());
    }

    /**
     * A null date gives "". "d"/"medium", "D"/"long", "short" and "full" pick date-only styles;
     * "f", "F", "g" and "G" pick date and time styles; "t" and "T" give time only; "s" gives a
     * fixed ISO-like pattern; a null or empty format gives the default date-time style; any other
     * value is used as a SimpleDateFormat pattern.
     */
    public static String formatDate(Date date, String format, TimeZone tz)
    {
        if(date==null)
        {
            return "";
        }

        DateFormat dateFormat = null;

        if(!isEmpty(format))
        {
            if ((format.equals("d")) || (format.equalsIgnoreCase("medium")))
            {
                dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            }
            else if ((format.equals("D")) || (format.equalsIgnoreCase("long")))
            {
                dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            }
            else if (format.equalsIgnoreCase("short"))
            {
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            }
            else if (format.equalsIgnoreCase("full"))
            {
                dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
            }
            else if (format.equals("f"))
            {
                dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            }
            else if (format.equals("F"))
            {
                dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
            }
            else if (format.equals("g"))
            {
                dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            }
            else if (format.equals("G"))
            {
                dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            }
            else
            {
                // "r"/"R" and "file" return early, so tz does not apply to them: the HTTP date is
                // always GMT and the file-time count does not depend on the zone.
                if(format.equals("r") || format.equals("R") )
                {
                    return formatHttpDate(date);
                }
                else if (format.equals("s"))
                {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                }
                else if (format.equals("yyyy-MM-dd'T'HH:mm:sszzz"))
                {
                    // The zzz pattern is mapped to Z, which prints a numeric offset such as
                    // "+0530"; the colon is inserted further down.
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                }
                else if (format.equals("t"))
                {
                    dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);                    
                }
                else if (format.equals("T"))
                {
                    dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);                    
                }
                else if(format.toLowerCase().equals("file"))
                {
                    return formatLong(toFileTime(date.getTime()));
                }
                else
                {
                    dateFormat = new SimpleDateFormat(format);
                }

            }
        }
        else
        {
            dateFormat = DateFormat.getDateTimeInstance();
        }

        // Applies tz to every formatter that reaches this point, including those chosen by the
        // short codes.
        dateFormat.setTimeZone(tz);
        String s = dateFormat.format(date);
        // Inserts a colon before the last two characters, turning an offset like "+0530" into
        // "+05:30". The ZZZ pattern reaches this point through the generic SimpleDateFormat
        // branch.
        if(format !=null && (format.equals("yyyy-MM-dd'T'HH:mm:sszzz") || format.equals("yyyy-MM-dd'T'HH:mm:ssZZZ")))
        {
            s = s.substring(0, s.length()-2)+":"+s.substring(s.length()-2);
        }

        return s;
    }


    /**
     * Checks whether the system property com.google.appengine.runtime.version is set.
     */
    public static boolean isGaeRuntime()
    {
        String key = null;

        if((key=System.getProperty("com.google.appengine.runtime.version")) != null && key != "")
        {
            return true;
        }

        return false;
    }
    
    /**
     * Throws OAuthException at the first firewall, proxy, authorization or log-file input whose
     * value is not empty, and then at the first such optional key. Null and "" both pass, and a
     * null optionalKeys array is allowed.
     */
    public static void checkGaeUnsupported(RSBContext ctx, String[] optionalKeys)
    {
        String[] mustBeEmpty = new String[]
        {
            ConnectorDefinitions.FIREWALL_SERVER, ConnectorDefinitions.FIREWALL_PORT, ConnectorDefinitions.FIREWALL_USER, ConnectorDefinitions.FIREWALL_PASSWORD,
            ConnectorDefinitions.PROXY_SERVER, ConnectorDefinitions.PROXY_PORT, ConnectorDefinitions.PROXY_USER, ConnectorDefinitions.PROXY_PASSWORD,
            ConnectorDefinitions.PROXY_AUTHORIZATION, ConnectorDefinitions.LOG_FILE
        };

        String tvs = null;
        for(int i=0; i<mustBeEmpty.length; i++)
        {
            tvs = ctx.getInput(mustBeEmpty[i]);
            if(tvs!=null && !tvs.equals(""))
            {
                throw new OAuthException(mustBeEmpty[i] + " doesn't support in GAE platform.");
            }
        }
        if(optionalKeys!=null)
        {
            for(int i=0; i< optionalKeys.length; i++)
            {
                tvs = ctx.getInput(optionalKeys[i]);
                if(tvs!=null && !tvs.equals(""))
                {
                    throw new OAuthException(optionalKeys[i] + " doesn't support in GAE platform.");
                }
            }
        }
    }
    
    /**
     * Maps each name returned by listAttrs(preFix) to its attribute value. The key drops the
     * prefix except its last character: prefix "header:*" and attribute "header:Accept" give key
     * "Accept". Returns null, not an empty map, for a null item or when no names come back.
     */
    public static Hashtable getAttrMap(RSBItem item, String preFix)
    {
        if(item==null)  return null;
        
        String[] names = item.listAttrs(preFix);
        if(names !=null && names.length>0)
        {
            Hashtable map = new Hashtable();
            //We have prefix like this "header:*"
            for(int i=0; i<names.length; i++)
            {
                map.put(names[i].substring(preFix.length()-1), item.getAttr(names[i]));
            }
            return map;
        }

        return null;
    }

    // -------------------------- SHORT NAMES USED BY THE OPERATIONS --------------------------

    public static boolean isNullOrEmpty(String string)
    {
        return isEmpty(string);
    }

    /**
     * isRestricted and isLight both report the same App Engine check.
     */
    public static boolean isRestricted()
    {
        return isGaeRuntime();
    }

    public static boolean isLight()
    {
        return isGaeRuntime();
    }

    public static void checkRestricted(RSBContext ctx, String[] optionalKeys)
    {
        checkGaeUnsupported(ctx, optionalKeys);
    }

    /**
     * Overwrites (append is false), unlike the three-argument writeBytes, which appends.
     */
    public static void writeFile(RSBContext ctx, byte[] bytes, String filename)
    {
        writeBytes(ctx, bytes, filename, false);
    }

    public static void writeFile(RSBContext ctx, byte[] bytes, String filename, boolean append, boolean randomRW)
    {
        writeBytes(ctx, bytes, filename, append, randomRW);
    }

    public static byte[] readFile(RSBContext ctx, String filename)
    {
        return readAllBytes(ctx, filename);
    }

    public static RSBHttpService getRequestContext(RSBContext ctx)
    {
        return getHttpService(ctx);
    }

    public static String resolveFileName(RSBContext ctx, String uri)
    {
        return getFileName(ctx, uri);
    }

    public static String combinePath(String refPath, String path)
    {
        return resolvePath(refPath, path);
    }

    public static Hashtable filterInputItems(RSBItem item, String preFix)
    {
        return getAttrMap(item, preFix);
    }

    /**
     * Keeps empty pieces, because split2 passes removeEmptyString as false.
     */
    public static String[] split(String str, String separator)
    {
        return split2(str, separator);
    }

    public static String replace(String orgStr, String sToBeReplaced, String sReplacedBy)
    {
        return replaceAll(orgStr, sToBeReplaced, sReplacedBy);
    }

    public static String bytesToText(byte[] binary)
    {
        return bytesToString(binary);
    }

    public static byte[] textToBytes(String text)
    {
        return getUtf8Bytes(text);
    }

    public static byte[] getBytes(String text)
    {
        return getUtf8Bytes(text);
    }

    public static byte[] encode(String text, String charsetName)
    {
        return getBytes(text, charsetName);
    }

    public static String decode(byte[] binary, String charsetName)
    {
        return bytesToString(binary, charsetName);
    }

    /**
     * Maps null to "" and returns any other value as it is, without trimming.
     */
    public static String formatValue(String value)
    {
        return value == null ? "" : value;
    }

}
