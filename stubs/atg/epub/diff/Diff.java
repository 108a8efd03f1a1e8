// Stand-in for the platform class atg.epub.diff.Diff: the differences between two versions of an item.
package atg.epub.diff;

import atg.beans.DynamicPropertyDescriptor;
import atg.diff.PropertyChange;
import atg.diff.PropertyChangeList;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Compares two items of one type (two versions of an item) property by property.
 * Items are compared by type and id; collections and arrays element by element
 * (sets regardless of order); maps entry by entry.
 */
public class Diff
{
  /**
   * @return the changes that turn pFrom into pTo: one per readable property whose values
   * differ; empty if either item is null
   */
  public static PropertyChangeList getDifferences(RepositoryItem pFrom, RepositoryItem pTo)
    throws RepositoryException
  {
    PropertyChangeList changes = new PropertyChangeList();
    if (pFrom == null || pTo == null)
      return changes;
    RepositoryItemDescriptor desc = pFrom.getItemDescriptor();
    for (DynamicPropertyDescriptor property : desc.getPropertyDescriptors()) {
      if (!property.isReadable())
        continue;
      String name = property.getName();
      Object from = pFrom.getPropertyValue(name);
      Object to = pTo.getPropertyValue(name);
      if (!same(from, to))
        changes.addPropertyChange(new PropertyChange(name, from, to));
    }
    return changes;
  }

  /** @return true if two property values are the same */
  public static boolean same(Object pA, Object pB) {
    return Objects.equals(comparable(pA), comparable(pB));
  }

  /** @return a value that compares items by type and id, and collections element by element */
  static Object comparable(Object pValue) {
    if (pValue instanceof RepositoryItem) {
      RepositoryItem item = (RepositoryItem)pValue;
      String type;
      try {
        type = item.getItemDescriptor().getItemDescriptorName();
      }
      catch (RepositoryException e) {
        type = null;
      }
      return "item:" + type + ":" + item.getRepositoryId();
    }
    if (pValue instanceof Set) {
      Set<Object> set = new HashSet<>();
      for (Object element : (Set)pValue)
        set.add(comparable(element));
      return set;
    }
    if (pValue instanceof Collection) {
      List<Object> list = new ArrayList<>();
      for (Object element : (Collection)pValue)
        list.add(comparable(element));
      return list;
    }
    if (pValue != null && pValue.getClass().isArray()) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < Array.getLength(pValue); i++)
        list.add(comparable(Array.get(pValue, i)));
      return list;
    }
    if (pValue instanceof Map) {
      Map<Object, Object> map = new LinkedHashMap<>();
      for (Object entry : ((Map)pValue).entrySet())
        map.put(comparable(((Map.Entry)entry).getKey()), comparable(((Map.Entry)entry).getValue()));
      return map;
    }
    return pValue;
  }
}
