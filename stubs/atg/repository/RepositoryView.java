// Stand-in for the platform interface atg.repository.RepositoryView: runs queries over the items of one type.
package atg.repository;

/**
 * The items of one item descriptor (and its sub-types), queried by Query objects
 * made with getQueryBuilder().
 */
public interface RepositoryView
{
  /** @return the name of the view (the item descriptor's name) */
  public String getViewName();

  /** @return the item descriptor of the view's items */
  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;

  /** @return the builder of this view's queries */
  public QueryBuilder getQueryBuilder();

  /** @return the items matching pQuery, or null if none */
  public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException;

  /**
   * @return the items from pStartIndex (inclusive) to pEndIndex (exclusive; -1 for no end)
   * of those matching pQuery, sorted by pSortDirectives (may be null), or null if none
   */
  public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex,
                                       SortDirectives pSortDirectives) throws RepositoryException;

  /** @return the number of items matching pQuery */
  public int executeCountQuery(Query pQuery) throws RepositoryException;
}
