// Stand-in for the platform class atg.diff.PropertyChangeList: the properties that differ between two items.
package atg.diff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The property changes between two items, by property name.
 */
public class PropertyChangeList
{
  final Map<String, PropertyChange> mChanges = new LinkedHashMap<>();

  /** Adds a change */
  public void addPropertyChange(PropertyChange pChange) {
    mChanges.put(pChange.getPropertyName(), pChange);
  }

  /** @return the names of the properties that differ */
  public Collection getPropertyNames() {
    return new ArrayList<>(mChanges.keySet());
  }

  /** @return the change of the named property, or null if it does not differ */
  public PropertyChange getPropertyChange(String pPropertyName) {
    return mChanges.get(pPropertyName);
  }

  public String toString() {
    return mChanges.values().toString();
  }
}
