// Stand-in for the platform interface atg.adapter.version.RepositoryVersionContainer: a repository whose items are versioned.
package atg.adapter.version;

import atg.repository.Repository;

/**
 * A repository whose items have versions kept by the version manager.
 */
public interface RepositoryVersionContainer extends Repository
{
  /** @return the versioned repository that holds the items */
  public VersionRepository getVersionRepository();
}
