// Stand-in for the platform interface atg.versionmanager.Asset: a versioned repository item and its versions.
package atg.versionmanager;

import atg.adapter.version.VersionRepository;
import atg.versionmanager.exceptions.VersionException;

import java.util.ArrayList;
import java.util.List;

/**
 * An asset of a versioned repository: the versions checked in (the last is the head,
 * the main version) and a working version in each workspace that checked it out.
 */
public class Asset
{
  VersionManager mVersionManager;
  VersionRepository mRepository;
  String mItemType;
  String mId;
  final List<AssetVersion> mVersions = new ArrayList<>();
  int mLastVersionNumber;

  Asset(VersionManager pVersionManager, VersionRepository pRepository, String pItemType, String pId) {
    mVersionManager = pVersionManager;
    mRepository = pRepository;
    mItemType = pItemType;
    mId = pId;
  }

  /** @return the version manager */
  public VersionManager getVersionManager() { return mVersionManager; }

  /** @return the versioned repository of the asset */
  public VersionRepository getRepository() { return mRepository; }

  /** @return the item type of the asset */
  public String getItemType() { return mItemType; }

  /** @return the repository id of the asset */
  public String getId() { return mId; }

  /** @return the URI of the asset */
  public VersionManagerURI getURI() {
    return VersionManagerURI.getURI(mVersionManager.getName(), mRepository.getRepositoryName(), mItemType, mId, -1);
  }

  /** @return the head: the last version checked in, or null if none was */
  public synchronized AssetVersion getMainVersion() {
    return mVersions.isEmpty() ? null : mVersions.get(mVersions.size() - 1);
  }

  /** @return the versions checked in, oldest first */
  public synchronized List<AssetVersion> getVersions() {
    return new ArrayList<>(mVersions);
  }

  /** @return the working version of the asset in pWorkspace, or null if the workspace did not check it out */
  public WorkingVersion getWorkingVersion(Workspace pWorkspace) {
    return pWorkspace == null ? null : pWorkspace.getWorkingVersion(this);
  }

  /**
   * @return the version that pLine sees: the working version in a workspace that checked the
   * asset out, else the head
   */
  public AssetVersion getVersion(DevelopmentLine pLine) throws VersionException {
    if (pLine instanceof Workspace) {
      WorkingVersion working = getWorkingVersion((Workspace)pLine);
      if (working != null)
        return working;
    }
    return getMainVersion();
  }

  /**
   * @return the version numbered pVersion: checked in or working in some workspace
   * @throws VersionException if the asset has no such version
   */
  public AssetVersion getVersion(int pVersion) throws VersionException {
    for (AssetVersion version : getVersions())
      if (version.getVersion() == pVersion)
        return version;
    for (Workspace workspace : mVersionManager.getWorkspaces()) {
      WorkingVersion working = getWorkingVersion(workspace);
      if (working != null && working.getVersion() == pVersion)
        return working;
    }
    throw new VersionException("No version " + pVersion + " of asset " + getURI());
  }

  /** @return true if the asset is deleted as pWorkspace sees it */
  public boolean isDeleted(Workspace pWorkspace) throws VersionException {
    AssetVersion version = getVersion(pWorkspace);
    return version != null && version.getStatusCode() == AssetVersion.STATUS_DELETED;
  }

  synchronized int nextVersionNumber() {
    return ++mLastVersionNumber;
  }

  synchronized void addCheckedInVersion(AssetVersion pVersion) {
    mVersions.add(pVersion);
  }

  public String toString() {
    return getURI().toString();
  }
}
