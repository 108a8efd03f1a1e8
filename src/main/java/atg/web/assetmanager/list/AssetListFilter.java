package atg.web.assetmanager.list;

import atg.servlet.DynamoHttpServletRequest;

import java.util.List;

/**
 * Filters a list of assets, e.g. by the roles of the current user. The
 * PageableAssetListDroplet passes its assets through each of its filters in
 * turn.
 *
 */
public interface AssetListFilter {

  /**
   * Returns the assets of pAssets that pass this filter.
   *
   * @param pAssets the assets to filter
   * @param pRequest the current request
   * @return the list of assets that pass, never null
   */
  public List filterAssets(List pAssets, DynamoHttpServletRequest pRequest);
}
