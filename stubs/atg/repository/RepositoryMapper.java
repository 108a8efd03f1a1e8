// Stand-in for the platform class atg.repository.RepositoryMapper: maps repository paths to the repositories that stand for them.
package atg.repository;

import java.util.Map;

/**
 * Maps Nucleus paths of repositories (keys) to the paths of the repositories that stand for them (values).
 */
public class RepositoryMapper
{
  Map mRepositoryMappings;

  public void setRepositoryMappings(Map pRepositoryMappings) {
    mRepositoryMappings = pRepositoryMappings;
  }

  /** @return the mapping of repository paths */
  public Map getRepositoryMappings() {
    return mRepositoryMappings;
  }
}
