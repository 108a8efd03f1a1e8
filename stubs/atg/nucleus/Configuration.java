// Stand-in for the platform class atg.nucleus.Configuration: a component's .properties settings
// ($class, $scope and property values) and the conversion of their values to the property types.
package atg.nucleus;

import atg.naming.NameResolver;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.*;

/**
 * The configuration of one component.
 */
public class Configuration
{
  String mClassName;
  String mScope = "global";
  Properties mProperties;

  public Configuration(Properties pProperties) {
    mProperties = pProperties;
    mClassName = trim(pProperties.getProperty("$class"));
    if (pProperties.getProperty("$scope") != null)
      mScope = trim(pProperties.getProperty("$scope"));
  }

  /** @return global, session or request */
  public String getScope() {
    return mScope;
  }

  /**
   * @param pOld a component whose class to use, or null for the $class setting
   * @return a new, unconfigured instance
   */
  public Object createNewInstance(Object pOld) {
    try {
      Class cls = pOld != null ? pOld.getClass() : Class.forName(mClassName);
      return cls.getDeclaredConstructor().newInstance();
    }
    catch (Exception e) {
      throw new IllegalStateException("cannot create an instance of " + mClassName, e);
    }
  }

  /**
   * Sets each configured property on pService, component references resolved by pResolver.
   */
  public void configureService(Object pService, NameResolver pResolver, Object pOld) {
    if (pService instanceof GenericService)
      ((GenericService)pService).mServiceConfiguration = this;
    // Each key is set as a bean property, so the append form (name+=value) and the link form
    // (name^=/other/Component.property) reach this loop as keys such as name+ or name^. In this
    // stub those keys match no property, and setProperty throws IllegalArgumentException. The
    // platform's Nucleus instead appends the value to the one from lower configuration layers, or
    // links to the other component's property.
    for (String name : mProperties.stringPropertyNames()) {
      if (!name.startsWith("$"))
        setProperty(pService, name, mProperties.getProperty(name), pResolver);
    }
  }

  /**
   * Sets one bean property from its configuration string.
   */
  public static void setProperty(Object pBean, String pName, String pValue, NameResolver pResolver) {
    PropertyDescriptor pd = getPropertyDescriptor(pBean.getClass(), pName);
    if (pd == null || pd.getWriteMethod() == null)
      throw new IllegalArgumentException("no writable property " + pName + " in " + pBean.getClass().getName());
    Method setter = pd.getWriteMethod();
    try {
      setter.invoke(pBean, convertValue(pValue, setter.getParameterTypes()[0],
                                        setter.getGenericParameterTypes()[0], pResolver));
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("cannot set " + pName + " in " + pBean.getClass().getName() + ": "
                                         + (e.getCause() != null ? e.getCause() : e), e);
    }
  }

  /**
   * @return the bean property of that name, or null
   */
  public static PropertyDescriptor getPropertyDescriptor(Class pClass, String pName) {
    try {
      PropertyDescriptor[] pds = Introspector.getBeanInfo(pClass).getPropertyDescriptors();
      for (PropertyDescriptor pd : pds) {
        if (pd.getName().equals(pName))
          return pd;
      }
      for (PropertyDescriptor pd : pds) {
        if (pd.getName().equalsIgnoreCase(pName))
          return pd;
      }
    }
    catch (java.beans.IntrospectionException e) {
    }
    return null;
  }

  /**
   * Converts a configuration string to pType: strings, primitives and their boxes, classes,
   * files, enums, arrays and collections as comma lists, maps and properties as k=v,k2=v2,
   * and any other type as the component of that Nucleus name.
   */
  public static Object convertValue(String pValue, Class pType, Type pGenericType, NameResolver pResolver) {
    if (pValue == null)
      return null;
    String value = trim(pValue);
    if (pType == String.class || pType == Object.class || pType == CharSequence.class)
      return pValue;
    if (pType == int.class || pType == Integer.class)
      return value.length() == 0 && pType == Integer.class ? null : Integer.valueOf(value);
    if (pType == long.class || pType == Long.class)
      return value.length() == 0 && pType == Long.class ? null : Long.valueOf(value);
    if (pType == short.class || pType == Short.class)
      return Short.valueOf(value);
    if (pType == byte.class || pType == Byte.class)
      return Byte.valueOf(value);
    if (pType == double.class || pType == Double.class)
      return Double.valueOf(value);
    if (pType == float.class || pType == Float.class)
      return Float.valueOf(value);
    if (pType == boolean.class || pType == Boolean.class)
      return Boolean.valueOf(value);
    if (pType == char.class || pType == Character.class)
      return value.length() == 0 ? null : value.charAt(0);
    if (pType == Class.class) {
      try {
        return Class.forName(value);
      }
      catch (ClassNotFoundException e) {
        throw new IllegalArgumentException("no class " + value, e);
      }
    }
    if (pType == File.class)
      return new File(value);
    if (pType.isEnum())
      return Enum.valueOf(pType, value);
    if (pType.isArray()) {
      List<String> parts = split(value);
      Object array = Array.newInstance(pType.getComponentType(), parts.size());
      for (int i = 0; i < parts.size(); i++)
        Array.set(array, i, convertValue(parts.get(i), pType.getComponentType(), null, pResolver));
      return array;
    }
    if (Map.class.isAssignableFrom(pType) || Dictionary.class.isAssignableFrom(pType)) {
      Map map = Properties.class.isAssignableFrom(pType) ? new Properties()
        : Hashtable.class.isAssignableFrom(pType) ? new Hashtable()
        : pType == TreeMap.class || pType == SortedMap.class ? new TreeMap() : new LinkedHashMap();
      Class valueType = typeArgument(pGenericType, 1);
      for (String part : split(value)) {
        int eq = part.indexOf('=');
        if (eq > 0)
          map.put(trim(part.substring(0, eq)), convertValue(part.substring(eq + 1), valueType, null, pResolver));
      }
      return map;
    }
    if (Collection.class.isAssignableFrom(pType)) {
      Collection coll = Set.class.isAssignableFrom(pType) ? new LinkedHashSet()
        : Vector.class.isAssignableFrom(pType) ? new Vector() : new ArrayList();
      Class elementType = typeArgument(pGenericType, 0);
      for (String part : split(value))
        coll.add(convertValue(part, elementType, null, pResolver));
      return coll;
    }
    if (value.length() == 0)
      return null;
    Object component = pResolver.resolveName(value);
    if (component == null)
      throw new IllegalArgumentException("no component " + value);
    return component;
  }

  static Class typeArgument(Type pGenericType, int pIndex) {
    if (pGenericType instanceof ParameterizedType) {
      Type[] args = ((ParameterizedType)pGenericType).getActualTypeArguments();
      if (args.length > pIndex && args[pIndex] instanceof Class)
        return (Class)args[pIndex];
    }
    return String.class;
  }

  /** Splits a comma list, trimming each entry; an empty string is an empty list. */
  static List<String> split(String pValue) {
    List<String> parts = new ArrayList<>();
    if (pValue.trim().length() == 0)
      return parts;
    for (String part : pValue.split(","))
      parts.add(trim(part));
    return parts;
  }

  static String trim(String pValue) {
    return pValue == null ? null : pValue.trim();
  }
}
