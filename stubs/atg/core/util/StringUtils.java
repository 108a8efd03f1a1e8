// Stand-in for the platform class atg.core.util.StringUtils: the string helpers the project calls.
package atg.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtils
{
  /** @return true for null, "" or whitespace only */
  public static boolean isBlank(String pString) {
    return pString == null || pString.trim().length() == 0;
  }

  /** @return true for null or "" */
  public static boolean isEmpty(String pString) {
    return pString == null || pString.length() == 0;
  }

  /** @return pString without its last ".extension" */
  public static String removeExtension(String pString) {
    if (pString == null)
      return null;
    int dot = pString.lastIndexOf('.');
    return dot < 0 ? pString : pString.substring(0, dot);
  }

  /** @return pString with each pChar replaced by pReplacement */
  public static String replace(String pString, char pChar, String pReplacement) {
    return pString == null ? null : pString.replace(String.valueOf(pChar), pReplacement);
  }

  /** @return pString split at each pSeparator, or null for a null string */
  public static String[] splitStringAtCharacter(String pString, char pSeparator) {
    return splitStringAtString(pString, String.valueOf(pSeparator));
  }

  /** @return pString split at each pSeparator, or null for a null string */
  public static String[] splitStringAtString(String pString, String pSeparator) {
    if (pString == null)
      return null;
    List<String> parts = new ArrayList<>();
    int start = 0;
    int at;
    while ((at = pString.indexOf(pSeparator, start)) >= 0) {
      parts.add(pString.substring(start, at));
      start = at + pSeparator.length();
    }
    parts.add(pString.substring(start));
    return parts.toArray(new String[parts.size()]);
  }

  /** @return pString in upper case, locale-independent */
  public static String toUpperCase(String pString) {
    return pString == null ? null : pString.toUpperCase(Locale.ENGLISH);
  }
}
