// Stand-in for the platform interface atg.versionmanager.WorkingVersion: the version of an asset that a workspace works on.
package atg.versionmanager;

import atg.repository.RepositoryItem;

/**
 * The version of an asset checked out in a workspace. Its item is the workspace's
 * copy; its parent is the head it was made from. It is up to date while that parent is
 * still the head; otherwise another workspace checked in meanwhile and the two conflict.
 */
public abstract class WorkingVersion extends AssetVersion
{
  protected WorkingVersion(Asset pAsset, int pVersion, int pStatusCode, AssetVersion pParentVersion,
                           Workspace pWorkspace, RepositoryItem pItem) {
    super(pAsset, pVersion, pStatusCode, pParentVersion, pWorkspace, pItem);
  }

  /** @return the workspace of this version */
  public Workspace getWorkspace() {
    return (Workspace)getDevelopmentLine();
  }

  /** @return true if the workspace added the asset */
  public boolean isAdded() {
    return getStatusCode() == STATUS_ADDED;
  }

  /** @return true if the parent of this version is still the head */
  public boolean isUpToDate() {
    return getParentVersion() == getAsset().getMainVersion();
  }

  /** Makes the current head the parent of this version: its conflicts are resolved. */
  public void resetParentVersion() {
    if (!isAdded())
      mParentVersion = getAsset().getMainVersion();
  }

  public boolean isHead() {
    return false;
  }

  void setStatusCode(int pStatusCode) {
    mStatusCode = pStatusCode;
  }
}
