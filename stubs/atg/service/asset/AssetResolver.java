// Stand-in for the platform interface atg.service.asset.AssetResolver: turns asset URIs into assets.
package atg.service.asset;

import atg.adapter.version.RepositoryVersionContainer;
import atg.adapter.version.VersionRepository;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.versionmanager.VersionManager;
import atg.versionmanager.Asset;
import atg.versionmanager.VersionManagerURI;
import atg.versionmanager.WorkingContext;
import atg.versionmanager.WorkingVersion;
import atg.versionmanager.Workspace;
import atg.versionmanager.exceptions.VersionException;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;

/**
 * Resolves the asset URIs that {@link AssetUtils} describes.
 */
public class AssetResolver
{
  /**
   * @return the asset that pURI names (an item that the current project deletes as its
   * deleted version), or null if its container no longer has it
   * @throws AssetResolverException if pURI is no asset URI or names no known container
   */
  public AssetWrapper resolveAsset(String pURI) throws AssetResolverException {
    if (pURI == null)
      return null;
    if (pURI.startsWith(AssetUtils.FILE_SCHEME))
      return resolveFile(pURI);
    if (pURI.startsWith(VersionManagerURI.SCHEME) || pURI.indexOf("?version=") > 0)
      return resolveVersion(pURI);
    String[] parts = splitItemURI(pURI);
    Repository repository = AssetUtils.findRepository(parts[0]);
    if (repository == null)
      throw new AssetResolverException("No repository " + parts[0] + " for asset URI " + pURI);
    try {
      RepositoryItem item = repository.getItem(parts[2], parts[1]);
      if (item == null) {
        WorkingVersion deleted = deletedVersion(repository, parts[2]);
        return deleted == null ? null : new VersionedRepositoryAssetWrapper(deleted);
      }
      return new RepositoryAssetWrapper(item, AssetUtils.createAssetURI(item));
    }
    catch (RepositoryException e) {
      throw new AssetResolverException(e);
    }
  }

  /** @return the working version by which the current workspace deletes the item pId of pRepository, or null */
  static WorkingVersion deletedVersion(Repository pRepository, String pId) {
    Workspace workspace = WorkingContext.getCurrentWorkspace();
    VersionRepository versioned = pRepository instanceof RepositoryVersionContainer
      ? ((RepositoryVersionContainer)pRepository).getVersionRepository() : null;
    if (workspace == null || versioned == null || versioned.getVersionManager() == null)
      return null;
    Asset asset = versioned.getVersionManager().findAsset(versioned, pId);
    WorkingVersion working = asset == null ? null : asset.getWorkingVersion(workspace);
    return working != null && working.isDeleted() ? working : null;
  }

  AssetWrapper resolveVersion(String pURI) throws AssetResolverException {
    VersionManager versionManager = AssetUtils.getVersionManager();
    if (versionManager == null)
      throw new AssetResolverException("No version manager for asset URI " + pURI);
    try {
      VersionManagerURI uri = VersionManagerURI.getURI(pURI, versionManager);
      if (versionManager.getAsset(uri) == null)
        return null;
      return new VersionedRepositoryAssetWrapper(versionManager.getAssetVersion(uri));
    }
    catch (VersionException e) {
      throw new AssetResolverException(e);
    }
  }

  AssetWrapper resolveFile(String pURI) throws AssetResolverException {
    String rest = pURI.substring(AssetUtils.FILE_SCHEME.length());
    int colon = rest.indexOf(':');
    if (colon < 0)
      throw new AssetResolverException("Not a file asset URI: " + pURI);
    Object fileSystem = Nucleus.getGlobalNucleus().resolveName(rest.substring(0, colon));
    if (!(fileSystem instanceof VirtualFileSystem))
      throw new AssetResolverException("No file system " + rest.substring(0, colon) + " for asset URI " + pURI);
    VirtualFile file = ((VirtualFileSystem)fileSystem).getFile(rest.substring(colon + 1));
    return file == null || !file.exists() ? null : new FileAssetWrapper(file, pURI);
  }

  /**
   * @return what pURI says of its asset, or null if it is no asset URI of a known container
   * @throws IllegalArgumentException if the current project deletes the asset
   */
  public AssetInfo getAssetInfo(String pURI) {
    if (pURI == null)
      return null;
    try {
      if (pURI.startsWith(AssetUtils.FILE_SCHEME)) {
        AssetWrapper file = resolveFile(pURI);
        return file == null ? null : new AssetInfo(pURI, file.getContainerPath(), file.getType(),
                                                   file.getTypeDisplayName(), file.getId());
      }
      Repository repository;
      String type, id;
      if (pURI.startsWith(VersionManagerURI.SCHEME)) {
        VersionManagerURI uri = VersionManagerURI.getURI(pURI, AssetUtils.getVersionManager());
        repository = AssetUtils.findRepository(uri.getRepositoryName());
        type = uri.getItemType();
        id = uri.getId();
      }
      else {
        String[] parts = splitItemURI(pURI);
        repository = AssetUtils.findRepository(parts[0]);
        type = parts[1];
        id = parts[2];
      }
      if (repository == null)
        return null;
      if (deletedVersion(repository, id) != null)
        throw new IllegalArgumentException("The current project deletes the asset " + pURI);
      RepositoryItemDescriptor desc = repository.getItemDescriptor(type);
      String typeDisplayName = desc == null ? type : AssetUtils.getRepositoryItemDescriptorDisplayName(desc);
      return new AssetInfo(pURI, AssetUtils.getRepositoryPath(repository), type, typeDisplayName, id);
    }
    catch (AssetResolverException | VersionException | RepositoryException e) {
      return null;
    }
  }

  /**
   * @return the container, type and id of a repository item URI (without version)
   * @throws AssetResolverException if pURI is no such URI
   */
  static String[] splitItemURI(String pURI) throws AssetResolverException {
    if (!pURI.startsWith(AssetUtils.REPOSITORY_SCHEME))
      throw new AssetResolverException("Not a repository asset URI: " + pURI);
    String rest = pURI.substring(AssetUtils.REPOSITORY_SCHEME.length());
    int query = rest.indexOf('?');
    if (query >= 0)
      rest = rest.substring(0, query);
    int idStart = rest.lastIndexOf('/');
    int typeStart = idStart > 0 ? rest.lastIndexOf('/', idStart - 1) : -1;
    if (typeStart < 1)
      throw new AssetResolverException("Not a repository asset URI: " + pURI);
    return new String[] { rest.substring(0, typeStart), rest.substring(typeStart + 1, idStart),
                          VersionManagerURI.decode(rest.substring(idStart + 1)) };
  }
}
