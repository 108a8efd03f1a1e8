// Stand-in for the platform class atg.service.asset.AssetUtils: makes asset URIs and hands out the asset resolver.
package atg.service.asset;

import atg.epub.PublishingConfiguration;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.VersionManager;
import atg.versionmanager.VersionManagerURI;
import atg.versionmanager.exceptions.VersionException;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asset URIs:
 * <ul>
 * <li>a repository item: <code>atgrep:/nucleus/path/of/Repository/itemType/id</code>, resolved
 *   in the current workspace for a versioned repository; the container may also be given by
 *   the repository's name (<code>atgrep:/RepositoryName/itemType/id</code>);</li>
 * <li>one version of a versioned item: the same with <code>?version=n</code>;</li>
 * <li>a file: <code>atgfile:/nucleus/path/of/FileSystem:/path/of/file</code>;</li>
 * <li>other assets: <code>containerName:path</code> (not resolved).</li>
 * </ul>
 */
public class AssetUtils
{
  /** Scheme of repository item assets */
  public static final String REPOSITORY_SCHEME = VersionManagerURI.ASSET_SCHEME;
  /** Scheme of file assets */
  public static final String FILE_SCHEME = "atgfile:";

  static final AssetResolver sResolver = new AssetResolver();
  static final Map<String, Repository> sRepositoriesByName = new ConcurrentHashMap<>();

  /** @return the resolver of asset URIs */
  public static AssetResolver getAssetResolver() {
    return sResolver;
  }

  /** @return the asset URI of a repository item */
  public static String createAssetURI(RepositoryItem pItem) throws AssetResolverException {
    return createAssetURI(null, pItem, null, null, null, null, null);
  }

  /**
   * Makes an asset URI from the first of these given: an asset (asset version,
   * repository item or file), a repository item, a file, or the container name with
   * the type and id (a repository item), or with a path.
   * @throws AssetResolverException if the parts do not make a URI
   */
  public static String createAssetURI(Object pAsset, RepositoryItem pItem, VirtualFile pFile,
                                      String pContainerName, String pType, String pId, String pPath)
    throws AssetResolverException
  {
    if (pAsset instanceof AssetVersion)
      return getAssetURI((AssetVersion)pAsset, true);
    if (pAsset instanceof RepositoryItem)
      return createAssetURI(null, (RepositoryItem)pAsset, null, null, null, null, null);
    if (pAsset instanceof VirtualFile)
      return createAssetURI(null, null, (VirtualFile)pAsset, null, null, null, null);
    if (pItem != null) {
      try {
        Repository repository = pItem.getRepository();
        registerRepository(repository);
        return itemURI(getRepositoryPath(repository), pItem.getItemDescriptor().getItemDescriptorName(),
                       pItem.getRepositoryId(), -1);
      }
      catch (RepositoryException e) {
        throw new AssetResolverException(e);
      }
    }
    if (pFile != null)
      return FILE_SCHEME + getFileSystemPath(pFile.getFileSystem()) + ":" + pFile.getAbsolutePath();
    if (pContainerName != null && pType != null && pId != null) {
      Repository repository = findRepository(pContainerName);
      String container = repository != null ? getRepositoryPath(repository)
        : (pContainerName.startsWith("/") ? pContainerName : "/" + pContainerName);
      return itemURI(container, pType, pId, -1);
    }
    if (pContainerName != null && pPath != null)
      return pContainerName + ":" + pPath;
    throw new AssetResolverException("Not enough to make an asset URI");
  }

  static String itemURI(String pContainerPath, String pType, String pId, int pVersion) {
    return REPOSITORY_SCHEME + pContainerPath + "/" + pType + "/" + VersionManagerURI.encode(pId)
      + (pVersion >= 0 ? "?version=" + pVersion : "");
  }

  /** @return the asset URI of a version's asset, with the version number if pWithVersion */
  static String getAssetURI(AssetVersion pVersion, boolean pWithVersion) {
    return itemURI(getRepositoryPath(pVersion.getAsset().getRepository()), pVersion.getAsset().getItemType(),
                   pVersion.getAsset().getId(), pWithVersion ? pVersion.getVersion() : -1);
  }

  /**
   * @return the version manager URI of the asset that an asset URI names
   * @throws AssetResolverException if the URI names no repository item
   */
  public static String convertAssetUriToVMUri(String pAssetURI) throws AssetResolverException {
    try {
      VersionManagerURI uri = VersionManagerURI.getURI(pAssetURI, getVersionManager());
      return uri == null ? null : uri.toString();
    }
    catch (VersionException e) {
      throw new AssetResolverException(e);
    }
  }

  /** @return the display name of an item descriptor, else its name; null for null */
  public static String getRepositoryItemDescriptorDisplayName(RepositoryItemDescriptor pDescriptor) {
    if (pDescriptor == null)
      return null;
    String name = pDescriptor.getBeanDescriptor() == null ? null : pDescriptor.getBeanDescriptor().getDisplayName();
    if (name == null || name.trim().length() == 0 || name.equals(pDescriptor.getBeanDescriptor().getName()))
      name = pDescriptor.getItemDescriptorName();
    return name;
  }

  //-------------------------------------
  // containers

  /** @return the Nucleus path of a repository (its name under "/" if it is no component) */
  static String getRepositoryPath(Repository pRepository) {
    if (pRepository instanceof GenericService && ((GenericService)pRepository).getAbsoluteName() != null)
      return ((GenericService)pRepository).getAbsoluteName();
    return "/" + pRepository.getRepositoryName();
  }

  /** @return the Nucleus path of a file system */
  static String getFileSystemPath(VirtualFileSystem pFileSystem) {
    if (pFileSystem instanceof GenericService && ((GenericService)pFileSystem).getAbsoluteName() != null)
      return ((GenericService)pFileSystem).getAbsoluteName();
    return "/";
  }

  static void registerRepository(Repository pRepository) {
    if (pRepository != null && pRepository.getRepositoryName() != null)
      sRepositoriesByName.put(pRepository.getRepositoryName(), pRepository);
  }

  /**
   * @return the repository at the Nucleus path pContainer, else the one named so
   * (known from asset URIs made before or versioned by the version manager); null if none
   */
  static Repository findRepository(String pContainer) {
    if (pContainer.startsWith("/")) {
      Object found = Nucleus.getGlobalNucleus().resolveName(pContainer);
      if (found instanceof Repository) {
        registerRepository((Repository)found);
        return (Repository)found;
      }
    }
    String name = pContainer.startsWith("/") ? pContainer.substring(1) : pContainer;
    Repository repository = sRepositoriesByName.get(name);
    if (repository != null)
      return repository;
    VersionManager versionManager = getVersionManager();
    if (versionManager != null)
      for (Repository versioned : versionManager.getRepositories())
        if (name.equals(versioned.getRepositoryName()))
          return versioned;
    return null;
  }

  static VersionManager getVersionManager() {
    PublishingConfiguration config = PublishingConfiguration.getPublishingConfiguration();
    return config == null ? null : config.getVersionManager();
  }
}
