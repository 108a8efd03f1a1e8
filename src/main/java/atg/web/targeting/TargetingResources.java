package atg.web.targeting;

import atg.core.util.ResourceUtils;

import java.util.ResourceBundle;

  /**
   * This class contains accessor methods so that localized messages
   * can easily be accessed in the place where they are needed. If
   * a message resource is not found for the desired locale this will 
   * cause the bundle for the default locale to be pulled up and the message
   * will be fetched from there.
   *
   */
public class TargetingResources {

  // Static variables
  public static String
    CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/targeting/TargetingResources.java#2 $ $Change: 651448 $";

  /**
   * The resource bundle name
   */
  static String
    sBundleName =
    "atg.web.targeting.TargetingResources";

  /**
   * The resource bundle
   */
  static ResourceBundle
    sBundle = null;

  /**
   * This method will retrieve the bundle if it still needs to be retrieved.
   * Then it just gets a string from the bundle and returns it.
   *
   * @param pKey the key to lookup the string with
   * @return String the found message
   **/
  public static String getString(String pKey) {
    // The bundle is loaded lazily on the first call to any accessor and then reused by all three.
    if (sBundle == null) {
      sBundle = ResourceUtils.getBundle(sBundleName);
    }

    // Unlike getMsgResource, a missing key is not replaced by a default. ResourceBundle.getString
    // throws MissingResourceException.
    return sBundle.getString(pKey);
  }

  /**
   * This method retrieves the bundle if needed and looks up the
   * message resource for the key through ResourceUtils.
   *
   * @param pLookupKey the key to lookup the string with
   * @return String the found message or a default message
   **/
  public static String getMsgResource(String pLookupKey) {
    if (sBundle == null) {
      sBundle = ResourceUtils.getBundle(sBundleName);
    }

    // Fallback for a missing key is delegated to ResourceUtils, which is given both the bundle
    // name and the loaded bundle.
    return ResourceUtils.getMsgResource(pLookupKey, sBundleName, sBundle);
  }

  /**
   * This method looks up the key in the bundle and formats the
   * message with the arguments provided.
   *
   * @param pLookupKey the key to lookup the string with
   * @param pMsgArgs arguments to format the string with
   * @return String the found message or a default message
   */
  public static String getMsgResource(String pLookupKey, Object [] pMsgArgs) {
    if (sBundle == null) {
      sBundle = ResourceUtils.getBundle(sBundleName);
    }

    return ResourceUtils.getMsgResource(pLookupKey, sBundleName, sBundle, pMsgArgs);
  }
}
