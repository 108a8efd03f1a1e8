// Stand-in for the platform interface atg.service.asset.VersionedAssetWrapper: an asset that is one version of a versioned asset.
package atg.service.asset;

import atg.versionmanager.exceptions.VersionException;

/**
 * An asset wrapper whose asset is a version of a versioned asset.
 */
public interface VersionedAssetWrapper extends AssetWrapper
{
  /** @return true if the version deletes the asset */
  public boolean isDeleted() throws VersionException;
}
