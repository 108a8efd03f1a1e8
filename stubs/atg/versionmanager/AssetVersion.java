// Stand-in for the platform interface atg.versionmanager.AssetVersion: one version of a versioned asset.
package atg.versionmanager;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.versionmanager.exceptions.VersionException;
import atg.vfs.repository.RepositoryVirtualFile;

/**
 * One version of an asset: checked in (the head is the last) or working in a workspace.
 * The head shows the item as the repository holds it; an older version shows the item
 * as it was when the next version was checked in.
 */
public class AssetVersion
{
  /** Status code of a version that added its asset */
  public static final int STATUS_ADDED = 10;
  /** Status code of a version that modified its asset */
  public static final int STATUS_MODIFIED = 20;
  /** Status code of a version that deleted its asset */
  public static final int STATUS_DELETED = 30;

  Asset mAsset;
  int mVersion;
  int mStatusCode;
  AssetVersion mParentVersion;
  DevelopmentLine mDevelopmentLine;
  /** The item of this version; null while the version is the head (the repository holds it) */
  RepositoryItem mItem;

  protected AssetVersion(Asset pAsset, int pVersion, int pStatusCode, AssetVersion pParentVersion,
                         DevelopmentLine pDevelopmentLine, RepositoryItem pItem) {
    mAsset = pAsset;
    mVersion = pVersion;
    mStatusCode = pStatusCode;
    mParentVersion = pParentVersion;
    mDevelopmentLine = pDevelopmentLine;
    mItem = pItem;
  }

  /** @return the asset */
  public Asset getAsset() { return mAsset; }

  /** @return the version number */
  public int getVersion() { return mVersion; }

  /** @return the development line of the version: the main branch or a workspace */
  public DevelopmentLine getDevelopmentLine() { return mDevelopmentLine; }

  /** @return the version this one was made from, or null for the first */
  public AssetVersion getParentVersion() { return mParentVersion; }

  /** @return STATUS_ADDED, STATUS_MODIFIED or STATUS_DELETED */
  public int getStatusCode() { return mStatusCode; }

  /** @return "added", "modified" or "deleted" */
  public String getStatus() {
    switch (getStatusCode()) {
      case STATUS_ADDED: return "added";
      case STATUS_DELETED: return "deleted";
      default: return "modified";
    }
  }

  /** @return true if this version is the head of its asset */
  public boolean isHead() {
    return mAsset.getMainVersion() == this;
  }

  /** @return true if this version deleted its asset */
  public boolean isDeleted() {
    return getStatusCode() == STATUS_DELETED;
  }

  /** @return the URI of this version */
  public VersionManagerURI getURI() {
    return VersionManagerURI.getURI(mAsset.getVersionManager().getName(),
                                    mAsset.getRepository().getRepositoryName(),
                                    mAsset.getItemType(), mAsset.getId(), mVersion);
  }

  /**
   * @return the repository item of this version, or null if the repository no longer has it
   */
  public RepositoryItem getRepositoryItem() throws VersionException, RepositoryException {
    RepositoryItem item = mItem;
    if (item != null)
      return item;
    return mAsset.getRepository().getHeadItem(mAsset.getId(), mAsset.getItemType());
  }

  /**
   * @return the item of this version as a file of the repository's file system, or null
   * if the item is no file or folder
   */
  public RepositoryVirtualFile getVirtualFile() throws VersionException {
    try {
      return mAsset.getRepository().getVirtualFile(getRepositoryItem());
    }
    catch (RepositoryException e) {
      throw new VersionException(e);
    }
  }

  /** @return the display name of the version's item, or the asset id */
  public String getDisplayName() {
    try {
      RepositoryItem item = getRepositoryItem();
      if (item != null)
        return item.getItemDisplayName();
    }
    catch (VersionException | RepositoryException e) {
      // fall back to the id
    }
    return mAsset.getId();
  }

  /** Keeps the item as it is now: called before a newer version replaces the head. */
  void freeze() throws RepositoryException {
    if (mItem == null)
      mItem = mAsset.getRepository().snapshot(mAsset.getRepository().getHeadItem(mAsset.getId(), mAsset.getItemType()));
  }

  public String toString() {
    return getURI() + " (" + getStatus() + ")";
  }
}
