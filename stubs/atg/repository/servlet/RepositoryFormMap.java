// Stand-in for the platform class atg.repository.servlet.RepositoryFormMap: the form value of a map-valued repository property.
package atg.repository.servlet;

import atg.repository.RepositoryItem;
import atg.repository.RepositoryPropertyDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The form value of a map property: a RepositoryFormList of the map's values
 * with their keys beside them (getKeys()[i] is the key of element i). Entries
 * are set as "key=value" or "key=itemId" strings.
 */
public class RepositoryFormMap extends RepositoryFormList
{
  List mKeys = new ArrayList();

  /**
   * @param pFormData the form the value belongs to; may be null
   * @param pPropertyDescriptor the map property
   * @param pPrefix the path of the property within the form's values, or null
   */
  public RepositoryFormMap(RepositoryFormData pFormData, RepositoryPropertyDescriptor pPropertyDescriptor,
                           String pPrefix)
  {
    super(pFormData, pPropertyDescriptor, pPrefix);
  }

  /** @return the keys, one for each element */
  public String[] getKeys() {
    return (String[]) mKeys.toArray(new String[mKeys.size()]);
  }

  /** Sets the entries from "key=value" strings */
  public void setKeysAndValues(String[] pKeysAndValues) {
    setEntries(pKeysAndValues, false);
  }

  /** Sets the entries from "key=itemId" strings */
  public void setKeysAndRepositoryIds(String[] pKeysAndIds) {
    setEntries(pKeysAndIds, true);
  }

  /** Sets the entries from "key=value" strings; with pItemIds the values are item ids */
  void setEntries(String[] pEntries, boolean pItemIds) {
    clearEntries();
    for (int i = 0; pEntries != null && i < pEntries.length; i++) {
      String[] entry = split(pEntries[i]);
      mKeys.add(entry[0]);
      add(pItemIds ? itemElement(entry[1]) : entry[1]);
    }
    mIsModified = true;
  }

  /** Sets the elements without keys; used with a single "null" to empty the map */
  public void setValues(Object[] pValues) {
    super.setValues(pValues);
    mKeys.clear();
    for (int i = 0; i < size(); i++)
      mKeys.add(null);
  }

  void clearEntries() {
    clear();
    mKeys.clear();
  }

  /** Fills the entries from the property's current value pCurrent, as unchanged */
  void initialize(Object pCurrent) {
    clearEntries();
    if (pCurrent instanceof Map) {
      for (Iterator iter = ((Map) pCurrent).entrySet().iterator(); iter.hasNext();) {
        Map.Entry entry = (Map.Entry) iter.next();
        mKeys.add(String.valueOf(entry.getKey()));
        Object value = entry.getValue();
        add(value instanceof RepositoryItem ? itemElement(((RepositoryItem) value).getRepositoryId()) : value);
      }
    }
    mIsModified = false;
  }

  /**
   * @return the new map value from the entries; in "prepend" or "append" mode
   * the entries are added to the current map pCurrent
   */
  Object toPropertyValue(Object pCurrent) {
    Map result = new LinkedHashMap();
    if (!UPDATE_MODE_REPLACE.equals(getUpdateMode()) && pCurrent instanceof Map)
      result.putAll((Map) pCurrent);
    for (int i = 0; i < size(); i++) {
      if (!NULL_SENTINEL.equals(get(i)) && i < mKeys.size() && mKeys.get(i) != null)
        result.put(mKeys.get(i), getValue(i));
    }
    return result;
  }

  /** @return the key and the value of a "key=value" string; without "=" the entry is a key without a value */
  static String[] split(String pEntry) {
    int eq = pEntry == null ? -1 : pEntry.indexOf('=');
    if (eq < 0)
      return new String[] { pEntry == null ? null : pEntry.trim(), NULL_SENTINEL };
    return new String[] { pEntry.substring(0, eq).trim(), pEntry.substring(eq + 1).trim() };
  }
}
