// Stand-in for the platform class atg.repository.SortDirectives: the sort keys of a query, in order.
package atg.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * The sort keys of a query, most significant first.
 */
public class SortDirectives
{
  List<SortDirective> mDirectives = new ArrayList<>();

  /** Adds a less significant sort key */
  public void addDirective(SortDirective pDirective) {
    mDirectives.add(pDirective);
  }

  /** @return the sort keys, most significant first */
  public SortDirective[] getDirectives() {
    return mDirectives.toArray(new SortDirective[0]);
  }
}
