// Stand-in for the platform class atg.repository.RepositoryUtils: type tests, cloning and reference removal for repository items.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers over any repository: type tests, mutable items, cloning, and removing the
 * references to an item before it is removed.
 */
public class RepositoryUtils
{
  /**
   * @return true if pDesc is pSuperDesc or one of its sub-types
   */
  public static boolean isTypeOfItemDesc(RepositoryItemDescriptor pDesc, RepositoryItemDescriptor pSuperDesc) {
    if (pDesc == null || pSuperDesc == null)
      return false;
    return pSuperDesc.areInstances(pDesc);
  }

  /**
   * @return pItem if it is transient, else the item fetched for update from its repository (so
   * that a versioned repository checks it out in the current workspace), or pItem itself if it
   * can be changed and its repository does not hold it
   */
  public static MutableRepositoryItem getMutableRepositoryItem(RepositoryItem pItem) throws RepositoryException {
    Repository repository = pItem.getRepository();
    if (pItem instanceof MutableRepositoryItem && pItem.isTransient())
      return (MutableRepositoryItem) pItem;
    MutableRepositoryItem forUpdate = repository instanceof MutableRepository
      ? ((MutableRepository) repository).getItemForUpdate(pItem.getRepositoryId(),
                                                          pItem.getItemDescriptor().getItemDescriptorName())
      : null;
    if (forUpdate != null)
      return forUpdate;
    if (pItem instanceof MutableRepositoryItem)
      return (MutableRepositoryItem) pItem;
    throw new RepositoryException("Repository " + repository.getRepositoryName() + " is not mutable");
  }

  /**
   * Makes a transient copy of pItem in pDestRepository (not added). Writable,
   * non-id, non-derived properties are copied; collections are new collections.
   * With pDeepCopy the referred items are cloned (and added) too; property names
   * that are keys of pPropExceptions are done the other way (their values are
   * the exceptions for the referred item's properties, or null).
   * @param pId the clone's id, or null for a new one
   */
  public static MutableRepositoryItem cloneItem(RepositoryItem pItem, boolean pDeepCopy, Map pPropExceptions,
                                                MutableRepository pDestRepository, String pId)
    throws RepositoryException
  {
    RepositoryItemDescriptor desc = pItem.getItemDescriptor();
    String type = desc.getItemDescriptorName();
    MutableRepositoryItem clone = pId == null ? pDestRepository.createItem(type)
      : pDestRepository.createItem(pId, type);
    for (DynamicPropertyDescriptor pd : desc.getPropertyDescriptors()) {
      if (!pd.isWritable() || !pd.isReadable())
        continue;
      if (pd instanceof RepositoryPropertyDescriptor) {
        RepositoryPropertyDescriptor rpd = (RepositoryPropertyDescriptor) pd;
        if (rpd.isIdProperty() || rpd.isDerived() || !rpd.isPersistent())
          continue;
      }
      String name = pd.getName();
      boolean exception = pPropExceptions != null && pPropExceptions.containsKey(name);
      boolean deep = pDeepCopy != exception;
      Map subExceptions = exception && pPropExceptions.get(name) instanceof Map
        ? (Map) pPropExceptions.get(name) : null;
      clone.setPropertyValue(name, copyValue(pItem.getPropertyValue(name), deep, subExceptions, pDestRepository));
    }
    return clone;
  }

  static Object copyValue(Object pValue, boolean pDeep, Map pExceptions, MutableRepository pDest)
    throws RepositoryException
  {
    if (pValue instanceof RepositoryItem) {
      if (!pDeep)
        return pValue;
      MutableRepositoryItem sub = cloneItem((RepositoryItem) pValue, true, pExceptions, pDest, null);
      return pDest.addItem(sub);
    }
    if (pValue instanceof List) {
      List copy = new ArrayList();
      for (Object o : (List) pValue)
        copy.add(copyValue(o, pDeep, pExceptions, pDest));
      return copy;
    }
    if (pValue instanceof Set) {
      Set copy = new LinkedHashSet();
      for (Object o : (Set) pValue)
        copy.add(copyValue(o, pDeep, pExceptions, pDest));
      return copy;
    }
    if (pValue instanceof Map) {
      Map copy = new LinkedHashMap();
      for (Object e : ((Map) pValue).entrySet())
        copy.put(((Map.Entry) e).getKey(), copyValue(((Map.Entry) e).getValue(), pDeep, pExceptions, pDest));
      return copy;
    }
    if (pValue != null && pValue.getClass().isArray()) {
      int length = Array.getLength(pValue);
      Object copy = Array.newInstance(pValue.getClass().getComponentType(), length);
      for (int i = 0; i < length; i++)
        Array.set(copy, i, copyValue(Array.get(pValue, i), pDeep, pExceptions, pDest));
      return copy;
    }
    if (pValue instanceof java.util.Date)
      return ((java.util.Date) pValue).clone();
    return pValue;
  }

  /**
   * Removes every reference to pItem from the items of its repository: single
   * references become null, and the item leaves lists, sets, maps and arrays.
   */
  public static void removeReferencesToItem(RepositoryItem pItem) throws RepositoryException {
    Repository repository = pItem.getRepository();
    RepositoryItemDescriptor itemType = pItem.getItemDescriptor();
    for (String typeName : repository.getItemDescriptorNames()) {
      RepositoryItemDescriptor desc = repository.getItemDescriptor(typeName);
      List<String> referring = new ArrayList<>();
      for (DynamicPropertyDescriptor pd : desc.getPropertyDescriptors()) {
        if (!(pd instanceof RepositoryPropertyDescriptor) || !pd.isWritable())
          continue;
        RepositoryPropertyDescriptor rpd = (RepositoryPropertyDescriptor) pd;
        if (rpd.isDerived())
          continue;
        RepositoryItemDescriptor target = rpd.getPropertyItemDescriptor() != null
          ? rpd.getPropertyItemDescriptor() : rpd.getComponentItemDescriptor();
        if (target != null && (isTypeOfItemDesc(itemType, target) || isTypeOfItemDesc(target, itemType)))
          referring.add(rpd.getName());
      }
      if (referring.isEmpty())
        continue;
      RepositoryView view = desc.getRepositoryView();
      RepositoryItem[] items = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
      if (items == null)
        continue;
      for (RepositoryItem referrer : items) {
        // only the items of exactly this type: sub-types are visited with their own type
        if (!referrer.getItemDescriptor().getItemDescriptorName().equals(typeName))
          continue;
        for (String name : referring)
          removeReference(referrer, name, pItem);
      }
    }
  }

  static void removeReference(RepositoryItem pReferrer, String pProperty, RepositoryItem pItem)
    throws RepositoryException
  {
    Object value = pReferrer.getPropertyValue(pProperty);
    Object newValue = value;
    if (value == null)
      return;
    if (isSame(value, pItem))
      newValue = null;
    else if (value instanceof Collection) {
      Collection copy = value instanceof Set ? new LinkedHashSet() : new ArrayList();
      for (Object o : (Collection) value) {
        if (!isSame(o, pItem))
          copy.add(o);
      }
      if (copy.size() == ((Collection) value).size())
        return;
      newValue = copy;
    }
    else if (value instanceof Map) {
      Map copy = new LinkedHashMap();
      for (Object e : ((Map) value).entrySet()) {
        if (!isSame(((Map.Entry) e).getValue(), pItem))
          copy.put(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
      }
      if (copy.size() == ((Map) value).size())
        return;
      newValue = copy;
    }
    else if (value.getClass().isArray()) {
      List kept = new ArrayList();
      for (int i = 0; i < Array.getLength(value); i++) {
        if (!isSame(Array.get(value, i), pItem))
          kept.add(Array.get(value, i));
      }
      if (kept.size() == Array.getLength(value))
        return;
      newValue = kept.toArray((Object[]) Array.newInstance(value.getClass().getComponentType(), 0));
    }
    else
      return;
    MutableRepositoryItem mutable = getMutableRepositoryItem(pReferrer);
    mutable.setPropertyValue(pProperty, newValue);
    ((MutableRepository) pReferrer.getRepository()).updateItem(mutable);
  }

  static boolean isSame(Object pValue, RepositoryItem pItem) {
    if (!(pValue instanceof RepositoryItem))
      return false;
    RepositoryItem other = (RepositoryItem) pValue;
    return other == pItem || (other.getRepository() == pItem.getRepository()
                              && other.getRepositoryId().equals(pItem.getRepositoryId()));
  }
}
