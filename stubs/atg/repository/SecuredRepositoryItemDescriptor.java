// Stand-in for the platform interface atg.repository.SecuredRepositoryItemDescriptor: an item type guarded by access rights.
package atg.repository;

import atg.security.AccessRight;
import atg.security.SecurityException;

/**
 * An item descriptor guarded by access rights.
 */
public interface SecuredRepositoryItemDescriptor extends RepositoryItemDescriptor
{
  /** @return true if the current user has the right on this type */
  public boolean hasAccess(AccessRight pRight) throws SecurityException;

  /** @return true if the current user has the right on the named property */
  public boolean hasPropertyAccess(String pPropertyName, AccessRight pRight) throws SecurityException;
}
