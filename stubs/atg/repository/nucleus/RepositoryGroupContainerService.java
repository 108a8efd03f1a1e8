// Stand-in for the platform class atg.repository.nucleus.RepositoryGroupContainerService: caches group definitions by configuration path.
package atg.repository.nucleus;

import atg.nucleus.GenericService;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the group (segment) definitions made from configuration files, keyed by the
 * configuration path without extension (e.g. /atg/registry/RepositoryGroups/UserProfiles/Big).
 */
public class RepositoryGroupContainerService extends GenericService
{
  Map<String, Object> mConfigurations = new HashMap<>();

  /** @return the cached definitions by path */
  public Map<String, Object> getConfigurations() {
    return mConfigurations;
  }

  /**
   * Drops the cached definition made from the configuration at pPath, so that it
   * is made again from the file the next time it is needed.
   */
  public void deleteConfiguration(String pPath) {
    mConfigurations.remove(pPath);
    if (isLoggingDebug())
      logDebug("deleted configuration " + pPath);
  }
}
