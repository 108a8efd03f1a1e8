// Stand-in for the platform class atg.diff.PropertyChange: one property that differs between two items.
package atg.diff;

import atg.repository.MutableRepositoryItem;

/**
 * One property whose value differs between two items: the value in the first (old)
 * and in the second (new).
 */
public class PropertyChange
{
  String mPropertyName;
  Object mOldValue;
  Object mNewValue;

  public PropertyChange(String pPropertyName, Object pOldValue, Object pNewValue) {
    mPropertyName = pPropertyName;
    mOldValue = pOldValue;
    mNewValue = pNewValue;
  }

  /** @return the property's name */
  public String getPropertyName() { return mPropertyName; }

  /** Gives pItem's property the value of the second item. */
  public void apply(MutableRepositoryItem pItem) {
    pItem.setPropertyValue(mPropertyName, mNewValue);
  }

  public String toString() {
    return mPropertyName + ": " + mOldValue + " -> " + mNewValue;
  }
}
