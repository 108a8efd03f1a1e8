// Stand-in for the platform interface atg.adapter.version.RepositoryWorkingVersionItem: the item of a working version.
package atg.adapter.version;

import atg.repository.MutableRepositoryItem;

/**
 * The item of a working version: a workspace's copy of a versioned item.
 */
public interface RepositoryWorkingVersionItem extends MutableRepositoryItem
{
  /** @return the version number of the working version */
  public int getVersion();
}
