package atg.web.assetmanager.action;

import atg.core.i18n.MultiBundleFormatter;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;

/**
 * Default listener. preDeleteCheck does nothing, so it never vetoes a delete. A listener vetoes by
 * throwing from preDeleteCheck.
 */
public class GenericListActionListener extends GenericService
                                       implements ListActionListener 
{
  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/GenericListActionListener.java#2 $$Change: 651448 $";
  //-------------------------------------
  /**
   * <code>MultiBundleFormatter</code> encapsulating the resource bundles from where
   * messages will be taken.
   */
  private MultiBundleFormatter mMultiBundleFormatter;
    
  /**
   * Set the <code>MultiBundleFormatter</code> containing the message bundles for
   * the messages used by this listener.
   *
   */
  public void setMultiBundleFormatter( MultiBundleFormatter pMultiBundleFormatter )
  {
    mMultiBundleFormatter = pMultiBundleFormatter;
  } 

  /**
   * @return The <code>multiBundleFormatter</code> containing the message bundles linked
   * to this listener.
   * @see #setMultiBundleFormatter
   */
  public MultiBundleFormatter getMultiBundleFormatter(){
    return mMultiBundleFormatter;
  }  
  
  /**
   * Any exception thrown here makes ListActionFormHandler.firePreDeleteCheck skip the delete and
   * report the exception message.
   */
  public void preDeleteCheck( RepositoryItem pItem )
  {
    
  }  
}
