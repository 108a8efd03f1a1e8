// Stand-in for the platform class atg.adapter.gsa.query.Clause: a query of the in-memory repository, tested item by item.
package atg.adapter.gsa.query;

import atg.repository.Query;
import atg.repository.RepositoryItem;

/**
 * A query made by Builder: tests one item at a time.
 */
public abstract class Clause implements Query
{
  /** @return true if pItem satisfies the query */
  public abstract boolean matches(RepositoryItem pItem);
}
