// Stand-in for the platform class atg.repository.QueryOptions: range, sorting and duplicate handling of a query.
package atg.repository;

/**
 * The options of a query execution. Only the duplicate handling is read: the
 * project gives the range and the sort keys to the query itself, beside the
 * options, so those given here are not kept.
 */
public class QueryOptions
{
  /**
   * Unlike the platform class, this stub keeps no constructor argument.
   */
  boolean mIgnoreDuplicates;

  /**
   * @param pStartIndex the first result's index (not kept)
   * @param pEndIndex the index after the last result, or -1 for no end (not kept)
   * @param pSortDirectives the sort keys, or null (not kept)
   * @param pPrecachedPropertyNames the properties to load with the items, or null (not kept)
   */
  public QueryOptions(int pStartIndex, int pEndIndex, SortDirectives pSortDirectives,
                      String[] pPrecachedPropertyNames) {
  }

  /** Whether a result that occurs twice is returned once */
  public void setIgnoreDuplicates(boolean pIgnoreDuplicates) {
    mIgnoreDuplicates = pIgnoreDuplicates;
  }

  public boolean isIgnoreDuplicates() {
    return mIgnoreDuplicates;
  }
}
