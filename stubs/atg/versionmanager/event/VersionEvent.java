// Stand-in for the platform class atg.versionmanager.event.VersionEvent: a version of an asset checked in.
package atg.versionmanager.event;

import atg.versionmanager.AssetVersion;

import java.util.EventObject;

/**
 * The event of an asset version checked in; the version's status code says whether
 * the asset was added, modified or deleted.
 */
public class VersionEvent extends EventObject
{
  AssetVersion mAsset;

  /**
   * @param pSource the version manager
   * @param pAsset the version checked in
   */
  public VersionEvent(Object pSource, AssetVersion pAsset) {
    super(pSource);
    mAsset = pAsset;
  }

  /** @return the version checked in */
  public AssetVersion getAsset() {
    return mAsset;
  }
}
