/*
 * Static helpers that localize message keys through one MultiBundleFormatter component found in
 * the global Nucleus. getFormatter looks the formatter up on first use and keeps it in a static
 * field that all callers share. Each format overload passes its key, any parameters and any
 * request straight to that formatter.
 */
package atg.web.assetmanager;

import atg.core.i18n.MultiBundleFormatter;
import atg.nucleus.Nucleus;
import atg.servlet.DynamoHttpServletRequest;

/**
 * Utility class for localizing messages.
 *
 */
public class AssetManagerResources
{
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/AssetManagerResources.java#2 $$Change: 651448 $";

  //------------------------------------

  static MultiBundleFormatter mFormatter = null;

  public static MultiBundleFormatter getFormatter() 
  {
    // The lookup runs only while the field is null, so it happens at the first format call, and
    // the stored reference is reused after that and never refreshed.
    if (mFormatter == null) {
      // The cast fails with ClassCastException if the path resolves to another type. A null result
      // is stored as null, so the next call tries the lookup again.
      mFormatter = (MultiBundleFormatter)Nucleus.
        getGlobalNucleus().resolveName("/atg/core/i18n/MultiBundleFormatter");
    }
    return mFormatter;
  }

  //------------------------------------

  /**
   * @return a <code>String</code>
   */
  public static String format(String pKey)
  {
    return getFormatter().format(pKey);
  }

  //------------------------------------

  /**
   * @return a <code>String</code>
   */
  public static String format(String pKey, DynamoHttpServletRequest pRequest)
  {
    return getFormatter().format(pKey, pRequest);
  }

  //------------------------------------

  /**
   * @return a <code>String</code>
   */
  public static String format(String pKey, Object pParam)
  {
    return getFormatter().format(pKey, pParam);
  }

  //------------------------------------

  /**
   * @return a <code>String</code>
   */
  public static String format(String pKey,
                              Object pParam, 
                              DynamoHttpServletRequest pRequest)
  {
    return getFormatter().format(pKey, pParam, pRequest);
  }

  //------------------------------------

  /**
   * @return a <code>String</code>
   */
  public static String format(String pKey,
                              Object [] pParams)
  {
    return getFormatter().format(pKey, pParams);
  }

  //------------------------------------

  /**
   * @return a <code>String</code>
   */
  public static String format(String pKey,
                              Object [] pParams, 
                              DynamoHttpServletRequest pRequest)
  {
    return getFormatter().format(pKey, pParams, pRequest);
  }

  //------------------------------------
}
