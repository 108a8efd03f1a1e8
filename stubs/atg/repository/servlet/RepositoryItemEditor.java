// Stand-in for the platform class atg.repository.servlet.RepositoryItemEditor: reads and writes the value dictionary of a repository form.
package atg.repository.servlet;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.repository.RepositoryItem;

import java.util.Dictionary;
import java.util.Map;

/**
 * The value dictionary of a repository form and its access by property path
 * ("name", "parentFolder.repositoryId"). A step through an item reference goes
 * into its sub-dictionary; the "null" sentinel reads as null.
 */
public class RepositoryItemEditor implements RepositoryFormConstants
{
  RepositoryFormData mFormData;
  RepositoryFormHashtable mValue;

  /** @param pFormData the form whose values this edits */
  public RepositoryItemEditor(RepositoryFormData pFormData) {
    mFormData = pFormData;
    mValue = new RepositoryFormHashtable(pFormData);
  }

  /** @return the value dictionary */
  public RepositoryFormHashtable getValue() {
    return mValue;
  }

  /** Starts a new, empty value dictionary (the old one is left as it is for whoever holds it) */
  public void resetValue() {
    mValue = new RepositoryFormHashtable(mFormData);
  }

  /**
   * @return the value at the property path pPath: the one the form set, else
   * the item's current one; null for the "null" sentinel or a missing step
   */
  public Object getValueProperty(String pPath) {
    Object value = mValue;
    String[] names = pPath.split("\\.");
    for (int i = 0; i < names.length; i++) {
      value = step(value, names[i]);
      if (value == null || NULL_SENTINEL.equals(value))
        return null;
    }
    return value;
  }

  /**
   * Sets the value at the property path pPath; a null value is kept as the
   * "null" sentinel. Every step before the last must be a dictionary (an
   * item reference's sub-dictionary).
   * @throws IllegalArgumentException if a step is not a dictionary
   */
  public void setValueProperty(String pPath, Object pValue) {
    int dot = pPath.lastIndexOf('.');
    Object target = dot < 0 ? mValue : getValueProperty(pPath.substring(0, dot));
    if (!(target instanceof Dictionary))
      throw new IllegalArgumentException("Cannot set " + pPath + ": " + pPath.substring(0, Math.max(dot, 0))
                                         + " is not a dictionary of values");
    ((Dictionary) target).put(pPath.substring(dot + 1), pValue == null ? NULL_SENTINEL : pValue);
  }

  /** @return the property pName of pValue */
  static Object step(Object pValue, String pName) {
    if (pValue instanceof Dictionary)
      return ((Dictionary) pValue).get(pName);
    if (pValue instanceof RepositoryItem && "repositoryId".equalsIgnoreCase(pName))
      return ((RepositoryItem) pValue).getRepositoryId();
    if (pValue instanceof Map)
      return ((Map) pValue).get(pName);
    try {
      return DynamicBeans.getPropertyValue(pValue, pName);
    }
    catch (PropertyNotFoundException e) {
      return null;
    }
  }
}
