// Stand-in for the platform class atg.web.WebUIResources: the messages of the platform's web UI
// (tree operations), from the bundle atg.web.WebUIResources.
package atg.web;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import atg.service.dynamo.LangLicense;

/**
 * Formats the messages of the bundle atg.web.WebUIResources.
 */
public class WebUIResources
{
  /** The bundle name */
  public static final String BUNDLE_NAME = "atg.web.WebUIResources";

  /**
   * @return the message of pKey with pArgs filled in
   */
  public static String format(String pKey, Object... pArgs) {
    // the properties file, not this class of the same name
    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, LangLicense.getLicensedDefault(),
      ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    String pattern = bundle.getString(pKey);
    return pArgs.length == 0 ? pattern : MessageFormat.format(pattern, pArgs);
  }
}
