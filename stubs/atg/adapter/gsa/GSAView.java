// Stand-in for the platform class atg.adapter.gsa.GSAView: runs queries over the items of one in-memory item type.
package atg.adapter.gsa;

import atg.adapter.gsa.query.Builder;
import atg.adapter.gsa.query.Clause;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The items of one item descriptor and its sub-types, in the order they were added;
 * queries are Clauses of this view's Builder. Results are sorted by the sort
 * directives (nulls last), then cut to the range; an empty result is null.
 */
public class GSAView implements RepositoryView
{
  GSAItemDescriptor mDescriptor;

  public GSAView(GSAItemDescriptor pDescriptor) {
    mDescriptor = pDescriptor;
  }

  public String getViewName() {
    return mDescriptor.getItemDescriptorName();
  }

  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException {
    return mDescriptor;
  }

  public QueryBuilder getQueryBuilder() {
    return new Builder(mDescriptor);
  }

  public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException {
    return executeQuery(pQuery, 0, -1, null);
  }

  public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex,
                                       SortDirectives pSortDirectives) throws RepositoryException {
    List<RepositoryItem> items = matching(pQuery);
    if (pSortDirectives != null)
      sort(items, pSortDirectives.getDirectives());
    int start = Math.max(0, pStartIndex);
    int end = pEndIndex < 0 ? items.size() : Math.min(pEndIndex, items.size());
    if (start >= end)
      return null;
    return items.subList(start, end).toArray(new RepositoryItem[0]);
  }

  public int executeCountQuery(Query pQuery) throws RepositoryException {
    return matching(pQuery).size();
  }

  List<RepositoryItem> matching(Query pQuery) throws RepositoryException {
    if (!(pQuery instanceof Clause))
      throw new RepositoryException("Not a query of this repository: " + pQuery);
    Clause clause = (Clause) pQuery;
    List<RepositoryItem> result = new ArrayList<>();
    // Filters the repository's in-memory items one by one with Clause.matches, unlike the platform
    // GSAView, which turns the query into SQL and runs it on the database, so counts and results
    // here never reflect database state.
    for (GSAItem item : mDescriptor.mRepository.itemsOf(mDescriptor)) {
      if (clause.matches(item))
        result.add(item);
    }
    if (mDescriptor.mRepository.isLoggingDebug() && mDescriptor.mRepository.getDebugLevel() > 1)
      mDescriptor.mRepository.logDebug("query " + getViewName() + ": " + clause + " -> " + result.size() + " items");
    return result;
  }

  static void sort(List<RepositoryItem> pItems, SortDirective[] pDirectives) {
    Comparator<RepositoryItem> comparator = (a, b) -> {
      for (SortDirective d : pDirectives) {
        int c = compare(first(a, d.getPropertyName()), first(b, d.getPropertyName()));
        if (c != 0)
          return d.getDirection() == SortDirective.DIR_DESCENDING ? -c : c;
      }
      return 0;
    };
    Collections.sort(pItems, comparator);
  }

  static Object first(RepositoryItem pItem, String pPath) {
    Object value = pItem;
    for (String name : pPath.split("\\.")) {
      if (!(value instanceof RepositoryItem))
        return null;
      value = ((RepositoryItem) value).getPropertyValue(name);
    }
    return value;
  }

  static int compare(Object pLeft, Object pRight) {
    if (pLeft == null || pRight == null)
      return pLeft == pRight ? 0 : pLeft == null ? 1 : -1;
    if (pLeft instanceof String && pRight instanceof String) {
      int c = ((String) pLeft).compareToIgnoreCase((String) pRight);
      return c != 0 ? c : ((String) pLeft).compareTo((String) pRight);
    }
    Integer c = Builder.compareValues(pLeft, pRight);
    return c == null ? 0 : c;
  }
}
