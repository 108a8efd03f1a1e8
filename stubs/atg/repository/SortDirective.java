// Stand-in for the platform class atg.repository.SortDirective: sort query results by one property.
package atg.repository;

/**
 * Sorts query results by one (dotted) property, ascending or descending.
 */
public class SortDirective
{
  /** Ascending order */
  public static final int DIR_ASCENDING = 1;
  /** Descending order */
  public static final int DIR_DESCENDING = 2;

  String mPropertyName;
  int mDirection;

  public SortDirective(String pPropertyName, int pDirection) {
    mPropertyName = pPropertyName;
    mDirection = pDirection;
  }

  /** @return the property to sort by */
  public String getPropertyName() {
    return mPropertyName;
  }

  /** @return DIR_ASCENDING or DIR_DESCENDING */
  public int getDirection() {
    return mDirection;
  }
}
