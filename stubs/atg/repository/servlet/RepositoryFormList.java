// Stand-in for the platform class atg.repository.servlet.RepositoryFormList: the form value of a multi-valued repository property.
package atg.repository.servlet;

import atg.beans.DynamicPropertyConverterImpl;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The form value of a multi-valued property (array, list or set). Its
 * elements are what the form submitted: for a property of items, dictionaries
 * (RepositoryFormHashtable) holding each item's id under REPOSITORYID; for
 * other properties, strings or values of the element type. A single "null"
 * element stands for an empty collection. getValue(i) is the element as a
 * property value. The update mode says whether the elements replace the
 * property's elements or go before or after them. The list knows whether
 * the form changed it since it was read from the item.
 */
public class RepositoryFormList extends ArrayList implements RepositoryFormConstants
{
  RepositoryFormData mFormData;
  RepositoryPropertyDescriptor mPropertyDescriptor;
  String mPrefix;
  String mUpdateMode = UPDATE_MODE_REPLACE;
  boolean mIsModified;

  /**
   * @param pFormData the form the value belongs to; may be null
   * @param pPropertyDescriptor the multi-valued property
   * @param pPrefix the path of the property within the form's values, or null
   */
  public RepositoryFormList(RepositoryFormData pFormData, RepositoryPropertyDescriptor pPropertyDescriptor,
                            String pPrefix)
  {
    mFormData = pFormData;
    mPropertyDescriptor = pPropertyDescriptor;
    mPrefix = pPrefix;
  }

  /** @return the property this is the value of */
  public RepositoryPropertyDescriptor getPropertyDescriptor() {
    return mPropertyDescriptor;
  }

  /** Sets the elements to pValues (strings or values of the element type); a null element becomes "null" */
  public void setValues(Object[] pValues) {
    clear();
    for (int i = 0; pValues != null && i < pValues.length; i++)
      add(pValues[i] == null ? NULL_SENTINEL : pValues[i]);
    mIsModified = true;
  }

  /** Sets the elements to the items with the given ids; a null or "null" id stays the "null" sentinel */
  public void setRepositoryIds(String[] pIds) {
    clear();
    for (int i = 0; pIds != null && i < pIds.length; i++)
      add(itemElement(pIds[i]));
    mIsModified = true;
  }

  /**
   * @return element pIndex as a property value: the item for an item id or
   * dictionary, null for the "null" sentinel, otherwise the element converted
   * to the element type
   * @throws IllegalArgumentException if the element cannot be converted
   */
  public Object getValue(int pIndex) {
    return toElementValue(get(pIndex));
  }

  /** @return "replace", "prepend" or "append" */
  public String getUpdateMode() {
    return mUpdateMode;
  }

  /** Sets how the elements are merged with the property's elements: "replace", "prepend" or "append" */
  public void setUpdateMode(String pUpdateMode) {
    mUpdateMode = pUpdateMode == null ? UPDATE_MODE_REPLACE : pUpdateMode;
  }

  /** @return true: the list knows whether the form changed it */
  public boolean getSupportsIsModified() {
    return true;
  }

  /** @return true if the form changed the elements since they were read from the item */
  public boolean getIsModified() {
    return mIsModified;
  }

  /** Marks the list as changed or not */
  public void setIsModified(boolean pIsModified) {
    mIsModified = pIsModified;
  }

  //-------------------------------------
  // package members, used by the form handler

  /** Fills the list from the property's current value pCurrent, as unchanged */
  void initialize(Object pCurrent) {
    clear();
    for (Object element : elements(pCurrent))
      add(element instanceof RepositoryItem ? itemElement(((RepositoryItem) element).getRepositoryId()) : element);
    mIsModified = false;
  }

  /**
   * @return the new value of the property, of its type, from the elements and
   * the update mode applied to the current value pCurrent
   * @throws IllegalArgumentException if an element cannot be converted
   */
  Object toPropertyValue(Object pCurrent) {
    List values = new ArrayList();
    for (int i = 0; i < size(); i++) {
      if (!NULL_SENTINEL.equals(get(i)))
        values.add(getValue(i));
    }
    if (UPDATE_MODE_PREPEND.equals(mUpdateMode))
      values.addAll(elements(pCurrent));
    else if (UPDATE_MODE_APPEND.equals(mUpdateMode))
      values.addAll(0, elements(pCurrent));

    Class type = mPropertyDescriptor.getPropertyType();
    if (type.isArray()) {
      Object array = Array.newInstance(type.getComponentType(), values.size());
      for (int i = 0; i < values.size(); i++)
        Array.set(array, i, values.get(i));
      return array;
    }
    if (Set.class.isAssignableFrom(type))
      return new LinkedHashSet(values);
    return values;
  }

  /** @return the element that stands for the item with id pId */
  Object itemElement(String pId) {
    if (pId == null || NULL_SENTINEL.equals(pId))
      return NULL_SENTINEL;
    RepositoryFormHashtable element = new RepositoryFormHashtable
      (mFormData, itemType(), (mPrefix == null ? "" : mPrefix) + "[" + size() + "].");
    element.put(REPOSITORY_ID_KEY, pId);
    return element;
  }

  /** @return pElement as a property value (see getValue) */
  Object toElementValue(Object pElement) {
    if (pElement == null || NULL_SENTINEL.equals(pElement))
      return null;
    RepositoryItemDescriptor itemType = itemType();
    if (itemType != null) {
      if (pElement instanceof RepositoryItem)
        return pElement;
      Object id = pElement instanceof Dictionary ? ((Dictionary) pElement).get(REPOSITORY_ID_KEY) : pElement;
      if (id == null || NULL_SENTINEL.equals(id) || id.toString().trim().length() == 0)
        return null;
      try {
        RepositoryItem item = itemType.getRepository().getItem(id.toString().trim(), itemType.getItemDescriptorName());
        if (item == null)
          throw new IllegalArgumentException("No " + itemType.getItemDescriptorName() + " item " + id);
        return item;
      }
      catch (RepositoryException e) {
        throw new IllegalArgumentException("Cannot find item " + id + ": " + e.getMessage(), e);
      }
    }
    return DynamicPropertyConverterImpl.CONVERTER.convertValue(elementType(), pElement);
  }

  /** @return the item type of the elements, or null if they are not items */
  RepositoryItemDescriptor itemType() {
    return mPropertyDescriptor == null ? null : mPropertyDescriptor.getComponentItemDescriptor();
  }

  /** @return the class of the elements */
  Class elementType() {
    Class type = mPropertyDescriptor == null ? null : mPropertyDescriptor.getComponentPropertyType();
    if (type == null && mPropertyDescriptor != null && mPropertyDescriptor.getPropertyType() != null
        && mPropertyDescriptor.getPropertyType().isArray())
      type = mPropertyDescriptor.getPropertyType().getComponentType();
    return type == null ? Object.class : type;
  }

  /** @return the elements of a collection or array value, none for null */
  static List elements(Object pValue) {
    List result = new ArrayList();
    if (pValue instanceof Collection)
      result.addAll((Collection) pValue);
    else if (pValue != null && pValue.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(pValue); i++)
        result.add(Array.get(pValue, i));
    }
    else if (pValue != null)
      result.add(pValue);
    return result;
  }
}
