package ObriLix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Class for parsing and generating various date formats.
 */

class HttpDate {
  // The order is important since it is also used in parsing. A parse need not reach the end of
  // the source, so the 12-hour US pattern comes before the 24-hour one, which would drop "PM".
  public static final String[] DATE_FORMATS = new String[] {
      "EEE, d MMM yy HH:mm:ss z", "EEE, d MMM yyyy HH:mm:ss z",
      "d MMM yy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "M/d/yyyy hh:mm:ss a",
      "EEEE, MMMM dd, yyyy h:mm:ss a", "yyyy'-'MM'-'dd'T'HH':'mm':'ss",
      "yyyy'-'MM'-'dd HH':'mm':'ss'Z'", "MM/dd/yyyy HH:mm:ss",
      "M/d/yyyy hh:mm a", "EEEE, MMMM dd, yyyy h:mm:ss a",
      "EEEE, MMMM dd yyyy h:mm a", "yyMMddHHmmssZ", "yyyyMMddHHmmssZ",
      "yyMMddHHmmss'Z'", "yyyyMMddHHmmss'Z'", "yyMMddHHmmsszzzz",
      "yyyyMMddHHmmsszzzz", "dd-MMM-yyyy HH:mm:ss" };
  /**
   * The locale is fixed to US so that day and month names parse and format the same on every
   * platform.
   */
  private static Locale DEFAULT_LOCALE = Locale.US;
  private Calendar calendar = null;

  /**
   * Static Date HttpDate.parseWithPattern method.
   * 
   * @param pattern
   *          A String.
   * @param source
   *          A String.
   * @return A Date, or null if the source could not be parsed.
   */
  static Date parseWithPattern(String pattern, String source) {
    try {
      // A new formatter is built on each call because SimpleDateFormat is not thread-safe; any
      // failure returns null.
      return new SimpleDateFormat(pattern, DEFAULT_LOCALE).parse(source);
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * Static Date HttpDate.parseDate method.
   * 
   * @param source
   *          A String.
   * @return A Date.
   */
  static Date parseDate(String source) {
    // The first format that parses the source wins,
    // so the order of the array matters.
    try {
      int i;
      Date retval = null;
      // Two-digit-year patterns come before four-digit ones. Lenient parsing can let an earlier
      // pattern match, so reordering the array changes results.
      for (i = 0; i < DATE_FORMATS.length; i++) {
        if ((retval = parseWithPattern(DATE_FORMATS[i], source)) != null) {
          return retval;
        }
      }
    } catch (Exception ignore) {
    }
    // When no pattern matches, error 202 is raised instead of returning null.
    throw new ObriLixException(202,
        "Date string is in an unknown format.");
  }

  /**
   * Static String HttpDate.formatWithPattern method.
   * 
   * @param date
   *          A Date.
   * @param pattern
   *          A String.
   * @return A String.
   */
  static String formatWithPattern(Date date, String pattern) {
    try {
      return new SimpleDateFormat(pattern, DEFAULT_LOCALE).format(date);
    } catch (Exception ignore) {
      // Any formatting failure, such as a bad pattern, becomes error 202.
      throw new ObriLixException(202,
          "Could not understand date format string.");
    }
  }

  /**
   * Public HttpDate.HttpDate method.
   */
  public HttpDate() {
    this(new Date());
  }

  /**
   * Public HttpDate.HttpDate method.
   * 
   * @param date
   *          A Date.
   */
  public HttpDate(Date date) {
    super();
    // The calendar holds its own copy of the time, so later changes to the Date object do not
    // affect it.
    calendar = Calendar.getInstance();
    calendar.setTime(date);
  }

  /**
   * Public String HttpDate.toString method.
   * 
   * @return A String.
   */
  public String toString() {
    return formatNow("MM/dd/yyyy HH:mm:ss");
  }

  /**
   * Public String HttpDate.formatNow method.
   * 
   * @param pattern
   *          A String.
   * @return A String.
   */
  public String formatNow(String pattern) {
    return formatWithPattern(getDate(), pattern);
  }

  /**
   * Public Date HttpDate.getDate method.
   * 
   * @return A Date.
   */
  public Date getDate() {
    return calendar.getTime();
  }
}
