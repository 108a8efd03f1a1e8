// Stand-in for the platform class atg.beans.DynamicBeans: property access on repository items, maps and JavaBeans alike.
package atg.beans;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryPropertyDescriptor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes properties of any bean: a repository item (by its item descriptor),
 * a Map or Dictionary (by key) or a JavaBean (by its getters and setters).
 * Sub-property paths are dotted ("parentFolder.name").
 */
public class DynamicBeans
{
  /**
   * @return the value of the named property of pBean
   * @throws PropertyNotFoundException if the bean has no such property
   */
  public static Object getPropertyValue(Object pBean, String pName) throws PropertyNotFoundException {
    if (pBean instanceof RepositoryItem) {
      RepositoryItem item = (RepositoryItem) pBean;
      if (!itemHasProperty(item, pName))
        throw new PropertyNotFoundException("No property " + pName + " in " + pBean);
      return item.getPropertyValue(pName);
    }
    if (pBean instanceof Map)
      return ((Map) pBean).get(pName);
    if (pBean instanceof Dictionary)
      return ((Dictionary) pBean).get(pName);
    PropertyDescriptor pd = javaProperty(pBean, pName);
    if (pd == null || pd.getReadMethod() == null)
      throw new PropertyNotFoundException("No readable property " + pName + " in " + pBean);
    try {
      return pd.getReadMethod().invoke(pBean);
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Cannot read " + pName + " of " + pBean + ": " + e, e);
    }
  }

  /**
   * Sets the named property of pBean.
   * @throws PropertyNotFoundException if the bean has no such writable property
   */
  public static void setPropertyValue(Object pBean, String pName, Object pValue)
    throws PropertyNotFoundException
  {
    if (pBean instanceof RepositoryItem) {
      if (!(pBean instanceof MutableRepositoryItem) || !itemHasProperty((RepositoryItem) pBean, pName))
        throw new PropertyNotFoundException("No writable property " + pName + " in " + pBean);
      ((MutableRepositoryItem) pBean).setPropertyValue(pName, pValue);
      return;
    }
    if (pBean instanceof Map) {
      ((Map) pBean).put(pName, pValue);
      return;
    }
    if (pBean instanceof Dictionary) {
      ((Dictionary) pBean).put(pName, pValue);
      return;
    }
    PropertyDescriptor pd = javaProperty(pBean, pName);
    if (pd == null || pd.getWriteMethod() == null)
      throw new PropertyNotFoundException("No writable property " + pName + " in " + pBean);
    try {
      pd.getWriteMethod().invoke(pBean, pValue);
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Cannot set " + pName + " of " + pBean + ": " + e, e);
    }
  }

  /**
   * @return the value at the dotted path pPath of pBean; null if a step on the way is null
   */
  public static Object getSubPropertyValue(Object pBean, String pPath) throws PropertyNotFoundException {
    Object value = pBean;
    for (String name : pPath.split("\\.")) {
      if (value == null)
        return null;
      value = getPropertyValue(value, name);
    }
    return value;
  }

  /**
   * Sets the value at the dotted path pPath of pBean.
   */
  public static void setSubPropertyValue(Object pBean, String pPath, Object pValue)
    throws PropertyNotFoundException
  {
    int dot = pPath.lastIndexOf('.');
    Object target = dot < 0 ? pBean : getSubPropertyValue(pBean, pPath.substring(0, dot));
    if (target == null)
      throw new PropertyNotFoundException("Null value on the path " + pPath + " of " + pBean);
    setPropertyValue(target, pPath.substring(dot + 1), pValue);
  }

  /**
   * @return the descriptor of the property at the dotted path pPath of pBean, or null
   */
  public static DynamicPropertyDescriptor getSubPropertyDescriptor(Object pBean, String pPath)
    throws IntrospectionException
  {
    String[] names = pPath.split("\\.");
    DynamicBeanInfo info = getBeanInfo(pBean);
    Object value = pBean;
    DynamicPropertyDescriptor pd = null;
    for (int i = 0; i < names.length; i++) {
      if (info == null)
        return null;
      pd = info.getPropertyDescriptor(names[i]);
      if (pd == null || i == names.length - 1)
        return pd;
      value = value == null ? null : getPropertyValue(value, names[i]);
      if (value != null)
        info = getBeanInfo(value);
      else if (pd instanceof RepositoryPropertyDescriptor)
        info = ((RepositoryPropertyDescriptor) pd).getPropertyItemDescriptor();
      else
        info = pd.getPropertyType() == null ? null : getBeanInfoFromType(pd.getPropertyType());
    }
    return pd;
  }

  /**
   * @return the bean info of pBean: a repository item's item descriptor, or the
   * JavaBean properties of its class
   */
  public static DynamicBeanInfo getBeanInfo(Object pBean) throws IntrospectionException {
    if (pBean instanceof RepositoryItem) {
      try {
        return ((RepositoryItem) pBean).getItemDescriptor();
      }
      catch (RepositoryException e) {
        throw new IntrospectionException("No item descriptor for " + pBean + ": " + e);
      }
    }
    return getBeanInfoFromType(pBean.getClass());
  }

  /**
   * @return the bean info of a type: a DynamicBeanInfo as it is, or the JavaBean
   * properties of a Class
   */
  public static DynamicBeanInfo getBeanInfoFromType(Object pType) throws IntrospectionException {
    if (pType instanceof DynamicBeanInfo)
      return (DynamicBeanInfo) pType;
    if (pType instanceof Class)
      return new ClassBeanInfo((Class) pType);
    throw new IntrospectionException("Unknown bean type " + pType);
  }

  static boolean itemHasProperty(RepositoryItem pItem, String pName) {
    try {
      return pItem.getItemDescriptor().hasProperty(pName);
    }
    catch (RepositoryException e) {
      return false;
    }
  }

  static PropertyDescriptor javaProperty(Object pBean, String pName) {
    try {
      for (PropertyDescriptor pd : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors()) {
        if (pd.getName().equals(pName))
          return pd;
      }
    }
    catch (IntrospectionException e) {
      // no such property
    }
    return null;
  }

  /**
   * The JavaBean properties of a class as a DynamicBeanInfo.
   */
  static class ClassBeanInfo implements DynamicBeanInfo
  {
    Class mClass;
    DynamicBeanDescriptor mBeanDescriptor;
    List<DynamicPropertyDescriptor> mDescriptors = new ArrayList<>();

    ClassBeanInfo(Class pClass) throws IntrospectionException {
      mClass = pClass;
      BeanInfo info = Introspector.getBeanInfo(pClass);
      mBeanDescriptor = new DynamicBeanDescriptor(pClass.getName());
      mBeanDescriptor.setDisplayName(info.getBeanDescriptor().getDisplayName());
      for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
        DynamicPropertyDescriptor dpd = new DynamicPropertyDescriptor(pd.getName());
        dpd.setDisplayName(pd.getDisplayName());
        dpd.setPropertyType(pd.getPropertyType());
        Class type = pd.getPropertyType();
        if (type != null && type.isArray())
          dpd.setComponentPropertyType(type.getComponentType());
        dpd.setReadable(pd.getReadMethod() != null);
        dpd.setWritable(pd.getWriteMethod() != null);
        dpd.setHidden(pd.isHidden());
        dpd.setExpert(pd.isExpert());
        mDescriptors.add(dpd);
      }
    }

    public DynamicBeanDescriptor getBeanDescriptor() {
      return mBeanDescriptor;
    }

    public DynamicPropertyDescriptor getPropertyDescriptor(String pName) {
      for (DynamicPropertyDescriptor pd : mDescriptors) {
        if (pd.getName().equals(pName))
          return pd;
      }
      return null;
    }

    public DynamicPropertyDescriptor[] getPropertyDescriptors() {
      return mDescriptors.toArray(new DynamicPropertyDescriptor[0]);
    }

    public String[] getPropertyNames() {
      String[] names = new String[mDescriptors.size()];
      for (int i = 0; i < names.length; i++)
        names[i] = mDescriptors.get(i).getName();
      return names;
    }

    public boolean hasProperty(String pName) {
      return getPropertyDescriptor(pName) != null;
    }

    public boolean isInstance(Object pBean) {
      return mClass.isInstance(pBean);
    }

    public boolean areInstances(DynamicBeanInfo pBeanInfo) {
      return pBeanInfo instanceof ClassBeanInfo
        && mClass.isAssignableFrom(((ClassBeanInfo) pBeanInfo).mClass);
    }
  }
}
