// Stand-in for the platform class atg.epub.util.RepositoryUtils: versioned assets of repository items.
package atg.epub.util;

import atg.epub.PublishingConfiguration;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.versionmanager.Asset;
import atg.versionmanager.VersionManager;
import atg.versionmanager.VersionManagerURI;
import atg.versionmanager.exceptions.VersionException;

/**
 * Goes between repository items and the versioned assets of the version manager at
 * /atg/epub/Configuration.
 */
public class RepositoryUtils
{
  /** @return the version manager URI of an item of a versioned repository */
  public static String getURIFromAsset(RepositoryItem pItem) throws RepositoryException {
    try {
      return AssetUtils.convertAssetUriToVMUri(AssetUtils.createAssetURI(pItem));
    }
    catch (AssetResolverException e) {
      throw new RepositoryException(e);
    }
  }

  /**
   * @return the versioned asset a version manager URI names, or null if there is none
   * @throws RepositoryException if the URI names no versioned repository
   */
  public static Asset getAssetFromURI(String pURI) throws RepositoryException {
    PublishingConfiguration config = PublishingConfiguration.getPublishingConfiguration();
    VersionManager versionManager = config == null ? null : config.getVersionManager();
    if (versionManager == null)
      throw new RepositoryException("No version manager at " + PublishingConfiguration.COMPONENT_NAME);
    try {
      return versionManager.getAsset(VersionManagerURI.getURI(pURI, versionManager));
    }
    catch (VersionException e) {
      throw new RepositoryException(e);
    }
  }
}
