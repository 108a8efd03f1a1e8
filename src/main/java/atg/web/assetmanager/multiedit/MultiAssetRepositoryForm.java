package atg.web.assetmanager.multiedit;

/**
 * sets the information about a form handler to edit an asset and associated state
 * This interface should  be implemented by all form handlers that edit a repository item
 *
 */
public interface MultiAssetRepositoryForm
{
  /**
   * Class version
   */
  public static String CLASS_VERSION = 
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/multiedit/MultiAssetRepositoryForm.java#2 $$Change: 651448 $";
  
  /**
   * sets the information about a form handler to edit an asset and associated state
   * @param pMultiEditSessionInfo the information about a form handler to edit an asset and associated state
   */
  public void setMultiEditSessionInfo(MultiEditSessionInfo pMultiEditSessionInfo);
}
