// Stand-in for the platform class atg.beans.DynamicPropertyConverterImpl: the standard converter of strings and values to property types.
package atg.beans;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts strings (and other values) to numbers, booleans, dates, timestamps,
 * repository items (by id) and to arrays, lists, sets and maps of those.
 * Multi-valued strings are comma lists; map entries are key=value.
 */
public class DynamicPropertyConverterImpl implements DynamicPropertyConverter
{
  /** The shared converter */
  public static final DynamicPropertyConverterImpl CONVERTER = new DynamicPropertyConverterImpl();

  static final String[] DATE_FORMATS = {
    "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
    "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy h:mm a", "MM/dd/yyyy", "M/d/yy"
  };

  /**
   * @return pValue converted to the type of the property; repository item ids
   * are looked up in the property's item type
   */
  public Object convertValue(DynamicPropertyDescriptor pDescriptor, Object pValue) {
    if (pValue == null || pDescriptor == null || pDescriptor.getPropertyType() == null)
      return pValue;
    Class type = pDescriptor.getPropertyType();
    if (!pDescriptor.isMultiValued())
      return convertElement(type, pValue, itemType(pDescriptor, false));

    Class component = pDescriptor.getComponentPropertyType();
    if (component == null)
      component = type.isArray() ? type.getComponentType() : Object.class;
    RepositoryItemDescriptor componentItemType = itemType(pDescriptor, true);

    if (Map.class.isAssignableFrom(type)) {
      Map result = new LinkedHashMap();
      if (pValue instanceof Map) {
        for (Object e : ((Map) pValue).entrySet()) {
          Map.Entry entry = (Map.Entry) e;
          result.put(entry.getKey(), convertElement(component, entry.getValue(), componentItemType));
        }
        return result;
      }
      for (Object element : elements(pValue)) {
        String pair = String.valueOf(element);
        int eq = pair.indexOf('=');
        if (eq < 0)
          throw new IllegalArgumentException("Not a key=value pair: " + pair);
        result.put(pair.substring(0, eq).trim(),
                   convertElement(component, pair.substring(eq + 1).trim(), componentItemType));
      }
      return result;
    }

    List converted = new ArrayList();
    for (Object element : elements(pValue))
      converted.add(convertElement(component, element, componentItemType));
    if (type.isArray()) {
      Object array = Array.newInstance(type.getComponentType(), converted.size());
      for (int i = 0; i < converted.size(); i++)
        Array.set(array, i, converted.get(i));
      return array;
    }
    if (Set.class.isAssignableFrom(type))
      return new LinkedHashSet(converted);
    return converted;
  }

  /**
   * @return pValue converted to pType
   */
  public Object convertValue(Class pType, Object pValue) {
    if (pValue == null || pType == null)
      return pValue;
    Class type = box(pType);
    if (type.isInstance(pValue))
      return pValue;
    if (type == String.class) {
      if (pValue instanceof RepositoryItem)
        return ((RepositoryItem) pValue).getRepositoryId();
      if (pValue.getClass().isArray()) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Array.getLength(pValue); i++)
          sb.append(i == 0 ? "" : ",").append(convertValue(String.class, Array.get(pValue, i)));
        return sb.toString();
      }
      return pValue.toString();
    }
    if (pValue instanceof String) {
      String s = ((String) pValue).trim();
      if (s.length() == 0)
        return null;
      return fromString(type, s);
    }
    if (pValue instanceof Number && Number.class.isAssignableFrom(type))
      return fromString(type, pValue.toString());
    if (pValue instanceof Date && Date.class.isAssignableFrom(type))
      return fromMillis(type, ((Date) pValue).getTime());
    if (pValue instanceof Number && Date.class.isAssignableFrom(type))
      return fromMillis(type, ((Number) pValue).longValue());
    throw new IllegalArgumentException("Cannot convert " + pValue.getClass().getName() + " to " + type.getName());
  }

  Object convertElement(Class pType, Object pValue, RepositoryItemDescriptor pItemType) {
    if (pItemType != null && !(pValue instanceof RepositoryItem) && pValue != null) {
      String id = pValue.toString().trim();
      if (id.length() == 0 || "null".equals(id))
        return null;
      try {
        RepositoryItem item = pItemType.getRepository().getItem(id, pItemType.getItemDescriptorName());
        if (item == null)
          throw new IllegalArgumentException("No " + pItemType.getItemDescriptorName() + " item " + id);
        return item;
      }
      catch (RepositoryException e) {
        throw new IllegalArgumentException("Cannot find item " + id + ": " + e);
      }
    }
    return convertValue(pType, pValue);
  }

  static RepositoryItemDescriptor itemType(DynamicPropertyDescriptor pDescriptor, boolean pComponent) {
    if (!(pDescriptor instanceof RepositoryPropertyDescriptor))
      return null;
    RepositoryPropertyDescriptor rpd = (RepositoryPropertyDescriptor) pDescriptor;
    return pComponent ? rpd.getComponentItemDescriptor() : rpd.getPropertyItemDescriptor();
  }

  static List elements(Object pValue) {
    List result = new ArrayList();
    if (pValue instanceof Collection)
      result.addAll((Collection) pValue);
    else if (pValue.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(pValue); i++)
        result.add(Array.get(pValue, i));
    }
    else if (pValue instanceof String) {
      String s = ((String) pValue).trim();
      if (s.length() > 0) {
        for (String part : s.split(","))
          result.add(part.trim());
      }
    }
    else
      result.add(pValue);
    return result;
  }

  static Class box(Class pType) {
    if (!pType.isPrimitive())
      return pType;
    if (pType == int.class) return Integer.class;
    if (pType == long.class) return Long.class;
    if (pType == double.class) return Double.class;
    if (pType == float.class) return Float.class;
    if (pType == boolean.class) return Boolean.class;
    if (pType == short.class) return Short.class;
    if (pType == byte.class) return Byte.class;
    if (pType == char.class) return Character.class;
    return pType;
  }

  static Object fromString(Class pType, String pValue) {
    if (pType == Integer.class) return Integer.valueOf(pValue);
    if (pType == Long.class) return Long.valueOf(pValue);
    if (pType == Double.class) return Double.valueOf(pValue);
    if (pType == Float.class) return Float.valueOf(pValue);
    if (pType == Short.class) return Short.valueOf(pValue);
    if (pType == Byte.class) return Byte.valueOf(pValue);
    if (pType == BigDecimal.class) return new BigDecimal(pValue);
    if (pType == BigInteger.class) return new BigInteger(pValue);
    if (pType == Character.class && pValue.length() == 1) return Character.valueOf(pValue.charAt(0));
    if (pType == Boolean.class) {
      if ("true".equalsIgnoreCase(pValue) || "1".equals(pValue)) return Boolean.TRUE;
      if ("false".equalsIgnoreCase(pValue) || "0".equals(pValue)) return Boolean.FALSE;
      throw new IllegalArgumentException("Not a boolean: " + pValue);
    }
    if (Date.class.isAssignableFrom(pType)) {
      for (String format : DATE_FORMATS) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setLenient(false);
        try {
          return fromMillis(pType, f.parse(pValue).getTime());
        }
        catch (ParseException e) {
          // try the next format
        }
      }
      try {
        return fromMillis(pType, Long.parseLong(pValue));
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException("Not a date: " + pValue);
      }
    }
    if (pType == Object.class) return pValue;
    throw new IllegalArgumentException("Cannot convert \"" + pValue + "\" to " + pType.getName());
  }

  static Object fromMillis(Class pType, long pMillis) {
    if (pType == java.sql.Timestamp.class) return new java.sql.Timestamp(pMillis);
    if (pType == java.sql.Date.class) return new java.sql.Date(pMillis);
    return new Date(pMillis);
  }
}
