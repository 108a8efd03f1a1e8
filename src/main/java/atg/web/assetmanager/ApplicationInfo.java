package atg.web.assetmanager;

import java.util.Map;

/**
 * <p>
 *    This component stores information that is common for all applications
 *    that use the asset manager.
 * </p>
 *
 */

public interface ApplicationInfo
{
  /**
   * Fields in an interface are implicitly public, static and final, so this version string cannot
   * be reassigned.
   */
  public static final String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/ApplicationInfo.java#2 $$Change: 651448 $";

  //-------------------------------------

  /**
   * This is a map of application specific named pieces of data.
   */
  Map getApplicationData();

}
