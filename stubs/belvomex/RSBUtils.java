// Stand-in for the host program's API: value conversions.
package belvomex;

public class RSBUtils {
    public static long getAsLong(String s) {
        return Long.parseLong(s.trim());
    }

    public static boolean getAsBool(String s) {
        return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("yes") || s.trim().equals("1"));
    }
}
