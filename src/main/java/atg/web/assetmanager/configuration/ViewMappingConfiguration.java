package atg.web.assetmanager.configuration;

import atg.remote.assetmanager.configuration.ConfigurationBase;

/**
 * The view mapping of a task for one view mode: the item mapping mode that
 * the task uses in place of the standard mode.
 */
public class ViewMappingConfiguration
  extends ConfigurationBase
{

  //-------------------------------------

  /**
   * Returns the view mode that this mapping applies to: its id.
   */
  public String getMode()
  {
    return getId();
  }

  //-------------------------------------

  protected String mItemMappingMode;

  /**
   * Returns the item mapping mode used for the view mode.
   */
  public String getItemMappingMode()
  {
    return mItemMappingMode;
  }

  public void setItemMappingMode(String pItemMappingMode)
  {
    mItemMappingMode = pItemMappingMode;
  }

}
