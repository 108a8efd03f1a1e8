// Stand-in for the platform class atg.versionmanager.impl.WorkingVersionRepositoryImpl: a working version of a repository asset.
package atg.versionmanager.impl;

import atg.adapter.version.RepositoryWorkingVersionItem;
import atg.repository.RepositoryItem;
import atg.versionmanager.Asset;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.VersionManager;
import atg.versionmanager.VersionManagerURI;
import atg.versionmanager.WorkingVersion;
import atg.versionmanager.Workspace;
import atg.versionmanager.exceptions.VersionException;

/**
 * The working version of a repository asset in a workspace.
 */
public class WorkingVersionRepositoryImpl extends WorkingVersion
{
  /** The version manager's own record of this working version, for a copy made by name */
  WorkingVersion mRecord;

  /**
   * Makes the working version of an asset; the version manager calls this when a workspace
   * checks the asset out or adds it.
   */
  public WorkingVersionRepositoryImpl(Asset pAsset, int pVersion, int pStatusCode, AssetVersion pParentVersion,
                                      Workspace pWorkspace, RepositoryItem pItem) {
    super(pAsset, pVersion, pStatusCode, pParentVersion, pWorkspace, pItem);
  }

  /**
   * A working version named by its URI and working item: a view of the workspace's
   * working version of that asset.
   * @throws VersionException if the workspace has no working version of the asset
   */
  public WorkingVersionRepositoryImpl(VersionManagerURI pURI, RepositoryWorkingVersionItem pItem,
                                      VersionManager pVersionManager, VersionManager pRepository,
                                      Workspace pWorkspace)
    throws VersionException
  {
    this(record(pURI, pVersionManager, pWorkspace), pItem);
  }

  WorkingVersionRepositoryImpl(WorkingVersion pRecord, RepositoryItem pItem) {
    super(pRecord.getAsset(), pRecord.getVersion(), pRecord.getStatusCode(), pRecord.getParentVersion(),
          pRecord.getWorkspace(), pItem);
    mRecord = pRecord;
  }

  static WorkingVersion record(VersionManagerURI pURI, VersionManager pVersionManager, Workspace pWorkspace)
    throws VersionException
  {
    Asset asset = pVersionManager.getAsset(pURI);
    WorkingVersion record = asset == null ? null : asset.getWorkingVersion(pWorkspace);
    if (record == null)
      throw new VersionException("No working version of " + pURI + " in workspace " + pWorkspace);
    return record;
  }

  public int getStatusCode() {
    return mRecord != null ? mRecord.getStatusCode() : super.getStatusCode();
  }

  public AssetVersion getParentVersion() {
    return mRecord != null ? mRecord.getParentVersion() : super.getParentVersion();
  }

  public void resetParentVersion() {
    if (mRecord != null)
      mRecord.resetParentVersion();
    else
      super.resetParentVersion();
  }
}
