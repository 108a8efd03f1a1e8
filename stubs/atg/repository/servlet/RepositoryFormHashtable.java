// Stand-in for the platform class atg.repository.servlet.RepositoryFormHashtable: the value dictionary of a repository form.
package atg.repository.servlet;

import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * The values of a repository form, keyed by property name in any case: "name"
 * and "NAME" are one entry. An entry is kept under the property's declared
 * name when the item type has the property (so that the keys can be looked up
 * in the item type), else under the upper-cased name.
 * <p>
 * A dictionary either belongs to the form itself (its item is the form's
 * item) or stands for an item reference (its item is the one whose id is
 * under REPOSITORYID, of the given item type). Where the form has set no
 * value, get answers the item's current one: a scalar as it is, an item
 * reference as a sub-dictionary holding its id, and a collection as a
 * RepositoryFormList or RepositoryFormMap of its elements; those two are
 * kept in the dictionary so that a page can change them in place.
 * A null value is kept as the "null" sentinel. An item reference is empty
 * while it holds no value of the item besides its id.
 */
public class RepositoryFormHashtable extends Hashtable implements RepositoryFormConstants
{
  RepositoryFormData mFormData;
  RepositoryItemDescriptor mItemDescriptor;
  String mPrefix;

  /**
   * Creates the value dictionary of a form.
   * @param pFormData the form, whose item supplies the current values; may be null
   */
  public RepositoryFormHashtable(RepositoryFormData pFormData) {
    this(pFormData, null, null);
  }

  /**
   * Creates the dictionary of an item reference.
   * @param pFormData the form the reference belongs to; may be null
   * @param pItemDescriptor the type of the referred item
   * @param pPrefix the path of the reference within the form's values ("PARENTFOLDER."), or null
   */
  public RepositoryFormHashtable(RepositoryFormData pFormData, RepositoryItemDescriptor pItemDescriptor,
                                 String pPrefix)
  {
    mFormData = pFormData;
    mItemDescriptor = pItemDescriptor;
    mPrefix = pPrefix;
  }

  /**
   * @return the item these values belong to: the form's item, or for an item
   * reference the item whose id is under REPOSITORYID; null if there is none
   */
  public RepositoryItem getRepositoryItem() {
    if (mItemDescriptor == null)
      return mFormData == null ? null : mFormData.getRepositoryItem();
    Object id = super.get(REPOSITORY_ID_KEY);
    if (!(id instanceof String) || StringUtils.isBlank((String) id) || NULL_SENTINEL.equals(id))
      return null;
    try {
      return mItemDescriptor.getRepository().getItem(((String) id).trim(), mItemDescriptor.getItemDescriptorName());
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  /** @return the type of the item these values belong to, or null if unknown */
  RepositoryItemDescriptor getItemDescriptor() {
    if (mItemDescriptor != null)
      return mItemDescriptor;
    try {
      return mFormData == null ? null : mFormData.getItemDescriptor();
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  /** @return the value the form has set under pKey, without the item's current value */
  Object getSetValue(String pKey) {
    return super.get(key(pKey));
  }

  public synchronized Object get(Object pKey) {
    Object key = key(pKey);
    Object value = super.get(key);
    if (value != null || !(key instanceof String))
      return value;
    return currentValue((String) key);
  }

  public synchronized Object put(Object pKey, Object pValue) {
    return super.put(key(pKey), pValue == null ? NULL_SENTINEL : pValue);
  }

  public synchronized Object remove(Object pKey) {
    return super.remove(key(pKey));
  }

  public synchronized boolean containsKey(Object pKey) {
    return super.containsKey(key(pKey));
  }

  /** @return true if no value is set; for an item reference, none besides the id of the item it refers to */
  public synchronized boolean isEmpty() {
    return size() == (mItemDescriptor != null && super.containsKey(REPOSITORY_ID_KEY) ? 1 : 0);
  }

  /**
   * @return the current value of the item's property pKey as the form shows
   * it (see the class comment), or null
   */
  Object currentValue(String pKey) {
    RepositoryItem item = getRepositoryItem();
    if (REPOSITORY_ID_KEY.equalsIgnoreCase(pKey))
      return mItemDescriptor == null && item != null ? item.getRepositoryId() : null;
    DynamicPropertyDescriptor pd = findProperty(getItemDescriptor(), pKey);
    if (pd == null)
      return null;
    Object current = item == null ? null : item.getPropertyValue(pd.getName());
    String path = (mPrefix == null ? "" : mPrefix) + pKey;
    if (pd instanceof RepositoryPropertyDescriptor
        && ((RepositoryPropertyDescriptor) pd).getPropertyItemDescriptor() != null) {
      RepositoryFormHashtable reference = new RepositoryFormHashtable
        (mFormData, ((RepositoryPropertyDescriptor) pd).getPropertyItemDescriptor(), path + ".");
      if (current instanceof RepositoryItem)
        reference.put(REPOSITORY_ID_KEY, ((RepositoryItem) current).getRepositoryId());
      super.put(pd.getName(), reference);
      return reference;
    }
    if (pd.isMultiValued() && pd instanceof RepositoryPropertyDescriptor) {
      RepositoryPropertyDescriptor rpd = (RepositoryPropertyDescriptor) pd;
      RepositoryFormList list = Map.class.isAssignableFrom(rpd.getPropertyType())
        ? new RepositoryFormMap(mFormData, rpd, path) : new RepositoryFormList(mFormData, rpd, path);
      list.initialize(current);
      super.put(pd.getName(), list);
      return list;
    }
    return current;
  }

  /**
   * @return the key of the entry for pKey: the key of an entry already there
   * under another case, else the declared name of the property, else pKey upper-cased
   */
  synchronized Object key(Object pKey) {
    if (!(pKey instanceof String))
      return pKey;
    String name = (String) pKey;
    if (super.containsKey(name))
      return name;
    for (Enumeration keys = super.keys(); keys.hasMoreElements();) {
      Object key = keys.nextElement();
      if (key instanceof String && ((String) key).equalsIgnoreCase(name))
        return key;
    }
    DynamicPropertyDescriptor pd = REPOSITORY_ID_KEY.equalsIgnoreCase(name) ? null
      : findProperty(getItemDescriptor(), name);
    return pd != null ? pd.getName() : StringUtils.toUpperCase(name);
  }

  /**
   * @return the property of pDescriptor named pName in any case, or null
   */
  static DynamicPropertyDescriptor findProperty(RepositoryItemDescriptor pDescriptor, String pName) {
    if (pDescriptor == null || pName == null)
      return null;
    DynamicPropertyDescriptor pd = pDescriptor.getPropertyDescriptor(pName);
    if (pd != null)
      return pd;
    DynamicPropertyDescriptor[] pds = pDescriptor.getPropertyDescriptors();
    for (int i = 0; pds != null && i < pds.length; i++) {
      if (pds[i].getName().equalsIgnoreCase(pName))
        return pds[i];
    }
    return null;
  }

  /**
   * @return true if pValue stands for no value: null, the "null" sentinel, a
   * blank string or an empty collection, map or array
   */
  static boolean isNullValue(Object pValue) {
    return pValue == null || NULL_SENTINEL.equals(pValue)
      || (pValue instanceof String && ((String) pValue).trim().length() == 0)
      || (pValue instanceof Collection && ((Collection) pValue).isEmpty())
      || (pValue instanceof Map && ((Map) pValue).isEmpty())
      || (pValue.getClass().isArray() && Array.getLength(pValue) == 0);
  }
}
