// Stand-in for the platform class atg.epub.PublishingConfiguration: the publishing settings at /atg/epub/Configuration.
package atg.epub;

import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.versionmanager.VersionManager;

/**
 * The publishing settings: the version manager of the versioned repositories.
 */
public class PublishingConfiguration extends GenericService
{
  /** The Nucleus name of the publishing settings */
  public static final String COMPONENT_NAME = "/atg/epub/Configuration";

  VersionManager mVersionManager;

  /** @return the publishing settings at /atg/epub/Configuration, or null if there are none */
  public static PublishingConfiguration getPublishingConfiguration() {
    Object config = Nucleus.getGlobalNucleus().resolveName(COMPONENT_NAME);
    return config instanceof PublishingConfiguration ? (PublishingConfiguration)config : null;
  }

  /** Sets the version manager */
  public void setVersionManager(VersionManager pVersionManager) {
    mVersionManager = pVersionManager;
  }

  /** @return the version manager */
  public VersionManager getVersionManager() {
    return mVersionManager;
  }
}
