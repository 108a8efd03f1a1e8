// Stand-in for the platform class atg.adapter.secure.GenericSecuredMutableVersionRepository: a secured versioned repository (every access granted).
package atg.adapter.secure;

import atg.adapter.version.RepositoryVersionContainer;
import atg.adapter.version.VersionRepository;

/**
 * A secured view of a versioned repository (property "repository").
 */
public class GenericSecuredMutableVersionRepository extends GenericSecuredRepository
  implements RepositoryVersionContainer
{
  /** @return the guarded versioned repository */
  public VersionRepository getVersionRepository() {
    return getRepository() instanceof RepositoryVersionContainer
      ? ((RepositoryVersionContainer) getRepository()).getVersionRepository() : null;
  }
}
