package atg.web.assetmanager.action;

import atg.repository.RepositoryItem;

/**
 * Callback returns void, so a listener cannot veto through a return value.
 */
public interface ListActionListener {

  public static final String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/ListActionListener.java#2 $$Change: 651448 $";

  /**
   * A callback invoked for each asset that is about to be deleted
   * to give the listener a chance to veto a delete.
   **/
  public void preDeleteCheck(RepositoryItem assetItem);

}
