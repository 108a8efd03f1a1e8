// Stand-in for the platform class atg.core.i18n.MultiBundleFormatter: looks a key up in a list of
// resource bundles, in order, and fills its {0}, {1}... parameters.
package atg.core.i18n;

import atg.nucleus.GenericService;
import atg.servlet.DynamoHttpServletRequest;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats messages from several resource bundles.
 */
public class MultiBundleFormatter extends GenericService
{
  String[] mBundleNames = new String[0];

  /** The bundles to look keys up in, first match wins */
  public void setBundleNames(String[] pBundleNames) { mBundleNames = pBundleNames; }
  public String[] getBundleNames() { return mBundleNames; }

  public String format(String pKey) {
    return format(pKey, (Object[])null, null);
  }

  public String format(String pKey, DynamoHttpServletRequest pRequest) {
    return format(pKey, (Object[])null, pRequest);
  }

  public String format(String pKey, Object pParam) {
    return format(pKey, new Object[] { pParam }, null);
  }

  public String format(String pKey, Object pParam, DynamoHttpServletRequest pRequest) {
    return format(pKey, new Object[] { pParam }, pRequest);
  }

  public String format(String pKey, Object[] pParams) {
    return format(pKey, pParams, null);
  }

  /**
   * @return the message for pKey in the request's locale with pParams filled in,
   * or the key itself when no bundle has it
   */
  public String format(String pKey, Object[] pParams, DynamoHttpServletRequest pRequest) {
    Locale locale = pRequest != null ? pRequest.getLocale() : Locale.getDefault();
    for (String name : mBundleNames) {
      try {
        String pattern = ResourceBundle.getBundle(name, locale).getString(pKey);
        return pParams == null ? pattern : MessageFormat.format(pattern, pParams);
      }
      catch (MissingResourceException e) {
        // try the next bundle
      }
    }
    if (isLoggingWarning())
      logWarning("no resource " + pKey + " in " + String.join(", ", mBundleNames));
    return pKey;
  }
}
