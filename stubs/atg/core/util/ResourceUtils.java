// Stand-in for the platform class atg.core.util.ResourceUtils: resource bundle look-ups.
package atg.core.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle helpers.
 */
public class ResourceUtils
{
  /** @return the bundle of that name for the default locale */
  public static ResourceBundle getBundle(String pBundleName) {
    return ResourceBundle.getBundle(pBundleName);
  }

  /**
   * @return the message for pKey in pBundle, or the key itself when the bundle lacks it
   */
  public static String getMsgResource(String pKey, String pBundleName, ResourceBundle pBundle) {
    try {
      return pBundle.getString(pKey);
    }
    catch (MissingResourceException e) {
      return pKey;
    }
  }

  /**
   * @return the message for pKey in pBundle with {0}, {1}... filled from pArgs
   */
  public static String getMsgResource(String pKey, String pBundleName, ResourceBundle pBundle, Object[] pArgs) {
    return MessageFormat.format(getMsgResource(pKey, pBundleName, pBundle), pArgs);
  }
}
