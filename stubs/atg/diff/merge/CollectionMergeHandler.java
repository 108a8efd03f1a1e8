// Stand-in for the platform's collection merge handlers (atg.diff.merge): a three-way merge of lists, arrays, sets and maps.
package atg.diff.merge;

import atg.epub.diff.Diff;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A three-way merge of collection values. Elements (entries) of the original kept on both
 * sides are unchanged, those dropped on either side removed, and those new on either side
 * added (once). A map entry whose value changed on one side is changed (to the local value
 * if both sides changed it). The parts have the kind of the values: list, array, set or map.
 */
public class CollectionMergeHandler implements MergeHandler
{
  MergeContext mContext;

  public CollectionMergeHandler(MergeContext pContext) {
    mContext = pContext;
  }

  public MergeResult doMerge() throws MergeException {
    Object any = mContext.getAnyValue();
    if (any instanceof Map)
      return mergeMaps((Map)orEmpty(mContext.getOriginal()), (Map)orEmpty(mContext.getLocal()),
                       (Map)orEmpty(mContext.getHead()));
    if (any instanceof Collection || (any != null && any.getClass().isArray())) {
      List original = toList(mContext.getOriginal());
      List local = toList(mContext.getLocal());
      List head = toList(mContext.getHead());
      List unchanged = new ArrayList();
      List removed = new ArrayList();
      for (Object element : original) {
        if (contains(local, element) && contains(head, element))
          unchanged.add(element);
        else
          removed.add(element);
      }
      List added = new ArrayList();
      for (List side : Arrays.asList(local, head))
        for (Object element : side)
          if (!contains(original, element) && !contains(added, element))
            added.add(element);
      if (any instanceof Set)
        return new MergeResult(new HashSet(unchanged), null, null, new HashSet(added), new HashSet(removed));
      if (any instanceof Collection)
        return new MergeResult(unchanged, null, null, added, removed);
      return new MergeResult(unchanged.toArray(), null, null, added.toArray(), removed.toArray());
    }
    throw new MergeException("Not collection values: " + any);
  }

  MergeResult mergeMaps(Map pOriginal, Map pLocal, Map pHead) {
    Map unchanged = new LinkedHashMap();
    Map changed = new LinkedHashMap();
    Map added = new LinkedHashMap();
    Map removed = new LinkedHashMap();
    for (Object entry : pOriginal.entrySet()) {
      Object key = ((Map.Entry)entry).getKey();
      Object value = ((Map.Entry)entry).getValue();
      if (!pLocal.containsKey(key) || !pHead.containsKey(key))
        removed.put(key, value);
      else if (!Diff.same(value, pLocal.get(key)))
        changed.put(key, pLocal.get(key));
      else if (!Diff.same(value, pHead.get(key)))
        changed.put(key, pHead.get(key));
      else
        unchanged.put(key, value);
    }
    for (Map side : Arrays.asList(pLocal, pHead))
      for (Object entry : side.entrySet()) {
        Object key = ((Map.Entry)entry).getKey();
        if (!pOriginal.containsKey(key) && !added.containsKey(key))
          added.put(key, ((Map.Entry)entry).getValue());
      }
    return new MergeResult(unchanged, changed, null, added, removed);
  }

  static Object orEmpty(Object pValue) {
    return pValue == null ? new LinkedHashMap() : pValue;
  }

  static List toList(Object pValue) {
    List list = new ArrayList();
    if (pValue instanceof Collection)
      list.addAll((Collection)pValue);
    else if (pValue != null && pValue.getClass().isArray())
      for (int i = 0; i < Array.getLength(pValue); i++)
        list.add(Array.get(pValue, i));
    return list;
  }

  static boolean contains(List pList, Object pElement) {
    for (Object element : pList)
      if (Diff.same(element, pElement))
        return true;
    return false;
  }
}
