package atg.web.assetmanager;

import atg.nucleus.GenericService;

import java.util.Map;

/**
 * <p>
 *    This component stores information that is common for all applications
 *    that use the asset manager.
 * </p>
 *
 */

public class ApplicationInfoImpl extends GenericService implements ApplicationInfo

{
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/ApplicationInfoImpl.java#2 $$Change: 651448 $";

  //----------------------------------------------

  /**
   * This is a map of application specific named pieces of data.
   */
  protected Map mApplicationData = null;

  /**
   * This is a map of application specific named pieces of data.
   */
  public void setApplicationData(Map pApplicationData) {
    // The map is stored as given and is null until configured. Every user of this component shares
    // the same instance.
    mApplicationData = pApplicationData;
  }

  /**
   * This is a map of application specific named pieces of data.
   */
  public Map getApplicationData() {
    // The live map is returned. Changes made through it are seen by every caller of this
    // component.
    return mApplicationData;
  }

  //------------------------------------

}
