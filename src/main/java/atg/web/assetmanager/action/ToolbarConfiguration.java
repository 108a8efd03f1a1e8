package atg.web.assetmanager.action;

import java.util.HashMap;

/**
 * This class has the configuration properties for the user interface toolbar.
 */

public class ToolbarConfiguration {
  public static final String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/ToolbarConfiguration.java#2 $$Change: 651448 $";
  
  /** 
   * Counts for each action item that are used to determine 
   * whether toolbar action item should be disabled
   */
  private HashMap mActionItemCountThresholds;
  /**
   * The map is stored as given, not copied, so later changes made by the caller show through the
   * getter.
   */
  public void setActionItemCountThresholds(HashMap pActionItemCountThresholds) { 
    mActionItemCountThresholds = pActionItemCountThresholds; 
  }
  public HashMap getActionItemCountThresholds() { return mActionItemCountThresholds; }
}
