package atg.web.assetmanager.list;

import java.util.ArrayList;

/**
 * An asset browser: the assets that a view of the asset manager lists, and
 * the assets checked among them.
 *
 */
public interface AssetBrowser extends ListManager {

  /**
   * Returns the asset URIs of the assets of this browser.
   *
   * @param pAssetTypeName a fully qualified type ([container path]:[type]) to
   *   restrict the assets to, or null for all types
   * @param pFilterString a string that the assets' display names must
   *   contain, or null
   */
  ArrayList getAllAssetURIs(String pAssetTypeName, String pFilterString)
    throws Exception;

  /**
   * Returns the assets (AssetWrappers) of this browser.
   *
   * @param pAssetTypeName a fully qualified type to restrict the assets to,
   *   or null
   * @param pFilterString a filter string, or null
   */
  ArrayList getAllAssets(String pAssetTypeName, String pFilterString)
    throws Exception;

  /**
   * Returns the number of assets of this browser of the given type and
   * filter.
   */
  int getAssetCount(String pAssetTypeName, String pFilterString)
    throws Exception;

  /**
   * Returns the number of assets that this browser lists.
   */
  int getAssetCount()
    throws Exception;

  /**
   * Returns the URIs of the checked assets.
   *
   * @param pOrderMatters if true, the URIs are in the order of the browser
   */
  ArrayList getCheckedItemURIs(boolean pOrderMatters);

  /**
   * Returns the number of checked assets.
   */
  int getCheckedItemCount()
    throws Exception;

  /**
   * Returns true if the asset (a URI or an AssetWrapper) is checked.
   */
  boolean isItemChecked(Object pItem);

  /**
   * Checks all the assets of this browser.
   */
  void checkAllItems();

  /**
   * Unchecks all the assets of this browser.
   */
  void uncheckAllItems();

  /**
   * Clears the browsing context of this browser.
   */
  void clearContext();

  /**
   * Returns the display name of the container of the assets.
   */
  String getContainerName();

  /**
   * Makes the asset visible to the user and selects it.
   */
  void showAndSelectItem(Object pAsset);

  /**
   * Returns the names of the properties of the asset whose change requires
   * the browser to be refreshed.
   */
  ArrayList getRefreshTriggerProperties(Object pAsset);
}
