// Stand-in for the platform interface atg.repository.SecuredRepositoryItem: an item guarded by access rights.
package atg.repository;

import atg.security.AccessRight;
import atg.security.SecurityException;

/**
 * A repository item guarded by access rights.
 */
public interface SecuredRepositoryItem extends RepositoryItem
{
  /** @return true if the current user has the right on this item */
  public boolean hasAccess(AccessRight pRight) throws SecurityException;
}
