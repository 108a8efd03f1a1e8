package atg.web.service;

import atg.service.asset.AssetWrapper;

/**
 * Finds the style (e.g. a CSS class) with which an asset is shown.
 */
public interface StyleFinder {

  /**
   * Returns the style for the asset and key, or "" if there is none.
   *
   * @param pAsset the asset shown, or null
   * @param pKey a key naming what is styled
   */
  public String getStyle(AssetWrapper pAsset, String pKey);
}
