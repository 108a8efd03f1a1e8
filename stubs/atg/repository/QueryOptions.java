// Stand-in for the platform class atg.repository.QueryOptions: range, sorting and duplicate handling of a query.
package atg.repository;

/**
 * The range (start inclusive, end exclusive, -1 for no end), sort keys and
 * duplicate handling of a query execution.
 */
public class QueryOptions
{
  int mStartIndex;
  int mEndIndex;
  SortDirectives mSortDirectives;
  String[] mPrecachedPropertyNames;
  boolean mIgnoreDuplicates;

  public QueryOptions(int pStartIndex, int pEndIndex, SortDirectives pSortDirectives,
                      String[] pPrecachedPropertyNames) {
    mStartIndex = pStartIndex;
    mEndIndex = pEndIndex;
    mSortDirectives = pSortDirectives;
    mPrecachedPropertyNames = pPrecachedPropertyNames;
  }

  /** @return the first result's index */
  public int getStartIndex() {
    return mStartIndex;
  }

  /** @return the index after the last result, or -1 for no end */
  public int getEndIndex() {
    return mEndIndex;
  }

  /** @return the sort keys, or null */
  public SortDirectives getSortDirectives() {
    return mSortDirectives;
  }

  /** Whether a result that occurs twice is returned once */
  public void setIgnoreDuplicates(boolean pIgnoreDuplicates) {
    mIgnoreDuplicates = pIgnoreDuplicates;
  }

  public boolean isIgnoreDuplicates() {
    return mIgnoreDuplicates;
  }
}
