// Stand-in for the platform class atg.service.asset.VersionedRepositoryAssetWrapper: a version of a versioned repository item as an asset.
package atg.service.asset;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.WorkingVersion;

/**
 * A version of a versioned repository item as an asset of the family "RepositoryItem";
 * the wrapped asset is the {@link AssetVersion}. The URI of a working version or of
 * the head names the asset (resolved in the current workspace); that of an older version
 * names the version.
 */
public class VersionedRepositoryAssetWrapper implements VersionedAssetWrapper
{
  AssetVersion mVersion;

  public VersionedRepositoryAssetWrapper(AssetVersion pVersion) {
    mVersion = pVersion;
  }

  public boolean isDeleted() { return mVersion.isDeleted(); }

  public String getId() { return mVersion.getAsset().getId(); }

  public String getAssetFamily() { return RepositoryAssetWrapper.ASSET_FAMILY; }

  public String getType() { return mVersion.getAsset().getItemType(); }

  public String getTypeDisplayName() {
    try {
      RepositoryItemDescriptor desc = mVersion.getAsset().getRepository().getItemDescriptor(getType());
      return desc == null ? getType() : AssetUtils.getRepositoryItemDescriptorDisplayName(desc);
    }
    catch (RepositoryException e) {
      return getType();
    }
  }

  public String geturi() {
    boolean current = mVersion instanceof WorkingVersion || mVersion.isHead();
    return AssetUtils.getAssetURI(mVersion, !current);
  }

  public String getContainerName() { return mVersion.getAsset().getRepository().getRepositoryName(); }

  public String getContainerPath() { return AssetUtils.getRepositoryPath(mVersion.getAsset().getRepository()); }

  /** @return the asset version */
  public Object getAsset() { return mVersion; }

  public String getDisplayName() { return mVersion.getDisplayName(); }

  public String toString() {
    return geturi();
  }
}
