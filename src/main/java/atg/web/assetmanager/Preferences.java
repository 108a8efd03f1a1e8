package atg.web.assetmanager;

import atg.nucleus.GenericService;

/*
 * <p>
 *    This holds settings that can be changed by the user.
 * </p>
 */
public class Preferences extends GenericService
{
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/Preferences.java#2 $$Change: 651448 $";

  //---------------------------------------

  //---------------------------------------
  // property: ShowIdToolTips
  boolean mShowIdToolTips;

  public void setShowIdToolTips(boolean pShowIdToolTips)
  {
    // This defaults to false until set.
    mShowIdToolTips = pShowIdToolTips;
  }

  public boolean getShowIdToolTips()
  {
    return mShowIdToolTips;
  }

  //---------------------------------------
  // property: ItemsPerPage
  int mItemsPerPage;

  public void setItemsPerPage(int pItemsPerPage)
  {
    // There is no range check, so zero or negative values are stored as given.
    mItemsPerPage = pItemsPerPage;
  }

  public int getItemsPerPage()
  {
    return mItemsPerPage;
  }

  //---------------------------------------

  /**
   * Specifies the default view to be used by the asset picker.
   */
  String mAssetPickerDefaultView;

  public void setAssetPickerDefaultView (String pAssetPickerDefaultView)
  {
    // The view name is stored as given and is null until configured.
    mAssetPickerDefaultView = pAssetPickerDefaultView;
  }

  public String getAssetPickerDefaultView ()
  {
    return mAssetPickerDefaultView;
  }

  //---------------------------------------

}
