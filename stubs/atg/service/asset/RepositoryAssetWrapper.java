// Stand-in for the platform class atg.service.asset.RepositoryAssetWrapper: a repository item as an asset.
package atg.service.asset;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

/**
 * A repository item as an asset of the family "RepositoryItem".
 */
public class RepositoryAssetWrapper implements AssetWrapper
{
  /** The family of repository item assets */
  public static final String ASSET_FAMILY = "RepositoryItem";

  RepositoryItem mItem;
  String mURI;

  /**
   * @param pItem the item
   * @param pURI its asset URI
   */
  public RepositoryAssetWrapper(RepositoryItem pItem, String pURI) {
    mItem = pItem;
    mURI = pURI;
  }

  public String getId() { return mItem.getRepositoryId(); }

  public String getAssetFamily() { return ASSET_FAMILY; }

  public String getType() {
    RepositoryItemDescriptor desc = descriptor();
    return desc == null ? null : desc.getItemDescriptorName();
  }

  public String getTypeDisplayName() {
    return AssetUtils.getRepositoryItemDescriptorDisplayName(descriptor());
  }

  RepositoryItemDescriptor descriptor() {
    try {
      return mItem.getItemDescriptor();
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  public String geturi() { return mURI; }

  public String getContainerName() { return mItem.getRepository().getRepositoryName(); }

  public String getContainerPath() { return AssetUtils.getRepositoryPath(mItem.getRepository()); }

  /** @return the repository item */
  public Object getAsset() { return mItem; }

  public String getDisplayName() { return mItem.getItemDisplayName(); }

  public String toString() {
    return mURI;
  }
}
