// Stand-in for the platform interface atg.targeting.RepositoryItemGroupTargeter: a group of repository
// items of one type chosen by targeting rules.
package atg.targeting;

import atg.repository.Query;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

/**
 * The items of one repository view that targeting rules select.
 */
public interface RepositoryItemGroupTargeter
{
  /** @return the repository of the group's items */
  public Repository getRepository();

  /** @return the view of the group's item type */
  public RepositoryView getRepositoryView() throws RepositoryException;

  /** @return a query of the view matching the group's items, or null if there are no rules */
  public Query getGroupQuery() throws RepositoryException;

  /** @return the group's items (empty if none) */
  public RepositoryItem[] getGroupMembers() throws RepositoryException;
}
