// Stand-in for the platform class atg.epub.project.Project: a project, whose assets are worked on in its workspace.
package atg.epub.project;

import atg.repository.RepositoryException;
import atg.versionmanager.Asset;
import atg.versionmanager.VersionManager;
import atg.versionmanager.VersionManagerURI;
import atg.versionmanager.Workspace;
import atg.versionmanager.exceptions.VersionException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A project: a workspace of the version manager and a name. Its assets are the working
 * versions of the workspace; adding an asset checks it out, discarding drops its working
 * version, checking in makes the working versions the heads.
 */
public class Project
{
  String mId;
  String mDisplayName;
  Workspace mWorkspace;

  /**
   * @param pId the project's id
   * @param pDisplayName its name
   * @param pWorkspace the workspace of its assets
   */
  public Project(String pId, String pDisplayName, Workspace pWorkspace) {
    mId = pId;
    mDisplayName = pDisplayName;
    mWorkspace = pWorkspace;
  }

  /** @return the project's id */
  public String getId() { return mId; }

  /** @return the project's name */
  public String getDisplayName() { return mDisplayName; }

  /** @return the name of the project's workspace */
  public String getWorkspace() { return mWorkspace.getName(); }

  /** @return the working versions of the project's assets */
  public Collection getAssets() {
    return new ArrayList<>(mWorkspace.getWorkingVersions());
  }

  /** @return true if the asset that pURI names is checked out in the project */
  public boolean assetInProject(VersionManagerURI pURI) throws VersionException {
    Asset asset = versionManager().getAsset(pURI);
    return asset != null && asset.getWorkingVersion(mWorkspace) != null;
  }

  /**
   * Checks out in the project's workspace the assets that the asset URIs name.
   * @throws VersionException if one of them is no versioned asset or cannot be checked out
   */
  public void addAsset(String[] pAssetURIs) throws VersionException, RepositoryException {
    VersionManager versionManager = versionManager();
    for (String uri : pAssetURIs) {
      Asset asset = versionManager.getAsset(VersionManagerURI.getURI(uri, versionManager));
      if (asset == null)
        throw new VersionException("No asset " + uri);
      versionManager.checkOut(asset, mWorkspace);
    }
  }

  /**
   * Discards the project's changes of the assets that the asset URIs name.
   * @throws VersionException if one of them is no versioned asset
   */
  public void discardAsset(String[] pAssetURIs) throws VersionException {
    VersionManager versionManager = versionManager();
    for (String uri : pAssetURIs) {
      Asset asset = versionManager.getAsset(VersionManagerURI.getURI(uri, versionManager));
      if (asset != null)
        versionManager.discard(asset, mWorkspace);
    }
  }

  /**
   * Checks the project's assets in: each working version becomes the head.
   * @throws VersionException if an asset has a conflict to resolve first
   */
  public void checkIn() throws VersionException {
    mWorkspace.checkInAll();
  }

  VersionManager versionManager() {
    return mWorkspace.getVersionManager();
  }

  public String toString() {
    return "Project:" + mId + " (" + mDisplayName + ")";
  }
}
